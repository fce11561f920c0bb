/*
 * Exercises WeatherForecastCache against a ForecastProvider registered before each test; the
 * device id stored under fbid is the one the provider sees. The tests cover download and six-hour
 * expiry, reading the stored JSON from a fresh cache object, and separate entries per forecast
 * kind. They also cover a push clearing the cache before RefreshWeatherWorker downloads again, and
 * the failure for a device that never subscribed. ageCacheBy backdates the stored creation time to
 * make the cache look older.
 */
package app.weather

import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.work.Configuration
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.prilelia.android.controller.RefreshWeatherWorker
import com.prilelia.android.persistency.WeatherData
import com.prilelia.android.persistency.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import weather.ForecastProvider
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class WeatherForecastCacheTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var provider: ForecastProvider

    @Before
    fun registerAddOn() {
        provider = ForecastProvider.register()
        Preferences.setString("fbid", "device-1")
    }

    private fun maxTemp(forecast: WeatherForecast?) = forecast!!.dailyForecasts[0].maxTemp!!

    private fun ageCacheBy(hours: Double) {
        val prefs = context.getSharedPreferences("weatherPrileLia", Context.MODE_PRIVATE)
        // Moves the creation time back by the hours in milliseconds; for example, 6.1 hours gives
        // 21960000 ms, just past the six-hour limit.
        prefs.edit().putLong("forecastCreation", System.currentTimeMillis() - (hours * 3600000).toLong()).apply()
    }

    @Test
    fun downloadsThroughProviderAndCachesForSixHours() {
        provider.subscribe("device-1")
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.5; longitude = 13.4; time = 1 }
        shadowOf(context.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        val cache = WeatherForecastCache()
        val first = cache.getForecast(context, 52.5, 13.4, true, true, true)
        assertEquals(20.0, maxTemp(first), 0.001)
        assertTrue(first!!.dailyForecasts[0] is AppleWeatherDay)
        assertEquals(24, first.intervalForecasts.size)
        // The device id and the coordinates travel to the provider as query parameters.
        assertEquals("device-1", provider.lastQuery.getQueryParameter("device"))
        assertEquals("13.4", provider.lastQuery.getQueryParameter("lon"))

        provider.highCelsius = 25.0
        ageCacheBy(5.9)
        // 5.9 hours is still inside the six hours, so the same object comes back and the
        // provider's new 25.0 is not fetched.
        assertSame(first, cache.getForecast(context, 52.5, 13.4, true, true, true))
        // A new cache object reads the stored JSON without downloading.
        assertEquals(20.0, maxTemp(WeatherForecastCache().getForecast(context, 52.5, 13.4, true, true, false)), 0.001)
        ageCacheBy(6.1)
        assertEquals(25.0, maxTemp(cache.getForecast(context, 52.5, 13.4, true, true, true)), 0.001)
    }

    @Test
    fun blankDeviceLanguageKeepsTheForecastAndEachKindIsCachedApart() {
        provider.subscribe("device-1")
        val cache = WeatherForecastCache()
        val device = Locale.getDefault()
        // Locale.ROOT has an empty language; the forecast is still cached, and the device locale
        // is restored in finally so later tests run with it.
        Locale.setDefault(Locale.ROOT)
        try {
            val first = cache.getForecast(context, 0.0, 0.0, true, true, true)
            assertSame(first, cache.getForecast(context, 0.0, 0.0, true, true, true))
        } finally {
            Locale.setDefault(device)
        }
        cache.getForecast(context, 0.0, 0.0, true, false, true)
        // A request without daily data queries the provider again, so each kind is cached apart.
        assertEquals("false", provider.lastQuery.getQueryParameter("daily"))
    }

    @Test
    fun weatherPushClearsCacheAndWorkerDownloadsAgain() {
        provider.subscribe("device-1")
        WeatherData.getInstance().refresh(context)
        provider.highCelsius = 30.0
        // What the push service does on "refreshweather".
        WeatherData.getInstance().update(context, "push")
        // The push cleared the stored forecast, so a read that may not download finds nothing.
        assertNull(WeatherForecastCache().getForecast(context, 0.0, 0.0, true, true, false))
        // WorkManager must be initialized before getInstance can be used.
        WorkManager.initialize(context, Configuration.Builder().build())
        val workManager = WorkManager.getInstance(context)
        workManager.enqueueUniqueWork("RefreshWeather", ExistingWorkPolicy.REPLACE, OneTimeWorkRequest.from(RefreshWeatherWorker::class.java))
        // Polls up to 100 times with 100 ms sleeps, about ten seconds in all, and idles the main
        // looper so the worker can finish.
        for (i in 0 until 100) {
            if (workManager.getWorkInfosForUniqueWork("RefreshWeather").get().all { it.state.isFinished }) break
            ShadowLooper.idleMainLooper()
            Thread.sleep(100)
        }
        assertEquals(30.0, maxTemp(WeatherForecastCache().getForecast(context, 0.0, 0.0, true, true, false)), 0.001)
        // The worker's request reports the cache clear and its push reason in cgnotes.
        assertTrue(provider.lastQuery.getQueryParameter("cgnotes")!!.endsWith("add: clearcache push"))
    }

    @Test
    fun unsubscribedUserGetsNoSubscriptionException() {
        try {
            WeatherForecastCache().getForecast(context, 0.0, 0.0, true, true, true)
            // Reached only when no exception was thrown.
            fail()
        } catch (expected: NoSubscriptionException) {
        }
    }
}
