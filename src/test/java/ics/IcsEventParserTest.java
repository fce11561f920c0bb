/*
 * Imports iCalendar text through IcsEventParser into a local calendar and reads the stored rows
 * back through DatabaseHelper to check titles, UTC times, all-day and transparency flags,
 * reminders, attendees and recurrence exceptions. Each test writes its text to a temporary file,
 * saves the calendar so it has a primary key, and passes the file with a callback that collects
 * the UID of each event the parser rejects. Exception rows hold the master's primary key in
 * fkOrigEvent, so masters are the rows where it is 0.
 */
package ics;

import android.app.Activity;

import androidx.documentfile.provider.DocumentFile;

import com.prilelia.android.controller.BackgroundSync;
import com.prilelia.android.model.Attendee;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.Event;
import com.prilelia.android.model.Reminder;
import com.prilelia.android.model.SimpleEvent;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.android.persistency.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IcsEventParserTest {
    /**
     * JUnit builds a new instance for each test, so each test has its own calendar row once
     * importText saves it.
     */
    private final DatabaseHelper db = DatabaseHelper.getInstance();
    private final Calendar calendar = new Calendar();

    /** Imports the lines as one VCALENDAR file into a new local calendar without a zone. */
    private List<String> importFile(String... lines) throws Exception {
        // Lines are joined with CRLF, so callers pass only the components.
        return importText("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n" + String.join("\r\n", lines) + "\r\nEND:VCALENDAR\r\n");
    }

    private List<String> importText(String text) throws Exception {
        File file = File.createTempFile("import", ".ics");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        calendar.setCalendarType(Calendar.CalendarType.LOCAL);
        db.save(calendar);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        CalendarData calendarData = BackgroundSync.getCalendarData(activity);
        List<String> errors = new ArrayList<>();
        // Each rejected event's property map reaches the callback and only its UID is kept, in the
        // order the parser reports them; the size of the returned list is the number of
        // rejections.
        IcsEventParser.parseFile(DocumentFile.fromFile(file), calendar, calendarData, activity, props -> errors.add(props.get("UID").value), true);
        return errors;
    }

    private Event event(String uid) {
        // fkOrigEvent=0 leaves out exception rows that share the UID; get(0) throws when the UID
        // was not stored.
        return db.query(Event.class, "iCalUID=? AND fkCalendar=? AND fkOrigEvent=0", uid, String.valueOf(calendar.getPk())).get(0);
    }

    private static Date utc(String time) {
        return Date.from(Instant.parse(time));
    }

    @Test
    public void importStoresEventsRemindersAttendeesAndExceptions() throws Exception {
        // All four components import without a rejection; the second weekly VEVENT shares the UID
        // and carries RECURRENCE-ID, so it becomes an exception of that series, not a new event.
        assertEquals(0, importFile(
                "BEGIN:VEVENT", "UID:timed", "SUMMARY:Dentist\\, Dr. Lee", "DTSTART:20240305T090000Z", "DTEND:20240305T100000Z",
                "LOCATION:Town", "DESCRIPTION:Bring card\\nPIN", "ATTACH;ENCODING=QUOTED-PRINTABLE:Caf=C3=A9 =", "au lait",
                "BEGIN:VALARM", "ACTION:DISPLAY", "TRIGGER:-PT15M", "END:VALARM",
                "ATTENDEE;CN=Ann;PARTSTAT=ACCEPTED;ROLE=REQ-PARTICIPANT:mailto:ann@example.org", "END:VEVENT",
                "BEGIN:VEVENT", "UID:allday", "SUMMARY:Holiday", "DTSTART;VALUE=DATE:20240306", "DTEND;VALUE=DATE:20240307",
                "TRANSP:TRANSPARENT", "END:VEVENT",
                "BEGIN:VEVENT", "UID:weekly", "SUMMARY:Standup", "DTSTART;TZID=W. Europe Standard Time:20240304T100000",
                "DTEND;TZID=\"(UTC+01:00) Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna\":20240304T103000", "RRULE:FREQ=WEEKLY;COUNT=5",
                "EXDATE;TZID=Europe/Berlin:20240311T100000", "END:VEVENT",
                "BEGIN:VEVENT", "UID:weekly", "RECURRENCE-ID;TZID=Europe/Berlin:20240318T100000", "SUMMARY:Standup\\; moved",
                "DTSTART;TZID=Europe/Berlin:20240318T110000", "DTEND;TZID=Europe/Berlin:20240318T113000", "END:VEVENT").size());

        Event timed = event("timed");
        assertEquals("Dentist, Dr. Lee", timed.getTitle());
        assertEquals(utc("2024-03-05T09:00:00Z"), timed.getStartTime());
        assertEquals(utc("2024-03-05T10:00:00Z"), timed.getEndTime());
        assertFalse(timed.isAllday());
        assertEquals("Town", timed.getLocation());
        // The escaped \n in DESCRIPTION becomes a real line break, and the quoted-printable ATTACH
        // value, whose trailing = joins it with the next line, follows after another line break.
        assertEquals("Bring card\nPIN\nCafé au lait", timed.getComment());
        assertEquals(SimpleEvent.Transparency.OPAQUE, timed.getTransparency());
        Reminder reminder = db.query(Reminder.class, "fkEvent=?", String.valueOf(timed.getPk())).get(0);
        // TRIGGER -PT15M gives a reminder 15 minutes before, and ACTION DISPLAY is stored as a
        // popup.
        assertEquals(15, reminder.getMinutes());
        assertEquals(Reminder.Method.POPUP, reminder.getMethod());
        Attendee attendee = db.query(Attendee.class, "fkEvent=?", String.valueOf(timed.getPk())).get(0);
        assertEquals("ann@example.org", attendee.getEmail());
        // The mailto: prefix is stripped for the email, CN becomes the value and PARTSTAT the
        // status.
        assertEquals("Ann", attendee.getValue());
        assertEquals(Attendee.Status.ACCEPTED, attendee.getStatus());

        Event allday = event("allday");
        assertTrue(allday.isAllday());
        assertEquals(SimpleEvent.Transparency.TRANSPARENT, allday.getTransparency());

        Event weekly = event("weekly");
        assertTrue(weekly.isRecurring());
        // The Windows zone name on DTSTART and the display name on DTEND both resolve to Berlin
        // time, UTC+1 on these days: 10:00 local is 09:00Z and 10:30 local is 09:30Z.
        assertEquals(utc("2024-03-04T09:00:00Z"), weekly.getStartTime());
        assertEquals(utc("2024-03-04T09:30:00Z"), weekly.getEndTime());
        List<Event> exceptions = db.query(Event.class, "fkOrigEvent=?", String.valueOf(weekly.getPk()));
        assertEquals(2, exceptions.size());
        // The test does not rely on the order of the two exception rows, so the deleted flag tells
        // the EXDATE one from the override.
        Event removed = exceptions.get(0).isDeleted() ? exceptions.get(0) : exceptions.get(1);
        Event moved = exceptions.get(0).isDeleted() ? exceptions.get(1) : exceptions.get(0);
        assertTrue(removed.isDeleted());
        assertEquals(utc("2024-03-11T09:00:00Z"), removed.getOrigStartTime());
        assertFalse(moved.isDeleted());
        assertEquals("Standup; moved", moved.getTitle());
        assertEquals(utc("2024-03-18T09:00:00Z"), moved.getOrigStartTime());
        // The override keeps its original 10:00 Berlin slot, 09:00Z, and moves to 11:00 Berlin,
        // 10:00Z; the escaped semicolon in its title is unescaped.
        assertEquals(utc("2024-03-18T10:00:00Z"), moved.getStartTime());
    }

    @Test
    public void brokenEventIsSkippedAndTheRestImported() throws Exception {
        List<String> errors = importFile(
                "BEGIN:VEVENT", "UID:a", "DTSTART:20240305T090000Z", "END:VEVENT",
                "BEGIN:VEVENT", "UID:broken", "DTSTART:2024XX05", "END:VEVENT",
                "BEGIN:VEVENT", "UID:c", "DTSTART:20240307T090000Z", "END:VEVENT",
                "BEGIN:VEVENT", "UID:nostart", "SUMMARY:No start", "END:VEVENT");
        // An unparseable DTSTART and a missing DTSTART each reject only their own event, reported
        // in file order, while the events around them are stored.
        assertEquals(List.of("broken", "nostart"), errors);
        List<Event> stored = db.query(Event.class, "fkCalendar=?", String.valueOf(calendar.getPk()));
        assertEquals(2, stored.size());
        assertEquals("a", stored.get(0).getiCalUID());
        assertEquals("c", stored.get(1).getiCalUID());
    }

    @Test
    public void overrideWithDurationEndsAfterIt() throws Exception {
        importFile("BEGIN:VEVENT", "UID:daily", "DTSTART:20240304T100000Z", "DTEND:20240304T103000Z", "RRULE:FREQ=DAILY;COUNT=3", "END:VEVENT",
                "BEGIN:VEVENT", "UID:daily", "RECURRENCE-ID:20240305T100000Z", "DTSTART:20240305T110000Z", "DURATION:PT1H", "END:VEVENT");
        Event moved = db.query(Event.class, "fkOrigEvent=?", String.valueOf(event("daily").getPk())).get(0);
        // Without DTEND the end is DTSTART plus DURATION: 11:00Z plus one hour is 12:00Z.
        assertEquals(utc("2024-03-05T12:00:00Z"), moved.getEndTime());
    }

    @Test
    public void overrideWithoutEndIsStoredAsTheMasterIsAndTheNextOneToo() throws Exception {
        importFile("BEGIN:VEVENT", "UID:daily", "DTSTART:20240304T100000Z", "DTEND:20240304T103000Z", "RRULE:FREQ=DAILY;COUNT=3", "END:VEVENT",
                "BEGIN:VEVENT", "UID:daily", "RECURRENCE-ID:20240305T100000Z", "DTSTART:20240305T110000Z", "END:VEVENT",
                "BEGIN:VEVENT", "UID:daily", "RECURRENCE-ID:20240306T100000Z", "DTSTART:20240306T110000Z", "DTEND:20240306T113000Z", "END:VEVENT");
        List<Event> moved = db.query(Event.class, "fkOrigEvent=?", String.valueOf(event("daily").getPk()));
        assertEquals(2, moved.size());
        // Taking the first row to be the override without an end, its end equals its 11:00Z start;
        // the later override is stored as well.
        assertEquals(utc("2024-03-05T11:00:00Z"), moved.get(0).getEndTime());
    }

    @Test
    public void midnightSeriesWithoutEndBecomesAllDayWith24hMaintenance() throws Exception {
        // With this preference on, a floating midnight DTSTART with no end in a recurring event is
        // expected to become an all-day series.
        Preferences.setBoolean("maintenancecaldav24h", true);
        importFile("BEGIN:VEVENT", "UID:bins", "DTSTART:20240306T000000", "RRULE:FREQ=WEEKLY;COUNT=2", "END:VEVENT");
        assertTrue(event("bins").isAllday());
        assertTrue(event("bins").isRecurring());
    }

    @Test
    public void fileEndingInAnAttachmentContinuationKeepsWhatCameBefore() throws Exception {
        // The file stops after a quoted-printable soft line break with no END lines; the master
        // and override read before it must still be stored, giving one exception.
        importText("BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nUID:daily\r\nDTSTART:20240304T100000Z\r\nRRULE:FREQ=DAILY;COUNT=3\r\nEND:VEVENT\r\n"
                + "BEGIN:VEVENT\r\nUID:daily\r\nRECURRENCE-ID:20240305T100000Z\r\nDTSTART:20240305T110000Z\r\nDTEND:20240305T113000Z\r\nEND:VEVENT\r\n"
                + "BEGIN:VEVENT\r\nUID:cut\r\nATTACH;ENCODING=QUOTED-PRINTABLE:Caf=C3=A9=\r\n");
        assertEquals(1, db.query(Event.class, "fkOrigEvent=?", String.valueOf(event("daily").getPk())).size());
    }

    @Test
    public void seriesEndsAfterItsCountAndLeavesOutItsExcludedDates() throws Exception {
        importFile("BEGIN:VEVENT", "UID:compost", "SUMMARY:Compost day", "DTSTART;VALUE=DATE:20261217", "RRULE:FREQ=WEEKLY;COUNT=3", "END:VEVENT");
        CalendarData data = BackgroundSync.getCalendarData(Robolectric.buildActivity(Activity.class).get());
        Event rota = new Event();
        rota.setTitle("Rota");
        rota.setFkCalendar(calendar.getPk());
        rota.setStartTime(utc("2026-12-14T09:00:00Z"));
        rota.setEndTime(utc("2026-12-14T10:00:00Z"));
        // COUNT=4 on Mondays and Thursdays from a Monday start gives two of each; the EXDATE at
        // 10:00 Berlin, which is 09:00Z, removes the first Thursday, so three Rota entries remain.
        rota.setRecurrence("DTSTART:20261214T090000Z\r\nDTEND:20261214T100000Z\r\nRRULE:FREQ=WEEKLY;BYDAY=MO,TH;COUNT=4\r\nEXDATE;TZID=Europe/Berlin:20261217T100000\r\n");
        data.storeEvent(rota, false, false, true, false);
        data.reloadData();
        List<String> shown = new ArrayList<>();
        // Walks a day at a time across about five weeks, keeps only this calendar's entries and
        // cuts the formatted start at its first comma to leave the date.
        for (Date day = data.normalizeDate(utc("2026-12-14T12:00:00Z")); day.before(utc("2027-01-20T00:00:00Z")); day = data.addDays(1, day)) {
            for (SimpleEvent e : data.getEventsOfDay(day)) if (e.getEvent().getFkCalendar() == calendar.getPk()) shown.add(e.getEvent().getTitle() + " " + data.getDateFormat().format(e.getStartTime()).split(",")[0]);
        }
        // On the shared Thursday the all-day Compost entry comes before the timed Rota one, and
        // nothing follows the third compost week.
        assertEquals(List.of("Rota 12/14/26", "Compost day 12/17/26", "Rota 12/21/26", "Compost day 12/24/26", "Rota 12/24/26", "Compost day 12/31/26"), shown);
    }
}
