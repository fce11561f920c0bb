/*
 * Caches values under a pair of keys in a map of maps. Each entry holds the time it was put and
 * its value, and get compares that time with the lifetime on every read. Both methods are
 * synchronized on the cache. Expired entries are not removed; they stay until a later put under
 * the same keys replaces them.
 */
package com.prilelia.android.model;

import java.util.HashMap;
import java.util.Map;

/** Values under two keys that expire a fixed number of seconds after they were put. */
public class TimedCache<K1, K2, V> {

    private final long lifetimeMillis;
    private final Map<K1, Map<K2, Object[]>> entries = new HashMap<>();

    public TimedCache(int seconds) {
        // 60 seconds gives 60,000 ms. The 1000L keeps large second counts from overflowing an int.
        this.lifetimeMillis = seconds * 1000L;
    }

    /** The value, or null when there is none or it has expired. */
    @SuppressWarnings("unchecked")
    public synchronized V get(K1 key1, K2 key2) {
        Map<K2, Object[]> inner = entries.get(key1);
        Object[] entry = inner != null ? inner.get(key2) : null;
        // An entry put at time t with a 60-second lifetime is returned up to t + 59,999 ms and is
        // null from t + 60,000 ms. A stored null value looks the same as a missing one.
        if (entry == null || System.currentTimeMillis() - (Long) entry[0] >= lifetimeMillis) {
            return null;
        }
        return (V) entry[1];
    }

    public synchronized void put(K1 key1, K2 key2, V value) {
        entries.computeIfAbsent(key1, k -> new HashMap<>()).put(key2, new Object[]{System.currentTimeMillis(), value});
    }
}
