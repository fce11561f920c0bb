/*
 * Wraps one day's forecast record and turns it into display text, along with the date, icon and
 * minimum and maximum temperatures that ForecastItem callers read. describe builds a multi-line
 * report from the record's fields, using Android string resources for the labels and isMetric to
 * choose the unit suffixes. formatTemperature formats every temperature in that report. Optional
 * readings and the position line appear only when their values are present. Timestamps in the
 * record are in seconds and are multiplied by 1000 before formatting or building a Date.
 */
package app.weather

import android.content.Context

import com.prilelia.android.persistency.CalendarData
import com.prilelia.android.persistency.weather.json.DarkSkyDailyData
import com.prilelia.androidtrial.R

import java.text.MessageFormat
import java.util.Date

/**
 * A day of weather data.
 * @param dailyData daily data.
 * @param isMetric if units should be metric
 * @param latitude the latitude.
 * @param longitude the longitude.
 */
class DailyWeather(private val dailyData: DarkSkyDailyData, val isMetric: Boolean, private val latitude: Double?, private val longitude: Double?): ForecastItem {

    /**
     * Each line starts with a newline, so the result begins with a line break rather than ending
     * with one.
     */
    override fun describe(calendarData: CalendarData, context: Context): String {
        // This time format receives epoch milliseconds, so every seconds field below is multiplied
        // by 1000 first.
        val f = calendarData.timeFormat
        return StringBuilder().apply {
            append("\n${context.getString(R.string.temperature)}:")
            append("\n${context.getString(R.string.temp_min)}: ${formatTemperature(dailyData.temperatureMin)} (${context.getString(R.string.apparent)} ${formatTemperature(dailyData.apparentTemperatureMin)})")
            // A missing time falls back to 0, so the formatted time is the epoch instant.
            append("\n${context.getString(R.string.temp_max)}: ${formatTemperature(dailyData.temperatureMax)} (${context.getString(R.string.apparent)} ${formatTemperature(dailyData.apparentTemperatureMax)}) ${context.getString(R.string.at)} ${f.format(1000L * (dailyData.temperatureMaxTime?.toInt() ?: 0))}")
            append("\n${context.getString(R.string.temp_high)}: ${formatTemperature(dailyData.temperatureHigh)} (${context.getString(R.string.apparent)} ${formatTemperature(dailyData.apparentTemperatureHigh)})")
            append("\n${context.getString(R.string.temp_low)}: ${formatTemperature(dailyData.temperatureLow)} (${context.getString(R.string.apparent)} ${formatTemperature(dailyData.apparentTemperatureLow)})")

            append("\n")
            // Humidity is a fraction scaled to a whole percent, so 0.734 gives 73.4, shown as
            // "73"; a null value gives 0%.
            append("\n${context.getString(R.string.humidity)}: ${MessageFormat.format("{0,number,#}", 100.0 * (dailyData.humidity?.toDouble() ?: 0.0))}%")
            append("\n${context.getString(R.string.windspeed)}: ${dailyData.windSpeed} ${if (isMetric) "m/s" else "miles/h"}")
            append("\n${context.getString(R.string.windgust)}: ${dailyData.windGust} ${if (isMetric) "m/s" else "miles/h"} ${context.getString(R.string.at)} ${f.format(1000L * (dailyData.windGustTime?.toInt() ?: 0))}")
            append("\n${context.getString(R.string.winddirection)}: ${dailyData.windBearing}°")
            append("\n${context.getString(R.string.pressure)}: ${MessageFormat.format("{0,number,#}", dailyData.pressure)} hPa")
            append("\n${context.getString(R.string.clouds)}: ${MessageFormat.format("{0,number,#}", 100.0 * (dailyData.cloudCover?.toDouble() ?: 0.0))}%")
            // The intensity keeps up to three decimals (0.12345 shows as "0.123"), and the
            // probability follows in parentheses as a whole percent.
            append("\n${context.getString(R.string.precipitation)}: ${MessageFormat.format("{0,number,#.###} ${if (isMetric) "mm/h" else "in/h"}", dailyData.precipIntensity)} (${MessageFormat.format("{0,number,#}", 100.0 * (dailyData.precipProbability?.toDouble() ?: 0.0))}%)")

            // The optional readings below are added only when non-null, so their lines may be
            // absent.
            if (dailyData.dewPoint != null) {
                append("\n${context.getString(R.string.dewpoint)}: ${formatTemperature(dailyData.dewPoint)}")
            }
            if (dailyData.moonPhase != null) {
                // toInt truncates rather than rounds, so 0.257 gives 25%.
                append("\n${context.getString(R.string.moonphase)}: ${(100* (dailyData.moonPhase?.toDouble() ?: 0.0)).toInt()}%")
            }
            if (dailyData.ozone != null) {
                append("\n${context.getString(R.string.ozon)}: ${dailyData.ozone} DU")
            }
            if (dailyData.uvIndex != null) {
                append("\n${context.getString(R.string.uvindex)}: ${dailyData.uvIndex} ${context.getString(R.string.at)} ${f.format(1000L * (dailyData.uvIndexTime?.toInt() ?: 0))}")
            }
            if (latitude != null && longitude != null) {
                // The coordinates show up to five decimals, so 52.520008 prints as "52.52001".
                append("\n${context.getString(R.string.position)}: ${MessageFormat.format("{0,number,#.#####}", latitude)}, ${MessageFormat.format("{0,number,#.#####}", longitude)}")
            }

            append("\n")
            append("\nPowered by Dark Sky https://darksky.net/poweredby/")
        }.toString()
    }

    override fun getDescription(context: Context): String {
        // A missing summary gives an empty string rather than null.
        return dailyData.summary ?: ""
    }

    private fun formatTemperature(t: Double?): String {
        // The temperature is shown with at most one decimal, so 21.46 prints as "21.5°C" when
        // metric.
        return MessageFormat.format(if (isMetric) "{0,number,#.#}°C" else "{0,number,#.#}°F", t)
    }

    override fun getIconUrl(): String? {
        // A null icon is looked up under the empty key, and the result is null when the map has no
        // entry.
        return WeatherIconUrls.instance.dailyIconUrls[dailyData.icon ?: ""]
    }

    override fun getDate(): Date {
        // The time in seconds becomes milliseconds, and a null time throws.
        return Date(1000L * dailyData.time!!)
    }

    override fun getMinTemp(): Double? {
        return dailyData.temperatureMin
    }

    override fun getMaxTemp(): Double? {
        return dailyData.temperatureMax
    }
}
