/*
 * Checks the Authorization header only against the one token string it holds. Its page and sync
 * tokens are plain list indexes and version numbers, where Google's are opaque strings.
 */
package gcal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tls.Https443;

/**
 * Stand-in for the Google Calendar API v3 (www.googleapis.com/calendar/v3) as far as the app calls
 * it, on 127.0.0.1:443 over TLS (tls.Https443; the tests' JVM resolves the name through
 * stubs/test/hosts). It keeps calendars and their events in memory. The calendar list and a
 * calendar's events are listed in pages (maxResults, at most pageSize) with nextPageToken. The last
 * page of events carries nextSyncToken; a list with syncToken gives the events changed since,
 * cancelled ones too, and answers 410 (fullSyncRequired) for a token older than the last
 * expireSyncTokens. Without one, cancelled events are left out but cancelled occurrences of a
 * series are not, as Google does; updatedMin gives all changed since then. Events are inserted
 * (id and iCalUID given), updated (PUT replaces the writable fields) and deleted (kept as
 * cancelled); an occurrence of a series, id "series id_original start", becomes an exception of
 * it when updated or deleted. Every request needs "Bearer" and accessToken (401 otherwise), and a
 * token with the calendar scope (calendarScope, 403 otherwise). Unknown calendars and events get
 * 404, errors Google's {"error": {code, message, errors}}.
 */
public class GoogleCalendarServer {
    private static final List<String> WRITABLE = Arrays.asList("summary", "description", "location", "start", "end", "recurrence", "reminders", "status");

    private final HttpsServer server;
    /** The token requests must carry; calendarScope false: it was granted without the calendar scope. */
    public String accessToken;
    public boolean calendarScope = true;
    /** Items per page at most; a smaller page makes the client follow nextPageToken. */
    public int pageSize = 250;
    private final Map<String, JSONObject> calendars = new LinkedHashMap<>();
    private final Map<String, Map<String, JSONObject>> events = new HashMap<>();
    /** The version of the data, raised by each change; an event's is in changedAt, a sync token names one. */
    private int version = 1;
    private final Map<String, Integer> changedAt = new HashMap<>();
    private int oldestToken = 0;
    private int nextId = 1;

    public GoogleCalendarServer(String accessToken) throws Exception {
        this.accessToken = accessToken;
        server = Https443.start("www.googleapis.com", this::handle);
    }

    public void stop() {
        Https443.stop(server);
    }

    /** Adds a calendar to the list with its colour and its default popup reminders; gives its id. */
    public synchronized String addCalendar(String summary, String color, int... defaultReminders) throws JSONException {
        String id = "cal" + nextId++ + "@group.calendar.google.com";
        JSONArray reminders = new JSONArray();
        for (int minutes : defaultReminders) {
            reminders.put(new JSONObject().put("method", "popup").put("minutes", minutes));
        }
        calendars.put(id, new JSONObject().put("kind", "calendar#calendarListEntry").put("id", id).put("summary", summary)
                .put("backgroundColor", color).put("accessRole", "owner").put("timeZone", "Europe/Berlin").put("defaultReminders", reminders));
        events.put(id, new LinkedHashMap<>());
        return id;
    }

    /** Sync tokens given so far are no longer accepted. */
    public synchronized void expireSyncTokens() {
        oldestToken = ++version;
    }

    public synchronized JSONObject event(String calendarId, String eventId) {
        return events.get(calendarId).get(eventId);
    }

    public synchronized List<JSONObject> events(String calendarId) {
        return new ArrayList<>(events.get(calendarId).values());
    }

    /** Inserts an event into the calendar and gives it as stored. */
    public synchronized JSONObject insert(String calendarId, JSONObject fields) throws JSONException {
        String id = "ev" + nextId++;
        JSONObject event = new JSONObject().put("kind", "calendar#event").put("id", id).put("iCalUID", id + "@google.com");
        events.get(calendarId).put(id, event);
        return update(calendarId, id, fields.put("status", fields.optString("status", "confirmed")));
    }

    /**
     * Replaces the event's writable fields; an occurrence of a series not yet changed becomes its
     * exception. Null for an unknown event.
     */
    public synchronized JSONObject update(String calendarId, String eventId, JSONObject fields) throws JSONException {
        Map<String, JSONObject> all = events.get(calendarId);
        JSONObject event = all.get(eventId);
        int cut = eventId.lastIndexOf('_');
        if (event == null && cut > 0 && all.containsKey(eventId.substring(0, cut))) {
            String start = eventId.substring(cut + 1);
            JSONObject original = start.contains("T")
                    ? new JSONObject().put("dateTime", start.replaceAll("(\\d{4})(\\d\\d)(\\d\\d)T(\\d\\d)(\\d\\d)(\\d\\d)Z", "$1-$2-$3T$4:$5:$6Z"))
                    : new JSONObject().put("date", start.replaceAll("(\\d{4})(\\d\\d)(\\d\\d)", "$1-$2-$3"));
            event = new JSONObject().put("kind", "calendar#event").put("id", eventId).put("iCalUID", all.get(eventId.substring(0, cut)).get("iCalUID"))
                    .put("recurringEventId", eventId.substring(0, cut)).put("originalStartTime", original).put("status", "confirmed");
            all.put(eventId, event);
        }
        if (event == null) {
            return null;
        }
        for (String key : WRITABLE) {
            if (!key.equals("status") || fields.has(key)) {
                event.remove(key);
                event.putOpt(key, fields.opt(key) == JSONObject.NULL ? null : fields.opt(key));
            }
        }
        changedAt.put(eventId, ++version);
        return event.put("updated", Instant.now().toString());
    }

