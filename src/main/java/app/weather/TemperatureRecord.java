/*
 * Weather item that also exposes average, high and low temperatures as boxed Doubles.
 */
package app.weather;

public interface TemperatureRecord extends WeatherItem {

	Double getAverageTemp();
	
	Double getHighTemp();
	
	Double getLowTemp();
}
