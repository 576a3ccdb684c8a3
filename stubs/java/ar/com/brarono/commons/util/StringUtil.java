// Stand-in for the maker's commons library (ar.com.brarono.commons), which can't be had here.
package ar.com.brarono.commons.util;

public final class StringUtil {
  private StringUtil() {
  }

  public static boolean isEmpty(String value) {
    return value == null || value.isEmpty();
  }
}
