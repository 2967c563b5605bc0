package com.evdevel.apctools.locker.util;

import java.util.Map;

/**
 * Fills a map in one chained expression.
 */
public class MapBuilder<K, V> {
	private final Map<K, V> map;

	private MapBuilder(Map<K, V> map) {
		this.map = map;
	}

	public static <K, V> MapBuilder<K, V> start(Map<K, V> map) {
		return new MapBuilder<K, V>(map);
	}

	public MapBuilder<K, V> with(K key, V value) {
		map.put(key, value);
		return this;
	}

	public Map<K, V> build() {
		return map;
	}
}
