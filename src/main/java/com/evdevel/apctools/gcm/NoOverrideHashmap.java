/*
 * put restores the old value and throws IllegalArgumentException when a key already holds a
 * non-null value.
 */
package com.evdevel.apctools.gcm;

import java.util.HashMap;

public class NoOverrideHashmap<K, V> extends HashMap<K, V> {

	@Override
	public V put(K key, V value) {
		final V put = super.put(key, value);
		if (put != null) {
			super.put(key, put);
			throw new IllegalArgumentException();
		}
		return put;
	}

}
