/*
 * Receives one element of daily.data. Every field stays null when the response lacks its key, so a
 * reader must check each one before using it.
 */
package com.prilelia.android.persistency.weather.json

/**
 * One day of the add-on's forecast. Times are epoch seconds; humidity, cloud cover, chances and
 * the moon phase are fractions from 0 to 1. The day and night fields come with WeatherKit data.
 */
class DarkSkyDailyData {
    /**
     * Epoch seconds, so multiply by 1000 for a java.util.Date; 86400 is one day after the epoch.
     */
    var time: Long? = null
    var summary: String? = null
    var icon: String? = null
    var temperatureMin: Double? = null
    var temperatureMax: Double? = null
    var temperatureMaxTime: Long? = null
    var temperatureHigh: Double? = null
    var temperatureLow: Double? = null
    var apparentTemperatureMin: Double? = null
    var apparentTemperatureMax: Double? = null
    var apparentTemperatureHigh: Double? = null
    var apparentTemperatureLow: Double? = null
    var dewPoint: Double? = null
    var precipIntensity: Double? = null
    /**
     * A fraction, so 0.35 is a 35 percent chance.
     */
    var precipProbability: Double? = null
    var precipType: String? = null
    /**
     * A fraction like the chances, so 0.8 is 80 percent.
     */
    var humidity: Double? = null
    var windSpeed: Double? = null
    var windGust: Double? = null
    var windGustTime: Long? = null
    var windBearing: Int? = null
    var cloudCover: Double? = null
    var pressure: Double? = null
    var ozone: Double? = null
    var uvIndex: Int? = null
    var uvIndexTime: Long? = null
    var moonPhase: Double? = null
    var dayConditionCode: String? = null
    var dayPrecipitationAmount: Double? = null
    /**
     * The day and night chances are fractions like precipProbability.
     */
    var dayPrecipitationChance: Double? = null
    var daySnowfallAmount: Double? = null
    var nightConditionCode: String? = null
    var nightPrecipType: String? = null
    var nightPrecipitationAmount: Double? = null
    var nightPrecipitationChance: Double? = null
    var nightSnowfallAmount: Double? = null
    var nightHumidity: Double? = null
    var nightWindSpeed: Double? = null
    var nightWindBearing: Int? = null
    var nightCloudCover: Double? = null
}
