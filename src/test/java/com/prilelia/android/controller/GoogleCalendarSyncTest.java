/*
 * Runs syncs of a `GOOGLE_CALENDAR` account against `GoogleCalendarServer`, a local Calendar API
 * server that `setUp` fills before each test. It gets two calendars, an email reminder override,
 * an all-day event using the default reminder, and a weekly series with one moved and one deleted
 * instance. `setUp` then clears the tables and inserts an account whose access token matches the
 * one the server accepts. Tests call `sync`, which runs `RunSyncTask` synchronously, then read
 * results through `CalendarData` and direct queries, finding local calendars by the server's
 * calendar ids. Later tests change the server between syncs to check updates, deletions, token
 * expiry, uploads, refusals and filtering.
 */
package com.prilelia.android.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.prilelia.android.controller.AutoSyncHandlerBroadcastReceiver.SyncReason;
import com.prilelia.android.model.Account;
import com.prilelia.android.model.AccountAuthType;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.Event;
import com.prilelia.android.model.Reminder;
import com.prilelia.android.model.SimpleEvent;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.drive.ApacheHttpTestRunner;
import app.sync.CalendarFilter;
import app.sync.CalendarPkFilter;
import app.sync.RunSyncTask;
import gcal.GoogleCalendarServer;
import okhttp3.OkHttpClient;
import tasks.OAuthHelper;

