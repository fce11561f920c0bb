package toodledo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tls.Https443;

/**
 * Stand-in for the Toodledo API v3 (api.toodledo.com/3) as far as the app calls it, on
 * 127.0.0.1:443 over TLS. It keeps one account's folders and tasks in memory: the token endpoint
 * (account/token.php, grant_type refresh_token with the client's HTTP Basic credentials) renews
 * both tokens; account/get.php gives the account and its last edit times; folders are listed,
 * added, renamed and deleted (their tasks then have no folder); tasks are listed in pages (start,
 * num; a first element with num and total; id, title, modified and completed plus the fields
 * asked for), added, edited and deleted as the JSON array of the form field "tasks". Every other
 * call needs the current access_token (error 1 or 2 and HTTP 401 otherwise); errors are Toodledo's
 * {"errorCode", "errorDesc"}, per task with its "ref". Parameters come from the query or a
 * urlencoded or multipart form. The tests' JVM resolves the host to 127.0.0.1 (stubs/test/hosts)
 * and, while it runs, trusts its own certificate (tls.Https443).
 */
public class ToodledoServer {
    private static final List<String> NUMBERS = Arrays.asList("folder", "duedate", "remind", "status", "parent", "order", "priority", "completed", "star");
    private static final List<String> TEXTS = Arrays.asList("title", "note", "tag", "repeat");

    private final HttpsServer server;
    /** The token calls must carry, and the one that renews it. */
    public String accessToken;
    public String refreshToken;
    private final Map<Long, JSONObject> folders = new LinkedHashMap<>();
    private final Map<Long, JSONObject> tasks = new LinkedHashMap<>();
    private long nextId = 1;
    private long lastEditFolder;
    private long lastEditTask;

    public ToodledoServer(String accessToken, String refreshToken) throws Exception {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        server = Https443.start("api.toodledo.com", this::handle);
    }

    public void stop() {
        Https443.stop(server);
    }

    /** Adds a folder, as another client would, and gives its id. */
    public synchronized long addFolder(String name) throws JSONException {
        long id = nextId++;
        folders.put(id, new JSONObject().put("id", id).put("name", name).put("private", 0).put("archived", 0).put("ord", folders.size() + 1));
        return id;
    }

    /** Adds a task with the given fields, as another client would, and gives its id. */
    public synchronized long addTask(JSONObject fields) throws JSONException {
        JSONObject task = new JSONObject().put("id", nextId++).put("title", "").put("note", "").put("tag", "").put("repeat", "");
        for (String key : NUMBERS) {
            task.put(key, 0);
        }
        tasks.put(task.getLong("id"), merge(task, fields));
        return task.getLong("id");
    }

    public synchronized JSONObject folder(long id) {
        return folders.get(id);
    }

