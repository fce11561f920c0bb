/*
 * Talks CalDAV to one server account: it lists calendars, downloads a calendar's events into the
 * local store and uploads one changed event at a time. getCalendars sends a PROPFIND, and
 * CalendarListParser turns the multistatus reply into CalendarInfo entries. syncCalendar sends a
 * REPORT: a calendar-query when the calendar has no sync token, a sync-collection otherwise.
 * parseEvents feeds each response's calendar data, inline or fetched by its href, to an
 * IcsEventParser, and only then does readSyncToken store the new token. saveEvent either DELETEs
 * the resource, PUTs a fresh VCALENDAR, or GETs the server copy, overlays the local event with
 * mergeEventIcal and PUTs the result.
 */
package app.caldav;

import android.content.Context;
import android.util.Log;

import com.prilelia.android.foundation.TimeZones;
import com.prilelia.android.foundation.AppBuildInfo;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.Event;
import com.prilelia.android.model.KotlinUtils;
import com.prilelia.android.model.TasksAccount;
import com.prilelia.android.foundation.AppLog;
import com.prilelia.android.foundation.DebugLog;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DateFormatter;
import com.prilelia.android.persistency.IcsProperty;
import com.prilelia.android.persistency.DatabaseHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.http.HttpException;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.http.AuthenticatedHttpRequest;
import app.http.HttpStatusException;
import sync.SyncProgressView;
import ical.IcsCalendar;
import ical.IcsEvent;
import ical.IcsParser;
import ics.IcsEventParser;
import ics.LineReader;
import org.apache.commons.lang3.StringUtils;

public class CalDavClient {

    /**
     * Every AuthenticatedHttpRequest gets these credentials. calendarUrl is also the base whose
     * part before its path (scheme, host and port) is put in front of the server-relative paths
     * that events and calendars store.
     */
    private String username, password, calendarUrl;
    private TasksAccount.AccountType accountType;
    private boolean trustAllCertificates;
    private CalendarData dataStore;
    private Context context;

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
    private static SimpleDateFormat utcDateTimeFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");

    static {
        // Only this format gets a fixed zone, GMT, so that its literal 'Z' suffix matches the time
        // it prints; the other two use the default zone.
        utcDateTimeFormat.setTimeZone(TimeZones.getTimeZone("GMT"));
    }

    /**
     * Server-side properties that mergeEventIcal drops from an updated event unless the local ical
     * has a line for the same key, in which case the local lines are written instead.
     */
    private static final Set<String> ignoredIcalProperties = new HashSet<>();

    static {
        ignoredIcalProperties.add("RELATED-TO");
        ignoredIcalProperties.add("STATUS");
        ignoredIcalProperties.add("COMPLETED");
        ignoredIcalProperties.add("DUE");
        ignoredIcalProperties.add("ATTENDEE");
        ignoredIcalProperties.add("X-ALT-DESC");
    }

    /**
     * Only stores its arguments. calendarUrl is parsed later by the URL helpers, so a malformed
     * URL shows up as a MalformedURLException on first use.
     */
    public CalDavClient(String username, String password, String calendarUrl, TasksAccount.AccountType accountType, boolean trustAllCertificates, CalendarData dataStore, Context context) {
        this.username = username;
        this.password = password;
        this.calendarUrl = calendarUrl;
        this.accountType = accountType;
        this.trustAllCertificates = trustAllCertificates;
        this.dataStore = dataStore;
        this.context = context;
    }

    private String getEventUrl(Event myEvent) throws MalformedURLException {
        URL url = new URL(calendarUrl);
        return calendarUrl.substring(0, calendarUrl.length() - url.getPath().length()) + myEvent.getIdentifier();
    }

    /**
     * Same prefix rule as getEventUrl, applied to an href taken from a multistatus response.
     */
    private String resolveUrl(String url) throws MalformedURLException {
        URL baseUrl = new URL(calendarUrl);
        return calendarUrl.substring(0, calendarUrl.length() - baseUrl.getPath().length()) + url;
    }

    /**
     * Same prefix rule, applied to the calendar's idurl. saveEvent takes the path of this URL as
     * the folder for new event identifiers.
     */
    private String getCalendarUrl(Calendar calendar) throws MalformedURLException {
        URL url = new URL(calendarUrl);
        return calendarUrl.substring(0, calendarUrl.length() - url.getPath().length()) + calendar.getIdurl();
    }

    /**
     * Produces the event component text that saveEvent wraps in VCALENDAR lines or merges into the
     * server copy. DateFormatter writes it into the buffer.
     */
    private String buildEventIcal(Event myEvent) throws ParseException {
        StringBuffer sb = new StringBuffer();
        GregorianCalendar gregCalendar = new GregorianCalendar();
        final Calendar calendar = this.dataStore.getCalendarForEvent(myEvent);
        Event origEvent;
        // A recurrence exception also needs its master event, looked up in the calendar's time
        // zone, so that both are handed to DateFormatter. For other events origEvent stays null.
        if (myEvent.isRecurrenceException()) {
            origEvent = this.dataStore.getOriginalEvent(myEvent, calendar, this.dataStore.getCalendarTimeZone(calendar));
        } else {
            origEvent = null;
        }

        DateFormatter.appendEventIcal(calendar, this.dataStore, this.context, gregCalendar, myEvent, origEvent, myEvent.getiCalUID(), sb);
        return sb.toString();
    }

    /**
     * Used for a full download only. syncCalendar runs it inside one database transaction, so the
     * delete of the old events and the insert of the downloaded ones commit together.
     */
    private void storeSyncResponse(final Calendar calendar, final String response) throws ParserConfigurationException, SAXException, IOException {
        // Every local event of the calendar is removed first, so events that are gone from the
        // server do not survive a full download.
        this.dataStore.deleteEventsOfCalendar(calendar);
        this.processSyncResponse(calendar, response);
    }

