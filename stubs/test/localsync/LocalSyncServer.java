// Stand-in for the app's own sync server (the "local sync" of app.sync.calendar.CalendarSyncer),
// on 127.0.0.1. Each user is known by the password of the account (HTTP Basic, user "syncuser")
// and has calendars with their events. Answers action=calendars, and action=events&calendarId=X:
// GET lists the calendar's events, POST stores one (a new identifier when it has none) or, when it
// is marked deleted, removes it.
package localsync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalSyncServer {

    private final ObjectMapper mapper = new ObjectMapper();
    /** password -> calendar id -> calendar; "password/calendar id" -> identifier -> event. */
    private final Map<String, Map<String, JsonNode>> users = new HashMap<>();
    private final Map<String, Map<String, JsonNode>> events = new HashMap<>();
    private HttpServer server;
    private int nextId = 1;

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sync";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addUser(String password) {
        users.put(password, new LinkedHashMap<>());
    }

    public synchronized void addCalendar(String password, String id, String name) {
        ObjectNode calendar = mapper.createObjectNode();
        calendar.put("idurl", id);
        calendar.put("name", name);
        calendar.put("colorR", 10);
        calendar.put("colorG", 20);
        calendar.put("colorB", 30);
        users.get(password).put(id, calendar);
        events.put(password + "/" + id, new LinkedHashMap<>());
    }

    public synchronized void removeCalendar(String password, String id) {
        users.get(password).remove(id);
        events.remove(password + "/" + id);
    }

    /** Stores an event as a client's POST does; gives back its identifier. */
    public synchronized String putEvent(String password, String calendarId, String json) throws IOException {
        ObjectNode event = (ObjectNode) mapper.readTree(json);
        Map<String, JsonNode> calendarEvents = events.get(password + "/" + calendarId);
        String id = event.path("identifier").getTextValue();
        if (id == null) {
            id = "srv" + nextId++;
            event.put("identifier", id);
        }
        if (event.path("deleted").getBooleanValue()) {
            calendarEvents.remove(id);
        } else {
            calendarEvents.put(id, event);
        }
        return id;
    }

    public synchronized Map<String, JsonNode> events(String password, String calendarId) {
        return new LinkedHashMap<>(events.get(password + "/" + calendarId));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        Map<String, JsonNode> calendars = users.get(password(exchange));
        if (calendars == null) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"sync\"");
            send(exchange, 401, "{}");
            return;
        }
        if ("calendars".equals(query.get("action")) && "GET".equals(exchange.getRequestMethod())) {
            ObjectNode result = mapper.createObjectNode();
            result.putArray("calendars").addAll(calendars.values());
            send(exchange, 200, result.toString());
        } else if ("events".equals(query.get("action")) && calendars.containsKey(query.get("calendarId"))) {
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                ObjectNode result = mapper.createObjectNode();
                result.put("identifier", putEvent(password(exchange), query.get("calendarId"), body));
                send(exchange, 200, result.toString());
            } else {
                ObjectNode result = mapper.createObjectNode();
                ArrayNode list = result.putArray("events");
                list.addAll(events.get(password(exchange) + "/" + query.get("calendarId")).values());
                send(exchange, 200, result.toString());
            }
        } else {
            send(exchange, 404, "{}");
        }
    }

    /** The password of a Basic "syncuser" authorization, or null. */
    private static String password(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String[] userPassword = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return userPassword.length == 2 && "syncuser".equals(userPassword[0]) ? userPassword[1] : null;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
