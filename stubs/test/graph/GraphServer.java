package graph;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import tls.Https443;

/**
 * Stand-in for Microsoft Graph v1.0 (graph.microsoft.com) as far as the app calls it: the To Do
 * lists of /me/todo/lists, their tasks and the tasks' checklistItems, the Outlook
 * masterCategories, and the calendars (see the calendar block below). On 127.0.0.1:443 over TLS. It keeps every collection in memory, answers a GET
 * of a collection as {"value": [...]} in pages of pageSize with "@odata.nextLink", gives created
 * items an id (tasks also Graph's defaults), merges a PATCH into the item (null clears a field),
 * deletes an item with what lies under it, answers an unknown item with 404 and a request without
 * "Bearer" and its token with 401, each with Graph's {"error": {code, message}}.
 * The tests' JVM resolves graph.microsoft.com to 127.0.0.1 (stubs/test/hosts); while it runs the
 * JVM trusts its own self-signed certificate for that name (tls.Https443).
 */
public class GraphServer {
    public static final String ME = "/v1.0/me";
    private static final String BASE = "https://graph.microsoft.com";
    private static final List<String> COLLECTIONS = Arrays.asList("lists", "tasks", "checklistItems", "masterCategories");

    private final HttpsServer server;
    private String token;
    /** Collection path (e.g. /v1.0/me/todo/lists/L1/tasks) to its items by id. */
    private final Map<String, Map<String, JSONObject>> store = new LinkedHashMap<>();
    private int nextId = 1;
    /** Items per page of a collection; a smaller page makes the client follow nextLink. */
    public int pageSize = 100;
    /** Paths under /v1.0/me answered once with Graph's 503 serviceNotAvailable, as while busy. */
    public final Set<String> unavailable = new HashSet<>();

    // Sign-in: login.microsoftonline.com on this server too (MicrosoftSignIn), whose access tokens
    // Graph takes from then on; and /me, the signed-in user.
    public final MicrosoftSignIn signIn = new MicrosoftSignIn(t -> token = t);
    public String userPrincipalName = "ann@contoso.onmicrosoft.com";

