/*
 * Runs CalDavClient's discovery, sync and save jobs against an in-process CalDavServer holding one
 * event collection and one task collection. setUp seeds the server, lists its calendars, stores
 * the single event calendar locally and runs a first sync with the server's token. Every test
 * therefore starts with Lunch, Standup and its moved occurrence in the database. Tests then change
 * the server or the local events and check both sides: titles() reads the local rows, and the
 * server's resources map shows what was written. The server is stopped after each test.
 */
package app.caldav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.prilelia.android.controller.BackgroundSync;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.Event;
import com.prilelia.android.model.TasksAccount;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.android.persistency.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.prilelia.android.foundation.AppBuildInfo;

import org.xml.sax.InputSource;

import java.io.StringReader;
import java.net.ServerSocket;

import org.apache.http.HttpException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import caldav.CalDavServer;

/** The calendar jobs of app.caldav.CalDavClient against a CalDAV stand-in, as its sync runs them. */
@RunWith(RobolectricTestRunner.class)
public class CalDavClientTest {

    /**
     * Path of the event collection under the server's home; every resource href in it is this plus
     * a file name.
     */
    private static final String CAL = CalDavServer.HOME + "cal/";

    private CalDavServer server;
    private CalendarData data;
    private CalDavClient client;
    private Calendar calendar;
    private CalDavClient.CalendarInfo info;

    /**
     * Wraps each event body in VEVENT lines inside one VCALENDAR; for example vcalendar("UID:x")
     * gives six lines, from BEGIN:VCALENDAR through UID:x to END:VCALENDAR.
     */
    private static String vcalendar(String... events) {
        StringBuilder b = new StringBuilder("BEGIN:VCALENDAR\nVERSION:2.0\n");
        for (String e : events) {
            b.append("BEGIN:VEVENT\n").append(e).append("\nEND:VEVENT\n");
        }
        // The replace runs on the finished text, so the newlines inside the event bodies also
        // become CRLF, the line ending iCalendar requires.
        return b.append("END:VCALENDAR\n").toString().replace("\n", "\r\n");
    }

