/*
 * Minimal view of a timed reading: icon URL, time and one temperature as a boxed Double.
 */
package app.weather;

import java.util.Date;

public interface WeatherItem {

	String getIconUrl();
	
	Date getDate();
	
	Double getTemperature();

}
