// Stand-in for the host runtime's API (not part of this service): only the members this service calls.
package org.mule.runtime.api.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map that keeps several values for a key, in the order they were put.
 */
public class MultiMap<K, V> {

  private final Map<K, List<V>> entries = new LinkedHashMap<>();

  public static <K, V> MultiMap<K, V> emptyMultiMap() {
    return new MultiMap<>();
  }

  /**
   * Adds a value to the key, keeping the values already there.
   */
  public void put(K key, V value) {
    entries.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
  }

  /**
   * @return the first value of the key, or null.
   */
  public V get(K key) {
    List<V> values = entries.get(key);
    return values == null ? null : values.get(0);
  }

  public List<V> getAll(K key) {
    return entries.getOrDefault(key, List.of());
  }

  public Set<K> keySet() {
    return entries.keySet();
  }

  /**
   * @return the number of keys.
   */
  public int size() {
    return entries.size();
  }

  public boolean isEmpty() {
    return entries.isEmpty();
  }

  @Override
  public String toString() {
    return entries.toString();
  }
}
