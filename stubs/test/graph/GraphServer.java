package graph;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import tls.Https443;

/**
 * Stand-in for Microsoft Graph v1.0 (graph.microsoft.com) as far as the app calls it: the To Do
 * lists of /me/todo/lists, their tasks and the tasks' checklistItems, and the Outlook
 * masterCategories. On 127.0.0.1:443 over TLS. It keeps every collection in memory, answers a GET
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

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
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
