/*
 * Values for each key live in an ArrayList created on the first put. Keys keep their
 * first-insertion order through the LinkedHashMap.
 */
package com.prilelia.android.foundation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map that keeps every value put under a key, in order; get gives the first of them.
 */
public class MultiValueMap<K, V> {

	private final Map<K, List<V>> values = new LinkedHashMap<>();

	public void put(K key, V value) {
		List<V> list = values.get(key);
		if (list == null) {
			list = new ArrayList<>();
			values.put(key, list);
		}
		list.add(value);
	}

	/** The first value put under the key, or null. */
	public V get(K key) {
		List<V> list = values.get(key);
		// A list exists only after a put has added to it, so get(0) always finds an element.
		return list == null ? null : list.get(0);
	}

	/** All values put under the key, in order; empty when there are none. */
	public List<V> getAll(K key) {
		List<V> list = values.get(key);
		// Returns the stored list itself, so changes made through it change the map.
		return list == null ? Collections.<V>emptyList() : list;
	}

	public boolean containsKey(K key) {
		return values.containsKey(key);
	}
}
