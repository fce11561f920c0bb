/*
 * Each request is answered under one lock. handle checks the bearer token, route picks the call by
 * method and path, and a DriveError or JSONException becomes a JSON error body. A resumable upload
 * takes two calls: the POST keeps its metadata as a session under upload_id, and the PUT turns
 * that session into a file. list filters with the predicate Query builds from q and pages by plain
 * list index.
 */
package drive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;

import tls.Https443;

/**
 * Stand-in for Google Drive's REST API (www.googleapis.com: /drive/v3/files list and query,
 * /drive/v3/files/{id}/permissions, /upload/drive/v3/files resumable sessions, /drive/v2/files/{id}
 * and its /trash), on 127.0.0.1:443 over TLS. It keeps files and folders in memory ("root" is the
 * root folder) and answers only requests that carry "Bearer" and its token.
 * The tests' JVM resolves www.googleapis.com to 127.0.0.1 (stubs/test/hosts, given to surefire as
 * jdk.net.hosts.file); while it runs, the JVM trusts its own self-signed certificate for that name
 * (tls.Https443).
 */
public class DriveServer {
    public static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String BASE = "https://www.googleapis.com";

    public static final class DriveFile {
        public String id, name, mimeType, originalFilename, modifiedTime;
        public String parent = "root";
        public boolean trashed;
        public byte[] content = new byte[0];
        public final List<String[]> permissions = new ArrayList<>(); // {type, role}
        long version = 1;
    }

    private static final class Session {
        JSONObject metadata;
        String contentType;
        long length;
    }

    private final HttpsServer server;
    private final String token;
    private final Map<String, DriveFile> files = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private int nextId = 1;
    /** Files per page of a list; a smaller page makes the client follow nextPageToken. */
    public int pageSize = 100;

    public DriveServer(String token) throws Exception {
        this.token = token;
        server = Https443.start("www.googleapis.com", this::handle);
    }

    public void stop() {
        Https443.stop(server);
    }

    /** Adds a file or folder, as if made in another client. */
    public synchronized DriveFile add(String name, String mimeType, String parent) {
        DriveFile f = new DriveFile();
        f.id = "f" + nextId++;
        f.name = name;
        f.mimeType = mimeType;
        f.parent = parent;
        f.modifiedTime = now();
        files.put(f.id, f);
        return f;
    }

    public synchronized DriveFile get(String id) {
        return files.get(id);
    }

