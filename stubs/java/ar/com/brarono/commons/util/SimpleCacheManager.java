// Stand-in for the maker's commons library (ar.com.brarono.commons), which can't be had here.
package ar.com.brarono.commons.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One SimpleCache a name, shared by the whole JVM. */
public final class SimpleCacheManager {
  private static final SimpleCacheManager instance = new SimpleCacheManager();
  private final Map<String, SimpleCache> caches = new ConcurrentHashMap<>();

  public static SimpleCacheManager getInstance() {
    return instance;
  }

  public SimpleCache getCache(String name) {
    return caches.computeIfAbsent(name, n -> new SimpleCache());
  }
}