    @Before
    public void setUp() throws Exception {
        server = new CalDavServer("ann", "secret");
        server.addCollection("cal", "Personal", "VEVENT");
        server.addCollection("todo", "Todo", "VTODO");
        // X-SERVER is a property the client does not model; savesAndDeletesEvents checks that it
        // survives a merge.
        server.put(CAL + "lunch.ics", vcalendar("UID:l1\nSUMMARY:Lunch\nDTSTART:20300110T120000Z\nDTEND:20300110T130000Z\nX-SERVER:keep"));
        // One resource holds a weekly series of four and an exception whose RECURRENCE-ID names
        // the second occurrence, moved an hour later; the exception comes first in the file.
        server.put(CAL + "series-7.ics", vcalendar(
                "UID:w1\nRECURRENCE-ID;TZID=Europe/Berlin:20300114T090000\nSUMMARY:Standup late\nDTSTART;TZID=Europe/Berlin:20300114T100000\nDTEND;TZID=Europe/Berlin:20300114T101500",
                "UID:w1\nSUMMARY:Standup\nDTSTART;TZID=Europe/Berlin:20300107T090000\nDTEND;TZID=Europe/Berlin:20300107T091500\nRRULE:FREQ=WEEKLY;COUNT=4"));
        Context context = RuntimeEnvironment.getApplication();
        data = BackgroundSync.getCalendarData(context);
        // The client is given the shared CalendarData, so synced events land in the same database
        // the helpers below query.
        client = new CalDavClient("ann", "secret", server.getHomeUrl(), TasksAccount.AccountType.CALDAV, false, data, context);
        List<CalDavClient.CalendarInfo> calendars = client.getCalendars(1);
        assertEquals("only the collection with events", 1, calendars.size());
        info = calendars.get(0);
        calendar = new Calendar();
        calendar.setIdurl(info.url);
        calendar.setCalendarType(Calendar.CalendarType.CALDAV);
        // Saving and then reloading gives the calendar a primary key and makes it the instance
        // CalendarData holds; synced events are filed under that pk.
        DatabaseHelper.getInstance().save(calendar);
        data.reloadCalendars();
        calendar = data.getCalendarByPk(calendar.getPk());
        // The server's token is set before the first sync; downloadsCalendarThenItsChanges expects
        // it to end up as the calendar's sync token.
        calendar._newCalDAVSyncToken = info.syncToken;
        client.syncCalendar(calendar, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Only events not marked deleted count, and the natural-order sort makes the comparison
        // independent of the order the sync wrote them in.
        for (Event e : DatabaseHelper.getInstance().query(Event.class, "fkCalendar=? AND deleted=0", String.valueOf(calendar.getPk()))) {
            titles.add(e.getTitle());
        }
        titles.sort(null);
        return titles;
    }

    /**
     * First local event of this calendar with the title, deleted or not; an
     * IndexOutOfBoundsException if there is none.
     */
    private Event event(String title) {
        return DatabaseHelper.getInstance().query(Event.class, "fkCalendar=? AND title=?", String.valueOf(calendar.getPk()), title).get(0);
    }

    /**
     * Unsaved event in this calendar, one hour long: the end is 3,600,000 ms after the start.
     */
    private Event newEvent(String title) {
        Event event = new Event();
        event.setFkCalendar(calendar.getPk());
        event.setTitle(title);
        event.setStartTime(new Date(1894006800000L));
        event.setEndTime(new Date(1894010400000L));
        return event;
    }

    @Test
    public void downloadsCalendarThenItsChanges() throws Exception {
        assertEquals("Personal", info.displayName);
        // The series and its exception arrive as two separate local events.
        assertEquals(List.of("Lunch", "Standup", "Standup late"), titles());
        assertEquals(info.syncToken, calendar.getSyncToken());
        // fetchEventData returns the resource text exactly as the server stores it.
        assertEquals(server.getCollections().get(CAL).resources.get(CAL + "lunch.ics"), client.fetchEventData(event("Lunch")));

        server.put(CAL + "dinner.ics", vcalendar("UID:d1\nSUMMARY:Dinner\nDTSTART:20300111T190000Z\nDTEND:20300111T200000Z"));
        server.delete(CAL + "lunch.ics");
        // The next sync brings only the two server changes: dinner appears and lunch is gone
        // locally.
        client.syncCalendar(calendar, null);
        assertEquals(List.of("Dinner", "Standup", "Standup late"), titles());

        // A token the server no longer takes (403) brings the whole calendar anew.
        calendar.setSyncToken("99");
        // After the full download the titles are unchanged, so nothing is duplicated or lost.
        client.syncCalendar(calendar, null);
        assertEquals(List.of("Dinner", "Standup", "Standup late"), titles());
    }

    @Test
    public void savesAndDeletesEvents() throws Exception {
        Event dentist = newEvent("Dentist, early");
        // After saveEvent, the event's identifier is the href the server stored it under.
        client.saveEvent(dentist, calendar);
        String put = server.getCollections().get(CAL).resources.get(dentist.getIdentifier());
        // The comma in the title is escaped as a backslash-comma, and the UID is the event's own
        // iCal UID.
        assertTrue(put, put.contains("SUMMARY:Dentist\\, early") && put.contains("UID:" + dentist.getiCalUID()));

        Event lunch = event("Lunch");
        lunch.setTitle("Lunch with Bo");
        client.saveEvent(lunch, calendar);
        String merged = server.getCollections().get(CAL).resources.get(CAL + "lunch.ics");
        // Saving an existing event merges into the server's text: the new summary replaces the old
        // line, and X-SERVER, unknown to the client, stays.
        assertTrue(merged, merged.contains("SUMMARY:Lunch with Bo") && merged.contains("X-SERVER:keep") && !merged.contains("SUMMARY:Lunch\r"));

        // The exception is written into its series' resource, whatever the server named it.
        Event late = event("Standup late");
        late.setTitle("Standup moved");
        client.saveEvent(late, calendar);
        String series = server.getCollections().get(CAL).resources.get(CAL + "series-7.ics");
        // The old exception summary must be gone and the series' RRULE kept.
        assertTrue(series, series.contains("SUMMARY:Standup moved") && series.contains("RRULE:FREQ=WEEKLY") && !series.contains("Standup late"));

        // The series' own event takes a change; its exception stays as it is.
        Event standup = event("Standup");
        standup.setTitle("Team standup");
        client.saveEvent(standup, calendar);
        series = server.getCollections().get(CAL).resources.get(CAL + "series-7.ics");
        assertTrue(series, series.contains("SUMMARY:Team standup") && series.contains("SUMMARY:Standup moved") && series.contains("RECURRENCE-ID"));

        lunch.setDeleted(true);
        // Saving an event marked deleted removes its resource from the server.
        client.saveEvent(lunch, calendar);
        assertNull(server.getCollections().get(CAL).resources.get(CAL + "lunch.ics"));
        // The deleted lunch drops out of titles(); the series and its exception appear under their
        // new names.
        assertEquals(List.of("Dentist, early", "Standup moved", "Team standup"), titles());
    }

    @Test
    public void saveAfterAFailedFirstPutAndIntoASeriesThatLostItsRule() throws Exception {
        Event dentist = newEvent("Dentist");
        // The network is down for the first try: the app's proxy setting points at a closed port.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Preferences.setBoolean("useproxy", true);
        Preferences.setString("proxyhost", "127.0.0.1");
        Preferences.setValue(null, "proxyport", closed.getLocalPort());
        try {
            client.saveEvent(dentist, calendar);
            // fail() is reached only if the save did not throw.
            fail();
        } catch (HttpException expected) {
        } finally {
            // The proxy is switched off in finally, so the retry below connects directly even if
            // the assertion path changes.
            Preferences.setBoolean("useproxy", false);
        }
        // The same event object is saved again with the network back, and the server now holds it.
        client.saveEvent(dentist, calendar);
        assertTrue(server.getCollections().get(CAL).resources.get(dentist.getIdentifier()).contains("SUMMARY:Dentist"));

        // Another client made the series a single event; an occurrence changed here still saves.
        server.put(CAL + "series-7.ics", vcalendar("UID:w1\nSUMMARY:Standup\nDTSTART;TZID=Europe/Berlin:20300107T090000\nDTEND;TZID=Europe/Berlin:20300107T091500"));
        // The local exception still carries its RECURRENCE-ID, while the server's copy of the
        // series no longer has an RRULE.
        Event late = event("Standup late");
        late.setTitle("Standup moved");
        client.saveEvent(late, calendar);
        assertTrue(server.getCollections().get(CAL).resources.get(CAL + "series-7.ics").contains("SUMMARY:Standup moved"));

        // Lines of a repeated property: the local ones replace all of the server's.
        assertEquals("BEGIN:VEVENT\nEXDATE:20300101T090000Z\nEXDATE:20300115T090000Z\nEND:VEVENT\n", CalDavClient.mergeEventIcal(
                "BEGIN:VEVENT\nEXDATE:20300101T090000Z\nEXDATE:20300108T090000Z\nEND:VEVENT\n",
                "BEGIN:VEVENT\nEXDATE:20300101T090000Z\nEXDATE:20300115T090000Z\nEND:VEVENT\n", "VEVENT"));
    }

    @Test
    public void calendarWithoutCtagTakesNoneOfTheOneBefore() throws Exception {
        // A multistatus with two calendars: /a/ carries a ctag and a sync token, /b/ carries
        // neither.
        String xml = "<d:multistatus xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\" xmlns:cs=\"http://calendarserver.org/ns/\">"
                + "<d:response><d:href>/a/</d:href><d:propstat><d:prop><d:resourcetype><d:collection/><c:calendar/></d:resourcetype>"
                + "<cs:getctag>7</cs:getctag><d:sync-token>t7</d:sync-token></d:prop></d:propstat></d:response>"
                + "<d:response><d:href>/b/</d:href><d:propstat><d:prop><d:resourcetype><d:collection/><c:calendar/></d:resourcetype>"
                + "</d:prop></d:propstat></d:response></d:multistatus>";
        List<CalDavClient.CalendarInfo> found = new ArrayList<>();
        // The parser appends one CalendarInfo to found for each calendar response, in document
        // order.
        AppBuildInfo.createSaxParser().parse(new InputSource(new StringReader(xml)), new CalDavClient.CalendarListParser(new StringBuilder(), found, false, false));
        assertEquals("7", found.get(0).ctag);
        assertNull(found.get(1).ctag);
        assertNull(found.get(1).syncToken);
    }
}