    /** The files (not trashed or trashed) named so. */
    public synchronized List<DriveFile> named(String name) {
        List<DriveFile> list = new ArrayList<>();
        for (DriveFile f : files.values()) {
            if (f.name.equals(name)) {
                list.add(f);
            }
        }
        return list;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            synchronized (this) {
                if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    throw new DriveError(401, "Invalid Credentials");
                }
                body = route(exchange);
            }
        } catch (DriveError e) {
            status = e.status;
            // The error body holds only code and message, without the errors array of domain and
            // reason that Drive's JSON API also sends.
            body = "{\"error\":{\"code\":" + e.status + ",\"message\":" + JSONObject.quote(e.getMessage()) + "}}";
        } catch (JSONException e) {
            status = 400;
            body = "{\"error\":{\"code\":400,\"message\":\"Parse Error\"}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String route(HttpExchange exchange) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        byte[] request = readAll(exchange.getRequestBody());
        String[] parts = path.split("/");
        if (path.equals("/drive/v3/files") && method.equals("GET")) {
            return list(params);
        }
        if (path.equals("/upload/drive/v3/files") && method.equals("POST") && "resumable".equals(params.get("uploadType"))) {
            Session s = new Session();
            s.metadata = new JSONObject(new String(request, StandardCharsets.UTF_8));
            s.contentType = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
            String length = exchange.getRequestHeaders().getFirst("X-Upload-Content-Length");
            s.length = length == null ? -1 : parseLength(length);
            String uploadId = "u" + nextId++;
            sessions.put(uploadId, s);
            exchange.getResponseHeaders().set("Location", BASE + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
            return "";
        }
        // The whole content must arrive in this one PUT; this stub handles no Content-Range chunks
        // and never gives the 308 answer that Drive sends for a partial upload.
        if (path.equals("/upload/drive/v3/files") && method.equals("PUT")) {
            Session s = sessions.remove(params.get("upload_id"));
            if (s == null) {
                throw new DriveError(404, "No such upload session");
            }
            if (s.length >= 0 && s.length != request.length) {
                throw new DriveError(400, "Content length " + request.length + " differs from X-Upload-Content-Length " + s.length);
            }
            return v3(create(s, request), null).toString();
        }
        if (parts.length == 6 && path.startsWith("/drive/v3/files/") && parts[5].equals("permissions") && method.equals("POST")) {
            DriveFile f = find(parts[4]);
            JSONObject p = new JSONObject(new String(request, StandardCharsets.UTF_8));
            f.permissions.add(new String[]{p.getString("type"), p.getString("role")});
            return new JSONObject().put("kind", "drive#permission").put("id", "p" + nextId++)
                    .put("type", p.getString("type")).put("role", p.getString("role")).toString();
        }
        if (path.startsWith("/drive/v2/files/")) {
            DriveFile f = find(parts[4]);
            if (parts.length == 6 && parts[5].equals("trash") && method.equals("POST")) {
                f.trashed = true;
                f.version++;
                f.modifiedTime = now();
                return v2(f).toString();
            }
            if (parts.length == 5 && method.equals("GET")) {
                return v2(f).toString();
            }
        }
        throw new DriveError(404, "Not Found");
    }

    private static long parseLength(String length) {
        try {
            long value = Long.parseLong(length);
            if (value >= 0) {
                return value;
            }
        } catch (NumberFormatException e) {
            // below
        }
        throw new DriveError(400, "Invalid X-Upload-Content-Length: " + length);
    }

    private DriveFile create(Session s, byte[] content) throws JSONException {
        JSONObject m = s.metadata;
        String parent = "root";
        JSONArray parents = m.optJSONArray("parents");
        if (parents != null && parents.length() > 0) {
            parent = parents.getString(0);
            if (!parent.equals("root") && !FOLDER.equals(find(parent).mimeType)) {
                throw new DriveError(403, "The specified parent is not a folder.");
            }
        }
        DriveFile f = add(m.optString("name", "Untitled"), m.optString("mimeType", s.contentType == null ? "application/octet-stream" : s.contentType), parent);
        f.originalFilename = m.optString("originalFilename", null);
        f.content = content;
        return f;
    }

    private DriveFile find(String id) {
        DriveFile f = files.get(id);
        if (f == null) {
            throw new DriveError(404, "File not found: " + id);
        }
        return f;
    }

    private String list(Map<String, String> params) throws JSONException {
        Predicate<DriveFile> filter = new Query(params.getOrDefault("q", "")).parse();
        List<DriveFile> found = new ArrayList<>();
        for (DriveFile f : files.values()) {
            if (filter.test(f)) {
                found.add(f);
            }
        }
        // Only orderBy=name sorts, and only ascending. Any other order, such as "name desc",
        // "folder,name" or "modifiedTime", is ignored and leaves insertion order, where Drive
        // would sort.
        if ("name".equals(params.get("orderBy"))) {
            found.sort((a, b) -> a.name.compareTo(b.name));
        }
        int from = params.containsKey("pageToken") ? Integer.parseInt(params.get("pageToken")) : 0;
        // The request's pageSize parameter is ignored; pages are sized by the public field, where
        // Drive would honour the client's pageSize up to its own limit.
        int to = Math.min(found.size(), from + pageSize);
        JSONArray array = new JSONArray();
        for (DriveFile f : found.subList(from, to)) {
            array.put(v3(f, params.get("fields")));
        }
        JSONObject result = new JSONObject().put("kind", "drive#fileList").put("files", array);
        if (to < found.size()) {
            result.put("nextPageToken", String.valueOf(to));
        }
        return result.toString();
    }

    /** A v3 file resource: without a fields parameter only the default fields. */
    private static JSONObject v3(DriveFile f, String fields) throws JSONException {
        JSONObject o = new JSONObject().put("kind", "drive#file").put("id", f.id).put("name", f.name).put("mimeType", f.mimeType);
        // Any fields value, whatever it names, gets every field below, where Drive gives back only
        // the fields asked for.
        if (fields == null) {
            return o;
        }
        o.put("modifiedTime", f.modifiedTime).put("version", String.valueOf(f.version)).put("shared", !f.permissions.isEmpty())
                .put("webViewLink", "https://drive.google.com/file/d/" + f.id + "/view")
                .put("iconLink", "https://drive-thirdparty.googleusercontent.com/16/type/" + f.mimeType);
        if (!FOLDER.equals(f.mimeType)) {
            o.put("size", String.valueOf(f.content.length)).put("webContentLink", "https://drive.google.com/uc?id=" + f.id + "&export=download");
        }
        JSONArray permissions = new JSONArray().put(new JSONObject().put("type", "user").put("role", "owner"));
        for (String[] p : f.permissions) {
            permissions.put(new JSONObject().put("type", p[0]).put("role", p[1]));
        }
        return o.put("permissions", permissions);
    }

    private static JSONObject v2(DriveFile f) throws JSONException {
        JSONObject o = new JSONObject().put("kind", "drive#file").put("id", f.id).put("title", f.name).put("mimeType", f.mimeType)
                .put("alternateLink", "https://drive.google.com/file/d/" + f.id + "/view")
                .put("labels", new JSONObject().put("trashed", f.trashed));
        if (!FOLDER.equals(f.mimeType)) {
            o.put("webContentLink", "https://drive.google.com/uc?id=" + f.id + "&export=download")
                    .put("fileSize", String.valueOf(f.content.length)).put("originalFilename", f.originalFilename);
        }
        return o;
    }

    /** The terms of a Drive query the client sends, joined by "and": 'id' in parents, name=, mimeType=, trashed=. */
    private static final class Query {
        private final String q;
        private int pos;

        Query(String q) {
            this.q = q;
        }

        Predicate<DriveFile> parse() {
            Predicate<DriveFile> all = f -> true;
            while (true) {
                skipSpaces();
                if (pos >= q.length()) {
                    return all;
                }
                all = all.and(term());
                skipSpaces();
                if (pos < q.length() && !consume("and")) {
                    throw new DriveError(400, "Invalid Value: q");
                }
            }
        }

        private Predicate<DriveFile> term() {
            if (q.charAt(pos) == '\'') {
                String parent = literal();
                skipSpaces();
                if (!consume("in")) {
                    throw new DriveError(400, "Invalid Value: q");
                }
                skipSpaces();
                if (!consume("parents")) {
                    throw new DriveError(400, "Invalid Value: q");
                }
                return f -> f.parent.equals(parent);
            }
            int start = pos;
            while (pos < q.length() && Character.isLetter(q.charAt(pos))) {
                pos++;
            }
            String field = q.substring(start, pos);
            skipSpaces();
            if (!consume("=")) {
                throw new DriveError(400, "Invalid Value: q");
            }
            skipSpaces();
            switch (field) {
                case "name": {
                    String value = literal();
                    return f -> f.name.equals(value);
                }
                case "mimeType": {
                    String value = literal();
                    return f -> f.mimeType.equals(value);
                }
                case "trashed": {
                    boolean value = consume("true");
                    if (!value && !consume("false")) {
                        throw new DriveError(400, "Invalid Value: q");
                    }
                    return f -> f.trashed == value;
                }
                default:
                    // Any other field or operator, such as modifiedTime, fullText contains, or, or
                    // not, is refused with 400 here, though Drive's query language accepts them.
                    throw new DriveError(400, "Invalid Value: q");
            }
        }

        private String literal() {
            if (pos >= q.length() || q.charAt(pos) != '\'') {
                throw new DriveError(400, "Invalid Value: q");
            }
            StringBuilder sb = new StringBuilder();
            for (pos++; pos < q.length(); pos++) {
                char c = q.charAt(pos);
                if (c == '\\' && pos + 1 < q.length()) {
                    sb.append(q.charAt(++pos));
                } else if (c == '\'') {
                    pos++;
                    return sb.toString();
                } else {
                    sb.append(c);
                }
            }
            throw new DriveError(400, "Invalid Value: q");
        }

        private boolean consume(String word) {
            if (q.startsWith(word, pos)) {
                pos += word.length();
                return true;
            }
            return false;
        }

        private void skipSpaces() {
            while (pos < q.length() && q.charAt(pos) == ' ') {
                pos++;
            }
        }
    }

    private static final class DriveError extends RuntimeException {
        final int status;

        DriveError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static Map<String, String> params(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
