// Stand-in for the maker's commons library (ar.com.brarono.commons), which can't be had here.
package ar.com.brarono.commons.rest.core;

import javax.ws.rs.client.Invocation;

public interface RestSecurityManager {
  Invocation.Builder addHeaders(Invocation.Builder builder) throws RestConnectorException;

  boolean getDisableHTTPSErrors();
}
