/*
 * Holds one lazily created WeatherData around one WeatherForecastCache. update clears the cache,
 * getCachedForecast reads it, and refresh fills it for the device's last known location.
 */
package com.prilelia.android.persistency;

import android.content.Context;

import com.prilelia.android.foundation.LocationProvider;

import app.weather.WeatherForecast;
import app.weather.WeatherForecastCache;
import kotlin.Pair;

/**
 * The app's one weather forecast cache. A weather push marks it stale; the refresh job then
 * downloads the forecast again.
 */
public class WeatherData {

    private static WeatherData instance;

    private final WeatherForecastCache forecastCache = new WeatherForecastCache();

    /**
     * synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized WeatherData getInstance() {
        if (instance == null) {
            instance = new WeatherData();
        }
        return instance;
    }

    /**
     * Drops the cached forecast, so the next read downloads it; the reason goes with that download.
     */
    public void update(Context context, String reason) {
        forecastCache.clearCache(context, reason);
    }

    /** The forecast the cache holds, without downloading; null when it holds none. */
    public WeatherForecast getCachedForecast(Context context) {
        try {
            return forecastCache.getForecast(context, 0, 0, true, true, false);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Downloads the daily forecast for the last known position if the cache holds none, in the
     * cache's default unit (Celsius).
     */
    public WeatherForecast refresh(Context context) throws Exception {
        Pair<Double, Double> location = LocationProvider.INSTANCE.getLastLocation(context);
        // A null coordinate becomes 0, so without a known position the forecast is requested for
        // latitude and longitude 0.
        double lat = location.getFirst() != null ? location.getFirst() : 0;
        double lng = location.getSecond() != null ? location.getSecond() : 0;
        // Download failures are not caught here; they propagate to the caller, as the throws
        // clause declares.
        return forecastCache.getForecast(context, lat, lng, true, true, true);
    }
}