    /** Answers a sign-in request or an authorized /me; false for any other. */
    private boolean signInOrMe(HttpExchange ex) throws Exception {
        if (ex.getRequestHeaders().getFirst("Host").startsWith(MicrosoftSignIn.HOST)) {
            signIn.handle(ex);
        } else if (ex.getRequestURI().getPath().equals(ME) && ("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 200, new JSONObject().put("userPrincipalName", userPrincipalName));
        } else {
            return false;
        }
        return true;
    }

    public GraphServer(String token) throws Exception {
        this.token = token;
        server = Https443.start("graph.microsoft.com", this::handle, MicrosoftSignIn.HOST);
    }

    public void stop() {
        Https443.stop(server);
    }

    /** Adds an item to a collection (path under /v1.0/me, e.g. "/todo/lists"), as another client would. */
    public synchronized JSONObject add(String collection, JSONObject item) throws Exception {
        return create(ME + collection, item);
    }

    /** The items of a collection (path under /v1.0/me), in the order they were made. */
    public synchronized List<JSONObject> items(String collection) {
        Map<String, JSONObject> items = store.get(ME + collection);
        return items == null ? new ArrayList<JSONObject>() : new ArrayList<>(items.values());
    }

    private JSONObject create(String collection, JSONObject item) throws Exception {
        String id = "AAMk" + nextId++;
        item.put("id", id);
        if (collection.endsWith("/tasks")) {
            item.put("status", item.optString("status", "notStarted"));
            item.put("importance", item.optString("importance", "normal"));
            if (!item.has("body") || item.isNull("body")) {
                item.put("body", new JSONObject().put("content", "").put("contentType", "text"));
            }
        }
        if (collection.endsWith("/tasks") || collection.endsWith("/checklistItems")) {
            item.put("createdDateTime", now());
        }
        store.computeIfAbsent(collection, k -> new LinkedHashMap<>()).put(id, item);
        return item;
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (signInOrMe(ex)) {
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Only the single token last given by the constructor or by a sign-in passes here;
            // unlike Graph, which accepts any unexpired access token it issued, an earlier token
            // gets 401 as soon as a newer one is issued.
            if (!("Bearer " + token).equals(auth)) {
                send(ex, 401, error("InvalidAuthenticationToken", "Access token is empty or invalid."));
                return;
            }
            synchronized (this) {
                answer(ex);
            }
        } catch (Exception e) {
            send(ex, 500, error("generalException", String.valueOf(e)));
        }
    }

    private void answer(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String last = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.startsWith(ME) && unavailable.remove(path.substring(ME.length()))) {
            send(ex, 503, error("serviceNotAvailable", "The service is temporarily unavailable."));
            return;
        }
        if (path.startsWith(ME + "/calendar") || path.startsWith(ME + "/events/")) {
            calendarRequest(ex, method, path, query, body);
            return;
        }
        if (COLLECTIONS.contains(last)) {
            if (method.equals("GET")) {
                int skip = query != null && query.startsWith("$skip=") ? Integer.parseInt(query.substring(6)) : 0;
                List<JSONObject> all = new ArrayList<>(store.getOrDefault(path, new LinkedHashMap<>()).values());
                JSONObject page = new JSONObject().put("value", new JSONArray(all.subList(Math.min(skip, all.size()), Math.min(skip + pageSize, all.size()))));
                if (skip + pageSize < all.size()) {
                    page.put("@odata.nextLink", BASE + path + "?$skip=" + (skip + pageSize));
                }
                send(ex, 200, page);
            } else if (method.equals("POST")) {
                send(ex, 201, create(path, new JSONObject(body)));
            } else {
                send(ex, 405, error("BadRequest", "Unsupported method " + method));
            }
            return;
        }
        String collection = path.substring(0, path.lastIndexOf('/'));
        Map<String, JSONObject> items = store.get(collection);
        JSONObject item = items == null ? null : items.get(last);
        if (item == null) {
            send(ex, 404, error("ErrorItemNotFound", "The specified object was not found in the store."));
            return;
        }
        if (method.equals("GET")) {
            send(ex, 200, item);
        } else if (method.equals("PATCH")) {
            JSONObject changes = new JSONObject(body);
            for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (changes.isNull(key)) {
                    item.remove(key);
                } else if (!key.equals("id")) {
                    item.put(key, changes.get(key));
                }
            }
            send(ex, 200, item);
        } else if (method.equals("DELETE")) {
            items.remove(last);
            store.keySet().removeIf(k -> k.startsWith(path + "/"));
            ex.sendResponseHeaders(204, -1);
            ex.close();
        } else {
            send(ex, 405, error("BadRequest", "Unsupported method " + method));
        }
    }

    // Calendars: calendar groups and their calendars, each calendar's events (single instances,
    // series masters with their exceptions and cancelled occurrences), the calendarView delta,
    // a series' instances, attachments and meeting responses.

    private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /** The far end of a series looked through for one of its occurrences. */
    private static final Instant FAR = Instant.parse("2100-01-01T00:00:00Z");
    /** Calendar groups by id, and each group's calendars by id. */
    private final Map<String, JSONObject> calendarGroups = new LinkedHashMap<>();
    private final Map<String, Map<String, JSONObject>> calendarsOfGroup = new LinkedHashMap<>();
    /** Each calendar's stored events by id: single instances, series masters and exceptions. */
    private final Map<String, Map<String, JSONObject>> events = new LinkedHashMap<>();
    /** Ids of a series' cancelled occurrences. */
    private final Set<String> cancelled = new HashSet<>();
    /** Each event's file attachments by id. */
    private final Map<String, Map<String, JSONObject>> attachments = new HashMap<>();
    /** A count of changes; the count at which an event last changed, and a calendar's removed instance ids. */
    private int changes;
    private final Map<String, Integer> changedAt = new HashMap<>();
    private final Map<String, Map<String, Integer>> removedIn = new HashMap<>();
    /** The query of every calendarView/delta request, in order. */
    public final List<String> deltaQueries = new ArrayList<>();

    public synchronized String addCalendarGroup(String name) throws Exception {
        String id = "AAMkG" + nextId++;
        calendarGroups.put(id, new JSONObject().put("id", id).put("name", name).put("changeKey", "1"));
        calendarsOfGroup.put(id, new LinkedHashMap<>());
        return id;
    }

    public synchronized String addCalendar(String group, String name) throws Exception {
        String id = "AAMkC" + nextId++;
        calendarsOfGroup.get(group).put(id, new JSONObject().put("id", id).put("name", name).put("canEdit", true).put("changeKey", "1"));
        events.put(id, new LinkedHashMap<>());
        return id;
    }

    /** Events as a client creates, changes and deletes them (an occurrence by its id). */
    public synchronized JSONObject addEvent(String calendar, JSONObject event) throws Exception {
        String id = "AAMkE" + nextId++;
        event.put("id", id).put("type", event.has("recurrence") ? "seriesMaster" : "singleInstance")
                .put("createdDateTime", now()).put("lastModifiedDateTime", now()).put("hasAttachments", false)
                .put("responseStatus", new JSONObject().put("response", "organizer").put("time", now()));
        events.get(calendar).put(id, event);
        changed(id);
        return event;
    }

    public synchronized JSONObject updateEvent(String calendar, String id, JSONObject changes) throws Exception {
        JSONObject event = findEvent(calendar, id);
        if (event == null) return null;
        if ("occurrence".equals(event.getString("type"))) {
            event.put("type", "exception");
            events.get(calendar).put(id, event);
        }
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (changes.isNull(key)) {
                event.remove(key);
            } else if (!key.equals("id") && !key.equals("type")) {
                event.put(key, changes.get(key));
            }
        }
        if ("seriesMaster".equals(event.getString("type")) && !event.has("recurrence")) event.put("type", "singleInstance");
        event.put("lastModifiedDateTime", now());
        changed(id);
        return event;
    }

    public synchronized boolean removeEvent(String calendar, String id) throws Exception {
        JSONObject event = findEvent(calendar, id);
        if (event == null) return false;
        String type = event.getString("type");
        if (type.equals("seriesMaster")) {
            for (JSONObject instance : instances(calendar, event, Instant.EPOCH, FAR)) {
                removed(calendar, instance.getString("id"));
                events.get(calendar).remove(instance.getString("id"));
            }
        } else if (!type.equals("singleInstance")) {
            cancelled.add(id);
        }
        events.get(calendar).remove(id);
        attachments.remove(id);
        removed(calendar, id);
        return true;
    }

    /** The id of the series' occurrence that starts (or started, before a change) at a UTC time. */
    public static String occurrenceId(String master, String originalStart) {
        return master + "_" + originalStart.replaceAll("[-:]", "");
    }

    public synchronized JSONObject event(String calendar, String id) throws Exception {
        return findEvent(calendar, id);
    }

    public synchronized List<JSONObject> events(String calendar) {
        return new ArrayList<>(events.get(calendar).values());
    }

    public synchronized JSONObject attach(String event, JSONObject attachment) throws Exception {
        String id = "AAMkA" + nextId++;
        attachment.put("id", id).put("size", Base64.getDecoder().decode(attachment.optString("contentBytes")).length)
                .put("contentType", attachment.optString("contentType", "application/octet-stream")).put("isInline", false).put("lastModifiedDateTime", now());
        attachments.computeIfAbsent(event, k -> new LinkedHashMap<>()).put(id, attachment);
        hasAttachments(event);
        return attachment;
    }

    public synchronized List<JSONObject> attachments(String event) {
        return new ArrayList<>(attachments.getOrDefault(event, new LinkedHashMap<>()).values());
    }

    private void hasAttachments(String event) throws Exception {
        String calendar = calendarOf(event);
        JSONObject stored = calendar == null ? null : events.get(calendar).get(event);
        if (stored != null) {
            stored.put("hasAttachments", !attachments(event).isEmpty());
            changed(event);
        }
    }

    private void changed(String id) {
        changedAt.put(id, ++changes);
    }

    private void removed(String calendar, String id) {
        removedIn.computeIfAbsent(calendar, k -> new LinkedHashMap<>()).put(id, ++changes);
    }

    private String calendarOf(String event) {
        for (Map.Entry<String, Map<String, JSONObject>> calendar : events.entrySet()) {
            String master = event.contains("_") ? event.substring(0, event.indexOf('_')) : event;
            if (calendar.getValue().containsKey(event) || calendar.getValue().containsKey(master)) return calendar.getKey();
        }
        return null;
    }

    /** A stored event, or the occurrence of a series with that id. */
    private JSONObject findEvent(String calendar, String id) throws Exception {
        Map<String, JSONObject> stored = events.get(calendar);
        if (stored == null) return null;
        if (stored.containsKey(id)) return stored.get(id);
        JSONObject master = id.contains("_") ? stored.get(id.substring(0, id.indexOf('_'))) : null;
        if (master == null || cancelled.contains(id)) return null;
        for (JSONObject instance : instances(calendar, master, Instant.EPOCH, FAR)) {
            if (instance.getString("id").equals(id)) return instance;
        }
        return null;
    }

    private static Instant instant(JSONObject time) throws Exception {
        String zone = time.optString("timeZone", "UTC");
        // ZoneId.of only knows IANA zone ids and offsets, so a Windows zone name such as "Pacific
        // Standard Time", which Graph accepts in start and end, throws here and the request ends
        // in 500.
        return LocalDateTime.parse(time.getString("dateTime").substring(0, 19)).atZone(ZoneId.of(zone)).toInstant();
    }

    /** Whether the event lies in [from, to); a range of no length takes an event starting at it. */
    private static boolean overlaps(JSONObject event, Instant from, Instant to) throws Exception {
        Instant start = instant(event.getJSONObject("start"));
        return (start.isBefore(to) || start.equals(from)) && instant(event.getJSONObject("end")).isAfter(from);
    }

    /**
     * The series' occurrences and exceptions in [from, to), by its daily, weekly, absoluteMonthly or
     * absoluteYearly pattern and its numbered, endDate or noEnd range, without cancelled ones.
     */
    private List<JSONObject> instances(String calendar, JSONObject master, Instant from, Instant to) throws Exception {
        JSONObject pattern = master.getJSONObject("recurrence").getJSONObject("pattern");
        JSONObject range = master.getJSONObject("recurrence").getJSONObject("range");
        String type = pattern.getString("type");
        int interval = Math.max(1, pattern.optInt("interval", 1));
        ZoneId zone = ZoneId.of(master.getJSONObject("start").optString("timeZone", "UTC"));
        ZonedDateTime first = instant(master.getJSONObject("start")).atZone(zone);
        Duration length = Duration.between(instant(master.getJSONObject("start")), instant(master.getJSONObject("end")));
        // Occurrences are counted from the master's start; unlike Graph, the range's startDate and
        // recurrenceTimeZone are not read.
        LocalDate last = range.getString("type").equals("endDate") ? LocalDate.parse(range.getString("endDate")) : to.atZone(zone).toLocalDate();
        int count = range.getString("type").equals("numbered") ? range.getInt("numberOfOccurrences") : Integer.MAX_VALUE;
        List<JSONObject> list = new ArrayList<>();
        LocalDate start = first.toLocalDate();
        for (LocalDate day = start; !day.isAfter(last) && count > 0; day = day.plusDays(1)) {
            boolean matches;
            if (type.equals("daily")) {
                matches = ChronoUnit.DAYS.between(start, day) % interval == 0;
            } else if (type.equals("weekly")) {
                // Weeks always begin on Sunday (Sunday's getValue() is 7, so % 7 gives 0); the
                // pattern's firstDayOfWeek, which Graph uses for interval weeks, is ignored.
                LocalDate week = start.minusDays(start.getDayOfWeek().getValue() % 7);
                matches = pattern.getJSONArray("daysOfWeek").toString().contains("\"" + day.getDayOfWeek().name().toLowerCase(Locale.ROOT) + "\"")
                        && ChronoUnit.WEEKS.between(week, day) % interval == 0;
            } else if (type.equals("absoluteMonthly")) {
                matches = day.getDayOfMonth() == start.getDayOfMonth() && ChronoUnit.MONTHS.between(start.withDayOfMonth(1), day.withDayOfMonth(1)) % interval == 0;
            } else {
                matches = day.getMonth() == start.getMonth() && day.getDayOfMonth() == start.getDayOfMonth() && ChronoUnit.YEARS.between(start, day) % interval == 0;
            }
            if (!matches) continue;
            count--;
            ZonedDateTime occurrenceStart = day.atTime(first.toLocalTime()).atZone(zone);
            String originalStart = occurrenceStart.withZoneSameInstant(ZoneOffset.UTC).format(SECONDS) + "Z";
            String id = occurrenceId(master.getString("id"), originalStart);
            JSONObject instance = events.get(calendar).get(id);
            if (instance == null) {
                instance = new JSONObject(master.toString()).put("id", id).put("type", "occurrence")
                        .put("start", new JSONObject().put("dateTime", occurrenceStart.format(SECONDS)).put("timeZone", zone.getId()))
                        .put("end", new JSONObject().put("dateTime", occurrenceStart.plus(length).format(SECONDS)).put("timeZone", zone.getId()));
                instance.remove("recurrence");
            }
            instance.put("seriesMasterId", master.getString("id")).put("originalStart", originalStart);
            if (!cancelled.contains(id) && overlaps(instance, from, to)) list.add(instance);
        }
        return list;
    }

    private static Map<String, String> queryOf(String query) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    /**
     * calendarView/delta: the calendar's instances in the window that changed since the token, and
     * those removed, in pages with a next link; the last page gives the delta link. Tokens are
     * "since~from~to[~skip]" (milliseconds for the window).
     */
    private JSONObject delta(String calendar, String path, String query) throws Exception {
        deltaQueries.add(query);
        Map<String, String> q = queryOf(query);
        String token = q.containsKey("$deltatoken") ? q.get("$deltatoken") : q.get("$skiptoken");
        String[] t = token == null ? new String[] {"-1", "" + Instant.parse(q.get("startDateTime")).toEpochMilli(), "" + Instant.parse(q.get("endDateTime")).toEpochMilli()} : token.split("~");
        int since = Integer.parseInt(t[0]);
        Instant from = Instant.ofEpochMilli(Long.parseLong(t[1])), to = Instant.ofEpochMilli(Long.parseLong(t[2]));
        int skip = t.length > 3 ? Integer.parseInt(t[3]) : 0;
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject event : events.get(calendar).values()) {
            String type = event.getString("type");
            if (type.equals("seriesMaster")) {
                for (JSONObject instance : instances(calendar, event, from, to)) {
                    if (Math.max(changedAt.getOrDefault(event.getString("id"), 0), changedAt.getOrDefault(instance.getString("id"), 0)) > since) all.add(instance);
                }
            } else if (type.equals("singleInstance") && overlaps(event, from, to) && changedAt.getOrDefault(event.getString("id"), 0) > since) {
                all.add(event);
            }
        }
        for (Map.Entry<String, Integer> removed : removedIn.getOrDefault(calendar, new HashMap<>()).entrySet()) {
            if (since >= 0 && removed.getValue() > since) {
                all.add(new JSONObject().put("id", removed.getKey()).put("@removed", new JSONObject().put("reason", "deleted")));
            }
        }
        String window = "~" + t[1] + "~" + t[2];
        JSONObject page = new JSONObject().put("value", new JSONArray(all.subList(Math.min(skip, all.size()), Math.min(skip + pageSize, all.size()))));
        if (skip + pageSize < all.size()) {
            page.put("@odata.nextLink", BASE + path + "?$skiptoken=" + since + window + "~" + (skip + pageSize));
        } else {
            page.put("@odata.deltaLink", BASE + path + "?$deltatoken=" + changes + window);
        }
        return page;
    }

    private void calendarRequest(HttpExchange ex, String method, String path, String query, String body) throws Exception {
        String[] p = path.substring(ME.length() + 1).split("/");
        if (p[0].equals("calendarGroups")) {
            Map<String, JSONObject> list = p.length == 1 ? calendarGroups : calendarsOfGroup.get(p[1]);
            if (list == null) {
                send(ex, 404, error("ErrorItemNotFound", "The specified object was not found in the store."));
            } else {
                send(ex, 200, new JSONObject().put("value", new JSONArray(list.values())));
            }
            return;
        }
        String calendar = p[0].equals("events") ? calendarOf(p[1]) : p[1];
        boolean view = p[0].equals("calendars") && p.length > 2 && p[2].equals("calendarView");
        String id = p[0].equals("events") ? p[1] : p.length > 3 && !view ? p[3] : null;
        String part = p[0].equals("events") ? p[2] : p.length > 4 ? p[4] : null;
        if (calendar == null || !events.containsKey(calendar) || (id != null && findEvent(calendar, id) == null)) {
            send(ex, 404, error("ErrorItemNotFound", "The specified object was not found in the store."));
        } else if (view) {
            send(ex, 200, delta(calendar, path, query));
        } else if (id == null) {
            if (method.equals("POST") && p.length == 3) {
                send(ex, 201, addEvent(calendar, new JSONObject(body)));
            } else {
                send(ex, 400, error("BadRequest", "Unsupported request " + method + " " + path));
            }
        } else if (part == null) {
            if (method.equals("DELETE")) {
                removeEvent(calendar, id);
                send(ex, 204, null);
            } else {
                send(ex, 200, method.equals("PATCH") ? updateEvent(calendar, id, new JSONObject(body)) : findEvent(calendar, id));
            }
        } else if (part.equals("instances")) {
            Map<String, String> q = queryOf(query);
            JSONObject master = findEvent(calendar, id);
            send(ex, 200, new JSONObject().put("value", new JSONArray(!master.has("recurrence") ? new ArrayList<JSONObject>()
                    : instances(calendar, master, Instant.parse(q.get("startDateTime")), Instant.parse(q.get("endDateTime"))))));
        } else if (part.equals("attachments")) {
            String attachment = p[p.length - 1].equals("$value") ? p[p.length - 2] : p[p.length - 1];
            JSONObject stored = attachments.getOrDefault(id, new HashMap<>()).get(attachment);
            if (method.equals("POST")) {
                send(ex, 201, attach(id, new JSONObject(body)));
            } else if (p[p.length - 1].equals("attachments")) {
                send(ex, 200, new JSONObject().put("value", new JSONArray(attachments(id))));
            } else if (stored == null) {
                send(ex, 404, error("ErrorItemNotFound", "The specified object was not found in the store."));
            } else if (method.equals("DELETE")) {
                attachments.get(id).remove(attachment);
                hasAttachments(id);
                send(ex, 204, null);
            } else {
                byte[] bytes = Base64.getDecoder().decode(stored.getString("contentBytes"));
                ex.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            }
        } else if (method.equals("POST") && Arrays.asList("accept", "decline", "tentativelyAccept", "cancel").contains(part)) {
            if (part.equals("cancel")) {
                removeEvent(calendar, id);
            } else {
                String response = part.equals("accept") ? "accepted" : part.equals("decline") ? "declined" : "tentativelyAccepted";
                updateEvent(calendar, id, new JSONObject().put("responseStatus", new JSONObject().put("response", response).put("time", now())));
            }
            send(ex, 202, null);
        } else {
            send(ex, 400, error("BadRequest", "Unsupported request " + method + " " + path));
        }
    }

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
        if (json == null) {
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
