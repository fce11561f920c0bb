/*
 * Root object that a forecast response binds to. daily.data and hourly.data hold the per-day and
 * per-hour entries. Every field is nullable because any key may be absent.
 */
package com.prilelia.android.persistency.weather.json

/**
 * The forecast JSON of the weather add-on (Dark Sky or WeatherKit data, told apart by type), read
 * with Jackson 1. A failed request carries error and suberror instead of the blocks.
 */
class DarkSky {
    var error: Int? = null
    var suberror: Int? = null
    var type: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var daily: Daily? = null
    var hourly: Hourly? = null

    class Daily {
        var data: List<DarkSkyDailyData>? = null
    }

    class Hourly {
        var data: List<DarkSkyHourlyData>? = null
    }
}
