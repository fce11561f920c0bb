/*
 * Fetches forecast text from the weather service, keeps recent responses in a small in-memory
 * cache, and parses them into WeatherForecast objects. getForecast calls loadWeather, which first
 * asks findCached and fetches under lock only when load is true. findCached drops entries older
 * than maxAgeMs and moves a hit to the end of the list, so the list runs from least to most
 * recently used. The parsed forecast is stored on its cache entry, so later hits on that entry
 * skip parsing.
 */
package app.weather;

import android.net.Uri;

import com.prilelia.android.foundation.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.http.HttpClientFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import util.StringUtils;

public class WeatherClient {
	
	/**
	 * Three hours in milliseconds: 3 * 60 * 60 * 1000 = 10,800,000. A value of 0 or less turns off
	 * expiry in findCached.
	 */
	private long maxAgeMs = 3 * 60 * 60 * 1000;
	/**
	 * When an add brings the list to 11 entries, the one at index 0, the least recently used, is
	 * removed.
	 */
	private int maxEntries = 10;
	private final List<WeatherCacheEntry> cache = new ArrayList<WeatherCacheEntry>();
	/**
	 * Serializes network loads, so two callers that miss the same key do not both fetch; the cache
	 * list itself is guarded by its own monitor.
	 */
	private final Object lock = new Object();
		
	private WeatherCacheEntry loadWeather(String cityQuery, boolean metric, boolean daily, boolean load, String cityId) 
			throws IOException {
		// Collapses and trims whitespace before both the cache lookup and the request, and the
		// entry stores the normalized text.
		cityQuery = org.apache.commons.lang3.StringUtils.normalizeSpace(cityQuery);
		
		WeatherCacheEntry result = findCached(cityQuery, metric, daily, cityId);
		if(result != null) {
			return result;
		}
		
		if(load) {
			synchronized (lock) {
				// Checked again inside the lock, because another thread may have loaded the same
				// key while this one waited.
				result = findCached(cityQuery, metric, daily, cityId);
				if(result != null) {
					return result;
				}
				
				DebugLog.log("Loading weather for " + cityQuery);
			
				String language = Locale.getDefault().getLanguage();
				// A city id, when given, takes priority over the query text; the query is
				// URI-encoded.
				String qString = (cityId != null) ? ("id=" + cityId) : ("q=" + Uri.encode(cityQuery));
				// The daily endpoint asks for 16 days. Units follow metric and the language
				// follows the default locale.
				String url = daily ? "http://api.openweathermap.org/data/2.5/forecast/daily?cnt=16&units="+(metric?"metric":"imperial")+"&lang="+language+"&APPID=YOUR_OPENWEATHERMAP_APP_ID&"+qString: 
									"http://api.openweathermap.org/data/2.5/forecast?units="+(metric?"metric":"imperial")+"&lang="+language+"&APPID=YOUR_OPENWEATHERMAP_APP_ID&"+qString;			
				String text = HttpClientFactory.fetchString(url, null);
				DebugLog.log("Weather result: " + text);
				
				// A null or empty body is not cached and the method falls through to return null;
				// an IOException from the fetch propagates to getForecast.
				if(text != null && text.length() > 0) {
					result = new WeatherCacheEntry(cityQuery, new Date(), metric, text, daily, cityId);
					synchronized (cache) {
						cache.add(result);
						if(cache.size() > maxEntries) {
							cache.remove(0);
						}
					}
					
					return result;
				}
			}
		}
		
		return null;
	}
	
