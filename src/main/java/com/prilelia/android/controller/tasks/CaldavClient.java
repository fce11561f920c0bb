/*
 * Talks CalDAV for a tasks account. Every request goes through request, which resolves a server
 * path against the account url and attaches the credentials. fetchLists and fetchTasks send
 * PROPFIND and REPORT and parse the XML with SAX, and fetchTasks turns each resource's calendar
 * data into a task through parseTodo. uploadTask builds the VTODO with buildTodo and, for a task
 * already on the server, merges it into the copy that fetchTask returns. pushList and uploadTask
 * save a list or task to the database once its server identifier or url is set.
 */
package com.prilelia.android.controller.tasks;

import com.prilelia.android.foundation.AppBuildInfo;
import com.prilelia.android.model.TasksAccount;
import com.prilelia.android.model.googleTasks.GTasksList;
import com.prilelia.android.model.googleTasks.GTasksTask;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.android.persistency.DateFormatter;
import com.prilelia.android.persistency.IcsProperty;
import com.prilelia.android.persistency.RecurrenceParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.caldav.CalDavClient;
import app.http.AuthenticatedHttpRequest;
import app.http.HttpStatusException;
import ics.LineReader;
import tasks.TaskNotFoundException;

/**
 * CalDAV client of a tasks account. Its task lists are the calendar collections that hold VTODOs,
 * each task one iCalendar resource in its list's collection. A list's identifier is the path of
 * its collection, a task's identifier its UID (RELATED-TO names the parent by it) and its url the
 * path of its resource.
 */
public class CaldavClient {

    /** A task list on the server. */
    public static class ColorListEntry {
        /**
         * identifier is the collection's url as the list parser reports it, updated is its sync
         * token and ctag is its collection tag.
         */
        public String identifier, name, updated, ctag;
    }

    private static final String XML = "application/xml; charset=utf-8";

    /**
     * Fixed at construction; request passes the credentials and the certificate setting to every
     * call.
     */
    private final String username, password, url;
    private final TasksAccount.AccountType accountType;
    private final boolean trustAllCertificates;
    private final CalendarData calendarData;

    public CaldavClient(String username, String password, String url, TasksAccount.AccountType accountType, boolean trustAllCertificates, CalendarData calendarData) {
        this.username = username;
        this.password = password;
        this.url = url;
        this.accountType = accountType;
        this.trustAllCertificates = trustAllCertificates;
        this.calendarData = calendarData;
    }

    private AuthenticatedHttpRequest request(String path) throws IOException {
        URL base = new URL(url);
        // A path starting with "http" is used as a full URL. Otherwise the account url's path is
        // cut off its end, and the path is appended to the scheme and host that remain, so server
        // paths such as a list's identifier resolve on the account's host.
        String target = path.startsWith("http") ? path : url.substring(0, url.length() - base.getPath().length()) + path;
        return new AuthenticatedHttpRequest(target, trustAllCertificates, username, password);
    }

    /** The collections holding tasks found by a PROPFIND of the account URL with this depth. */
    public List<ColorListEntry> fetchLists(int depth) throws IOException, ParserConfigurationException, SAXException {
        AuthenticatedHttpRequest http = request(url);
        // Depth 0 asks about the account url alone; depth 1 also asks about its direct children.
        http.putHeader("Depth", String.valueOf(depth));
        // Asks for resource type, name, ctag, supported components and sync token, which the
        // shared list parser reads.
        String response = http.propfind(XML, "<d:propfind xmlns:d=\"DAV:\" xmlns:cs=\"http://calendarserver.org/ns/\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">"
                + "<d:prop><d:resourcetype /><d:displayname /><cs:getctag /><c:supported-calendar-component-set /><d:sync-token /></d:prop></d:propfind>");
        List<CalDavClient.CalendarInfo> calendars = new ArrayList<>();
        AppBuildInfo.createSaxParser().parse(new InputSource(new StringReader(response)), new CalDavClient.CalendarListParser(new StringBuilder(), calendars, true, false));
        List<ColorListEntry> lists = new ArrayList<>();
        for (CalDavClient.CalendarInfo info : calendars) {
            ColorListEntry entry = new ColorListEntry();
            entry.identifier = info.url;
            entry.name = info.displayName;
            entry.updated = info.syncToken;
            entry.ctag = info.ctag;
            lists.add(entry);
        }
        return lists;
    }

