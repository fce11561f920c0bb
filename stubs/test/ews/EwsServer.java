/*
 * Answers only from its in-memory maps and sets no authenticator on the HTTP server, unlike
 * Exchange, which requires the client to authenticate. Exchange's sync states and change keys are
 * opaque strings, while here a sync state is a plain decimal counter value and a change key is
 * "CK" plus a count.
 */
package ews;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Stand-in for Exchange Web Services (SOAP, /EWS/Exchange.asmx) on 127.0.0.1, for the operations
 * the app's EWS calendar sync makes through ews-java-api: FindFolder and GetFolder (the mailbox's
 * calendar folder, "calendar", and its subfolders), FindItem, GetItem, CreateItem, UpdateItem and
 * DeleteItem of calendar items, SyncFolderItems (a folder's creates, updates and deletes since the
 * sync state the client sends, at most MaxChangesReturned a time) and GetUserConfiguration (the
 * calendar's "CategoryList").
 * It keeps folders and items in memory, each item as its property elements (as a client sent or
 * set them); on a read it adds the item's id, its CalendarItemType and, for a series, the
 * modified (exceptions kept as items of their own) and deleted occurrences. Every create, change
 * and delete takes the next number of one counter, and a sync state is the number a client has
 * seen. An unknown id gets EWS's error response (ErrorItemNotFound, ErrorFolderNotFound,
 * ErrorNonExistentMailbox).
 */
public class EwsServer {
    private static final String S = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String M = "http://schemas.microsoft.com/exchange/services/2006/messages";
    private static final String T = "http://schemas.microsoft.com/exchange/services/2006/types";
    public static final String CALENDAR = "calendar";

    public static final class Folder {
        public String id, name;
    }

    public static final class Item {
        public String id, folderId, masterId;
        int changeKey = 1, created, version;
        /** Property element name (e.g. "Subject") to the element as XML text. */
        public final Map<String, String> props = new LinkedHashMap<>();
        /** Original starts of the deleted occurrences of a series. */
        public final List<String> deletedStarts = new ArrayList<>();
    }

    private final HttpServer server;
    private final Map<String, Folder> folders = new LinkedHashMap<>();
    private final Map<String, Item> items = new LinkedHashMap<>();
    /** Deleted items, with the counter's number of their deletion. */
    private final List<Item> deleted = new ArrayList<>();
    /** The operations asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The calendar's CategoryList user configuration (its XML data), or null for none. */
    public String categoryList;
    private int nextId = 1, clock;

