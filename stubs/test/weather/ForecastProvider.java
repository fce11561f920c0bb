/*
 * A query records its URI in lastQuery before anything else, then checks the device parameter
 * against the subscribed set under the instance lock, because subscribe and query may run on
 * different threads. Only a subscribed device reaches forecast. A JSONException thrown while
 * building the JSON becomes a code-5 error row rather than an exception.
 */
package weather;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Stand-in for the weather add-on app's content provider
 * (content://com.prilelia.android.calengooweather.FORECASTPROVIDER). A query gets one row: column
 * 0 the forecast JSON (daily and hourly blocks built from this provider's own temperature and
 * condition, in Celsius or Fahrenheit as asked, starting at midnight in the given time zone; a
 * "weatherkit" forecast, which the app converts itself, always in Celsius), or column 1 an error
 * JSON. The forecast is a subscription: a device not subscribed by
 * {@link #subscribe} gets the error with code 2.
 */
public class ForecastProvider extends ContentProvider {

    public static final String AUTHORITY = "com.prilelia.android.calengooweather.FORECASTPROVIDER";

    private final Set<String> subscribed = new HashSet<>();
    /** The day's high in Celsius; the low is 8 degrees below. */
    public volatile double highCelsius = 20;
    /** The WeatherKit condition of every day, e.g. "mostlyCloudy". */
    public volatile String condition = "clear";
    /** The last query, with the parameters the app sent. */
    public volatile Uri lastQuery;

    /** Registers a new provider under the add-on's authority, as the installed add-on would be. */
    public static ForecastProvider register() {
        return Robolectric.setupContentProvider(ForecastProvider.class, AUTHORITY);
    }

    public synchronized void subscribe(String device) {
        subscribed.add(device);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        lastQuery = uri;
        MatrixCursor cursor = new MatrixCursor(new String[]{"result", "error"});
        try {
            synchronized (this) {
                if (!subscribed.contains(uri.getQueryParameter("device"))) {
                    cursor.addRow(new Object[]{null, new JSONObject().put("code", 2).put("msg", "No subscription").toString()});
                    return cursor;
                }
            }
            cursor.addRow(new Object[]{forecast(uri).toString(), null});
        } catch (JSONException e) {
            cursor.addRow(new Object[]{null, "{\"code\":5,\"msg\":\"" + e.getMessage() + "\"}"});
        }
        return cursor;
    }

    private JSONObject forecast(Uri uri) throws JSONException {
        boolean celsius = !"false".equals(uri.getQueryParameter("celsius")) || "weatherkit".equals(uri.getQueryParameter("type"));
        String zone = uri.getQueryParameter("timezone");
        long now = System.currentTimeMillis();
        TimeZone timeZone = TimeZone.getTimeZone(zone == null ? "UTC" : zone);
        long midnight = (now + timeZone.getOffset(now)) / 86400000L * 86400000L - timeZone.getOffset(now);
        double high = celsius ? highCelsius : highCelsius * 1.8 + 32;
        double low = high - (celsius ? 8 : 14.4);

        JSONArray days = new JSONArray();
        for (int i = 0; i < 7; i++) {
            long time = midnight / 1000 + i * 86400L;
            days.put(new JSONObject().put("time", time).put("summary", condition).put("icon", "clear-day")
                    .put("temperatureMin", low).put("temperatureMax", high)
                    .put("precipIntensity", 0.4).put("precipProbability", 0.3).put("precipType", "rain")
                    .put("humidity", 0.6).put("nightHumidity", 0.8).put("windSpeed", 4.0).put("nightWindSpeed", 2.0)
                    .put("windBearing", 270).put("nightWindBearing", 180).put("cloudCover", 0.25).put("nightCloudCover", 0.5)
                    .put("dayConditionCode", condition).put("nightConditionCode", condition)
                    .put("dayPrecipitationAmount", 2.0).put("dayPrecipitationChance", 0.3)
                    .put("nightPrecipitationAmount", 1.0).put("nightPrecipitationChance", 0.2).put("nightPrecipType", "rain")
                    .put("daySnowfallAmount", 0.0).put("nightSnowfallAmount", 0.0)
                    .put("moonPhase", 0.5).put("uvIndex", 4).put("uvIndexTime", time + 13 * 3600));
        }
        JSONArray hours = new JSONArray();
        for (int i = 0; i < 24; i++) {
            hours.put(new JSONObject().put("time", now / 3600000L * 3600 + i * 3600L).put("icon", "clear-day")
                    .put("temperature", high - i % 8).put("apparentTemperature", high - 1 - i % 8)
                    .put("precipIntensity", 0.1).put("precipProbability", 0.2));
        }
        JSONObject json = new JSONObject().put("type", uri.getQueryParameter("type")).put("daily", new JSONObject().put("data", days))
                .put("hourly", new JSONObject().put("data", hours));
        if (uri.getQueryParameter("lat") != null) {
            json.put("latitude", Double.parseDouble(uri.getQueryParameter("lat")))
                    .put("longitude", Double.parseDouble(uri.getQueryParameter("lon")));
        }
        return json;
    }

    @Override
    public String getType(Uri uri) {
        return "application/json";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
