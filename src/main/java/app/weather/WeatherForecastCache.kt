/*
 * Serves one weather forecast, downloaded through a content provider query and kept as raw JSON in
 * SharedPreferences along with the celsius, language and daily flags and the creation time it was
 * fetched with. getForecast reads those stored values. It parses the stored JSON when it is
 * present, under six hours old and fetched with the same settings; otherwise it hands over to
 * fetchForecast, which checks again under the instance lock and calls downloadForecast.
 * downloadForecast writes the new JSON and settings and fills cachedForecast. clearCache removes
 * the JSON and creation time and leaves a note that the next download request carries along.
 */
package app.weather

import android.content.Context
import android.net.Uri
import com.prilelia.android.foundation.DebugLog
import app.push.FirebaseIds
import com.prilelia.android.foundation.AppBuildInfo
import com.prilelia.android.foundation.LocationProvider
import com.prilelia.android.controller.BackgroundSync
import com.prilelia.android.persistency.weather.json.DarkSky
import org.codehaus.jackson.JsonNode
import org.codehaus.jackson.map.DeserializationConfig
import org.codehaus.jackson.map.ObjectMapper
import java.util.Date
import java.util.Locale

/**
 * Keeps one forecast as JSON in SharedPreferences. It counts as valid while it is younger than
 * expirySeconds and was fetched with the same celsius flag, language and daily flag.
 */
class WeatherForecastCache {
    /**
     * 21,600 seconds; isExpired multiplies by 1000 as a Long, so the millisecond value cannot
     * overflow an Int.
     */
    private val expirySeconds = 60 * 60 * 6 // Weather is cached for 6 hours

    private val prefsName = "weatherPrileLia"
    private val celsiusKey = "celsius"
    private val languageKey = "language"
    private val dailyKey = "daily"
    private val creationKey = "forecastCreation"
    private val addCommentKey = "forecastAddComment"
    private val jsonResultKey = "jsonResult"

    /**
     * Parsed form of the stored JSON, reused by reads until clearCache or the next download
     * replaces it; only the prefs values are compared against the requested settings, never this
     * object.
     */
    var cachedForecast: WeatherForecast? = null
        private set

    /**
     * Shares the instance monitor with fetchForecast. Removing the creation time makes the next
     * read treat the cache as expired, and fetchForecast adds the stored note to that download's
     * cgnotes.
     */
    fun clearCache(context: Context, reason: String) = synchronized(this) {
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        prefs.edit()
            .remove(creationKey)
            .remove(jsonResultKey)
            .putString(addCommentKey, "clearcache $reason")
            .apply()
        cachedForecast = null
    }

    /**
     * Example: created at 08:00 with 21,600 s expiry gives 14:00, and at 14:01 that lies before
     * now, so it is expired. A missing creation time is read as 0 by the callers and is therefore
     * always expired.
     */
    private fun isExpired(date: Date?, expiry: Int) = (date == null || Date(date.time + expiry * 1000.toLong()).before(Date()))

