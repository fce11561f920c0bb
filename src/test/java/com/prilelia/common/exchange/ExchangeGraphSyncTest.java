/*
 * Syncs an Exchange account that signs in through Microsoft Graph against a local GraphServer,
 * through the same RunSyncTask the app uses. setUp empties the event tables and the tasks
 * accounts, and fills the server with two calendars in two groups. It adds a detailed Dentist
 * event with an attachment, an all-day Holiday and a weekly Standup with one moved and one removed
 * occurrence. It then inserts one account whose access token matches the server's. Tests sync,
 * change either the server or local rows, sync again and compare both sides; the last two cover
 * token handling and Graph date-time formatting.
 */
package com.prilelia.common.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.prilelia.android.controller.AutoSyncHandlerBroadcastReceiver.SyncReason;
import com.prilelia.android.controller.BackgroundSync;
import com.prilelia.android.controller.CalendarRemover;
import com.prilelia.android.controller.SyncCallback;
import com.prilelia.android.model.Account;
import com.prilelia.android.model.AccountAuthType;
import com.prilelia.android.model.Attachment;
import com.prilelia.android.model.Attendee;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.Event;
import com.prilelia.android.model.Reminder;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.android.persistency.DateFormatter;

import app.drive.ApacheHttpTestRunner;
import app.sync.RunSyncTask;
import graph.GraphServer;
import okhttp3.OkHttpClient;
import tasks.OAuthHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** The calendars of an Exchange account signed in through Microsoft Graph, as a sync run syncs them. */
@RunWith(ApacheHttpTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ExchangeGraphSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final CalendarData data = BackgroundSync.getCalendarData(context);
    /**
     * Accounts reported through onAccountError during sync runs.
     */
    private final List<Account> accountErrors = new ArrayList<>();
    private GraphServer server;
    /**
     * Server ids of the calendars and events made in setUp, used to change them later.
     */
    private String work, family, dentist, holiday, standup;

    /**
     * Builds a Graph event whose start and end are given in UTC.
     */
    private static JSONObject event(String subject, String start, String end) throws Exception {
        return new JSONObject().put("subject", subject).put("start", new JSONObject().put("dateTime", start).put("timeZone", "UTC"))
                .put("end", new JSONObject().put("dateTime", end).put("timeZone", "UTC"));
    }

    @Before
    public void setUp() throws Exception {
        // Clears every table the sync writes to, so counts and first-match lookups see only this
        // test's data.
        for (String table : new String[] {"Account", "Calendar", "Event", "Reminder", "Attendee", "Attachment"}) {
            DatabaseHelper.getInstance().executeSql("DELETE FROM " + table, null);
        }
        // Iterates over a copy, so the controller's own list can change as accounts are deleted.
        for (com.prilelia.android.model.TasksAccount old : new ArrayList<>(data.getTasksController().getAccounts())) {
            data.getTasksController().deleteAccount(old);
        }
        // The server accepts only the access token given here; the account below is stored with
        // the same one.
        server = new GraphServer("token-1");
        work = server.addCalendar(server.addCalendarGroup("My Calendars"), "Calendar");
        family = server.addCalendar(server.addCalendarGroup("Other"), "Family");
        dentist = server.addEvent(work, event("Dentist", "2026-12-17T09:00:00.0000000", "2026-12-17T10:00:00.0000000")
                .put("body", new JSONObject().put("contentType", "html").put("content", "<html><body><div>Bring card</div></body></html>"))
                .put("isReminderOn", true).put("reminderMinutesBeforeStart", 15).put("attendees", new JSONArray().put(new JSONObject().put("type", "required")
                        .put("emailAddress", new JSONObject().put("name", "Ann").put("address", "ann@example.org"))))).getString("id");
        // The attachment content is base64, the form Graph uses for contentBytes.
        server.attach(dentist, new JSONObject().put("name", "card.txt").put("contentType", "text/plain").put("contentBytes", "MTIzNA=="));
        holiday = server.addEvent(family, event("Holiday", "2026-12-24T00:00:00.0000000", "2026-12-25T00:00:00.0000000").put("isAllDay", true)).getString("id");
        // Five weekly Monday occurrences of Standup.
        standup = server.addEvent(work, event("Standup", "2026-12-07T09:00:00.0000000", "2026-12-07T09:15:00.0000000").put("recurrence", new JSONObject()
                .put("pattern", new JSONObject().put("type", "weekly").put("interval", 1).put("daysOfWeek", new JSONArray().put("monday")))
                .put("range", new JSONObject().put("type", "numbered").put("numberOfOccurrences", 5).put("startDate", "2026-12-07")))).getString("id");
        // Moves one occurrence by two hours; occurrenceId builds that instance's id from the
        // series id and its original start.
        server.updateEvent(work, GraphServer.occurrenceId(standup, "2026-12-14T09:00:00Z"), event("Standup (moved)", "2026-12-14T11:00:00", "2026-12-14T11:15:00"));
        // Removes another occurrence, which the local copy should hold as an EXDATE.
        server.removeEvent(work, GraphServer.occurrenceId(standup, "2026-12-21T09:00:00Z"));
        // Uses the Exchange calendar account type with the Graph auth type and the server's access
        // token.
        DatabaseHelper.getInstance().executeSql("INSERT INTO Account (accountType, accountAuthType, name, userEmail, oauth2accesstoken, visible) VALUES (?, ?, ?, ?, ?, 1)",
                Arrays.asList(Account.AccountType.EXCHANGE_EWS_CALENDAR.ordinal(), AccountAuthType.MICROSOFT_GRAPH_API.ordinal(), "Office", "me@example.org", "token-1"));
        data.reloadData();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void sync(boolean fullSync) {
        // Reloads first so that the run sees rows changed directly in the database.
        data.reloadData();
        // Account errors are collected; onFinished is left empty.
        new RunSyncTask(context, new CalendarRemover(), data, fullSync, new SyncCallback() {
            @Override
            public void onAccountError(Account account) {
                accountErrors.add(account);
            }

            @Override
            public void onFinished(boolean anySynced, String error, boolean failed, Exception exception, boolean fullSync, Object tag) {
            }
        }, null, null, false, context.getContentResolver(), null, SyncReason.SYNC_MANUAL, null).doInBackground();
    }

    private Event stored(String title) {
        // Searches all events by title; only one account exists, so the first match is the one
        // wanted.
        List<Event> events = DatabaseHelper.getInstance().query(Event.class, "title=?", title);
        return events.isEmpty() ? null : events.get(0);
    }

    private Calendar calendar(int index) {
        // Index into the calendars of the first and only account.
        return data.getCalendarList(data.getAccounts().get(0)).get(index);
    }

    @Test
    public void firstSyncStoresCalendarsAndEvents() throws Exception {
        sync(false);
        assertEquals("Calendar", calendar(0).getName());
        assertEquals("Family", calendar(1).getName());
        // Four events across both calendars: Dentist, Holiday, Standup and the moved occurrence.
        assertEquals(4, DatabaseHelper.getInstance().query(Event.class, "fkCalendar IN (?, ?)", "" + calendar(0).getPk(), "" + calendar(1).getPk()).size());

        Event dentist = stored("Dentist");
        assertEquals("Bring card", dentist.getComment());
        // The UTC start from the server is stored as that instant.
        assertEquals(new Date(1797498000000L), dentist.getStartTime());
        assertEquals(15, DatabaseHelper.getInstance().query(Reminder.class, "fkEvent=?", "" + dentist.getPk()).get(0).getMinutes());
        assertEquals("ann@example.org", DatabaseHelper.getInstance().query(Attendee.class, "fkEvent=?", "" + dentist.getPk()).get(0).getEmail());
        // The attachment title comes from the server's file name.
        assertEquals("card.txt", DatabaseHelper.getInstance().query(Attachment.class, "fkEvent=?", "" + dentist.getPk()).get(0).title);

        Event holiday = stored("Holiday");
        assertTrue(holiday.isAllday());
        assertEquals(calendar(1).getPk(), holiday.getFkCalendar());
        // The all-day date is read in the calendar data's zone, so it shows the same day whatever
        // that zone is.
        assertEquals("20261224", DateFormatter.formatDate(holiday.getStartTime(), data.getTimeZoneId()));

        Event standup = stored("Standup");
        // Graph's weekly pattern yields BYDAY before COUNT.
        assertTrue(standup.getRecurrence(), standup.getRecurrence().startsWith("RRULE:FREQ=WEEKLY;BYDAY=MO;COUNT=5\n"));
        // The removed occurrence is written as an EXDATE in the data's zone, using its local time.
        String cancelled = "EXDATE;TZID=" + data.getTimeZoneId() + ":" + DateFormatter.formatDateTime(new Date(1797843600000L), data.getTimeZoneId());
        assertTrue(standup.getRecurrence(), standup.getRecurrence().contains(cancelled));
        Event moved = stored("Standup (moved)");
        assertEquals(standup.getPk(), moved.getFkOrigEvent());
        // The moved occurrence keeps the original start of the slot it replaced.
        assertEquals(new Date(1797238800000L), moved.getOrigStartTime());
    }

    @Test
    public void secondSyncAppliesTheDelta() throws Exception {
        sync(false);
        server.updateEvent(work, dentist, new JSONObject().put("subject", "Dentist (Dr. Lee)"));
        server.removeEvent(family, holiday);
        server.addEvent(family, event("Dinner", "2026-12-18T18:00:00", "2026-12-18T20:00:00"));
        // Cleared so that only the second sync's delta requests are counted.
        server.deltaQueries.clear();
        sync(false);

        // One delta request per calendar, each continuing from a token saved by the first sync.
        assertEquals(2, server.deltaQueries.size());
        assertTrue(server.deltaQueries.get(0).startsWith("$deltatoken="));
        assertTrue(server.deltaQueries.get(1).startsWith("$deltatoken="));
        assertEquals("Dentist (Dr. Lee)", stored("Dentist (Dr. Lee)").getTitle());
        // The removal in the delta deletes the local Holiday.
        assertNull(stored("Holiday"));
        assertEquals(calendar(1).getPk(), stored("Dinner").getFkCalendar());
        // Applying the delta leaves the series' EXDATE in place.
        assertTrue(stored("Standup").getRecurrence().contains("EXDATE"));
    }

    @Test
    public void everyOtherWeekSeriesHasNoCancelledOccurrences() throws Exception {
        // Every other week on Monday and Wednesday, four occurrences; the skipped weeks are part
        // of the pattern.
        server.addEvent(family, event("Swim", "2026-12-09T18:00:00.0000000", "2026-12-09T19:00:00.0000000").put("recurrence", new JSONObject()
                .put("pattern", new JSONObject().put("type", "weekly").put("interval", 2).put("daysOfWeek", new JSONArray().put("monday").put("wednesday")))
                .put("range", new JSONObject().put("type", "numbered").put("numberOfOccurrences", 4).put("startDate", "2026-12-09"))));
        sync(false);
        // The skipped weeks must not be taken for cancelled occurrences.
        assertFalse(stored("Swim").getRecurrence(), stored("Swim").getRecurrence().contains("EXDATE"));
    }

    @Test
    public void eventMadeOnTheDeviceIsCreatedOnTheServer() throws Exception {
        sync(false);
        Event lunch = new Event();
        lunch.setTitle("Lunch");
        lunch.setFkCalendar(calendar(1).getPk());
        lunch.setStartTime(new Date(1797508800000L));
        lunch.setEndTime(new Date(1797512400000L));
        // The following changes are all local; the full sync below must carry each of them to the
        // server.
        data.storeEvent(lunch, false, false, false, true);
        Attendee bob = new Attendee();
        // The attendee refers to Lunch's primary key, so Lunch has to be stored first to have one.
        bob.setFkEvent(lunch.getPk());
        bob.setEmail("bob@example.org");
        bob.setRelation(Attendee.Relation.ATTENDEE);
        DatabaseHelper.getInstance().save(bob);
        Event holiday = stored("Holiday");
        // Marked deleted locally; the sync must delete it on the server and drop the row.
        holiday.setDeleted(true);
        data.storeEvent(holiday, false, false, false, true);
        Event dentist = stored("Dentist");
        // A pending Accept response for the Dentist invitation.
        dentist.setExchangeResponseTypeToUpload(microsoft.exchange.webservices.data.core.enumeration.property.MeetingResponseType.Accept.ordinal());
        data.storeEvent(dentist, false, false, false, true);
        sync(true);

        // The response is read from the server's copy of the event.
        assertEquals("accepted", server.event(work, this.dentist).getJSONObject("responseStatus").getString("response"));
        assertNull(stored("Holiday"));
        // Lunch is the first event in Family, since Holiday is gone.
        JSONObject created = server.events(family).get(0);
        assertEquals("Lunch", created.getString("subject"));
        assertEquals("bob@example.org", created.getJSONArray("attendees").getJSONObject(0).getJSONObject("emailAddress").getString("address"));
        // The server's id is written back, and the upload flag is cleared.
        assertEquals(created.getString("id"), stored("Lunch").getIdentifier());
        assertFalse(stored("Lunch").getNeedsUpload());
    }

    @Test
    public void refusedTokenIsTheAccountsErrorAndAnExpiredOneIsRenewed() throws Exception {
        // An access token the server refuses.
        DatabaseHelper.getInstance().executeSql("UPDATE Account SET oauth2accesstoken=?", Arrays.asList("expired"));
        sync(false);
        // The refusal is reported once, as this account's error.
        assertEquals(1, accountErrors.size());

        // The app makes its token client once: made again, it trusts the stand-in's certificate.
        OAuthHelper.client = new OkHttpClient();
        // Gives the account a refresh token that the server's sign-in accepts.
        DatabaseHelper.getInstance().executeSql("UPDATE Account SET oauth2refreshtoken=?", Arrays.asList(server.signIn.issueRefreshToken()));
        data.reloadData();
        Account account = data.getAccounts().get(0);
        // An expiry a minute in the past makes the access token count as expired, so the run has
        // to renew it.
        account.setOauth2expireson(new Date(System.currentTimeMillis() - 60000));
        DatabaseHelper.getInstance().save(account);
        sync(false);
        // No new error is reported, and both calendars come through once the token is renewed.
        assertEquals(1, accountErrors.size());
        assertEquals(2, data.getCalendarList(account).size());
    }

    @Test
    public void graphDateTimeIsWrittenAndReadInItsOwnZone() {
        TimeZone device = TimeZone.getDefault();
        // A default zone other than UTC shows that formatting uses the zone passed in, not the
        // device's.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            GraphDateTimeTimeZone midnight = GraphDateTimeTimeZone.from(new Date(0), TimeZone.getTimeZone("UTC"));
            // Epoch zero is written as midnight in UTC, with no offset.
            assertEquals("1970-01-01T00:00:00", midnight.getDateTime());
            // before compares instants: epoch zero comes before one second later.
            assertTrue(midnight.before(new Date(1000)));
        } finally {
            // Restores the default so that later tests keep the device zone.
            TimeZone.setDefault(device);
        }
    }
}
