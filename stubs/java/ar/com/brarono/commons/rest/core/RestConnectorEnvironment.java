// Stand-in for the maker's commons library (ar.com.brarono.commons), which can't be had here.
package ar.com.brarono.commons.rest.core;

public class RestConnectorEnvironment {
  private final String baseUrl;

  public RestConnectorEnvironment(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public String getBaseUrl() {
    return baseUrl;
  }
}