    /**
     * Downloads the forecast JSON file
     * @return download successful?
     */
    @Throws(Exception::class)
    fun downloadForecast(context: Context, celsius: Boolean, daily: Boolean, downloadIfNecessary: Boolean, language: String, cgnotes: String): Boolean {
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

        // Request settings, identifiers, time zone and location go out as query parameters; only
        // the first row of the answer is read, with column 0 as forecast JSON and column 1 as
        // error JSON.
        var uri = Uri.parse("content://com.prilelia.android.calengooweather.FORECASTPROVIDER").buildUpon()
        uri = uri.appendQueryParameter("celsius", celsius.toString())
        uri = uri.appendQueryParameter("language", language)
        uri = uri.appendQueryParameter("daily", daily.toString())
        uri = uri.appendQueryParameter("cgbuild", AppBuildInfo.getBuildNumber(context).toString())
        uri = uri.appendQueryParameter("cgnotes", cgnotes)

        uri = uri.appendQueryParameter("device", FirebaseIds.getFbid())
        uri = uri.appendQueryParameter("fbtoken", FirebaseIds.getFtoken())
        uri = uri.appendQueryParameter("timezone", BackgroundSync.getCalendarData(context).getTimeZoneId())

        // fetchForecast always passes true here.
        uri = uri.appendQueryParameter("downloadIfNecessary", downloadIfNecessary.toString())

        uri.appendQueryParameter("type", "weatherkit")

        // Coordinates are sent only when both are known; otherwise the request goes without them.
        LocationProvider.getLastLocation(context).let { (lat, lng) ->
            if (lat != null && lng != null) {
                uri.appendQueryParameter("lat", lat.toString())
                uri.appendQueryParameter("lon", lng.toString())
            }
        }

        val contentResolver = context.contentResolver
        val cursor = contentResolver.query(uri.build(), null, null, null, null)
        DebugLog.log("Weather: Download JSON")
        cursor?.use { resultCursor ->
            DebugLog.log("Weather: Loading data")
            if (resultCursor.moveToNext()) {
                val result = resultCursor.getString(0)
                val resultError = resultCursor.getString(1)

                // No forecast JSON: an error JSON is turned into an exception, and no text at all
                // returns false.
                if (result == null) {
                    if (resultError != null) {
                        DebugLog.log("Weather: jsonError")
                        val jsonNode: JsonNode = ObjectMapper().readTree(resultError)

                        // Check if it is an error message
                        var code = 0
                        var message: JsonNode? = null
                        // A missing code stays 0 and so ends in ServerException; a missing msg
                        // gives a null message.
                        jsonNode.get("code")?.let { codeNode ->
                            code = codeNode.intValue
                        }
                        jsonNode.get("msg")?.let { messageNode ->
                            message = messageNode
                        }

                        // Codes 2, 3 and 4 map to NoSubscriptionException, ApiException and
                        // HttpException; any other value, 0 included, throws ServerException.
                        when (code) {
                            2 -> throw NoSubscriptionException()
                            3 -> {
                                throw ApiException(code, message?.textValue)
                            }
                            4 -> {
                                throw HttpException(code, message?.textValue)
                            }
                            else -> {
                                throw ServerException(code, message?.textValue)
                            }
                        }
                    } else {
                        return false
                    }
                }

                DebugLog.log("Weather: jsonResult")
                val objectMapper = ObjectMapper()
                // Unknown fields in the JSON are ignored instead of failing the read;
                // parseForecast reads the same way.
                objectMapper.deserializationConfig.disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES)
                val weatherResult: DarkSky = objectMapper.readValue(result, DarkSky::class.java)
                // An error result only refreshes the creation time and keeps any stored JSON and
                // settings. For the next six hours a request with matching settings reuses that
                // older JSON, while a missing JSON still triggers a download. suberror 2 means no
                // subscription, anything else out of funds.
                if (weatherResult.error == 1) {
                    prefs.edit()
                        .putLong(creationKey, Date().time)
                        .apply()
                    if (weatherResult.suberror == 2) {
                        throw NoSubscriptionException()
                    } else {
                        throw OutOfFundsException()
                    }
                } else {
                    // Settings and JSON are written together, so the later comparisons match
                    // exactly what this JSON was fetched with.
                    prefs.edit()
                        .putBoolean(celsiusKey, celsius)
                        .putString(languageKey, language)
                        .putBoolean(dailyKey, daily)
                        .putLong(creationKey, Date().time)
                        .putString(jsonResultKey, result)
                        .apply()
                    // Parsed after storing, so a parse exception leaves the new JSON stored but
                    // cachedForecast at its old value.
                    cachedForecast = parseForecast(result, celsius)
                }
                return true
            }
        }
        // Reached when the provider gives no cursor or no row.
        return false
    }

    @Synchronized
    private fun fetchForecast(context: Context, celsius: Boolean, daily: Boolean): WeatherForecast? {
        // Lowercased device language, e.g. "de"; it must equal the stored language or a download
        // follows.
        var language = Locale.getDefault().language.lowercase(Locale.getDefault())
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val creation = Date(prefs.getLong(creationKey, 0))
        val jsonResult = prefs.getString(jsonResultKey, null)
        val celsiusAsSet = prefs.getBoolean(celsiusKey, true)
        val languageAsSet = prefs.getString(languageKey, null)
        val dailyAsSet = prefs.getBoolean(dailyKey, true)
        val addComment = prefs.getString(addCommentKey, null)

        // Without a device language use the last requested one, else English
        if (language.isBlank()) {
            language = languageAsSet ?: "en"
        }
        val expired = isExpired(creation, expirySeconds)
        // The download note lists which of these checks failed, plus any clearCache note; a daily
        // mismatch forces the download but is not named in the note.
        if (jsonResult == null || expired || celsiusAsSet != celsius || languageAsSet != language || dailyAsSet != daily) {
            val downloadComment = "jsonResult null: " + (jsonResult == null) +
                    " expired: " + expired +
                    " celsiusChange: " + (celsiusAsSet != celsius) +
                    " languageChange: " + (languageAsSet != language) +
                    " device: " + FirebaseIds.getFtoken() +
                    " add: " + addComment
            // Exceptions from downloadForecast pass through to the caller; a false result falls
            // through to return null.
            if (downloadForecast(context, celsius, daily, true, language, downloadComment)) {
                // Only one comment, remove it now
                prefs.edit()
                    .remove(addCommentKey)
                    .apply()
                return this.cachedForecast ?: parseForecast(jsonResult!!, celsiusAsSet).apply { cachedForecast = this }
            }
        } else {
            // Fresh after all: another caller has just downloaded it, or the device language is
            // blank and the last requested one matches.
            return this.cachedForecast ?: parseForecast(jsonResult, celsiusAsSet).apply { cachedForecast = this }
        }
        // Returns null when the download returned false.
        return null
    }

    @Throws(Exception::class)
    fun getForecast(context: Context, lat: Double, lng: Double, celsius: Boolean, daily: Boolean, downloadIfNecessary: Boolean): WeatherForecast? {
        //Get preferred language
        val language = Locale.getDefault().language.lowercase(Locale.getDefault())
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val creation = Date(prefs.getLong(creationKey, 0))
        val jsonResult = prefs.getString(jsonResultKey, null)
        val celsiusAsSet = prefs.getBoolean(celsiusKey, true)
        val languageAsSet = prefs.getString(languageKey, null)
        val dailyAsSet = prefs.getBoolean(dailyKey, true)
        // Not locked: a stale or mismatched cache defers to fetchForecast, which decides again
        // under the lock. With downloadIfNecessary false, the caller gets null instead of a
        // download.
        return if (jsonResult == null || isExpired(creation, expirySeconds) || celsiusAsSet != celsius || languageAsSet != language || dailyAsSet != daily) {
            if (downloadIfNecessary) fetchForecast(context, celsius, daily) else null
        } else {
            // Fresh cache: reuse the parsed object, or parse once and keep it.
            this.cachedForecast ?: parseForecast(jsonResult, celsiusAsSet).apply { cachedForecast = this }
        }
    }

    private fun parseForecast(json: String, celsius: Boolean): WeatherForecast? {
        run {
            val objectMapper = ObjectMapper()
            objectMapper.deserializationConfig.disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES)
            val weatherResult: DarkSky = objectMapper.readValue(json, DarkSky::class.java)

            val forecast = WeatherForecast()
            // Each daily entry becomes AppleWeatherDay when the result's type is "weatherkit",
            // otherwise DailyWeather; a missing daily or hourly block leaves that list null.
            forecast.dailyForecasts = weatherResult.daily?.data?.map { if(weatherResult.type == "weatherkit") AppleWeatherDay(it, celsius, weatherResult.latitude, weatherResult.longitude) else DailyWeather(it, celsius, weatherResult.latitude, weatherResult.longitude)}
            forecast.intervalForecasts = weatherResult.hourly?.data?.map { HourlyWeather(it, celsius) }
            return forecast
        }
    }
}
