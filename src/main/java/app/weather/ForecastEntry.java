/*
 * Holds one forecast row parsed from a weather response and renders it as text. WeatherClient
 * fills it through one of two constructors: the full one for daily rows and the short one for
 * interval rows. Fields the chosen constructor skips stay at 0.0 or null. The same getters serve
 * both ForecastItem and WeatherItem, since both interfaces declare getIconUrl and getDate, and the
 * metric flag picks the units that describe prints.
 */
package app.weather;

import android.content.Context;

import com.prilelia.android.persistency.CalendarData;
import com.prilelia.androidtrial.R;

import java.text.MessageFormat;
import java.util.Date;

public class ForecastEntry implements ForecastItem, WeatherItem {

    public Date date;
    public String iconUrl;
    public double minTemp;
    public double maxTemp;
    public String description;
    public double rain;
    public double dayTemp;
    public double nightTemp;
    public double eveningTemp;
    public double morningTemp;
    public double pressure;
    public double humidity;
    public double windSpeed;
    public double windDirection;
    public double clouds;
    public double temperature;
    public boolean metric;
    public String cityId;

    /**
     * Daily row: sets every field except temperature, which stays 0.0, so getTemperature on a
     * daily row returns 0.0.
     */
    public ForecastEntry(Date date, String iconUrl, double minTemp,
            double maxTemp, String description, double rain, double dayTemp,
            double nightTemp, double eveningTemp, double morningTemp,
            double pressure, double humidity, double windSpeed,
            double windDirection, double clouds, boolean metric, String cityId) {
        super();
        this.date = date;
        this.iconUrl = iconUrl;
        this.minTemp = minTemp;
        this.maxTemp = maxTemp;
        this.description = description;
        this.rain = rain;
        this.dayTemp = dayTemp;
        this.nightTemp = nightTemp;
        this.eveningTemp = eveningTemp;
        this.morningTemp = morningTemp;
        this.pressure = pressure;
        this.humidity = humidity;
        this.windSpeed = windSpeed;
        this.windDirection = windDirection;
        this.clouds = clouds;
        this.metric = metric;
        this.cityId = cityId;
    }

    /**
     * Interval row: only one temperature is known, so min, max, the four day-part temperatures,
     * pressure, humidity, wind and clouds all stay 0.0.
     */
    public ForecastEntry(Date date, String iconUrl, double temperature, String description, double rain, boolean metric, String cityId) {
        super();

        this.date = date;
        this.iconUrl = iconUrl;
        this.temperature = temperature;
        this.description = description;
        this.rain = rain;
        this.metric = metric;
        this.cityId = cityId;
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public String getDescription(Context context) {
        return description;
    }

    /**
     * The double field is autoboxed, so this never returns null; an unset value comes back as 0.0.
     */
    @Override
    public Double getMinTemp() {
        return minTemp;
    }

    @Override
    public Double getTemperature() {
        return temperature;
    }

    @Override
    public Double getMaxTemp() {
        return maxTemp;
    }

    @Override
    public String describe(CalendarData calendarData, Context context) {
        StringBuilder sb = new StringBuilder();

        sb.append("\n" + context.getString(R.string.temperature) + ":");
        // Min and max are joined by plain string concatenation, so they show the full double text
        // with no unit, for example 12.0 rather than 12°C.
        sb.append("\n" + context.getString(R.string.temp_min) + ": " + getMinTemp());
        sb.append("\n" + context.getString(R.string.temp_max) + ": " + getMaxTemp());


        // The pattern keeps at most one decimal and picks the unit from metric: 12.34 gives 12.3°C
        // when metric is true and 12.3°F when it is false. MessageFormat uses the default locale,
        // so the decimal separator can differ.
        sb.append("\n" +context.getString(R.string.temp_morning) + ": " + MessageFormat.format(metric?"{0,number,#.#}°C":"{0,number,#.#}°F", morningTemp));
        sb.append("\n" +context.getString(R.string.temp_day) + ": " + MessageFormat.format(metric?"{0,number,#.#}°C":"{0,number,#.#}°F", dayTemp));
        sb.append("\n" +context.getString(R.string.temp_evening) + ": " + MessageFormat.format(metric?"{0,number,#.#}°C":"{0,number,#.#}°F", eveningTemp));
        sb.append("\n" +context.getString(R.string.temp_night) + ": " + MessageFormat.format(metric?"{0,number,#.#}°C":"{0,number,#.#}°F", nightTemp));
        sb.append("\n");

        // Humidity and clouds are appended as raw doubles with a percent sign, for example 65.0%.
        sb.append("\n" +context.getString(R.string.humidity) + ": " + humidity + "%");
        // Only the unit label follows metric; the number is appended as stored, with no
        // conversion.
        sb.append("\n" +context.getString(R.string.windspeed) + ": " + windSpeed + " " + (metric?"m/s":"miles/h"));
        sb.append("\n" +context.getString(R.string.winddirection) + ": " + (windDirection) + "°");
        sb.append("\n" +context.getString(R.string.pressure) + ": " + pressure + " hPa");
        sb.append("\n" +context.getString(R.string.clouds) + ": " + clouds + "%");

        sb.append("\n");
        // Appends whatever the constructor received as cityId; WeatherClient passes the city id
        // of the response there.
        sb.append("http://openweathermap.org/city/" + cityId);

        return sb.toString();
    }

}
