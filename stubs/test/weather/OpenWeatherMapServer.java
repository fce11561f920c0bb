/*
 * One handler serves every path under /data/2.5/forecast. It decodes the query, finds the city
 * under the instance lock, and answers with a 404 body or with a generated list sized by cnt.
 */
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for OpenWeatherMap's forecast API (api.openweathermap.org/data/2.5/forecast and
 * /forecast/daily), on 127.0.0.1. It answers from its own cities, each with a temperature in
 * Celsius, looked up by "q" (name, optionally ",country") or "id", in metric or imperial units.
 * It also takes the absolute request URIs a client sends through an HTTP proxy, so a client can
 * reach it by using it as its proxy.
 */
public class OpenWeatherMapServer {

    private static final class City {
        final long id;
        final String name;
        final String country;
        volatile double celsius;

        City(long id, String name, String country, double celsius) {
            this.id = id;
            this.name = name;
            this.country = country;
            this.celsius = celsius;
        }
    }

    private final Map<Long, City> cities = new LinkedHashMap<>();
    private final HttpServer server;

    public OpenWeatherMapServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data/2.5/forecast", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a city or sets the temperature of a known one. */
    public synchronized void setCity(long id, String name, String country, double celsius) {
        cities.put(id, new City(id, name, country, celsius));
    }

    private synchronized City find(Map<String, String> params) {
        if (params.containsKey("id")) {
            return cities.get(Long.parseLong(params.get("id")));
        }
        String[] q = params.getOrDefault("q", "").split(",");
        for (City city : cities.values()) {
            if (city.name.equalsIgnoreCase(q[0].trim()) && (q.length < 2 || city.country.equalsIgnoreCase(q[1].trim()))) {
                return city;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The appid key is never read, whereas OpenWeatherMap answers 401 without a valid one.
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        City city = find(params);
        int status = 200;
        String body;
        try {
            if (city == null) {
                status = 404;
                body = new JSONObject().put("cod", "404").put("message", "city not found").toString();
            } else {
                boolean daily = exchange.getRequestURI().getPath().endsWith("/daily");
                // Without a units parameter this stub gives Celsius, whereas OpenWeatherMap then
                // answers in Kelvin.
                body = forecast(city, daily, "imperial".equals(params.get("units")),
                        Integer.parseInt(params.getOrDefault("cnt", daily ? "7" : "40"))).toString();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject forecast(City city, boolean daily, boolean imperial, int count) throws JSONException {
        double t = imperial ? city.celsius * 1.8 + 32 : city.celsius;
        long start = System.currentTimeMillis() / 1000 / 86400 * 86400;
        JSONArray list = new JSONArray();
        for (int i = 0; i < count; i++) {
            JSONObject entry = new JSONObject();
            JSONObject weather = new JSONObject().put("id", 800).put("main", "Clear").put("description", "clear sky").put("icon", "01d");
            entry.put("weather", new JSONArray().put(weather));
            if (daily) {
                entry.put("dt", start + i * 86400L + 43200);
                entry.put("temp", new JSONObject().put("day", t).put("min", t - 5).put("max", t + 5)
                        .put("night", t - 4).put("eve", t + 1).put("morn", t - 3));
                entry.put("pressure", 1013).put("humidity", 60).put("speed", imperial ? 6.7 : 3.0)
                        .put("deg", 270).put("clouds", 10);
            } else {
                entry.put("dt", start + i * 10800L);
                entry.put("main", new JSONObject().put("temp", t).put("humidity", 60));
                if (i % 2 == 1) {
                    entry.put("rain", new JSONObject().put("3h", 0.5));
                }
            }
            list.put(entry);
        }
        JSONObject cityJson = new JSONObject().put("id", city.id).put("name", city.name).put("country", city.country);
        return new JSONObject().put("cod", "200").put("city", cityJson).put("cnt", count).put("list", list);
    }
}
