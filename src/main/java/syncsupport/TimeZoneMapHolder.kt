/*
 * Holds two maps: timeZoneMap is built once on first use and then shared, while loadTimeZoneMap
 * builds a new map on every call.
 */
package syncsupport

import com.prilelia.common.exchange.WindowsTimeZones
import microsoft.exchange.webservices.data.util.TimeZoneUtils

/**
 * The Windows time zone maps: display names to Windows ids (the project's WindowsTimeZones) and
 * Windows ids to IANA ids (ews-java-api's IANA-to-Windows map turned around).
 */
object TimeZoneMapHolder {

    /** Windows id to IANA id; of several IANA ids for one Windows id the first by name is kept. */
    val timeZoneMap: Map<String, String> by lazy {
        val map = HashMap<String, String>()
        // Sorting by IANA id makes putIfAbsent keep the alphabetically first one for each Windows
        // id, so the result does not depend on hash order.
        TimeZoneUtils.createOlsonTimeZoneToMsMap().entries.sortedBy { it.key }.forEach { map.putIfAbsent(it.value, it.key) }
        map
    }

    /** A new map from Windows display names to Windows ids. */
    fun loadTimeZoneMap(): HashMap<String, String> = WindowsTimeZones()
}