/** Sync runs of a Google Calendar account against the Calendar API's stand-in. */
@RunWith(ApacheHttpTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GoogleCalendarSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final CalendarData data = BackgroundSync.getCalendarData(context);
    private GoogleCalendarServer server;
    private Account account;
    private String work;
    private String home;
    private String dentist;
    private String gym;
    private String standup;

    @Before
    public void setUp() throws Exception {
        server = new GoogleCalendarServer("token-1");
        // The app makes its client once: made again, it trusts the stand-in's certificate.
        OAuthHelper.client = new OkHttpClient();
        // The third argument, 10, comes back as the minutes of the default reminder on events that
        // use the default.
        work = server.addCalendar("Work", "#9fe1e7", 10);
        home = server.addCalendar("Home", "#f83a22");
        // An override of 30 minutes by email; the test checks that it is stored as an EMAIL
        // reminder that is not the calendar's default.
        dentist = server.insert(work, timed("Dentist", "2030-01-10T09:00:00Z", "2030-01-10T10:00:00Z")
                .put("reminders", new JSONObject().put("useDefault", false).put("overrides", new JSONArray().put(new JSONObject().put("method", "email").put("minutes", 30))))).getString("id");
        server.insert(work, new JSONObject().put("summary", "Holiday").put("start", new JSONObject().put("date", "2030-01-11"))
                .put("end", new JSONObject().put("date", "2030-01-12")).put("reminders", new JSONObject().put("useDefault", true)));
        // Weekly on Mondays; its id is kept because instance ids are built from it.
        standup = server.insert(work, timed("Standup", "2030-01-07T08:00:00Z", "2030-01-07T08:15:00Z").put("recurrence", new JSONArray().put("RRULE:FREQ=WEEKLY;BYDAY=MO"))).getString("id");
        // An instance id is the series id, an underscore and the original start in basic UTC form.
        // Updating it moves that occurrence an hour later, and it is stored locally as its own
        // event whose `fkOrigEvent` points at the series.
        server.update(work, standup + "_20300114T080000Z", timed("Standup late", "2030-01-14T09:00:00Z", "2030-01-14T09:15:00Z"));
        // The deleted occurrence leaves its day empty while the week after still shows the series.
        server.delete(work, standup + "_20300121T080000Z");
        gym = server.insert(home, timed("Gym", "2030-01-10T17:00:00Z", "2030-01-10T18:00:00Z")).getString("id");

        // `TasksAccount` rows are cleared here too, and `reloadAccounts` then makes the tasks
        // controller drop what it had loaded.
        for (String table : new String[] {"Account", "Calendar", "Event", "Reminder", "TasksAccount"}) {
            DatabaseHelper.getInstance().executeSql("DELETE FROM " + table, null);
        }
        data.getTasksController().reloadAccounts();
        // The token matches the server's `token-1`. The expiry is now plus 3,600,000 ms, written
        // with `DatabaseHelper.formatDate`.
        DatabaseHelper.getInstance().executeSql("INSERT INTO Account (accountType, accountAuthType, username, oauth2accesstoken, oauth2refreshtoken, oauth2tokentype, oauth2expireson, visible)"
                        + " VALUES (?, ?, 'ann@example.com', 'token-1', 'refresh-1', 'Bearer', ?, 1)",
                Arrays.asList(Account.AccountType.GOOGLE_CALENDAR.ordinal(), AccountAuthType.GOOGLE_NEW_CLIENT_ID.ordinal(), DatabaseHelper.formatDate(new Date(System.currentTimeMillis() + 3600000))));
        data.reloadData();
        account = data.getAccounts().get(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static JSONObject timed(String summary, String start, String end) throws Exception {
        return new JSONObject().put("summary", summary).put("start", new JSONObject().put("dateTime", start)).put("end", new JSONObject().put("dateTime", end));
    }

    /**
     * Returns the run's result string; `listener` and `filter` may be null.
     */
    private String sync(SyncCallback listener, CalendarFilter filter) {
        return new RunSyncTask(context, new CalendarRemover(), data, false, listener, null, null, false,
                context.getContentResolver(), null, SyncReason.SYNC_MANUAL, filter).doInBackground();
    }

    /**
     * Local calendars keep the server's calendar id as their idurl, looked up within the test
     * account.
     */
    private Calendar calendar(String id) {
        return data.getCalendarWithIdurl(id, account);
    }

    private Event event(String calendarId, String title) {
        List<Event> found = DatabaseHelper.getInstance().query(Event.class, "title=? AND fkCalendar=?", title, String.valueOf(calendar(calendarId).getPk()));
        // Null when no row matches; the deletion checks rely on this.
        return found.isEmpty() ? null : found.get(0);
    }

    private List<String> titlesOn(String day) {
        List<String> titles = new ArrayList<>();
        // Noon in the store's time zone selects the intended day whatever the offset.
        // `getEventsOfDay` yields occurrences, so a recurring series shows on each matching day.
        for (SimpleEvent e : data.getEventsOfDay(Date.from(LocalDate.parse(day).atTime(12, 0).atZone(data.getTimeZone().toZoneId()).toInstant()))) {
            titles.add(e.getEvent().getTitle());
        }
        return titles;
    }

    @Test
    public void firstSyncStoresCalendarsAndEvents() throws Exception {
        // One item per page forces the run to follow every page to get both calendars and all
        // events.
        server.pageSize = 1;
        List<Calendar> loaded = new ArrayList<>();
        assertEquals("Sync finished", sync(new SyncCallback() {
            @Override
            public void onCalendarLoaded(Calendar calendar) {
                loaded.add(calendar);
            }

            @Override
            public void onFinished(boolean anySynced, String result, boolean failed, Exception exception, boolean fullSync, Object tag) {
            }
        }, null));
        // `onCalendarLoaded` is called once per server calendar.
        assertEquals(2, loaded.size());
        assertEquals("Home", calendar(home).getName());
        // 0xf8 is the red byte of the colour `#f83a22` given to Home.
        assertEquals(0xf8, calendar(home).getColorR());

        Event appointment = event(work, "Dentist");
        assertEquals(Date.from(java.time.Instant.parse("2030-01-10T09:00:00Z")), appointment.getStartTime());
        Reminder email = appointment.getReminders(context, data).get(0);
        assertEquals(Reminder.Method.EMAIL, email.getMethod());
        assertFalse(email.is_googleCalendarDefaultReminder());
        Event holiday = event(work, "Holiday");
        assertTrue(holiday.isAllday());
        // An all-day start is midnight in the store's time zone, not in UTC.
        assertEquals(Date.from(LocalDate.parse("2030-01-11").atStartOfDay(data.getTimeZone().toZoneId()).toInstant()), holiday.getStartTime());
        Reminder byDefault = holiday.getReminders(context, data).get(0);
        assertEquals(10, byDefault.getMinutes());
        assertTrue(byDefault.is_googleCalendarDefaultReminder());

        assertEquals(Arrays.asList("Standup"), titlesOn("2030-01-07"));
        // The moved occurrence is linked to the series row.
        assertEquals(event(work, "Standup").getPk(), event(work, "Standup late").getFkOrigEvent());
        assertEquals(Arrays.asList(), titlesOn("2030-01-21"));
        assertEquals(Arrays.asList("Standup"), titlesOn("2030-01-28"));
    }

    @Test
    public void secondSyncBringsServerChanges() throws Exception {
        sync(null, null);
        // The pk is kept to show that the changed event is updated in place rather than deleted
        // and inserted again.
        int pk = event(work, "Dentist").getPk();
        server.update(work, dentist, timed("Dentist 11:00", "2030-01-10T11:00:00Z", "2030-01-10T12:00:00Z"));
        server.delete(home, gym);
        sync(null, null);
        assertEquals(pk, event(work, "Dentist 11:00").getPk());
        assertEquals(null, event(home, "Gym"));

        // A token the server no longer accepts starts the calendar over.
        server.expireSyncTokens();
        server.update(work, dentist, timed("Dentist 12:00", "2030-01-10T12:00:00Z", "2030-01-10T13:00:00Z"));
        // Even after the token is refused, the run still ends with the finished message.
        assertEquals("Sync finished", sync(null, null));
        // After the full reload, unchanged events are still there and the change made meanwhile
        // has arrived.
        assertEquals(Arrays.asList("Holiday"), titlesOn("2030-01-11"));
        assertTrue(titlesOn("2030-01-10").contains("Dentist 12:00"));
    }

    @Test
    public void eventAddedOnDeviceReachesServer() throws Exception {
        sync(null, null);
        Event lunch = new Event();
        lunch.setFkCalendar(calendar(home).getPk());
        lunch.setTitle("Lunch");
        lunch.setStartTime(new Date(1894276800000L));
        lunch.setEndTime(new Date(1894280400000L));
        // Stored on the device only; the next sync must upload it.
        data.storeEvent(lunch, false, false, true, true);
        sync(null, null);

        // After upload, the local event's identifier is the id the server gave it.
        JSONObject sent = server.event(home, event(home, "Lunch").getIdentifier());
        assertEquals("Lunch", sent.getString("summary"));
        assertEquals("2030-01-10T12:00:00Z", sent.getJSONObject("start").getString("dateTime"));
        // The row is no longer marked for upload once it has been sent.
        assertEquals(1, DatabaseHelper.getInstance().query(Event.class, "title='Lunch' AND needsUpload=0").size());
    }

    @Test
    public void refusedRequestIsTheAccountsError() {
        // The server now refuses the account's requests; the run still finishes and reports the
        // account through `onAccountError`.
        server.calendarScope = false;
        List<Account> refused = new ArrayList<>();
        assertEquals("Sync finished", sync(new SyncCallback() {
            @Override
            public void onAccountError(Account a) {
                refused.add(a);
            }

            @Override
            public void onFinished(boolean anySynced, String result, boolean failed, Exception exception, boolean fullSync, Object tag) {
            }
        }, null));
        // Compared by pk, since the callback's `Account` need not be the same object as the loaded
        // one.
        assertEquals(account.getPk(), refused.get(0).getPk());
    }

    @Test
    public void filterLetsOneCalendarThrough() throws Exception {
        sync(null, null);
        server.update(work, dentist, timed("Dentist 11:00", "2030-01-10T11:00:00Z", "2030-01-10T12:00:00Z"));
        server.update(home, gym, timed("Swimming", "2030-01-10T17:00:00Z", "2030-01-10T18:00:00Z"));
        // Only the work calendar passes the filter, so its change arrives while Home keeps Gym
        // although the server now has Swimming.
        sync(null, new CalendarPkFilter(new int[] {calendar(work).getPk()}));
        assertTrue(event(work, "Dentist 11:00") != null);
        assertTrue(event(home, "Gym") != null);
    }
}
