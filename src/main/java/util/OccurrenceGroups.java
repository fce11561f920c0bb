/*
 * Wraps a LinkedHashMap from key to list; add creates a key's list the first time the key is used.
 */
package util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Values grouped by key, in the order they were added.
 */
public class OccurrenceGroups<K, V> {

	/**
	 * LinkedHashMap keeps keys in first-add order, and getKeys returns them in that order.
	 */
	private final Map<K, List<V>> groups = new LinkedHashMap<>();

	public void add(K key, V value) {
		List<V> group = groups.get(key);
		if (group == null) {
			group = new ArrayList<>();
			groups.put(key, group);
		}
		group.add(value);
	}

	public boolean containsKey(K key) {
		return groups.containsKey(key);
	}

	/** The values of the key, or null when none was added. */
	public List<V> get(K key) {
		// Returns the stored list itself, so changes to it alter the group.
		return groups.get(key);
	}

	public Set<K> getKeys() {
		return groups.keySet();
	}
}
