// Stand-in for the maker's commons library (ar.com.brarono.commons), which can't be had here.
package ar.com.brarono.commons.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Values in memory; one put with a ttl is gone once ttl seconds have passed. */
public class SimpleCache {
  private final Map<Object, Object> values = new ConcurrentHashMap<>();
  private final Map<Object, Long> expiries = new ConcurrentHashMap<>();

  public Object get(Object key) {
    Long expiry = expiries.get(key);
    if (expiry != null && System.currentTimeMillis() >= expiry) {
      values.remove(key);
      expiries.remove(key);
    }
    return values.get(key);
  }

  public void put(Object key, Object value) {
    expiries.remove(key);
    values.put(key, value);
  }

  public void put(Object key, Object value, int ttl) {
    values.put(key, value);
    expiries.put(key, System.currentTimeMillis() + ttl * 1000L);
  }
}
