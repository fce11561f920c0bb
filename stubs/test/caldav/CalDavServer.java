/*
 * Requests go through handle, which reads the body and checks basic authentication before it
 * dispatches on the HTTP method. Each put or delete raises its collection's version and records
 * that number for the href, in changed or in tombstones. The same counter therefore serves as the
 * ETag, the ctag and the sync token.
 */
package caldav;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a CalDAV server (RFC 4791, with WebDAV sync, RFC 6578), on 127.0.0.1. Below its
 * home collection /dav/ it keeps calendar collections (display name, supported components, a
 * version that is their ctag and sync token) and their iCalendar resources with ETags, and
 * answers PROPFIND (Depth 0 or 1), REPORT calendar-query (by component) and sync-collection
 * (changes and deletions since a token), GET, PUT (If-Match / If-None-Match), DELETE and MKCALENDAR
 * of task collections. Every request needs HTTP basic authentication.
 */
public class CalDavServer {

    public static final String HOME = "/dav/";

    /** One calendar collection. */
    public static final class Collection {
        public String displayName;
        public final Set<String> components = new LinkedHashSet<>();
        int version = 1;
        /** href to data; deleted hrefs map to the version of their deletion in tombstones. */
        public final Map<String, String> resources = new LinkedHashMap<>();
        final Map<String, Integer> changed = new LinkedHashMap<>();
        final Map<String, Integer> tombstones = new LinkedHashMap<>();
    }

    private final Map<String, Collection> collections = new LinkedHashMap<>();
    private final HttpServer server;
    private final String authorization;

    public CalDavServer(String user, String password) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The home collection's URL, where accounts point. */
    public String getHomeUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + HOME;
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a calendar collection below the home. */
    public synchronized Collection addCollection(String name, String displayName, String... components) {
        Collection c = new Collection();
        c.displayName = displayName;
        c.components.addAll(List.of(components));
        collections.put(HOME + name + "/", c);
        return c;
    }

    public synchronized Map<String, Collection> getCollections() {
        return collections;
    }

    /** Stores a resource as a client's PUT would. */
    public synchronized void put(String href, String data) {
        Collection c = collections.get(parent(href));
        c.version++;
        c.resources.put(href, data);
        c.changed.put(href, c.version);
        c.tombstones.remove(href);
    }

    /** Deletes a resource as a client's DELETE would; false when there is none. */
    public synchronized boolean delete(String href) {
        Collection c = collections.get(parent(href));
        if (c == null || c.resources.remove(href) == null) {
            return false;
        }
        c.version++;
        c.changed.remove(href);
        c.tombstones.put(href, c.version);
        return true;
    }

    private static String parent(String href) {
        return href.substring(0, href.lastIndexOf('/', href.length() - 2) + 1);
    }

