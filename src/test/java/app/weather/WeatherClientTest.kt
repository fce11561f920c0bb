/*
 * Calls WeatherClient against a local OpenWeatherMap server reached through the app's proxy
 * preferences. The tests cover lookup by trimmed city name or by city id, daily and three-hourly
 * forecasts, units, and the client's in-memory cache.
 */
package app.weather

import com.prilelia.android.persistency.Preferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import weather.OpenWeatherMapServer

@RunWith(RobolectricTestRunner::class)
class WeatherClientTest {
    private val server = OpenWeatherMapServer()

    @Before
    fun pointClientAtStandIn() {
        // City id, name, country and the temperature the server reports for that city.
        server.setCity(2950159, "Berlin", "DE", 10.0)
        // The app's proxy settings carry its HTTP client to the stand-in.
        Preferences.setBoolean("useproxy", true)
        Preferences.setString("proxyhost", "127.0.0.1")
        Preferences.setValue(null, "proxyport", server.port)
    }

    @After
    fun stop() = server.stop()

    @Test
    fun dailyForecastByCityName() {
        // The name with surrounding spaces still finds the city, so the client trims it.
        val forecast = WeatherClient().getForecast("  Berlin ", true, true, true, null)
        assertEquals("Berlin", forecast.cityName)
        assertEquals("2950159", forecast.cityId)
        assertEquals(16, forecast.dailyForecasts.size)
        val day = forecast.dailyForecasts[0] as ForecastEntry
        assertEquals(15.0, day.maxTemp, 0.001)
        assertEquals("clear sky", day.getDescription(null))
        // The link names the city the server found, also for a lookup by name.
        assertTrue(day.describe(null, org.robolectric.RuntimeEnvironment.getApplication())
            .endsWith("http://openweathermap.org/city/2950159"))
    }

    @Test
    fun threeHourlyForecastByIdInImperialUnits() {
        val forecast = WeatherClient().getForecast(null, false, false, true, "2950159")
        assertEquals(40, forecast.intervalForecasts.size)
        // The city's 10.0 comes back as 50.0, which is 10 °C in Fahrenheit, matching the imperial
        // request.
        assertEquals(50.0, forecast.intervalForecasts[0].temperature, 0.001)
        assertEquals(0.5, (forecast.intervalForecasts[1] as ForecastEntry).rain, 0.001)
        assertTrue(forecast.dailyForecasts.isEmpty())
    }

    @Test
    fun secondCallIsServedFromCache() {
        val client = WeatherClient()
        val first = client.getForecast("Berlin", true, true, true, null)
        server.setCity(2950159, "Berlin", "DE", 30.0)
        // A lowercase name hits the same entry, so the 30.0 just set on the server is not seen.
        assertSame(first, client.getForecast("berlin", true, true, false, null))
        // Other units are another entry; without load a miss stays null.
        assertNull(client.getForecast("Berlin", false, true, false, null))
        assertEquals(91.0, client.getForecast("Berlin", false, true, true, null).dailyForecasts[0].getMaxTemp()!!, 0.001)
        // An unknown city yields null rather than an exception.
        assertNull(client.getForecast("Atlantis", true, true, true, null))
    }
}
