/*
 * Caches TimeZone lookups in a concurrent map, one entry per id.
 */
package com.prilelia.android.foundation;

import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Time zones by id, looked up once and then kept.
 */
public class TimeZones {

	private static final ConcurrentHashMap<String, TimeZone> zones = new ConcurrentHashMap<>();

	/** The zone of the id; an id Java does not know gives GMT, as TimeZone.getTimeZone does. */
	public static TimeZone getTimeZone(String id) {
		// The GMT zone from an unknown id is cached under that id. A null id throws, because
		// ConcurrentHashMap takes no null keys.
		return zones.computeIfAbsent(id, TimeZone::getTimeZone);
	}
}
