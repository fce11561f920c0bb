package gtasks;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tls.Https443;

/**
 * Stand-in for the Google Tasks API v1 (www.googleapis.com/tasks/v1) and Google's OAuth2 token
 * endpoint (accounts.google.com/o/oauth2/token) as far as the app calls them, on 127.0.0.1:443
 * over TLS. It keeps task lists and their tasks in memory: lists and tasks are listed in pages
 * (maxResults, at most pageSize) with nextPageToken; lists are inserted, patched and deleted;
 * tasks are inserted, patched, moved (parent, previous; a task without previous goes first among
 * its siblings), deleted (kept with deleted=true, listed with showDeleted) and cleared (completed
 * ones hidden, listed with showHidden). Parent and position are read-only, the due time is
 * dropped, completing a task stamps completed. Parameters come from the query or a form body.
 * Every API request needs "Bearer" and the current access token (401 otherwise); the token
 * endpoint renews it for the refresh token and answers invalid_grant otherwise. Unknown lists and
 * tasks get 404, errors Google's {"error": {code, message}}. The tests' JVM resolves both names to
 * 127.0.0.1 (stubs/test/hosts) and, while it runs, trusts its own certificate (tls.Https443).
 */
public class GoogleTasksServer {
    private static final String LISTS = "/tasks/v1/users/@me/lists";
    private static final List<String> WRITABLE = Arrays.asList("title", "notes", "status", "due", "completed", "deleted", "hidden");

    private final HttpsServer server;
    /** The token API requests must carry, and the one that renews it; null refuses every one. */
    public String accessToken;
    public String refreshToken;
    /** Items per page at most; a smaller page makes the client follow nextPageToken. */
    public int pageSize = 100;
    private final Map<String, JSONObject> lists = new LinkedHashMap<>();
    /** Each list's tasks; the order of a parent's subtasks in it is their order. */
    private final Map<String, List<JSONObject>> tasks = new HashMap<>();
    private int nextId = 1;

    public GoogleTasksServer(String accessToken, String refreshToken) throws Exception {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        server = Https443.start("www.googleapis.com", this::handle, "accounts.google.com");
    }

    public void stop() {
        Https443.stop(server);
    }

    /** Adds a list, as another client would, and gives its id. */
    public synchronized String addList(String title) throws JSONException {
        return createList(new JSONObject().put("title", title)).getString("id");
    }

    /** Adds a task as the last subtask of parent (null: of the list), as another client would. */
    public synchronized String addTask(String listId, JSONObject fields, String parent) throws JSONException {
        JSONObject task = createTask(fields).putOpt("parent", parent);
        tasks.get(listId).add(task);
        positions(tasks.get(listId));
        return task.getString("id");
    }

    public synchronized JSONObject list(String listId) {
        return lists.get(listId);
    }