	private WeatherCacheEntry findCached(String cityQuery, boolean metric,
			boolean daily, String cityId) {
		synchronized (cache) {
			// Expired entries are removed on every lookup, before matching, so a stale entry is
			// never returned.
			if(maxAgeMs > 0) {
				Date oldest = new Date(new Date().getTime() - maxAgeMs);
				
				for(Iterator<WeatherCacheEntry> it = cache.iterator(); it.hasNext();) {
					WeatherCacheEntry e = it.next();
					if(e.fetchedAt.before(oldest)) {
						it.remove();
					}
				}
			}
			
			for(WeatherCacheEntry e : cache) {
				// With no cityId the match is by query; with a cityId only the id counts. The
				// units and the daily mode must match too.
				if(((cityId==null && StringUtils.sameCityQuery(e.cityQuery, cityQuery))||(cityId!=null && StringUtils.sameCityId(cityId, e.cityId))) &&
						metric == e.metric && 
						daily == e.daily) {
					// Moving the hit to the end marks it most recently used. Returning right away
					// keeps the for-each loop from continuing over the changed list.
					cache.remove(e);
					cache.add(e);
					
					return e;
				}
			}
		}
		
		return null;
	}
	
	public WeatherForecast getForecast(String cityQuery, boolean metric, boolean daily, boolean load, String cityId) {
		
		try {
			WeatherCacheEntry e = loadWeather(cityQuery, metric, daily, load, cityId);
			if(e != null) {
				if(e.forecast != null) {
					return e.forecast;
				}
			
				WeatherForecast result = new WeatherForecast();
				JSONTokener tokener = new JSONTokener(e.json);
				// The body must be a JSON object; anything else throws ClassCastException, which
				// the catch below handles.
				JSONObject container = (JSONObject) tokener.nextValue();
			 
				JSONObject city = container.getJSONObject("city");
				result.cityName = city.getString("name");
				// The numeric id is stored as text and copied into every ForecastEntry built
				// below.
				result.cityId = String.valueOf(city.getLong("id"));
				result.country = city.getString("country");
				
				JSONArray list = container.getJSONArray("list");
				for(int i = 0; i < list.length(); i++)
				{
					JSONObject entry = list.getJSONObject(i);
					if(entry.get("dt") == null) {
						continue;
					}
					// dt is in seconds and Date needs milliseconds, so 3600 becomes 3,600,000.
					Date dt = new Date(entry.getLong("dt") * 1000);
					
					// Only the first element of the weather array supplies the icon and the
					// description.
					JSONObject weather = entry.getJSONArray("weather").getJSONObject(0);
					String icon = weather.getString("icon");
	                String iconUrl = "http://openweathermap.org/img/w/" + icon + ".png";
	                String description = weather.getString("description");
	               
	               
	                if(daily) {
	                	JSONObject temp = entry.getJSONObject("temp");
		                
		                Double minTemp = temp.getDouble("min");
		                Double maxTemp = temp.getDouble("max");
		                Double dayTemp =  temp.getDouble("day");
	                	Double nightTemp =  temp.getDouble("night");
	                	Double eveningTemp =  temp.getDouble("eve");
	                	Double morningTemp =  temp.getDouble("morn");

	                	Double pressure =  entry.getDouble("pressure");
		                Double humidity =  entry.getDouble("humidity");
		                Double windSpeed = entry.getDouble("speed");
		                Double windDirection = entry.getDouble("deg");
		                Double clouds = entry.getDouble("clouds");
		                
		                // Daily rows always get rain 0.0.
		                double rain = 0.0d;
		                
		                result.dailyForecasts.add(new ForecastEntry(dt, iconUrl, minTemp, maxTemp, description, rain, dayTemp, nightTemp, eveningTemp, morningTemp, pressure, humidity, windSpeed, windDirection, clouds, metric, result.cityId));
					}
	                else {
	                	JSONObject main = entry.getJSONObject("main");
			            Double t = main.getDouble("temp");

			            double rain = 0.0d;
		                
						// An interval with no rain object or no 3h value keeps rain at 0.0.
						try {
							rain = entry.getJSONObject("rain").getDouble("3h");
						} catch (JSONException ex) {
							// no rain data for this interval
						}
			            
			            result.intervalForecasts.add(new ForecastEntry(dt, iconUrl, t, description, rain, metric, result.cityId));
	                }
				}
				
				// Stored on the entry so later hits return this same object without parsing again.
				e.forecast = result;
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logException(e);
		}
		
		return null;
	}
}