    // Replaces the properties of the event in ical with those from mergeIcal and
    // replaces all of its alarms with the alarms from mergeIcal
    public static String mergeEventIcal(String ical, String mergeIcal, String eventIcsNode) {
        // Local properties by key, each value holding all local lines of that key joined by "\n".
        // Lines outside VALARM blocks and other than BEGIN/END lines land here.
        Map<String,String> otherData = new HashMap<String,String>();
        // StringTokenizer skips empty lines, so blank lines in mergeIcal never reach the map.
        StringTokenizer st = new StringTokenizer(mergeIcal, "\n");
        StringBuilder sbAlarms = new StringBuilder();
        boolean inAlarm = false; 
        while (st.hasMoreTokens()) {
            String line = st.nextToken();
            // Input with CRLF endings leaves a trailing '\r' on each token; it is cut so that keys
            // and the BEGIN/END:VALARM comparisons match.
            if (line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);
            int p1 = line.indexOf(':');
            if (p1 < 0)
                p1 = line.length();
            int p2 = line.indexOf(';');
            if (p2 >= 0 && p2 < p1)
                p1 = p2;
            String key = line.substring(0, p1);

            // Local alarms are kept whole, BEGIN and END lines included, and are written in place
            // of every alarm of the server's event.
            if (StringUtils.equals("BEGIN:VALARM", line)) {
                inAlarm = true;
                sbAlarms.append(line);
                sbAlarms.append("\n");
            } else if (StringUtils.equals("END:VALARM", line)) {
                inAlarm = false;
                sbAlarms.append(line);
                sbAlarms.append("\n");
            } else if (inAlarm) {
                sbAlarms.append(line);
                sbAlarms.append("\n");
            } else if (!StringUtils.equals("BEGIN", key) && !StringUtils.equals("END", key)) {
                // Keyed by property name; the lines of a repeated property (ATTENDEE, EXDATE) are
                // kept together, in order. The key is the text before the first ':' or ';', e.g.
                // "DTSTART;TZID=X:..." gives DTSTART.
                otherData.merge(key, line, (a, b) -> a + "\n" + b);
            }
        }

        String changedKey = "SEQUENCE";
        Set<String> changedSet = Collections.singleton(changedKey);
        StringBuilder changed = new StringBuilder();
        // Keys whose local lines were already written. Later server lines with the same key, such
        // as a second ATTENDEE, are then dropped instead of being copied after the local ones.
        Set<String> merged = new HashSet<>();
        boolean inEvent = false, inVAlarm = false;
        // Reads the server's component text, for example the output of IcsEvent.serialize.
        LineReader r = new LineReader(new BufferedReader(new StringReader(ical)));
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            if (!inEvent) {
                // Lines outside the target component are copied unchanged, except that a newline
                // character inside a line becomes the two characters backslash and n, so each
                // output line stays one line.
                changed.append(StringUtils.replace(line, "\n", "\\n"));
                changed.append("\n");
                // Only an exact "BEGIN:" + eventIcsNode line switches to event mode. That BEGIN
                // line has already been copied, so it appears exactly once.
                if (StringUtils.equals("BEGIN:"+eventIcsNode, line))
                    inEvent = true;
            } else {
                // Server alarm lines are skipped, including their BEGIN and END lines; only the
                // alarms from mergeIcal are written at the end of the component.
                if (StringUtils.equals("BEGIN:VALARM", line)) {
                    inVAlarm = true;
                    continue;
                } else if (StringUtils.equals("END:VALARM", line)) {
                    inVAlarm = false;
                    continue;
                }
                if (!inVAlarm) {
                    // At the end of the component, the local keys the server lacked are appended
                    // in HashMap order, then the local alarms, then the END line. Example: server
                    // SUMMARY:A, LOCATION:X, STATUS:CONFIRMED and local SUMMARY:B, DESCRIPTION:d
                    // give SUMMARY:B, LOCATION:X, DESCRIPTION:d, because STATUS is ignored and the
                    // local data has no STATUS line.
                    if (StringUtils.equals("END:"+eventIcsNode, line)) {
                        inEvent = false;
                        for (String x : otherData.values()) {
                            changed.append(x);
                            changed.append("\n");
                        }
                        changed.append(sbAlarms.toString());
                        changed.append(line);
                        changed.append("\n");
                        continue;
                    }
                    int p1 = line.indexOf(':');
                    if (p1 < 0)
                        p1 = line.length();
                    int p2 = line.indexOf(';');
                    if (p2 >= 0 && p2 < p1)
                        p1 = p2;
                    String key = line.substring(0, p1);
                    String x = otherData.get(key);
                    // SEQUENCE is the one key where the server's line wins. With SEQUENCE:3 on the
                    // server and SEQUENCE:0 locally, the output keeps 3. The local value is also
                    // dropped from otherData so it isn't appended again at the end. The local
                    // lines of a key replace all of the server's lines of that key.
                    if (x != null && !changedSet.contains(key)) {
                        changed.append(x);
                        changed.append("\n");
                        otherData.remove(key);
                        merged.add(key);
                    } else if (!ignoredIcalProperties.contains(key) && !merged.contains(key)) {
                        changed.append(StringUtils.replace(line, "\n", "\\n"));
                        changed.append("\n");
                        if (changedSet.contains(key))
                            otherData.remove(key);
                    }
                }
            }
        }
        // If the ical has no END line matching eventIcsNode, the remaining local properties and
        // alarms are never appended.
        return changed.toString();
    }

    /**
     * IcsEventParser bound to this client's dataStore, the given calendar and context; every other
     * constructor argument is null or false.
     */
    private class CalendarEventParser extends IcsEventParser {

        public CalendarEventParser(Calendar calendar, Context context) {
            super(null, calendar, CalDavClient.this.dataStore, context, null, false, false);
        }

    }

    /**
     * Walks a DAV multistatus document with SAX and stores the events of each response element
     * through the shared eventParser. A response without inline calendar-data makes a GET for its
     * href, and a 404 from that GET deletes the local events with that identifier.
     */
    private void parseEvents(String eventXml, final Calendar calendar) throws ParserConfigurationException, SAXException, IOException {
        final Set<Event> newEvents = new HashSet<>();

        // A single parser is used for the whole document. Each response only swaps its listener,
        // and finish is called once, after the SAX pass.
        final IcsEventParser eventParser = new CalendarEventParser(calendar, context);
        // Shared text buffer, cleared at every start tag. At an end tag it holds the text read
        // since the last start tag, which is the element's text for leaf elements such as href or
        // calendar-data.
        final StringBuilder currentStringBuilder = new StringBuilder();
        final SAXParser sax = AppBuildInfo.createSaxParser();
        InputSource is = new InputSource(new StringReader(eventXml));
        sax.parse(is, new DefaultHandler() {

            // State of the response element being read. calendarData and status are reset at the
            // response's end, and href is overwritten by the next href.
            private String href, status, calendarData;

            // Local names of the open elements. endElement pops first, so its last entry is then
            // the parent of the element that just closed.
            private List<String> stack = new ArrayList<String>();
            // Last event stored for the current response; it is given the href and, on a 404
            // status, the deleted flag when the response closes.
            private Event current;

            // Called by eventParser for each event it builds from one resource's data.
            private void storeEvent(final String evIdentifier, final Set<Event> newEvents, final Event event) {
                // Only events with a non-blank UID that are not recurrence exceptions delete the
                // rows already stored with that UID in that calendar, so exceptions parsed after
                // their master do not remove it.
                if (!StringUtils.isBlank(event.getiCalUID()) && !event.isRecurrenceException()) {
                    // Delete all previous events with this UID
                    List<Event> existing = DatabaseHelper.getInstance().query(Event.class, "iCalUID=? AND fkCalendar=?", event.getiCalUID(), String.valueOf(event.getFkCalendar()));
                    for (Event e : existing) {
                        dataStore.deleteEvent(e);
                    }
                }

                // The response href becomes the identifier, which getEventUrl and resolveUrl later
                // turn back into a URL.
                event.setIdentifier(evIdentifier);
                newEvents.add(event);
                current = event;
            }

            @Override
            public void characters(char ch[], int start, int length)
                    throws SAXException {
                super.characters(ch, start, length);
                // SAX may deliver one element's text in several chunks, so each chunk is appended
                // rather than assigned.
                currentStringBuilder.append(new String(ch, start, length));
            }

            @Override
            public void endElement(String uri, String localName, String qName)
                    throws SAXException {
                super.endElement(uri, localName, qName);
                // Removed before the checks below, so stack.get(stack.size() - 1) gives the parent
                // of the closing element.
                stack.remove(stack.size() - 1);
                if (StringUtils.equals(uri, "DAV:")) {
                    // Every DAV href overwrites the previous one, so the last href before the
                    // response end is the one used.
                    if (localName.equals("href")) {
                        this.href = currentStringBuilder.toString();
                    } else if (localName.equals("status") && stack.get(stack.size() - 1).equals("response")) {
                        this.status = currentStringBuilder.toString();
                    } else if (localName.equals("response")) {
                        // Inline data from a REPORT is parsed directly. Without it, the resource
                        // is fetched by its href.
                        if (StringUtils.isNotBlank(calendarData)) {
                            try {
                                this.parseCalendarData(href, calendarData);
                            } catch (IOException e) {
                                // Fails the sync, so its token doesn't pass over this change.
                                throw new SAXException(e);
                            }
                        } else {
                            // Worked case: a sync-collection response holds only an href and
                            // "HTTP/1.1 404 Not Found". The GET then fails with "Not Found", the
                            // local rows with that identifier are deleted, and the placeholder
                            // below records the removal.
                            try {
                                this.fetchCalendarData(href, calendar);
                            } catch (HttpException e) {
                                // Relies on fetchCalendarData reporting a 404 with exactly the
                                // message "Not Found". Every other failure aborts the whole parse.
                                if (StringUtils.equals(e.getMessage(), "Not Found")) {
                                    // The event no longer exists on the server
                                    status = "404";
                                    List<Event> events = DatabaseHelper.getInstance().query(Event.class, "identifier=? AND fkCalendar=?", href, String.valueOf(calendar.getPk()));
                                    for (Event myEvent : events) {
                                        dataStore.deleteEvent(myEvent);
                                    }
                                    Logger.getGlobal().info("parseEvents 404");
                                } else {
                                    throw new SAXException(e);
                                }
                            } catch (Exception e) {
                                // Fails the sync, so its token doesn't pass over this change.
                                throw new SAXException(e);
                            }
                        }
                        // Cleared so that the next response, which may lack calendar-data, does
                        // not parse this one's data again.
                        calendarData = null;

                        // The status check runs even when the GET succeeded. A response marked 404
                        // with no parsed event still yields one event flagged as deleted.
                        if (current == null && StringUtils.contains(status, "404")) {
                            // Placeholder for an event that was deleted on the server
                            current = new Event();
                        }

                        // The current event gets the response href and, when the status contains
                        // "404", the deleted flag; current is then cleared for the next response.
                        if (current != null) {
                            current.setIdentifier(href);
                            if (StringUtils.contains(status, "404"))
                                current.setDeleted(true);
                            newEvents.add(current);
                            current = null;
                        }
                        status = null;
                    }
                } else if (StringUtils.equals(uri, "urn:ietf:params:xml:ns:caldav")) {
                    if (localName.equals("calendar-data")) {
                        calendarData = currentStringBuilder.toString();
                    }
                }
            }

            // Points the listener at storeEvent with this href, so every event parsed from the
            // data is stored under that identifier.
            public void parseCalendarData(final String evIdentifier, String data) throws IOException {
                // Replacing the listener on each call keeps an event from being stored under an
                // earlier response's href.
                eventParser.listener = event -> storeEvent(evIdentifier, newEvents, event);
                eventParser.parseLines(null, new BufferedReader(new StringReader(data)));
            }

            // Turns the href into a full URL with resolveUrl and GETs it. IOExceptions become
            // HttpExceptions, a status of 404 with the message "Not Found"; certificate and key
            // exceptions pass through to the caller's catch.
            private void fetchCalendarData(String evIdentifier, Calendar calendar) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException, HttpException {

                try {
                    String resolvedUrl = resolveUrl(evIdentifier);
                    AuthenticatedHttpRequest httpClient = new AuthenticatedHttpRequest(resolvedUrl,
                                                                          trustAllCertificates,
                                                                        username, password);
                    // Depth 0 asks for the single resource, not for members of a collection.
                    httpClient.putHeader("Depth", "0");
                    String response = httpClient.get();
                    parseCalendarData(evIdentifier, response);
                } catch (IOException e) {
                    if (e instanceof HttpStatusException && (((HttpStatusException) e).getStatusCode()) == 404){
                        throw new HttpException("Not Found");
                    }
                    throw new HttpException(e.getLocalizedMessage());
                }
            }

            @Override
            public void startElement(String uri, String localName,
                                     String qName, Attributes attributes) throws SAXException {
                super.startElement(uri, localName, qName, attributes);
                stack.add(localName);
                // Each start tag starts an empty text buffer, so only the text after the last
                // opened element is seen when the next element ends.
                currentStringBuilder.setLength(0);
            }

        });
        // Runs once, after every response of the document has been handled.
        eventParser.finish();
    }

    /**
     * SAX handler for a PROPFIND multistatus. It gathers each response's properties and adds one
     * CalendarInfo when a propstat closes, provided the resource is a collection and a CalDAV
     * calendar, has a non-blank href and offers the required component types. builder is a buffer
     * owned by the caller and cleared at each start tag.
     */
    public static class CalendarListParser extends DefaultHandler {

        private String ctag, href, displayName, color;
        private boolean isCollection, inPropstat, inComponentSet;
        private final StringBuilder builder;
        private final List<CalendarInfo> calendars;
        public boolean supportsTodos, supportsEvents;
        /**
         * A required flag set to true skips calendars whose supported-calendar-component-set lacks
         * that component. A calendar that sends no such set has both support flags false, so it
         * passes only when neither flag is required.
         */
        private boolean requireTodos, requireEvents;
        /**
         * Guards against a second add when a response has several propstat elements. For example,
         * a 200 propstat with the type adds the calendar, and a following 404 propstat for missing
         * properties is skipped.
         */
        private boolean added;
        private String syncToken;
        private boolean isCalendar;

        public CalendarListParser(StringBuilder builder, List<CalendarInfo> calendars, boolean requireTodos, boolean requireEvents) {
            super();
            this.builder = builder;
            this.calendars = calendars;
            this.requireTodos = requireTodos;
            this.requireEvents = requireEvents;
        }

        @Override
        public void characters(char ch[], int start, int length)
                throws SAXException {
            super.characters(ch, start, length);
            builder.append(new String(ch, start, length));
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            super.endElement(uri, localName, qName);
            if (StringUtils.equals(uri, "DAV:")) {
                // Only the href outside propstat is the resource's own URL; hrefs inside property
                // values are ignored.
                if (!inPropstat && localName.equals("href")) {
                    href = builder.toString();
                } else if (localName.equals("collection")) {
                    isCollection = true;
                } else if (localName.equals("displayname")) {
                    displayName = builder.toString();
                } else if (localName.equals("sync-token")) {
                    syncToken = builder.toString();
                } else if (localName.equals("response")) {
                    // Runs after every propstat of the response has closed, so any add has already
                    // happened and no value carries into the next response.
                    this.color = this.displayName = this.href = this.ctag = this.syncToken = null;
                    isCollection = isCalendar = inPropstat = supportsTodos = supportsEvents = inComponentSet = added = false;
                } else if (localName.equals("propstat")) {
                    inPropstat = false;
                    // isCollection and isCalendar stay set across propstats of one response, so a
                    // calendar is still added when its 404 propstat comes first.
                    if (isCollection && isCalendar && !StringUtils.isBlank(href)) {
                        if((supportsTodos || !requireTodos) && (supportsEvents || !requireEvents) && !added) {
                            added = true;
                            calendars.add(new CalendarInfo(href, displayName, syncToken, ctag, supportsTodos, supportsEvents, color));
                        }
                    }
                }
            } else if (StringUtils.equals(uri, "urn:ietf:params:xml:ns:caldav")) {
                if (localName.equals("calendar")) {
                    isCalendar = true;
                } else if (localName.equals("supported-calendar-component-set")) {
                    // comp elements are read only while the component set is open.
                    inComponentSet = false;
                }
            } else if (StringUtils.equals(uri, "http://calendarserver.org/ns/")) {
                if (localName.equals("getctag")) {
                    ctag = builder.toString();
                }
            } else if (StringUtils.equals(uri,"http://apple.com/ns/ical/")) {
                if (localName.equals("calendar-color")) {
                    this.color = builder.toString();
                }
            }
        }

        @Override
        public void startElement(String uri, String localName,
                                 String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            builder.setLength(0);
            if (StringUtils.equals(uri, "DAV:")) {
                if (localName.equals("propstat")) {
                    inPropstat = true;
                }
            } else if (StringUtils.equals(uri,"urn:ietf:params:xml:ns:caldav")) {
                if (localName.equals("supported-calendar-component-set")) {
                    inComponentSet = true;
                } else if (inComponentSet && localName.equals("comp")) {
                    // The name attribute is compared exactly with VTODO and VEVENT; other
                    // components change no flag.
                    String name = attributes.getValue("name");
                    if (StringUtils.equals(name, "VTODO")) {
                        supportsTodos = true;
                    }
                    if (StringUtils.equals(name, "VEVENT")) {
                        supportsEvents = true;
                    }
                }
            }
        }
    }

    /**
     * One calendar found by getCalendars. url is the href exactly as the server sent it, usually a
     * path.
     */
    public static class CalendarInfo {
        public String url, displayName, syncToken, ctag, color;
        public final boolean supportsTodos, supportsEvents;

        public CalendarInfo(String url, String displayName, String syncToken, String ctag, boolean supportsTodos, boolean supportsEvents, String color) {
            super();
            this.url = url;
            this.displayName = displayName;
            this.syncToken = syncToken;
            this.ctag = ctag;
            this.supportsTodos = supportsTodos;
            this.supportsEvents = supportsEvents;
            this.color = color;
        }
    }

    // depth is sent as the Depth header of the PROPFIND request
    public List<CalendarInfo> getCalendars(int depth) throws Exception {
        // Filled by CalendarListParser during the parse and returned as is; it may be empty.
        List<CalendarInfo> calendars = new ArrayList<CalendarInfo>();

        AuthenticatedHttpRequest httpClient = new AuthenticatedHttpRequest(calendarUrl, trustAllCertificates, username, password);
        httpClient.putHeader("Depth", String.valueOf(depth));
        httpClient.putHeader("User-Agent", "CG");

        // Asks for the resource type, display name, color, ctag, supported components and sync
        // token of each resource the Depth header reaches.
        String str ="<d:propfind xmlns:d=\"DAV:\" xmlns:cs=\"http://calendarserver.org/ns/\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\" " +
                "xmlns:D=\"http://apple.com/ns/ical/\">" +
                "<d:prop><d:resourcetype /><d:displayname /><D:calendar-color /><cs:getctag /><c:supported-calendar-component-set /><d:sync-token /></d:prop></d:propfind>";
        String response = httpClient.propfind("application/xml; charset=utf-8", str);
        DebugLog.log("CalDAV getCalendars");
        StringBuilder sb = new StringBuilder();
        SAXParser sax = AppBuildInfo.createSaxParser();
        InputSource is = new InputSource(new StringReader(response));

        // First pass: requires VEVENT support.
        CalendarListParser parser = new CalendarListParser(sb, calendars, false, true);
        sax.parse(is, parser);
        // If the strict pass found nothing, the same response is parsed again without any
        // component requirement, so servers that do not report supported components still yield
        // their calendars.
        if (calendars.size() == 0) {
            is = new InputSource(new StringReader(response));
            parser = new CalendarListParser(sb, calendars, false, false);
            sax.parse(is, parser);
        }
        if (calendars.size() == 0) {
            DebugLog.log("No CalDAV calendar found: " + response);
        }
        return calendars;
    }

    /**
     * Fetches the raw iCalendar text of one event from the URL built by getEventUrl.
     */
    public String fetchEventData(Event myEvent) throws IOException, HttpException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        String eventUrl = getEventUrl(myEvent);
        AuthenticatedHttpRequest httpClient = new AuthenticatedHttpRequest(eventUrl, trustAllCertificates, username, password);
        httpClient.putHeader("Depth", String.valueOf(0));
        httpClient.putHeader("User-Agent", "CG");
        return httpClient.get();
    }

    /**
     * Uploads one local event. It DELETEs the resource for a deleted standalone event, PUTs a new
     * VCALENDAR for a new standalone event, and otherwise GETs the server resource, edits it and
     * PUTs it back. Success clears needsUpload and saves the event; failures save the event with
     * error data and are thrown as HttpException, except for a failed DELETE.
     */
    public void saveEvent(Event myEvent, Calendar calendar) throws IOException, HttpException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, ParseException {
        Event origEvent;
        if (myEvent.isRecurrenceException()) {
            origEvent = dataStore.getOriginalEvent(myEvent, calendar, dataStore.getCalendarTimeZone(calendar));
        } else {
            origEvent = null;
        }

        // A missing UID is assigned before any URL is built, because new identifiers are formed
        // from it.
        if (StringUtils.isBlank(myEvent.getiCalUID())) {
            // An exception takes its master's UID, so it joins the master's resource.
            if (myEvent.isRecurrenceException() && origEvent != null) {
                myEvent.setiCalUID(origEvent.getiCalUID());
            } else {
                // Other events get the current time in milliseconds, for example "1234567890123".
                myEvent.setiCalUID(String.valueOf(System.currentTimeMillis()));
            }
        }
        
        // Only a deleted event with fkOrigEvent 0 is removed by URL. A deleted event with a
        // nonzero fkOrigEvent goes through the upload path below.
        if (myEvent.isDeleted() && myEvent.getFkOrigEvent() == 0) {
            // Delete the event
            if (!StringUtils.isBlank(myEvent.getIdentifier())) {
                try {
                    // The local row is deleted only after the server DELETE succeeds.
                    AuthenticatedHttpRequest httpClient = new AuthenticatedHttpRequest(getEventUrl(myEvent), trustAllCertificates, username, password);
                    httpClient.delete();
                    myEvent.setNeedsUpload(false);
                    dataStore.deleteEvent(myEvent);
                } catch (IOException e) {
                    // A failed DELETE is only printed; needsUpload and the local row stay as they
                    // were, and the method returns normally.
                    e.printStackTrace();
                }

                DebugLog.log("CalDAV save event");
            } else {
                Log.e("AgendaApp", "Could not delete event without URL");
            }
        } else {
            // Set the identifier if not set
            boolean isNewEvent = false;
            // A new identifier is the calendar URL's path plus UID plus ".ics". With path
            // "/dav/cal/" and UID "123" it is "/dav/cal/123.ics".
            if (StringUtils.isBlank(myEvent.getIdentifier())) {
                if (myEvent.isRecurrenceException()) {
                    myEvent.setIdentifier(new URL(getCalendarUrl(calendar)).getPath() + myEvent.getiCalUID() + ".ics"); //	Use the iCalUID as identifier
                } else {
                    myEvent.setIdentifier(new URL(getCalendarUrl(calendar)).getPath() + myEvent.getiCalUID() + ".ics"); //	Use the iCalUID as identifier
                }
                isNewEvent = true;
            } else if (myEvent.isRecurrenceException() && origEvent != null) {
                // An exception lives in its master's resource, whatever the server named it.
                myEvent.setIdentifier(origEvent.getIdentifier());
            }

            // New event?
            String eventUrl;
            String body;
            // Only a new standalone event is built from scratch. A new exception still goes
            // through the GET below so that it is added to its master's resource.
            if (isNewEvent && !myEvent.isRecurrenceException()) {
                eventUrl = getEventUrl(myEvent);
                body = "BEGIN:VCALENDAR\n" +
                        "PRODID:-//Test/Test V1.1//EN\n" +
                        "VERSION:2.0\n" +
                        buildEventIcal(myEvent) +
                        "END:VCALENDAR";
                // The body is converted to CRLF line endings only when it contains no '\r' at all.
                if (!body.contains("\r")) {
                    body = StringUtils.replace(body, "\n", "\r\n");
                }
            } else {
                // The current server copy is fetched so that properties the app does not manage
                // are kept in the PUT.
                eventUrl = getEventUrl(myEvent);
                try {
                    AuthenticatedHttpRequest httpClient = new AuthenticatedHttpRequest(eventUrl, trustAllCertificates, username, password);
                    httpClient.putHeader("Depth", "0");
                    String response = httpClient.get();
                    DebugLog.log("CalDAV save event 2");
                    IcsParser parser = new IcsParser(response);
                    // The exception path also needs start, end and original start times; an
                    // exception missing any of them gets the plain-update path below.
                    if (myEvent.getStartTime() != null && myEvent.getEndTime() != null && myEvent.getOrigStartTime() != null && myEvent.isRecurrenceException()) {    // Recurrence exception
                        // This value is compared with the text of each component's RECURRENCE-ID
                        // to find the exception already on the server.
                        String recurrenceId = DateFormatter.getRecurrenceId(calendar, this.dataStore, myEvent, origEvent);

                        boolean eventExists = false;

                        // Every VCALENDAR in the response is searched, and each matching component
                        // is merged with the local data and replaced in place.
                        for (IcsCalendar icsCalendar : parser.getCalendars()) {
                            for (IcsEvent e : icsCalendar.getEvents()) {
                                IcsProperty recurrenceProperty = e.getAttributeMap().get("RECURRENCE-ID");
                                if (recurrenceProperty != null && StringUtils.equals(recurrenceProperty.getValueText(), recurrenceId)) {
                                    String s = e.serialize();
                                    s = mergeEventIcal(s, buildEventIcal(myEvent), "VEVENT");
                                    // The BEGIN:VEVENT and END:VEVENT lines are removed from the
                                    // parsed merge result before it is wrapped in an IcsEvent.
                                    IcsEvent newEvent = new IcsEvent(parser.withoutTags(parser.parseLines(s), "BEGIN:VEVENT", "END:VEVENT"));
                                    icsCalendar.getEvents().set(icsCalendar.getEvents().indexOf(e), newEvent);
                                    eventExists = true;
                                }

                            }
                        }

                        // No component had this RECURRENCE-ID, so the locally built exception is
                        // added unmerged.
                        if (!eventExists) {
                            // Add it to the first calendar
                            List<IcsEvent> eventList = parser.getCalendars().get(0).getEvents();
                            IcsEvent newEvent = new IcsEvent(parser.withoutTags(parser.parseLines(buildEventIcal(myEvent)), "BEGIN:VEVENT", "END:VEVENT"));
                            eventList.add(newEvent);
                        }

                        // Turn cancelled exceptions into EXDATEs of the master event
                        // A resource without a rule (RDATE or instances only) keeps its cancelled
                        // exceptions as they are.
                        IcsEvent masterEvent = parser.getCalendars().get(0).getEvents().stream().filter(event -> hasRecurrenceRule(event)).findFirst().orElse(null);
                        // Only the first VCALENDAR is scanned, and the master is also taken from
                        // it.
                        List<IcsEvent> exceptions = parser.getCalendars().get(0).getEvents();
                        Iterator<IcsEvent> iterator = exceptions.iterator();
                        while (iterator.hasNext()) {
                            IcsEvent exception = iterator.next();
                            // Each component with a RECURRENCE-ID and STATUS CANCELLED is removed
                            // when a master with an RRULE exists, and its RECURRENCE-ID value
                            // becomes an EXDATE of that master.
                            if (exception.getAttributeMap().containsKey("RECURRENCE-ID")) {
                                IcsProperty statusProperty = exception.getAttributeMap().get("STATUS");
                                String status = statusProperty != null ? statusProperty.value : null;
                                if (StringUtils.equals(status, "CANCELLED") && masterEvent != null) {
                                    iterator.remove();
                                    IcsProperty ip = exception.getAttributeMap().get("RECURRENCE-ID");
                                    IcsProperty nip = new IcsProperty("EXDATE", ip.value);
                                    // A TZID parameter is kept, so RECURRENCE-ID;TZID=Z1:V becomes
                                    // EXDATE;TZID=Z1:V; any other parameter is dropped.
                                    if (ip.params.containsKey("TZID"))
                                        nip.params = Collections.singletonMap("TZID", ip.params.get("TZID"));
                                    masterEvent.getAttributes().add(nip);
                                }
                            }
                        }

                        // The whole resource is written back, master and all exceptions, in one
                        // body.
                        body = parser.serialize();
                    } else {
                        // Plain update: the server copy of the event (a series' master, not its
                        // exceptions) is kept and overlaid with the local properties and alarms.
                        for (IcsCalendar icsCalendar : parser.getCalendars()) {
                            // Components with a RECURRENCE-ID are left exactly as the server sent
                            // them.
                            List<IcsEvent> events = icsCalendar.getEvents();
                            for (int i = 0; i < events.size(); i++) {
                                if (!events.get(i).getAttributeMap().containsKey("RECURRENCE-ID")) {
                                    // Each master component is merged with the local event's ical
                                    // after KotlinUtils.prepareIcalForMerge has prepared it.
                                    String s = mergeEventIcal(events.get(i).serialize(), KotlinUtils.INSTANCE.prepareIcalForMerge(buildEventIcal(myEvent)), "VEVENT");
                                    // The merged text goes through escapeIcalLines before it is
                                    // parsed again.
                                    events.set(i, new IcsEvent(parser.withoutTags(parser.parseLines(escapeIcalLines(s)), "BEGIN:VEVENT", "END:VEVENT")));
                                }
                            }
                        }
                        body = parser.serialize();
                    }
                    // Same CRLF rule as for new events: converted only when no '\r' is present.
                    if (!body.contains("\r")) {
                        body = StringUtils.replace(body, "\n", "\r\n");
                    }
                } catch (IOException e) {
                    // A failed GET stops the upload. The error is recorded on the event and saved,
                    // and no PUT is sent.
                    myEvent.setUploadError(true);
                    myEvent.setErrorMessage(e.getLocalizedMessage());
                    DatabaseHelper.getInstance().save(myEvent);
                    throw new HttpException(e.getLocalizedMessage());
                }
            }

            // Save it
            try {
                // The PUT goes to the same URL that was read or built above.
                AuthenticatedHttpRequest httpClient = new AuthenticatedHttpRequest(eventUrl, trustAllCertificates, username, password);
                httpClient.putHeader("Depth", "1");
                httpClient.put(RequestBody.create(MediaType.parse("text/calendar; charset=utf-8"), body));
                DebugLog.log("CalDAV save event 3");
                AppLog.logMessage("Sent: " + body);
                // needsUpload is cleared only after the PUT returned without an exception.
                myEvent.setNeedsUpload(false);
                DatabaseHelper.getInstance().save(myEvent);
            } catch (IOException e) {
                e.printStackTrace();
                // For an event that was new in this call, the UID and the identifier are cleared so
                // the next attempt assigns them again and PUTs the event anew.
                if (isNewEvent) {
                    // Cleared only for an event that got its UID and identifier in this call;
                    // older identifiers are kept.
                    myEvent.setiCalUID(null);
                    myEvent.setIdentifier(null);
                }
                // A 403 is treated as a read-only calendar. It sets the error flag and message and
                // clears needsUpload, while other failures leave needsUpload as it was.
                if (e instanceof HttpStatusException && ((HttpStatusException) e).getStatusCode() == 403) {
                    myEvent.setErrorMessage("Read only calendar? Error 403");
                    myEvent.setUploadError(true);
                    myEvent.setNeedsUpload(false);
                }
                DatabaseHelper.getInstance().save(myEvent);
                throw new HttpException(e.getLocalizedMessage());
            }
        }
    }

    /**
     * Only an RRULE makes a master here; an event recurring only through RDATE does not count, so
     * its cancelled exceptions stay.
     */
    private static boolean hasRecurrenceRule(IcsEvent event) {
        return event.getAttributeMap().containsKey("RRULE");
    }

    /**
     * Passes each line through DateFormatter.escape with false and ends each with "\n".
     */
    private String escapeIcalLines(String s) {
        // StringTokenizer drops empty lines, so blank lines of the input do not reach the output.
        StringTokenizer st = new StringTokenizer(s, "\n");
        StringBuilder sb = new StringBuilder();
        while (st.hasMoreTokens()) {
            String line = st.nextToken();
            line = DateFormatter.escape(line, false);
            sb.append(line);
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Downloads one calendar's events. With a stored token it asks for changes since that token;
     * without one it asks for every VEVENT and replaces the stored events. A 403 while a token is
     * stored drops the token and retries once as a full download.
     */
    public void syncCalendar(final Calendar calendar, SyncProgressView progress) throws IOException, ParserConfigurationException, SAXException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        String url = getCalendarUrl(calendar);

        String syncToken = "", etag = "";
        String body;
        boolean fullDownload = false;
        // A blank token, "" as well as null, leads to the full calendar-query.
        if (!StringUtils.isBlank(calendar.getSyncToken())) {
            syncToken = "<d:sync-token>" + calendar.getSyncToken() + "</d:sync-token>";
            // getetag is requested for every account type except ICLOUD.
            if (accountType != TasksAccount.AccountType.ICLOUD) {
                etag = "<d:getetag />";
            }

            // The stored token is placed into the request body as it is.
            body = "<d:sync-collection xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">" +
                    syncToken +
                    "<d:prop>" + etag + "<c:calendar-data /></d:prop>" +
                    "</d:sync-collection>";

            fullDownload = false;
        } else {
            fullDownload = true;
            if (accountType != TasksAccount.AccountType.ICLOUD) {
                etag = "<d:getetag />";
            }
            syncToken = "";

            // The full query also requests the sync-token property. That token sits inside a
            // response, not at the root, so readSyncToken does not pick it up.
            body = "<c:calendar-query xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">" +
                    "<d:prop>" + etag + "<c:calendar-data /><d:sync-token /></d:prop>" +
                    "<c:filter>" +
                    "<c:comp-filter name=\"VCALENDAR\">" +
                    "<c:comp-filter name=\"VEVENT\" />" +
                    "</c:comp-filter>" +
                    "</c:filter>" +
                    "</c:calendar-query>";
        }

        DebugLog.log("CalDAV getEvents");
        try {
            AuthenticatedHttpRequest httpClient = new AuthenticatedHttpRequest(url, trustAllCertificates, username, password);
            httpClient.putHeader("Depth", "1");
            // Remove the end-of-medium character (0x19)
            String response = StringUtils.remove(httpClient.sendRequest("REPORT", RequestBody.create(MediaType.parse("application/xml"), body)), String.valueOf('\u0019'));
            // The whole response is logged after the character is removed.
            AppLog.logMessage("Received: " + response);

            // Only a full download deletes the old events, in one transaction, and reloads the
            // store afterwards; a delta is applied without either.
            if (fullDownload) {
                // Store the response within one transaction
                DatabaseHelper.getInstance().runInTransaction(() -> storeSyncResponse(calendar, response));

                // Runs after the transaction has been committed.
                dataStore.reloadData();
            } else {
                // A delta adds, replaces and deletes single events, then stores the new token.
                processSyncResponse(calendar, response);
            }
        } catch (HttpStatusException e) {
            // Any other status, or a 403 while no token is stored, becomes an IOException that
            // carries the status code.
            if (e.getStatusCode() != 403 || calendar.getSyncToken() == null) {
                throw new IOException("HTTP error " + e.getStatusCode());
            }

            // A 403 error may mean that the sync token expired
            calendar.setSyncToken(null);
            // The null token is saved first, so the retry takes the full-download path. A 403 in
            // that retry then ends in the IOException above, which keeps the retries to a single
            // one.
            DatabaseHelper.getInstance().save(calendar);

            if (progress != null) {
                progress.onProgressText("Token expired, re-downloading calendar " + calendar.getDisplayTitle());
            }

            // The retry reuses the same progress view.
            syncCalendar(calendar, progress);
        }
    }

    /**
     * Reads the sync-token that is a direct child of the multistatus root. On the closing tag it
     * writes the token to the calendar and saves the calendar.
     */
    private void readSyncToken(final Calendar calendar, String response) throws ParserConfigurationException, SAXException, IOException {
        SAXParser sax = AppBuildInfo.createSaxParser();
        InputSource is = new InputSource(new StringReader(response));
        // Local names of the open elements; its size tells how deep the current start tag is.
        final LinkedList<String> path = new LinkedList<String>();
        DefaultHandler handler = new DefaultHandler() {
            StringBuilder syncTokenText = null;

            @Override
            public void characters(char ch[], int start, int length)
                    throws SAXException {
                super.characters(ch, start, length);
                // Text is collected only while a root-level sync-token is open.
                if (syncTokenText != null)
                    syncTokenText.append(new String(ch, start, length));
            }

            @Override
            public void endElement(String uri, String localName, String qName)
                    throws SAXException {
                super.endElement(uri, localName, qName);

                // Takes effect only when startElement opened a buffer for this token, so a nested
                // sync-token element is ignored.
                if (StringUtils.equals("DAV:", uri) && StringUtils.equals(localName, "sync-token")) {
                    if (syncTokenText != null) {
                        String newSyncToken = syncTokenText.toString();
                        // The token is saved as soon as its element closes, after the events are
                        // stored.
                        calendar.setSyncToken(newSyncToken);
                        DatabaseHelper.getInstance().save(calendar);
                        syncTokenText = null;
                    }
                }

                // Popped after the check, so the path still includes the closing element at that
                // point.
                path.removeLast();

            }

            @Override
            public void startElement(String uri, String localName,
                                     String qName, Attributes attributes) throws SAXException {
                super.startElement(uri, localName, qName, attributes);

                // Only the sync token directly below the multistatus root element
                if (StringUtils.equals("DAV:", uri) && StringUtils.equals(localName, "sync-token") && (path.size() == 1) && StringUtils.equalsIgnoreCase(path.get(0), "multistatus")) {
                    // The buffer is created only in the branch above; nothing else turns on
                    // collecting.
                    syncTokenText = new StringBuilder();
                }

                // Pushed after the depth check, so path.size() == 1 there means only the root
                // element was open.
                path.add(localName);

            }

        };

        // Parses the whole response again, separately from parseEvents.
        sax.parse(is, handler);	
    }

    /**
     * Applies a REPORT response: events first, then the token.
     */
    private void processSyncResponse(Calendar calendar, String response) throws ParserConfigurationException, SAXException, IOException {
        // The events are stored first: when that fails, the calendar keeps its old token and the
        // next sync asks for the same changes again.
        parseEvents(response, calendar);  
        // reset the sync token
        calendar.setSyncToken(null);
        // Sets and saves the calendar's token if the response has one at its root.
        readSyncToken(calendar, response);
        // No root token was found. _newCalDAVSyncToken is used, and if it is null as well, the
        // saved null token makes the next syncCalendar do a full download.
        if (calendar.getSyncToken() == null) {
            calendar.setSyncToken(calendar._newCalDAVSyncToken);
            DatabaseHelper.getInstance().save(calendar);
        }
    }
}