    public EwsServer() throws Exception {
        addFolder(CALENDAR, "Calendar");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/EWS/Exchange.asmx", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/EWS/Exchange.asmx";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Folder addFolder(String id, String name) {
        Folder f = new Folder();
        f.id = id == null ? "F" + nextId++ : id;
        f.name = name;
        folders.put(f.id, f);
        return f;
    }

    /** Adds a calendar item with the given property elements ("t:" prefixed), as another client would. */
    public synchronized Item add(String folderId, String masterId, String properties) throws Exception {
        Item item = newItem(folderId);
        item.masterId = masterId;
        putProps(item, properties);
        return item;
    }

    /** Sets property elements ("t:" prefixed) of an item, as another client would change it. */
    public synchronized void change(Item item, String properties) throws Exception {
        putProps(item, properties);
        touch(item);
    }

    /** Deletes an item with its exceptions, as another client would; null for an unknown id. */
    public synchronized Item delete(String id) {
        Item item = items.remove(id);
        if (item != null) {
            items.values().removeIf(i -> item.id.equals(i.masterId));
            item.version = ++clock;
            deleted.add(item);
        }
        return item;
    }

    private static void putProps(Item item, String properties) throws Exception {
        for (Element e : children(parse("<x xmlns:t=\"" + T + "\">" + properties + "</x>").getDocumentElement())) {
            item.props.put(e.getLocalName(), xml(e));
        }
    }

    private void touch(Item item) {
        item.changeKey++;
        item.version = ++clock;
        item.props.put("LastModifiedTime", "<t:LastModifiedTime>" + now() + "</t:LastModifiedTime>");
    }

    public synchronized List<Item> items() {
        return new ArrayList<>(items.values());
    }

    private Item newItem(String folderId) {
        Item item = new Item();
        item.id = "I" + nextId++;
        item.folderId = folderId;
        item.created = item.version = ++clock;
        item.props.put("UID", "<t:UID>uid-" + item.id + "</t:UID>");
        item.props.put("DateTimeCreated", "<t:DateTimeCreated>" + now() + "</t:DateTimeCreated>");
        item.props.put("LastModifiedTime", "<t:LastModifiedTime>" + now() + "</t:LastModifiedTime>");
        items.put(item.id, item);
        return item;
    }

    private void handle(HttpExchange ex) {
        try {
            Document request = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Element body = child(request.getDocumentElement(), "Body");
            Element op = children(body).get(0);
            String name = op.getLocalName();
            requests.add(name);
            StringBuilder messages = new StringBuilder();
            synchronized (this) {
                answer(name, op, messages);
            }
            send(ex, 200, "<m:" + name + "Response><m:ResponseMessages>" + messages + "</m:ResponseMessages></m:" + name + "Response>");
        } catch (Exception e) {
            try {
                send(ex, 500, "<s:Fault><faultcode>s:Server</faultcode><faultstring>" + e + "</faultstring></s:Fault>");
            } catch (Exception ignored) {
                // The client is gone.
            }
        }
    }

    private void answer(String op, Element request, StringBuilder out) throws Exception {
        String msg = op + "ResponseMessage";
        switch (op) {
            // The parent folder and traversal in the request are ignored, and every folder but the
            // calendar comes back in one flat list, whereas Exchange lists only the folders under
            // the parent asked for.
            case "FindFolder": {
                StringBuilder found = new StringBuilder();
                int count = 0;
                for (Folder f : folders.values()) {
                    if (!f.id.equals(CALENDAR)) {
                        found.append(folder(f));
                        count++;
                    }
                }
                out.append(ok(msg, "<m:RootFolder TotalItemsInView=\"" + count + "\" IncludesLastItemInRange=\"true\"><t:Folders>" + found + "</t:Folders></m:RootFolder>"));
                break;
            }
            case "GetFolder":
                for (Element id : children(child(request, "FolderIds"))) {
                    // Any mailbox in a folder id fails here, even one that exists, whereas
                    // Exchange gives that mailbox's folder.
                    if (child(id, "Mailbox") != null) {
                        out.append(error(msg, "ErrorNonExistentMailbox", "The SMTP address has no mailbox associated with it."));
                        continue;
                    }
                    Folder f = folders.get(id.getAttribute("Id"));
                    out.append(f == null ? error(msg, "ErrorFolderNotFound", "The specified folder could not be found in the store.")
                            : ok(msg, "<m:Folders>" + folder(f) + "</m:Folders>"));
                }
                break;
            case "FindItem": {
                // The item shape, any CalendarView and paging are ignored, and series masters come
                // back unexpanded with only Subject, Start and End. With a CalendarView, Exchange
                // returns the occurrences in the range instead. An unknown folder gives an empty
                // list here rather than Exchange's error response.
                String folderId = children(child(request, "ParentFolderIds")).get(0).getAttribute("Id");
                StringBuilder found = new StringBuilder();
                int count = 0;
                for (Item item : items.values()) {
                    if (item.folderId.equals(folderId) && item.masterId == null) {
                        found.append("<t:CalendarItem>").append(itemId(item)).append(prop(item, "Subject")).append(prop(item, "Start"))
                                .append(prop(item, "End")).append("</t:CalendarItem>");
                        count++;
                    }
                }
                out.append(ok(msg, "<m:RootFolder TotalItemsInView=\"" + count + "\" IncludesLastItemInRange=\"true\"><t:Items>" + found + "</t:Items></m:RootFolder>"));
                break;
            }
            case "GetItem":
                // The requested item shape is ignored: every stored property plus the defaults is
                // returned, where Exchange returns the properties the shape asks for.
                for (Element id : children(child(request, "ItemIds"))) {
                    Item item = items.get(id.getAttribute("Id"));
                    out.append(item == null ? notFound(msg) : ok(msg, "<m:Items>" + full(item) + "</m:Items>"));
                }
                break;
            case "CreateItem": {
                Element saved = child(request, "SavedItemFolderId");
                String folderId = saved == null ? CALENDAR : children(saved).get(0).getAttribute("Id");
                for (Element e : children(child(request, "Items"))) {
                    Item item = newItem(folderId);
                    for (Element p : children(e)) {
                        item.props.put(p.getLocalName(), xml(p));
                    }
                    out.append(ok(msg, "<m:Items><t:CalendarItem>" + itemId(item) + "</t:CalendarItem></m:Items>"));
                }
                break;
            }
            case "UpdateItem":
                for (Element change : children(child(request, "ItemChanges"))) {
                    // The ChangeKey sent and the ConflictResolution are not checked, so a stale
                    // change key never fails, unlike Exchange under NeverOverwrite. Each
                    // SetItemField copies every property element of the item it carries, not only
                    // the field its FieldURI names.
                    Item item = items.get(child(change, "ItemId").getAttribute("Id"));
                    if (item == null) {
                        out.append(notFound(msg));
                        continue;
                    }
                    for (Element update : children(child(change, "Updates"))) {
                        if (update.getLocalName().equals("DeleteItemField")) {
                            String uri = children(update).get(0).getAttribute("FieldURI");
                            item.props.remove(uri.substring(uri.indexOf(':') + 1));
                        } else {
                            for (Element p : children(children(update).get(1))) {
                                item.props.put(p.getLocalName(), xml(p));
                            }
                        }
                    }
                    touch(item);
                    out.append(ok(msg, "<m:Items><t:CalendarItem>" + itemId(item) + "</t:CalendarItem></m:Items><m:ConflictResults><t:Count>0</t:Count></m:ConflictResults>"));
                }
                break;
            case "DeleteItem":
                for (Element id : children(child(request, "ItemIds"))) {
                    // DeleteType is ignored, and deleting an exception does not add its start to
                    // the master's DeletedOccurrences, which Exchange does.
                    out.append(delete(id.getAttribute("Id")) == null ? notFound(msg) : ok(msg, ""));
                }
                break;
            case "SyncFolderItems": {
                // SyncScope, the Ignore list and the item shape are ignored, and creates and
                // updates always carry the full item, where Exchange returns only the properties
                // of the shape asked for.
                String folderId = children(child(request, "SyncFolderId")).get(0).getAttribute("Id");
                Element stateElement = child(request, "SyncState");
                int state = stateElement == null || stateElement.getTextContent().isEmpty() ? 0 : Integer.parseInt(stateElement.getTextContent());
                int max = Integer.parseInt(child(request, "MaxChangesReturned").getTextContent());
                List<Item> changed = new ArrayList<>();
                for (Item item : items.values()) {
                    if (item.folderId.equals(folderId) && item.masterId == null && item.version > state) {
                        changed.add(item);
                    }
                }
                for (Item item : deleted) {
                    if (item.folderId.equals(folderId) && item.masterId == null && item.version > state && item.created <= state) {
                        changed.add(item);
                    }
                }
                changed.sort(Comparator.comparingInt(i -> i.version));
                boolean last = changed.size() <= max;
                changed = changed.subList(0, Math.min(max, changed.size()));
                StringBuilder changes = new StringBuilder();
                for (Item item : changed) {
                    changes.append(deleted.contains(item) ? "<t:Delete>" + itemId(item) + "</t:Delete>"
                            : item.created > state ? "<t:Create>" + full(item) + "</t:Create>" : "<t:Update>" + full(item) + "</t:Update>");
                }
                out.append(ok(msg, "<m:SyncState>" + (last ? clock : changed.get(max - 1).version) + "</m:SyncState><m:IncludesLastItemInRange>" + last
                        + "</m:IncludesLastItemInRange><m:Changes>" + changes + "</m:Changes>"));
                break;
            }
            case "GetUserConfiguration":
                if (categoryList == null) {
                    out.append(error(msg, "ErrorItemNotFound", "The specified object was not found in the store."));
                } else {
                    out.append(ok(msg, "<m:UserConfiguration><t:UserConfigurationName Name=\"CategoryList\"><t:DistinguishedFolderId Id=\"calendar\"/></t:UserConfigurationName><t:XmlData>"
                            + Base64.getEncoder().encodeToString(categoryList.getBytes(StandardCharsets.UTF_8)) + "</t:XmlData></m:UserConfiguration>"));
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported operation " + op);
        }
    }

    private static final String[][] DEFAULTS = {{"Sensitivity", "Normal"}, {"Body", ""}, {"Location", ""}, {"ReminderIsSet", "false"},
            {"ReminderMinutesBeforeStart", "15"}, {"IsAllDayEvent", "false"}, {"LegacyFreeBusyStatus", "Busy"}, {"MyResponseType", "Organizer"},
            {"IsResponseRequested", "false"}, {"TimeZone", "UTC"}, {"IsCancelled", "false"}};

    private static String now() {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.ENGLISH);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date());
    }

