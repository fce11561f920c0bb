/*
 * Parsed result of one response: daily mode fills dailyForecasts and interval mode fills
 * intervalForecasts, so the other list stays empty.
 */
package app.weather;

import java.util.ArrayList;
import java.util.List;

public class WeatherForecast {
	
	public String cityName;
	public String country;
	public String cityId;
	public List<ForecastItem> dailyForecasts =  new ArrayList<ForecastItem>();
	public List<WeatherItem> intervalForecasts = new ArrayList<WeatherItem>();
}