    /** A list's tasks, deleted and hidden ones too. */
    public synchronized List<JSONObject> tasks(String listId) {
        return new ArrayList<>(tasks.get(listId));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = params(ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), body);
            synchronized (this) {
                if (ex.getRequestURI().getPath().equals("/o/oauth2/token")) {
                    token(ex, params);
                } else if (accessToken == null || !("Bearer " + accessToken).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    send(ex, 401, error(401, "Request had invalid authentication credentials."));
                } else {
                    answer(ex, ex.getRequestMethod(), ex.getRequestURI().getPath(), params, body);
                }
            }
        } catch (Exception e) {
            // Any exception, such as a body that is not JSON, becomes a 500 carrying the
            // exception's text, whereas Google answers a malformed request with 400.
            send(ex, 500, error(500, String.valueOf(e)));
        }
    }

    private void token(HttpExchange ex, Map<String, String> p) throws Exception {
        // Here client_id only has to be present and client_secret is never read, whereas Google
        // checks the client's credentials and answers invalid_client when they are wrong.
        if ("refresh_token".equals(p.get("grant_type")) && p.get("client_id") != null && refreshToken != null && refreshToken.equals(p.get("refresh_token"))) {
            // The new token replaces the only accepted one, so the previous access token fails at
            // once, and it never expires here despite expires_in. Google's access tokens stay
            // valid until they expire, and its answer also carries scope.
            accessToken = "ya29.standin" + nextId++;
            send(ex, 200, new JSONObject().put("access_token", accessToken).put("expires_in", 3599).put("token_type", "Bearer"));
        } else {
            send(ex, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "Token has been expired or revoked."));
        }
    }

    private void answer(HttpExchange ex, String method, String path, Map<String, String> p, String body) throws Exception {
        // "", tasks, v1, users, @me, lists[, list] or "", tasks, v1, lists, list, tasks|clear[, task[, move]]
        String[] s = path.split("/");
        if (path.startsWith(LISTS)) {
            JSONObject list = s.length == 7 ? lists.get(s[6]) : null;
            if (s.length == 6 && method.equals("GET")) {
                page(ex, new ArrayList<>(lists.values()), p, "tasks#taskLists");
            } else if (s.length == 6 && method.equals("POST")) {
                send(ex, 200, createList(new JSONObject(body)));
            } else if (list == null) {
                send(ex, 404, error(404, "Not Found"));
            } else if (method.equals("PATCH")) {
                JSONObject changes = new JSONObject(body);
                send(ex, 200, list.put("title", changes.optString("title", list.getString("title"))).put("updated", now()));
            } else if (method.equals("DELETE")) {
                lists.remove(s[6]);
                tasks.remove(s[6]);
                noContent(ex);
            } else {
                send(ex, 405, error(405, "Method Not Allowed"));
            }
            return;
        }
        if (s.length < 6 || !s[3].equals("lists") || !lists.containsKey(s[4])) {
            send(ex, 404, error(404, "Not Found"));
            return;
        }
        JSONObject list = lists.get(s[4]);
        List<JSONObject> all = tasks.get(s[4]);
        JSONObject task = s.length > 6 ? find(all, s[6]) : null;
        if (s.length == 6 && s[5].equals("clear") && method.equals("POST")) {
            for (JSONObject t : all) {
                if ("completed".equals(t.optString("status"))) {
                    t.put("hidden", true);
                }
            }
            list.put("updated", now());
            noContent(ex);
        } else if (s.length == 6 && method.equals("GET")) {
            List<JSONObject> shown = new ArrayList<>();
            for (JSONObject t : all) {
                // Only showDeleted and showHidden filter here; parameters that Google Tasks
                // applies, such as showCompleted or updatedMin, are ignored.
                if ((!t.optBoolean("deleted") || "true".equals(p.get("showDeleted"))) && (!t.optBoolean("hidden") || "true".equals(p.get("showHidden")))) {
                    shown.add(t);
                }
            }
            page(ex, shown, p, "tasks#tasks");
        } else if (s.length == 6 && method.equals("POST")) {
            task = createTask(new JSONObject(body));
            place(all, task, p.get("parent"), p.get("previous"));
            list.put("updated", now());
            send(ex, 200, task);
        } else if (task == null) {
            send(ex, 404, error(404, "Not Found"));
        } else if (s.length == 8 && s[7].equals("move") && method.equals("POST")) {
            place(all, task.put("updated", now()), p.get("parent"), p.get("previous"));
            list.put("updated", now());
            send(ex, 200, task);
        } else if (s.length == 7 && method.equals("PATCH")) {
            merge(task, new JSONObject(body));
            list.put("updated", now());
            send(ex, 200, task);
        } else if (s.length == 7 && method.equals("DELETE")) {
            delete(all, task.getString("id"));
            list.put("updated", now());
            noContent(ex);
        } else {
            send(ex, 405, error(405, "Method Not Allowed"));
        }
    }

    private JSONObject createList(JSONObject fields) throws JSONException {
        String id = "L" + nextId++;
        // Lists get no etag or selfLink, which Google's task lists carry.
        JSONObject list = new JSONObject().put("kind", "tasks#taskList").put("id", id).put("title", fields.optString("title")).put("updated", now());
        lists.put(id, list);
        tasks.put(id, new ArrayList<>());
        return list;
    }

    private JSONObject createTask(JSONObject fields) throws JSONException {
        // Tasks get no etag or selfLink either, unlike Google's tasks.
        JSONObject task = new JSONObject().put("kind", "tasks#task").put("id", "T" + nextId++).put("status", "needsAction");
        merge(task, fields);
        return task;
    }

    private static void merge(JSONObject task, JSONObject changes) throws JSONException {
        for (String key : WRITABLE) {
            if (changes.has(key)) {
                task.remove(key);
                task.putOpt(key, changes.isNull(key) ? null : changes.get(key));
            }
        }
        if (!"completed".equals(task.optString("status"))) {
            task.remove("completed");
        } else if (!task.has("completed")) {
            task.put("completed", now());
        }
        if (task.has("due")) {
            task.put("due", task.getString("due").substring(0, 10) + "T00:00:00.000Z");
        }
        task.put("updated", now());
    }

    /** Puts the task under parent (null: the list) right after previous, or first of its siblings. */
    private static void place(List<JSONObject> all, JSONObject task, String parent, String previous) throws JSONException {
        all.remove(task);
        task.remove("parent");
        task.putOpt("parent", parent);
        JSONObject after = previous == null ? null : find(all, previous);
        all.add(after == null ? 0 : all.indexOf(after) + 1, task);
        positions(all);
    }

    /** A task is deleted with its subtasks. */
    private static void delete(List<JSONObject> all, String id) throws JSONException {
        for (JSONObject t : all) {
            if (t.getString("id").equals(id)) {
                t.put("deleted", true);
            } else if (id.equals(t.optString("parent"))) {
                delete(all, t.getString("id"));
            }
        }
    }

    private static void positions(List<JSONObject> all) throws JSONException {
        Map<String, Integer> counts = new HashMap<>();
        for (JSONObject t : all) {
            t.put("position", String.format(Locale.ROOT, "%020d", counts.merge(t.optString("parent"), 1, Integer::sum)));
        }
    }

    private static JSONObject find(List<JSONObject> all, String id) {
        for (JSONObject t : all) {
            if (t.optString("id").equals(id)) {
                return t;
            }
        }
        return null;
    }

    private void page(HttpExchange ex, List<JSONObject> items, Map<String, String> p, String kind) throws Exception {
        // The page token is the index of the next item, so one that is not a number gives a 500
        // here; Google's tokens are opaque strings.
        int start = p.containsKey("pageToken") ? Integer.parseInt(p.get("pageToken")) : 0;
        int end = Math.min(items.size(), start + Math.min(pageSize, Integer.parseInt(p.getOrDefault("maxResults", "20"))));
        JSONObject page = new JSONObject().put("kind", kind).put("items", new JSONArray(items.subList(start, end)));
        send(ex, 200, end < items.size() ? page.put("nextPageToken", String.valueOf(end)) : page);
    }

    /** The query's parameters and a urlencoded or multipart form's (graph.MicrosoftSignIn and toodledo.ToodledoServer read their forms with it too). */
    public static Map<String, String> params(String query, String contentType, String body) {
        Map<String, String> p = new HashMap<>();
        String form = contentType != null && contentType.startsWith("application/x-www-form-urlencoded") ? body : "";
        for (String pair : (query + "&" + form).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("name=\"([^\"]*)\"\r\n(?:[^\r\n]+\r\n)*\r\n([^\r\n]*)\r\n").matcher(body);
            while (m.find()) {
                p.put(m.group(1), m.group(2));
            }
        }
        return p;
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static JSONObject error(int code, String message) {
        try {
            // The error has only code and message, whereas Google's error object also carries
            // status and an errors array.
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void noContent(HttpExchange ex) throws IOException {
        ex.sendResponseHeaders(204, -1);
        ex.close();
    }

    private static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