    private String full(Item item) {
        StringBuilder sb = new StringBuilder("<t:CalendarItem>").append(itemId(item));
        for (Map.Entry<String, String> p : item.props.entrySet()) {
            sb.append(p.getValue());
        }
        // What Exchange gives an item that was saved without these.
        for (String[] d : DEFAULTS) {
            if (!item.props.containsKey(d[0])) {
                sb.append("<t:").append(d[0]).append(">").append(d[1]).append("</t:").append(d[0]).append(">");
            }
        }
        sb.append("<t:CalendarItemType>").append(item.props.containsKey("Recurrence") ? "RecurringMaster" : item.masterId != null ? "Exception" : "Single").append("</t:CalendarItemType>");
        if (item.props.containsKey("Recurrence")) {
            StringBuilder modified = new StringBuilder();
            for (Item e : items.values()) {
                if (item.id.equals(e.masterId)) {
                    modified.append("<t:Occurrence>").append(itemId(e)).append(prop(e, "Start")).append(prop(e, "End")).append(prop(e, "OriginalStart")).append("</t:Occurrence>");
                }
            }
            if (modified.length() > 0) {
                sb.append("<t:ModifiedOccurrences>").append(modified).append("</t:ModifiedOccurrences>");
            }
            if (!item.deletedStarts.isEmpty()) {
                sb.append("<t:DeletedOccurrences>");
                for (String start : item.deletedStarts) {
                    sb.append("<t:DeletedOccurrence><t:Start>").append(start).append("</t:Start></t:DeletedOccurrence>");
                }
                sb.append("</t:DeletedOccurrences>");
            }
        }
        return sb.append("</t:CalendarItem>").toString();
    }

