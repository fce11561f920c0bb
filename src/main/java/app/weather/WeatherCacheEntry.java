/*
 * One cached weather response. The query or city id, the units and the daily mode form the lookup
 * key, fetchedAt drives expiry, and forecast holds the parsed result once it is built.
 */
package app.weather;

import java.util.Date;

public class WeatherCacheEntry {
	
	public String cityQuery;
	public Date fetchedAt;
	public boolean metric;
	public String json;
	public WeatherForecast forecast;
	public boolean daily;
	public String cityId;

	public WeatherCacheEntry(String cityQuery, Date fetchedAt, boolean metric,
			String json, boolean daily, String cityId) {
		super();
		this.cityQuery = cityQuery;
		this.fetchedAt = fetchedAt;
		this.metric = metric;
		this.json = json;
		this.daily = daily;
		this.cityId = cityId;
	}
}
