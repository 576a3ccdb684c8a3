// Stand-in for the maker's commons library (ar.com.brarono.commons), which can't be had here.
package ar.com.brarono.commons.rest.core;

/** A non-2xx answer: its HTTP status and its body, read as the error class of the call (or as text). */
public class RestConnectorException extends Exception {
  private final int status;
  private final Object error;

  public RestConnectorException(String message, int status, Object error) {
    super(message + " -> HTTP " + status + ": " + error);
    this.status = status;
    this.error = error;
  }

  public int getStatus() {
    return status;
  }

  public Object getError() {
    return error;
  }
}
