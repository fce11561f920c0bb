/*
 * Asks every enabled location provider for its cached fix, without requesting a new one, and
 * returns the coordinates of the fix with the latest time.
 */
package com.prilelia.android.foundation

import android.content.Context
import android.location.LocationManager

/**
 * The device's last known position: the newest fix any enabled provider holds, as latitude and
 * longitude, or two nulls when there is none or the app may not read it.
 */
object LocationProvider {
    fun getLastLocation(context: Context): Pair<Double?, Double?> {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location = try {
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
        return Pair(location?.latitude, location?.longitude)
    }
}