    private static String etag(Collection c, String href) {
        return "\"" + c.changed.get(href) + "\"";
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"caldav\"");
            send(ex, 401, null, null);
            return;
        }
        String path = ex.getRequestURI().getPath();
        Collection coll = collections.get(path);
        Collection parent = collections.get(parent(path));
        switch (ex.getRequestMethod()) {
            case "PROPFIND": {
                if (coll == null && !path.equals(HOME)) {
                    send(ex, 404, null, null);
                    return;
                }
                // The same property set is always sent, whatever the request asks for, where a
                // WebDAV server answers the requested properties and lists unknown ones as 404.
                StringBuilder xml = new StringBuilder();
                // A missing Depth header or infinity is treated as 0 here, where RFC 4918 treats a
                // PROPFIND without Depth as infinity.
                boolean children = "1".equals(ex.getRequestHeaders().getFirst("Depth"));
                if (coll == null) {
                    xml.append(response(path, "<d:resourcetype><d:collection/></d:resourcetype>"));
                    for (Map.Entry<String, Collection> e : children ? collections.entrySet() : Set.<Map.Entry<String, Collection>>of()) {
                        xml.append(collectionResponse(e.getKey(), e.getValue()));
                    }
                } else {
                    xml.append(collectionResponse(path, coll));
                    for (String href : children ? coll.resources.keySet() : Set.<String>of()) {
                        xml.append(response(href, "<d:resourcetype/><d:getetag>" + etag(coll, href) + "</d:getetag>"));
                    }
                }
                multistatus(ex, xml, null);
                return;
            }
            case "REPORT": {
                if (coll == null) {
                    send(ex, 404, null, null);
                    return;
                }
                boolean data = body.contains("calendar-data");
                StringBuilder xml = new StringBuilder();
                if (body.contains("sync-collection")) {
                    Matcher m = Pattern.compile("sync-token>([^<]*)<").matcher(body);
                    int since;
                    try {
                        since = m.find() ? Integer.parseInt(m.group(1).trim()) : 0;
                    } catch (NumberFormatException e) {
                        since = Integer.MAX_VALUE;
                    }
                    if (since > coll.version) {
                        send(ex, 403, "application/xml", "<d:error xmlns:d=\"DAV:\"><d:valid-sync-token/></d:error>");
                        return;
                    }
                    for (String href : coll.resources.keySet()) {
                        if (coll.changed.get(href) > since) {
                            xml.append(resourceResponse(coll, href, data));
                        }
                    }
                    for (Map.Entry<String, Integer> t : coll.tombstones.entrySet()) {
                        if (t.getValue() > since) {
                            xml.append("<d:response><d:href>").append(t.getKey()).append("</d:href><d:status>HTTP/1.1 404 Not Found</d:status></d:response>");
                        }
                    }
                    multistatus(ex, xml, String.valueOf(coll.version));
                } else if (body.contains("calendar-query")) {
                    // Only comp-filter names are read, and the last one wins; a component matches
                    // by substring of the data. RFC 4791 servers also apply time-range and
                    // property filters, which are ignored here.
                    Matcher m = Pattern.compile("comp-filter name=\"(\\w+)\"").matcher(body);
                    String component = null;
                    while (m.find()) {
                        component = m.group(1);
                    }
                    for (Map.Entry<String, String> r : coll.resources.entrySet()) {
                        if (component == null || component.equals("VCALENDAR") || r.getValue().contains("BEGIN:" + component)) {
                            xml.append(resourceResponse(coll, r.getKey(), data));
                        }
                    }
                    multistatus(ex, xml, null);
                } else {
                    send(ex, 501, null, null);
                }
                return;
            }
            case "GET": {
                String ical = parent == null ? null : parent.resources.get(path);
                if (ical == null) {
                    send(ex, 404, null, null);
                } else {
                    ex.getResponseHeaders().add("ETag", etag(parent, path));
                    send(ex, 200, "text/calendar; charset=utf-8", ical);
                }
                return;
            }
            case "PUT": {
                if (parent == null) {
                    send(ex, 409, null, null);
                    return;
                }
                boolean exists = parent.resources.containsKey(path);
                String ifMatch = ex.getRequestHeaders().getFirst("If-Match");
                if (exists && "*".equals(ex.getRequestHeaders().getFirst("If-None-Match"))
                        || ifMatch != null && !(exists && ifMatch.equals(etag(parent, path)))) {
                    send(ex, 412, null, null);
                    return;
                }
                put(path, body);
                ex.getResponseHeaders().add("ETag", etag(parent, path));
                send(ex, exists ? 204 : 201, null, null);
                return;
            }
            case "DELETE": {
                if (coll != null) {
                    collections.remove(path);
                } else if (!delete(path)) {
                    send(ex, 404, null, null);
                    return;
                }
                send(ex, 204, null, null);
                return;
            }
            case "MKCALENDAR": {
                if (coll != null || !parent(path).equals(HOME)) {
                    send(ex, 405, null, null);
                    return;
                }
                Collection c = addCollection(path.substring(HOME.length(), path.length() - 1), displayName(body));
                Matcher m = Pattern.compile("comp name=\"(\\w+)\"").matcher(body);
                while (m.find()) {
                    c.components.add(m.group(1));
                }
                send(ex, 201, null, null);
                return;
            }
            default:
                send(ex, 405, null, null);
        }
    }

    private static String displayName(String body) {
        Matcher m = Pattern.compile("displayname>([^<]*)<").matcher(body);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&amp;", "&") : null;
    }

    private static String response(String href, String props) {
        return "<d:response><d:href>" + href + "</d:href><d:propstat><d:prop>" + props
                + "</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>";
    }

    private static String collectionResponse(String href, Collection c) {
        StringBuilder comps = new StringBuilder();
        for (String comp : c.components) {
            comps.append("<c:comp name=\"").append(comp).append("\"/>");
        }
        return response(href, "<d:resourcetype><d:collection/><c:calendar/></d:resourcetype><d:displayname>" + escape(c.displayName)
                + "</d:displayname><cs:getctag>" + c.version + "</cs:getctag><d:sync-token>" + c.version
                + "</d:sync-token><c:supported-calendar-component-set>" + comps + "</c:supported-calendar-component-set>");
    }

    private static String resourceResponse(Collection c, String href, boolean data) {
        return response(href, "<d:getetag>" + etag(c, href) + "</d:getetag>"
                + (data ? "<c:calendar-data>" + escape(c.resources.get(href)) + "</c:calendar-data>" : ""));
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void multistatus(HttpExchange ex, StringBuilder responses, String syncToken) throws IOException {
        send(ex, 207, "application/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><d:multistatus xmlns:d=\"DAV:\" "
                + "xmlns:c=\"urn:ietf:params:xml:ns:caldav\" xmlns:cs=\"http://calendarserver.org/ns/\">" + responses
                + (syncToken != null ? "<d:sync-token>" + syncToken + "</d:sync-token>" : "") + "</d:multistatus>");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (type != null) {
            ex.getResponseHeaders().add("Content-Type", type);
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
