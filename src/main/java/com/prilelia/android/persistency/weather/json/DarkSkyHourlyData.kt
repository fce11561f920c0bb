/*
 * Receives one element of hourly.data; like the daily entries, each field is null when its key is
 * absent.
 */
package com.prilelia.android.persistency.weather.json

/**
 * One hour of the add-on's forecast; time in epoch seconds.
 */
class DarkSkyHourlyData {
    var time: Long? = null
    var icon: String? = null
    var temperature: Double? = null
    var apparentTemperature: Double? = null
    var precipIntensity: Double? = null
    var precipProbability: Double? = null
}
