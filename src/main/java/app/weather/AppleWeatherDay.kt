/*
 * Turns one day of parsed forecast data into the values and localized text that a ForecastItem
 * exposes. The constructor captures the daily record, a metric flag and an optional position, and
 * every output is read from these without changing them. describe assembles a multi-line report.
 * It takes labels from string resources and passes raw numbers through the private unit converters
 * and the companion temperature formatter. getDescription maps the summary keyword to a localized
 * phrase. The stored numbers are treated as metric and are converted to imperial only when text is
 * produced.
 */
package app.weather

import android.content.Context
import com.prilelia.android.persistency.CalendarData
import com.prilelia.android.persistency.weather.json.DarkSkyDailyData
import com.prilelia.androidtrial.R
import java.text.MessageFormat
import java.util.Date
import java.util.Locale

class AppleWeatherDay(
    private val dailyData: DarkSkyDailyData,
    private val metric: Boolean,
    private val latitude: Double?,
    private val longitude: Double?,
) : ForecastItem {
    /**
     * Read-only view of the constructor flag, which describe reads when choosing units and
     * suffixes.
     */
    val isMetric: Boolean
        get() = metric

    /**
     * Returns millimetres unchanged when metric, otherwise inches by dividing by 25.4, so 12.7
     * becomes 0.5. A missing value becomes 0.0, so describe prints a zero amount instead of
     * leaving a gap.
     */
    private fun convertPrecipitation(metric: Boolean, value: Double?): Double{
        return if (value == null) {
            0.0
        } else {
            if (metric) value
            else value.div(25.4)
        }
    }

    // Converts m/s to miles per hour unless metric
    private fun convertWindSpeed(metric: Boolean, value: Double?): String {
        // A missing speed gives an empty string, which leaves only the unit in describe's output.
        return if (value == null) {
            ""
        } else {
            // One metre per second is 1/1609 mile per second, and multiplying by 3600 gives miles
            // per hour, so 10 m/s becomes about 22.374.
            val speed = if (metric) value else value.div(1609).times(60.0).times(60.0)
            // The pattern prints at most three decimals and no trailing zeros.
            MessageFormat.format("{0,number,#.###}", speed)
        }
    }

    /**
     * Placed in the companion so temperatures can be formatted without an instance of the class.
     */
    companion object TemperatureFormatter {
        /**
         * Returns null for a missing value. Otherwise it keeps Celsius as is or converts with F =
         * C × 1.8 + 32, so 20.0 becomes 68°F, printed with at most one decimal.
         */
        fun format(metric: Boolean, temperatur: Double?): String? {
            return if (temperatur == null) {
                null
            } else {
                MessageFormat.format(
                    if (metric) "{0,number,#.#}°C" else "{0,number,#.#}°F",
                    if (metric) temperatur else temperatur * 1.8 + 32
                )
            }
        }
    }

    /**
     * Builds the report in a fixed order: overall minimum and maximum, overall precipitation, a
     * day block, a night block, extras that appear only when present, the position if both
     * coordinates are known, and the attribution. Every line is prefixed with a newline, so the
     * text itself starts with one.
     */
    override fun describe(calendarData: CalendarData, context: Context): String {
        // Used only to format the UV index time further down.
        val sdf = calendarData.getTimeFormat()

        val sb = StringBuilder()
        sb.append("\n" + context.getString(R.string.temperature) + ":")
        sb.append("\n" + context.getString(R.string.temp_min) + ": " + TemperatureFormatter.format(isMetric, dailyData.temperatureMin))
        sb.append("\n" + context.getString(R.string.temp_max) + ": " + TemperatureFormatter.format(isMetric, dailyData.temperatureMax))
        sb.append("\n")
        // Probabilities are fractions, so 0.35 times 100 printed with pattern # gives 35%, and a
        // missing probability shows 0%.
        sb.append("\n" + context.getString(R.string.precipitation) + ": ${
            MessageFormat.format(
                "{0,number,#.###} " + (if (isMetric) "mm/h" else "in/h"),
                convertPrecipitation(isMetric, dailyData.precipIntensity)
            )
        } (" + MessageFormat.format("{0,number,#}", (dailyData.precipProbability ?: 0.0) * 100.0) + "%)")
        sb.append("\n")
        sb.append("\n" + context.getString(R.string.temp_day) + ":")
        // Lines inside the day and night blocks are indented two spaces under their heading.
        sb.append("\n  " + context.getString(R.string.humidity) + ": " + MessageFormat.format("{0,number,#}", (dailyData.humidity ?: 0.0) * 100.0) + '%')
        // The precipitation type is appended as stored, after the chance in parentheses.
        sb.append("\n  " + context.getString(R.string.precipitation) + ": ${
            MessageFormat.format(
                "{0,number,#.###} " + (if (isMetric) "mm/h" else "in/h"),
                convertPrecipitation(isMetric, dailyData.dayPrecipitationAmount)
            )
        } (" + MessageFormat.format("{0,number,#}", (dailyData.dayPrecipitationChance ?: 0.0) * 100.0) + "%) ${dailyData.precipType}")
        // Snowfall is shown as an amount in mm or in, without the per-hour suffix that
        // precipitation uses.
        sb.append("\n  " + context.getString(R.string.snowfall) + ": ${
            MessageFormat.format(
                "{0,number,#.###} " + (if (isMetric) "mm" else "in"),
                convertPrecipitation(isMetric, dailyData.daySnowfallAmount)
            )
        }")
        sb.append("\n  " + context.getString(R.string.windspeed) + ": ${
            convertWindSpeed(
                isMetric,
                dailyData.windSpeed
            )
        } ${if (isMetric) "m/s" else "miles/h"}")
        // The bearing is appended as stored, followed by a degree sign.
        sb.append("\n  " + context.getString(R.string.winddirection) + ": " + dailyData.windBearing + "°")
        sb.append("\n  " + context.getString(R.string.clouds) + ": " + MessageFormat.format("{0,number,#}", (dailyData.cloudCover ?: 0.0) * 100.0) + '%')
        sb.append("\n  " + context.getString(R.string.condition) + ": " + dailyData.dayConditionCode)
        sb.append("\n")
        sb.append("\n" + context.getString(R.string.temp_night) + ":")
        sb.append("\n  " + context.getString(R.string.humidity) + ": " + MessageFormat.format("{0,number,#}", (dailyData.nightHumidity ?: 0.0) * 100.0) + '%')
        sb.append("\n  " + context.getString(R.string.precipitation) + ": ${
            MessageFormat.format(
                "{0,number,#.###} " + (if (isMetric) "mm/h" else "in/h"),
                convertPrecipitation(isMetric, dailyData.nightPrecipitationAmount)
            )
        } (" + MessageFormat.format("{0,number,#}", (dailyData.nightPrecipitationChance ?: 0.0) * 100.0) + "%) ${dailyData.nightPrecipType}")
        // Same conversion as the day snowfall line, applied to the night value.
        sb.append("\n  " + context.getString(R.string.snowfall) + ": ${MessageFormat.format("{0,number,#.###} " + (if (isMetric) "mm" else "in"), convertPrecipitation(isMetric, dailyData.nightSnowfallAmount))}")
        sb.append("\n  " + context.getString(R.string.windspeed) + ": ${
            convertWindSpeed(
                isMetric,
                dailyData.nightWindSpeed
            )
        } ${if (isMetric) "m/s" else "miles/h"}")
        sb.append("\n  " + context.getString(R.string.winddirection) + ": " + dailyData.nightWindBearing + "°")
        sb.append("\n  " + context.getString(R.string.clouds) + ": " + MessageFormat.format("{0,number,#}", (dailyData.nightCloudCover ?: 0.0) * 100.0) + '%')
        sb.append("\n  " + context.getString(R.string.condition) + ": " + dailyData.nightConditionCode)
        sb.append("\n")
        // Each extra line is skipped entirely when its value is absent.
        if (dailyData.dewPoint != null) sb.append("\n" + context.getString(R.string.dewpoint) + ": " + TemperatureFormatter.format(isMetric, dailyData.dewPoint))
        // The fraction is truncated toward zero by toInt, so 0.257 prints 25%.
        if (dailyData.moonPhase != null) sb.append("\n" + context.getString(R.string.moonphase) + ": " + ((dailyData.moonPhase ?: 0.0) * 100.0).toInt() + '%')
        if (dailyData.ozone != null) sb.append("\n" + context.getString(R.string.ozon) + ": " + dailyData.ozone + " DU")
        // uvIndexTime is in seconds, and multiplying by 1000 gives the milliseconds that the time
        // format expects.
        if (dailyData.uvIndex != null) sb.append("\n" + context.getString(R.string.uvindex) + ": " + dailyData.uvIndex + ' ' + context.getString(
            R.string.at) + ' ' +
                        sdf.format((dailyData.uvIndexTime ?: 0).times(1000L)))
        // Both coordinates print with up to five decimals.
        if (latitude != null && longitude != null) sb.append("\n" + context.getString(R.string.position) + ": " + MessageFormat.format("{0,number,#.#####}", latitude) + ", " + MessageFormat.format("{0,number,#.#####}", longitude))
        // The attribution line is always appended last, after a blank line.
        sb.append("\n").append("\n").append("Using Data from Apple Weather https://weatherkit.apple.com/legal-attribution.html")

        return sb.toString()
    }

    /**
     * Lowercases with Locale.ROOT so matching does not depend on the device language. For example,
     * MostlyCloudy becomes mostlycloudy and maps to weather_mostlyCloudy. An unmatched keyword
     * returns the original summary, or an empty string when the summary is null.
     */
    override fun getDescription(context: Context): String {
        return when (dailyData.summary?.lowercase(Locale.ROOT) ?: "") {
            "clear" -> context.getString(R.string.weather_clear)
            "cloudy" -> context.getString(R.string.weather_cloudy)
            "mostlycloudy" -> context.getString(R.string.weather_mostlyCloudy)
            "partlycloudy" -> context.getString(R.string.weather_partlyCloudy)
            "mostlyclear" -> context.getString(R.string.weather_mostlyClear)
            "rain" -> context.getString(R.string.weather_rain)
            "sleet" -> context.getString(R.string.weather_sleet)
            "snow" -> context.getString(R.string.weather_snow)
            "thunderstorms" -> context.getString(R.string.weather_thunderstorms)
            "breezy" -> context.getString(R.string.weather_breezy)
            "blizzard" -> context.getString(R.string.weather_blizzard)
            "drizzle" -> context.getString(R.string.weather_drizzle)
            "flurries" -> context.getString(R.string.weather_flurries)
            "foggy" -> context.getString(R.string.weather_foggy)
            "freezingdrizzle" -> context.getString(R.string.weather_freezingDrizzle)
            "freezingrain" -> context.getString(R.string.weather_freezingRain)
            "frigid" -> context.getString(R.string.weather_frigid)
            "hail" -> context.getString(R.string.weather_hail)
            "haze" -> context.getString(R.string.weather_haze)
            "heavyrain" -> context.getString(R.string.weather_heavyRain)
            "heavysnow" -> context.getString(R.string.weather_heavySnow)
            "hot" -> context.getString(R.string.weather_hot)
            "hurricane" -> context.getString(R.string.weather_hurricane)
            "isolatedthunderstorms" -> context.getString(R.string.weather_isolatedThunderstorms)
            "scatteredthunderstorms" -> context.getString(R.string.weather_scatteredThunderstorms)
            "strongstorms" -> context.getString(R.string.weather_strongStorms)
            "sunshowers" -> context.getString(R.string.weather_sunShowers)
            "blowingdust" -> context.getString(R.string.weather_blowingDust)
            "sunflurries" -> context.getString(R.string.weather_sunFlurries)
            "tropicalstorm" -> context.getString(R.string.weather_tropicalStorm)
            "windy" -> context.getString(R.string.weather_windy)
            "blowingsnow" -> context.getString(R.string.weather_blowingSnow)
            "smoky" -> context.getString(R.string.weather_smoky)
            "wintrymix" -> context.getString(R.string.weather_wintryMix)
            else -> dailyData.summary ?: ""
        }
    }

    /**
     * Looks up the icon key in the daily icon table, using an empty string as the key when the
     * icon is missing.
     */
    override fun getIconUrl() = WeatherIconUrls.instance.getDailyIconUrls()[dailyData.icon ?: ""]

    /**
     * time holds seconds and is scaled to milliseconds. It must be non-null, because the non-null
     * assertion throws a NullPointerException otherwise.
     */
    override fun getDate() = Date(dailyData.time!!.times(1000L))

    /**
     * Returns the stored values unconverted, whatever the metric flag, unlike the text that
     * describe produces.
     */
    override fun getMinTemp() = dailyData.temperatureMin
    override fun getMaxTemp() = dailyData.temperatureMax
}