    public synchronized List<JSONObject> tasks() {
        return new ArrayList<>(tasks.values());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> p = gtasks.GoogleTasksServer.params(ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), body);
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                if (path.equals("/3/account/token.php")) {
                    String auth = ex.getRequestHeaders().getFirst("Authorization");
                    // The Basic credentials are only required to be present and are never compared
                    // with any client, whereas Toodledo checks the client id and secret.
                    if (auth != null && auth.startsWith("Basic ") && "refresh_token".equals(p.get("grant_type")) && refreshToken != null && refreshToken.equals(p.get("refresh_token"))) {
                        accessToken = "access" + nextId++;
                        refreshToken = "refresh" + nextId++;
                        send(ex, 200, new JSONObject().put("access_token", accessToken).put("expires_in", 7200).put("token_type", "Bearer")
                                .put("scope", "basic tasks write").put("refresh_token", refreshToken));
                    } else {
                        send(ex, 400, error(102, "Invalid refresh token", null));
                    }
                } else if (p.get("access_token") == null || !p.get("access_token").equals(accessToken)) {
                    send(ex, 401, p.get("access_token") == null ? error(1, "No access token was given", null) : error(2, "Invalid token", null));
                } else {
                    send(ex, 200, answer(path, p));
                }
            }
        } catch (Exception e) {
            send(ex, 500, error(0, String.valueOf(e), null));
        }
    }

    private Object answer(String path, Map<String, String> p) throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        JSONObject folder = p.containsKey("id") ? folders.get(Long.parseLong(p.get("id"))) : null;
        switch (path) {
            case "/3/account/get.php":
                // Only the folder and task edit times are reported, whereas Toodledo's account
                // also gives others, such as lastedit_context and lastdelete_task.
                return new JSONObject().put("userid", "u1").put("alias", "Ann").put("email", "ann@example.com")
                        .put("lastedit_folder", lastEditFolder).put("lastedit_task", lastEditTask);
            case "/3/folders/get.php":
                return new JSONArray(folders.values());
            case "/3/folders/add.php":
                if (p.getOrDefault("name", "").isEmpty()) {
                    return error(201, "Your folder must have a name.", null);
                }
                lastEditFolder = now;
                return new JSONArray().put(folders.get(addFolder(p.get("name"))));
            case "/3/folders/edit.php":
                if (folder == null) {
                    return error(205, "Invalid folder.", null);
                }
                lastEditFolder = now;
                return new JSONArray().put(folder.put("name", p.getOrDefault("name", folder.getString("name"))));
            case "/3/folders/delete.php":
                if (folder == null) {
                    return error(205, "Invalid folder.", null);
                }
                folders.remove(folder.getLong("id"));
                for (JSONObject t : tasks.values()) {
                    if (t.getLong("folder") == folder.getLong("id")) {
                        t.put("folder", 0);
                    }
                }
                lastEditFolder = now;
                return new JSONObject().put("deleted", folder.getLong("id"));
            case "/3/tasks/get.php": {
                List<JSONObject> all = new ArrayList<>(tasks.values());
                // Only start, num and fields are read; Toodledo's filters such as after, before,
                // comp and id are ignored, so every stored task is paged.
                int start = Integer.parseInt(p.getOrDefault("start", "0"));
                int end = Math.min(all.size(), start + Math.min(1000, Integer.parseInt(p.getOrDefault("num", "1000"))));
                JSONArray page = new JSONArray().put(new JSONObject().put("num", Math.max(0, end - start)).put("total", all.size()));
                for (JSONObject t : all.subList(Math.min(start, end), end)) {
                    page.put(fields(t, p.get("fields")));
                }
                return page;
            }
            case "/3/tasks/add.php":
            case "/3/tasks/edit.php":
            case "/3/tasks/delete.php": {
                // Any number of tasks is taken in one call, whereas Toodledo accepts at most 50
                // per request.
                JSONArray in = new JSONArray(p.get("tasks"));
                JSONArray out = new JSONArray();
                for (int i = 0; i < in.length(); i++) {
                    JSONObject fields = in.optJSONObject(i);
                    JSONObject task = tasks.get(fields == null ? in.optLong(i) : fields.optLong("id"));
                    if (path.endsWith("add.php")) {
                        out.put(fields.optString("title").isEmpty() ? error(601, "Your task must have a title.", fields.opt("ref"))
                                : fields(tasks.get(addTask(fields.put("modified", now))), p.get("fields")));
                    } else if (task == null) {
                        out.put(error(605, "Invalid task", fields == null ? null : fields.opt("ref")));
                    } else if (path.endsWith("edit.php")) {
                        out.put(fields(merge(task, fields.put("modified", now)), p.get("fields")));
                    } else {
                        tasks.remove(task.getLong("id"));
                        out.put(task.getLong("id"));
                    }
                }
                // A deletion only moves lastedit_task and leaves no record, whereas Toodledo
                // reports deletions through lastdelete_task and tasks/deleted.php.
                lastEditTask = now;
                return out;
            }
            default:
                return error(0, "Unknown call", null);
        }
    }

    /** Numbers are kept as numbers, whatever form they were sent in; a task's id never changes. */
    private static JSONObject merge(JSONObject task, JSONObject changes) throws JSONException {
        for (String key : NUMBERS) {
            if (changes.has(key)) {
                task.put(key, changes.isNull(key) ? 0 : Long.parseLong(changes.get(key).toString()));
            }
        }
        for (String key : TEXTS) {
            if (changes.has(key)) {
                task.put(key, changes.isNull(key) ? "" : changes.getString(key));
            }
        }
        return task.put("modified", changes.optLong("modified", task.optLong("modified")));
    }

    /** The task's id, title, modified and completed, and the fields asked for. */
    private static JSONObject fields(JSONObject task, String asked) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : ("id,title,modified,completed," + (asked == null ? "" : asked)).split(",")) {
            if (task.has(key)) {
                out.put(key, task.get(key));
            }
        }
        return out;
    }

    private static JSONObject error(int code, String description, Object ref) {
        try {
            return new JSONObject().put("errorCode", code).put("errorDesc", description).putOpt("ref", ref);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
