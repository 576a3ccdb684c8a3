// Stand-in for the maker's commons library (ar.com.brarono.commons), which can't be had here.
package ar.com.brarono.commons.util;

public class ApplicationException extends RuntimeException {
  public ApplicationException(String message) {
    super(message);
  }
}
