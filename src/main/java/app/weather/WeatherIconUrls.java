/*
 * Provides two fixed lookup tables from condition names to icon image addresses, one for regular
 * icons and one for daily icons. Both maps are filled once in static initializers with the same
 * ten keys and are shared through the single instance.
 */
package app.weather;

import java.util.HashMap;
import java.util.Map;

public final class WeatherIconUrls {
   /**
    * Created before the static blocks below run, which works because the constructor reads neither
    * map.
    */
   public static final WeatherIconUrls instance = new WeatherIconUrls();

   private WeatherIconUrls() {
      super();
   }

   /**
    * A key outside the ten listed gives null from get, since this is a plain HashMap.
    */
   private final static Map<String, String> iconUrls;
   
   static {
      iconUrls = new HashMap<String, String>();
      iconUrls.put("clear-day", "https://icons.example/icons/weather/clear-day.png");
      iconUrls.put("clear-night", "https://icons.example/icons/weather/clear-night.png");
      iconUrls.put("rain", "https://icons.example/icons/weather/rain.png");
      iconUrls.put("snow", "https://icons.example/icons/weather/snow.png");
      iconUrls.put("sleet", "https://icons.example/icons/weather/sleet.png");
      iconUrls.put("wind", "https://icons.example/icons/weather/wind.png");
      iconUrls.put("fog", "https://icons.example/icons/weather/fog.png");
      iconUrls.put("cloudy", "https://icons.example/icons/weather/cloudy.png");
      iconUrls.put("partly-cloudy-day", "https://icons.example/icons/weather/partly-cloudy-day.png");
      iconUrls.put("partly-cloudy-night", "https://icons.example/icons/weather/partly-cloudy-night.png");
   }
   
   /**
    * Same keys as iconUrls, pointing at the daily icon set.
    */
   private final static Map<String, String> dailyIconUrls;
   
   static {
      dailyIconUrls = new HashMap<String, String>();
      dailyIconUrls.put("clear-day", "https://icons.example/icons/weather/daily/clear-day.png");
      dailyIconUrls.put("clear-night", "https://icons.example/icons/weather/daily/clear-night.png");
      dailyIconUrls.put("rain", "https://icons.example/icons/weather/daily/rain.png");
      dailyIconUrls.put("snow", "https://icons.example/icons/weather/daily/snow.png");
      dailyIconUrls.put("sleet", "https://icons.example/icons/weather/daily/sleet.png");
      dailyIconUrls.put("wind", "https://icons.example/icons/weather/daily/wind.png");
      dailyIconUrls.put("fog", "https://icons.example/icons/weather/daily/fog.png");
      dailyIconUrls.put("cloudy", "https://icons.example/icons/weather/daily/cloudy.png");
      dailyIconUrls.put("partly-cloudy-day", "https://icons.example/icons/weather/daily/partly-cloudy-day.png");
      dailyIconUrls.put("partly-cloudy-night", "https://icons.example/icons/weather/daily/partly-cloudy-night.png");
   }
   
   /**
    * Returns the shared map itself, so a caller's put or remove changes it for every other caller.
    */
   public final   Map<String, String> getIconUrls() {
      return iconUrls;
   }

   public final Map<String, String> getDailyIconUrls() {
      return dailyIconUrls;
   }
}