    /** Cancels the event; false when there is none to cancel. */
    public synchronized boolean delete(String calendarId, String eventId) throws JSONException {
        JSONObject event = events.get(calendarId).get(eventId);
        if (event != null && event.optString("status").equals("cancelled")) {
            return false;
        }
        return update(calendarId, eventId, new JSONObject().put("status", "cancelled")) != null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                if (accessToken == null || !("Bearer " + accessToken).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    send(ex, 401, error(401, "authError", "Request had invalid authentication credentials."));
                } else if (!calendarScope) {
                    send(ex, 403, error(403, "insufficientPermissions", "Request had insufficient authentication scopes."));
                } else {
                    answer(ex, ex.getRequestMethod(), ex.getRequestURI().getPath().split("/"), params(ex.getRequestURI().getRawQuery()), body);
                }
            }
        } catch (Exception e) {
            // Any failure answers 500 backendError, a malformed JSON body too, where Google
            // answers a body it cannot parse with 400.
            send(ex, 500, error(500, "backendError", String.valueOf(e)));
        }
    }

    private void answer(HttpExchange ex, String method, String[] s, Map<String, String> p, String body) throws Exception {
        // "", calendar, v3, users, me, calendarList or "", calendar, v3, calendars, calendar, events[, event]
        if (s.length == 6 && s[5].equals("calendarList") && method.equals("GET")) {
            // The calendar list's last page carries no nextSyncToken here, unlike Google's
            // calendar list, which gives one there.
            page(ex, new ArrayList<>(calendars.values()), p, new JSONObject().put("kind", "calendar#calendarList"));
            return;
        }
        if (s.length < 6 || !s[3].equals("calendars") || !s[5].equals("events") || !calendars.containsKey(s[4])) {
            send(ex, 404, error(404, "notFound", "Not Found"));
            return;
        }
        String calendarId = s[4];
        if (s.length == 6 && method.equals("GET")) {
            // A syncToken here silently takes precedence over updatedMin, and timeMin, timeMax,
            // singleEvents and orderBy are ignored. Google rejects a syncToken combined with
            // updatedMin or time bounds with 400, and filters events by timeMin and timeMax.
            int since = p.containsKey("syncToken") ? Integer.parseInt(p.get("syncToken")) : -1;
            if (since >= 0 && since < oldestToken) {
                send(ex, 410, error(410, "fullSyncRequired", "Sync token is no longer valid, a full sync is required."));
                return;
            }
            List<JSONObject> shown = new ArrayList<>();
            for (JSONObject event : events.get(calendarId).values()) {
                boolean listed = since >= 0 ? changedAt.get(event.getString("id")) > since
                        : p.containsKey("updatedMin") ? !Instant.parse(event.getString("updated")).isBefore(Instant.parse(p.get("updatedMin")))
                        : !event.optString("status").equals("cancelled") || event.has("recurringEventId") || "true".equals(p.get("showDeleted"));
                if (listed) {
                    shown.add(event);
                }
            }
            page(ex, shown, p, new JSONObject().put("kind", "calendar#events").put("nextSyncToken", String.valueOf(version)));
        } else if (s.length == 6 && method.equals("POST")) {
            send(ex, 200, insert(calendarId, new JSONObject(body)));
        } else if (s.length == 7 && method.equals("PUT")) {
            JSONObject event = update(calendarId, s[6], new JSONObject(body));
            send(ex, event == null ? 404 : 200, event == null ? error(404, "notFound", "Not Found") : event);
        } else if (s.length == 7 && method.equals("DELETE")) {
            if (delete(calendarId, s[6])) {
                ex.sendResponseHeaders(204, -1);
                ex.close();
            } else {
                boolean gone = events.get(calendarId).containsKey(s[6]);
                send(ex, gone ? 410 : 404, gone ? error(410, "deleted", "Resource has been deleted") : error(404, "notFound", "Not Found"));
            }
        } else {
            send(ex, 405, error(405, "methodNotAllowed", "Method Not Allowed"));
        }
    }

    /** One page of items; the last one of events with the nextSyncToken of last. */
    private void page(HttpExchange ex, List<JSONObject> items, Map<String, String> p, JSONObject last) throws Exception {
        int start = p.containsKey("pageToken") ? Integer.parseInt(p.get("pageToken")) : 0;
        int end = Math.min(items.size(), start + Math.min(pageSize, Integer.parseInt(p.getOrDefault("maxResults", "250"))));
        JSONObject page = end < items.size() ? new JSONObject().put("nextPageToken", String.valueOf(end)) : last;
        send(ex, 200, page.put("items", new JSONArray(items.subList(start, end))));
    }

    private static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        for (String pair : String.valueOf(query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static JSONObject error(int code, String reason, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)
                    .put("errors", new JSONArray().put(new JSONObject().put("domain", "global").put("reason", reason).put("message", message))));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
