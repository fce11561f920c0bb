package app.weather

import com.prilelia.android.persistency.weather.json.DarkSkyHourlyData

import java.util.Date

/**
 * An hour of weather data.
 * @param hourlyData hourly data.
 * @param metric if units should be metric
 */
class HourlyWeather(private val hourlyData: DarkSkyHourlyData, private val metric: Boolean): TemperatureRecord {

    // Values captured when the record is created
    private val precipIntensity: Double? = hourlyData.precipIntensity
    private val precipProbability: Double? = hourlyData.precipProbability
    private val apparentTemperature: Double? = hourlyData.apparentTemperature

    override fun getIconUrl(): String? {
        // Hourly records look up iconUrls, while daily records use dailyIconUrls.
        return WeatherIconUrls.instance.iconUrls[hourlyData.icon ?: ""]
    }

    override fun getDate(): Date {
        // The time is required and throws NullPointerException when absent. Seconds are scaled to
        // milliseconds.
        return Date(1000L * hourlyData.time!!)
    }

    // One hour has one reading, which is its high, low and average temperature.
    override fun getHighTemp(): Double? {
        return hourlyData.temperature
    }

    override fun getLowTemp(): Double? {
        return hourlyData.temperature
    }

    override fun getAverageTemp(): Double? {
        return hourlyData.temperature
    }

    override fun getTemperature(): Double? {
        return hourlyData.temperature
    }


}
