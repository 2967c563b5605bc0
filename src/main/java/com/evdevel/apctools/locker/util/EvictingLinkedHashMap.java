/*
 * A LinkedHashMap that keeps at most maxSize entries (10 unless set), dropping the eldest in
 * insertion order and reporting each drop to an optional listener.
 */
package com.evdevel.apctools.locker.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class EvictingLinkedHashMap<K, V> extends LinkedHashMap<K, V> {

  private int maxSize = 10;

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    // LinkedHashMap calls this after every put; with maxSize 10, inserting an 11th distinct key
    // evicts the first one. Only one entry goes per put, so lowering maxSize trims the map one
    // insertion at a time.
    boolean evict = size() > maxSize;
    if (evict && listener != null) {
      listener.evicted(eldest);

      System.out.println("evicted " +  eldest.getKey() + " " + eldest.getValue());
    }
    return evict;
  }

  public void setListener(IEvictionListener<K, V> listener) {
    this.listener = listener;
  }

  private IEvictionListener<K, V> listener;

  /**
   * Returns this so the call can be chained after construction.
   */
  public EvictingLinkedHashMap<K, V> setMaxSize(int maxSize) {
    this.maxSize = maxSize;
    return this;
  }

  public interface IEvictionListener<K, V> {
    void evicted(Map.Entry<K, V> element);
  }
}