    private static String prop(Item item, String name) {
        String p = item.props.get(name);
        return p == null ? "" : p;
    }

    private static String itemId(Item item) {
        return "<t:ItemId Id=\"" + item.id + "\" ChangeKey=\"CK" + item.changeKey + "\"/>";
    }

    private static String folder(Folder f) {
        return "<t:CalendarFolder><t:FolderId Id=\"" + f.id + "\" ChangeKey=\"CK1\"/><t:DisplayName>" + f.name
                + "</t:DisplayName><t:FolderClass>IPF.Appointment</t:FolderClass><t:EffectiveRights><t:CreateAssociated>true</t:CreateAssociated>"
                + "<t:CreateContents>true</t:CreateContents><t:CreateHierarchy>true</t:CreateHierarchy><t:Delete>true</t:Delete>"
                + "<t:Modify>true</t:Modify><t:Read>true</t:Read></t:EffectiveRights></t:CalendarFolder>";
    }

    private static String ok(String msg, String content) {
        return "<m:" + msg + " ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>" + content + "</m:" + msg + ">";
    }

    private static String notFound(String msg) {
        return error(msg, "ErrorItemNotFound", "The specified object was not found in the store.");
    }

    private static String error(String msg, String code, String text) {
        return "<m:" + msg + " ResponseClass=\"Error\"><m:MessageText>" + text + "</m:MessageText><m:ResponseCode>" + code
                + "</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:" + msg + ">";
    }

    private static void send(HttpExchange ex, int status, String body) throws Exception {
        // The server version header is fixed at Exchange2010_SP2 whatever RequestServerVersion the
        // request names, where Exchange reports its own version.
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + S + "\" xmlns:m=\"" + M + "\" xmlns:t=\"" + T + "\">"
                + "<s:Header><t:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"3\" MajorBuildNumber=\"123\" MinorBuildNumber=\"3\" Version=\"Exchange2010_SP2\"/></s:Header>"
                + "<s:Body>" + body + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element child(Element e, String localName) {
        for (Element c : children(e)) {
            if (c.getLocalName().equals(localName)) {
                return c;
            }
        }
        return null;
    }

    private static String xml(Element e) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(e), new StreamResult(w));
        return w.toString();
    }
}