    /** The list's tasks (REPORT calendar-query for VTODOs), not stored. */
    public List<GTasksTask> fetchTasks(GTasksList list) throws IOException, ParserConfigurationException, SAXException {
        AuthenticatedHttpRequest http = request(list.getIdentifier());
        http.putHeader("Depth", "1");
        String etag = accountType != TasksAccount.AccountType.ICLOUD ? "<d:getetag />" : "";
        // The filter limits results to calendar resources that contain a VTODO.
        String response = http.sendRequest("REPORT", RequestBody.create("<c:calendar-query xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">"
                + "<d:prop>" + etag + "<c:calendar-data /></d:prop><c:filter><c:comp-filter name=\"VCALENDAR\"><c:comp-filter name=\"VTODO\" />"
                + "</c:comp-filter></c:filter></c:calendar-query>", MediaType.parse(XML)));
        final List<GTasksTask> tasks = new ArrayList<>();
        AppBuildInfo.createSaxParser().parse(new InputSource(new StringReader(response)), new DefaultHandler() {
            private final StringBuilder text = new StringBuilder();
            private String href, data;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                // Text is collected per element and reset at each start, so at an element's end it
                // holds that element's characters when the element has no children.
                text.setLength(0);
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                text.append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                if ("DAV:".equals(uri) && localName.equals("href")) {
                    href = text.toString().trim();
                } else if (localName.equals("calendar-data")) {
                    data = text.toString();
                } else if ("DAV:".equals(uri) && localName.equals("response")) {
                    // At the end of each response its href and data become a task. A response
                    // without calendar data is skipped, and both values are cleared so none
                    // carries into the next response.
                    GTasksTask task = data == null ? null : parseTodo(href, data);
                    if (task != null) {
                        tasks.add(task);
                    }
                    href = data = null;
                }
            }
        });
        return tasks;
    }

    /** The first VTODO of the resource at href, or null. */
    private GTasksTask parseTodo(String href, String ical) throws SAXException {
        TimeZone zone = calendarData.getTimeZone();
        LineReader reader = new LineReader(new BufferedReader(new StringReader(ical)));
        GTasksTask task = null;
        // Counts nesting of components inside the VTODO, such as VALARM, so their properties do
        // not overwrite the task's.
        int nested = 0;
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                IcsProperty p = new IcsProperty(line);
                if ("BEGIN".equals(p.name) || "END".equals(p.name)) {
                    // The VTODO's END line also carries the value VTODO, so once a task exists it
                    // is returned there and later lines are not read.
                    if ("VTODO".equals(p.value)) {
                        if (task != null) {
                            return task;
                        }
                        task = new GTasksTask();
                        task.setUrl(href);
                    } else if (task != null) {
                        nested += "BEGIN".equals(p.name) ? 1 : -1;
                    }
                } else if (task != null && nested == 0) {
                    // Reached only for the VTODO's own lines; lines before it, such as a
                    // VTIMEZONE's, are skipped while task is null.
                    switch (p.name) {
                        case "UID": task.setIdentifier(p.value); break;
                        case "SUMMARY": task.setName(p.getValueText()); break;
                        case "DESCRIPTION": task.setNote(p.getValueText()); break;
                        // A priority that is not a number ends the whole fetch through the
                        // SAXException below.
                        case "PRIORITY": task.setPriority(Integer.parseInt(p.value.trim())); break;
                        // Either STATUS:COMPLETED or a COMPLETED line marks the task done, and no
                        // later line clears it.
                        case "STATUS": task.setCompleted(task.isCompleted() || "COMPLETED".equals(p.value)); break;
                        case "COMPLETED": task.setCompleted(true); break;
                        case "RELATED-TO": task.set_relatedTo(p.value); break;
                        // DTSTART is kept as its whole serialized line, which buildTodo writes
                        // back unchanged.
                        case "DTSTART": task.setDtstart(p.serialize()); break;
                        case "DUE":
                            Date due = new RecurrenceParser().parseDate(p, zone);
                            // A date-time value contains "T"; a date alone gives no due time, with
                            // hour and minute 0.
                            task.setHasDueTime(p.value.contains("T"));
                            task.setDueDate(DateFormatter.formatDate(due, zone.getID()));
                            // Hour and minute are read in the calendar data's zone, the same zone
                            // the due date is formatted in.
                            Calendar c = new GregorianCalendar(zone);
                            c.setTime(due);
                            task.setDueHour(task.isHasDueTime() ? c.get(Calendar.HOUR_OF_DAY) : 0);
                            task.setDueMinute(task.isHasDueTime() ? c.get(Calendar.MINUTE) : 0);
                            break;
                        default:
                    }
                }
            }
        } catch (ParseException | NumberFormatException e) {
            // Wrapped as a SAXException so it leaves the SAX parse with the task's href in the
            // message.
            throw new SAXException("Task " + href + ": " + e.getMessage());
        }
        // Null when the text holds no VTODO; fetchTasks then drops the resource.
        return task;
    }

    /** Makes the new list's collection on the server (MKCALENDAR) and stores its identifier. */
    public void pushList(GTasksList list) throws IOException {
        // A new collection under the account url's path, named by a random UUID and ending in a
        // slash.
        String path = StringUtils.appendIfMissing(new URL(url).getPath(), "/") + UUID.randomUUID() + "/";
        // & and < are escaped so the name cannot break the XML body.
        request(path).sendRequest("MKCALENDAR", RequestBody.create("<c:mkcalendar xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\"><d:set><d:prop><d:displayname>"
                + StringUtils.replaceEach(list.getName(), new String[]{"&", "<"}, new String[]{"&amp;", "&lt;"}) + "</d:displayname>"
                + "<c:supported-calendar-component-set><c:comp name=\"VTODO\" /></c:supported-calendar-component-set></d:prop></d:set></c:mkcalendar>", MediaType.parse(XML)));
        // Set and saved only after sendRequest returns.
        list.setIdentifier(path);
        DatabaseHelper.getInstance().save(list);
    }

    /**
     * Deletes the list's collection on the server. True when it is gone there: deleted now or
     * missing already.
     */
    public boolean deleteList(GTasksList list) throws IOException {
        try {
            request(list.getIdentifier()).delete();
        } catch (HttpStatusException e) {
            // 404 means the collection is already gone, so true is returned; other errors
            // propagate, and the method never returns false.
            if (e.getStatusCode() != 404) {
                throw e;
            }
        }
        return true;
    }

    /**
     * Sends a deleted task's DELETE, else the task as a VTODO (PUT). A new task gets a UID and a
     * resource in its list; a task moved from another list leaves the old one.
     */
    public void uploadTask(GTasksTask task, GTasksList list) throws IOException, TaskNotFoundException {
        String listPath = StringUtils.appendIfMissing(list.getIdentifier(), "/");
        // A url outside the list's path means the task was moved, for example a task at
        // "/dav/u/b/t.ics" uploaded to list "/dav/u/a/". Its old resource is deleted and it is
        // created again in this list with the same UID.
        if (task.isDeleted() || (task.getUrl() != null && !task.getUrl().startsWith(listPath))) {
            try {
                if (task.getUrl() != null) {
                    request(task.getUrl()).delete();
                }
            } catch (HttpStatusException e) {
                if (e.getStatusCode() != 404) {
                    throw e;
                }
                // A missing resource is an error only for a deletion; a moved task goes on to be
                // created.
                if (task.isDeleted()) {
                    throw new TaskNotFoundException(task.getUrl());
                }
            }
            // A deleted task without a url sends nothing.
            if (task.isDeleted()) {
                return;
            }
            task.setUrl(null);
        }
        boolean created = task.getUrl() == null;
        if (created) {
            if (task.getIdentifier() == null) {
                task.setIdentifier(UUID.randomUUID().toString());
            }
            // UID "t1" in list "/dav/u/a/" gives the resource "/dav/u/a/t1.ics".
            task.setUrl(listPath + task.getIdentifier() + ".ics");
        }
        String todo = buildTodo(task, list);
        if (!created) {
            // An edit is merged into the server's copy, as events are (app.caldav.CalDavClient), so
            // what the task does not hold (categories, rules, alarms) stays.
            String server = fetchTask(task);
            StringBuilder alarms = new StringBuilder();
            // Each VALARM block of the server copy, up to and including its line end, is carried
            // into the new VTODO before END:VTODO, since buildTodo writes no alarms.
            for (Matcher alarm = Pattern.compile("(?s)BEGIN:VALARM.*?END:VALARM\r?\n").matcher(server); alarm.find(); ) {
                alarms.append(alarm.group());
            }
            // Only the VTODO part of the built text goes into the merge.
            todo = CalDavClient.mergeEventIcal(server, todo.substring(todo.indexOf("BEGIN:VTODO")).replace("END:VTODO", alarms + "END:VTODO"), "VTODO").replace("\n", "\r\n");
        }
        AuthenticatedHttpRequest http = request(task.getUrl());
        if (created) {
            // If-None-Match: * makes the server refuse the PUT when a resource already exists at
            // the new url, instead of overwriting it.
            http.putHeader("If-None-Match", "*");
        }
        http.put(RequestBody.create(todo, MediaType.parse("text/calendar; charset=utf-8")));
        if (created) {
            // Saved only for a new task, whose identifier and url were set above.
            DatabaseHelper.getInstance().save(task);
        }
    }

    private String buildTodo(GTasksTask task, GTasksList list) {
        String zone = calendarData.getTimeZoneId();
        StringBuilder b = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//PrileLia//Tasks//EN\r\nBEGIN:VTODO\r\n");
        b.append("UID:").append(task.getIdentifier()).append("\r\n");
        // DTSTAMP is the upload time in UTC, hence the Z suffix.
        b.append("DTSTAMP:").append(DateFormatter.formatDateTime(new Date(), "UTC")).append("Z\r\n");
        // SUMMARY is always written, empty when the task has no name; DESCRIPTION is written only
        // for a non-empty note.
        b.append("SUMMARY:").append(DateFormatter.escapeText(StringUtils.defaultString(task.getName()))).append("\r\n");
        if (StringUtils.isNotEmpty(task.getNoteWithEmbeddedObjects())) {
            b.append("DESCRIPTION:").append(DateFormatter.escapeText(task.getNoteWithEmbeddedObjects())).append("\r\n");
        }
        if (task.getPriority() > 0) {
            b.append("PRIORITY:").append(task.getPriority()).append("\r\n");
        }
        if (task.getDtstart() != null) {
            b.append(task.getDtstart()).append("\r\n");
        }
        if (task.isHasDueDate()) {
            // A timed due date carries the calendar data's zone id and seconds 00, so hour 9 and
            // minute 5 give T090500; otherwise the due date is a plain date value.
            b.append(task.isHasDueTime() ? String.format("DUE;TZID=%s:%sT%02d%02d00", zone, task.getDueDate(), task.getDueHour(), task.getDueMinute())
                    : "DUE;VALUE=DATE:" + task.getDueDate()).append("\r\n");
        }
        b.append("STATUS:").append(task.isCompleted() ? "COMPLETED" : "NEEDS-ACTION").append("\r\n");
        // A parent that is not found in the list, or that has no identifier yet, gives no
        // RELATED-TO.
        GTasksTask parent = task.getParentId() > 0 ? list.getTaskWithPk(task.getParentId()) : null;
        if (parent != null && parent.getIdentifier() != null) {
            b.append("RELATED-TO:").append(parent.getIdentifier()).append("\r\n");
        }
        return b.append("END:VTODO\r\nEND:VCALENDAR\r\n").toString();
    }

    /** The task's resource as the server holds it. */
    public String fetchTask(GTasksTask task) throws IOException {
        AuthenticatedHttpRequest http = request(task.getUrl());
        http.putHeader("Depth", "0");
        return http.get();
    }
}
