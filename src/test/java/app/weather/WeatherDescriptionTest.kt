/*
 * Builds one DarkSkyDailyData day and checks the text that AppleWeatherDay, DailyWeather,
 * ForecastEntry and HourlyWeather make of it, in metric and imperial units. assertLines splits the
 * text into lines and requires each expected line to appear whole, in any order. When a line is
 * missing, it prints the full text.
 */
package app.weather

import com.prilelia.android.controller.BackgroundSync
import com.prilelia.android.persistency.weather.json.DarkSkyHourlyData
import com.prilelia.android.persistency.weather.json.DarkSkyDailyData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class WeatherDescriptionTest {
    private val context = RuntimeEnvironment.getApplication()
    private val calendarData = BackgroundSync.getCalendarData(context)
    private val day = DarkSkyDailyData().apply {
        time = 1700000000; summary = "mostlyCloudy"; temperatureMin = 10.0; temperatureMax = 20.0
        temperatureHigh = 19.0; temperatureLow = 9.0; apparentTemperatureMin = 8.0; apparentTemperatureMax = 18.0
        // Worked values: humidity 0.734 shows as 73%, and moonPhase 0.257 shows as 25%, so the
        // fraction is cut rather than rounded; precipitation 12.7 mm/h becomes 0.5 in/h in
        // imperial units.
        humidity = 0.734; nightHumidity = 0.9; precipIntensity = 12.7; precipProbability = 0.35
        windSpeed = 10.0; windBearing = 270; cloudCover = 0.5; pressure = 1013.0; dayConditionCode = "Rain"
        moonPhase = 0.257; uvIndex = 3; uvIndexTime = 1700040000
    }

    private fun assertLines(text: String, vararg lines: String) =
        lines.forEach { assertTrue("missing \"$it\" in:$text", text.lines().contains(it)) }

    @Test
    fun weatherKitDayDescribesDayAndNightInStrings() {
        val metric = AppleWeatherDay(day, true, 52.52, 13.405)
        // The expected UV time uses the app's own time format, so the assertion holds in any
        // locale.
        val uvTime = calendarData.getTimeFormat().format(Date(1700040000000L))
        assertLines(metric.describe(calendarData, context), "Temperature:", "Minimum: 10°C", "Maximum: 20°C",
            "Precipitation: 12.7 mm/h (35%)", "Day:", "  Humidity: 73%", "  Wind speed: 10 m/s",
            "  Condition: Rain", "Night:", "  Humidity: 90%", "Moon phase: 25%", "UV index: 3 at $uvTime",
            "Position: 52.52, 13.405")
        // In imperial units, the 20 °C maximum becomes 68 °F and the 10 m/s wind becomes 22.374
        // miles/h.
        assertLines(AppleWeatherDay(day, false, null, null).describe(calendarData, context),
            "Maximum: 68°F", "Precipitation: 0.5 in/h (35%)", "  Wind speed: 22.374 miles/h")
        // The summary key mostlyCloudy is shown as readable text, while an unknown key such as
        // Dust passes through unchanged.
        assertEquals("Mostly cloudy", metric.getDescription(context))
        assertEquals("Dust", AppleWeatherDay(DarkSkyDailyData().apply { summary = "Dust" }, true, null, null).getDescription(context))
    }

    @Test
    fun darkSkyDayDescribesWithApparentTemperatures() {
        val text = DailyWeather(day, true, null, null).describe(calendarData, context)
        // DailyWeather adds the apparent temperature in parentheses after the real one.
        assertLines(text, "Minimum: 10°C (feels like 8°C)",
            "Humidity: 73%", "Pressure: 1013 hPa", "Clouds: 50%", "Precipitation: 12.7 mm/h (35%)")
    }

    @Test
    fun openWeatherMapDayAndHourlyTemperatures() {
        val entry = ForecastEntry(Date(), "", 3.0, 12.0, "rain", 0.0, 10.0, 4.0, 8.0, 5.26, 1000.0, 80.0, 4.5, 90.0, 75.0, true, "2950159")
        // The minimum keeps the raw 3.0 with no unit, while the morning value 5.26 is rounded to
        // 5.3 °C.
        assertLines(entry.describe(calendarData, context), "Minimum: 3.0", "Morning: 5.3°C", "Wind speed: 4.5 m/s",
            "Clouds: 75.0%", "http://openweathermap.org/city/2950159")
        val hour = HourlyWeather(DarkSkyHourlyData().apply { temperature = 14.0; apparentTemperature = 12.0; precipProbability = 0.3 }, true)
        // An hourly entry has one temperature, which is reported as high, low and average alike.
        assertEquals(listOf(14.0, 14.0, 14.0), listOf(hour.highTemp, hour.lowTemp, hour.averageTemp))
    }
}
