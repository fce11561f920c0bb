package com.prilelia.android.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.prilelia.android.controller.AutoSyncHandlerBroadcastReceiver.SyncReason;
import com.prilelia.android.model.Account;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.Event;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.sync.RunSyncTask;
import app.tasks.TasksController;
import caldav.CalDavServer;

/** Sync runs of CalDAV and webcal calendar accounts against servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CalendarSyncRunTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same `CalendarData` instance is passed to every run built here, so what a run stores can
     * be read back from it directly.
     */
    private final CalendarData data = BackgroundSync.getCalendarData(context);
    /**
     * Set only by the CalDAV tests; the refusal test stops it itself and then sets it to null, so
     * `tearDown` does not stop it twice.
     */
    private CalDavServer server;

    @Before
    public void setUp() {
        // The store outlives a test: the accounts of the ones before go, with their calendars.
        for (String table : new String[] {"Account", "Calendar", "Event", "Reminder"}) {
            // Rows are removed behind the model's back, which is why `reloadData` runs at the end
            // of `setUp`: without it the loaded accounts and calendars would still list the
            // deleted rows.
            DatabaseHelper.getInstance().executeSql("DELETE FROM " + table, null);
        }
        TasksController tasks = data.getTasksController();
        // Walks a copy, so the loop does not depend on whether `deleteAccount` changes the list
        // that `getAccounts` returns.
        for (com.prilelia.android.model.TasksAccount old : new ArrayList<>(tasks.getAccounts())) {
            tasks.deleteAccount(old);
        }
        data.reloadData();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * A manual-reason run whose callback (fifth argument, where the refusal test passes a
     * `SyncCallback`) and last argument are null; one instance may be run several times, as the
     * first test does.
     */
    private RunSyncTask syncRun() {
        return new RunSyncTask(context, new CalendarRemover(), data, false, null, null, null, false,
                context.getContentResolver(), null, SyncReason.SYNC_MANUAL, null);
    }

    @Test
    public void syncRunKeepsServerCalendarsAndTheirEvents() throws Exception {
        // These credentials must match the username and password inserted into the `Account` row
        // below; the refusal test inserts a different password to be turned away.
        server = new CalDavServer("ann", "secret");
        server.addCollection("cal", "Personal", "VEVENT");
        // A collection holding only VTODO; the count of one asserted below shows the run makes no
        // event calendar of it.
        server.addCollection("todo", "Todo", "VTODO");
        server.put(CalDavServer.HOME + "cal/a.ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:a1\r\n"
                + "SUMMARY:Lunch\r\nDTSTART:20300110T120000Z\r\nDTEND:20300110T130000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
        // The account type is stored as its enum ordinal, so reordering `AccountType` changes what
        // this row means. The name is null, which is why the display name checked next falls back
        // to the username.
        DatabaseHelper.getInstance().executeSql("INSERT INTO Account (accountType, url, username, password, name, calDAVDepth, visible) VALUES (?, ?, ?, ?, ?, 1, 1)",
                Arrays.asList(Account.AccountType.CALDAV_CALENDAR.ordinal(), server.getHomeUrl(), "ann", "secret", null));
        data.reloadData();
        Account account = data.getAccounts().get(0);
        assertEquals("ann", account.getDisplayName());
        RunSyncTask run = syncRun();
        // Runs synchronously on the test thread, so everything the run stores is in place when it
        // returns.
        run.doInBackground();

        List<Calendar> calendars = data.getCalendarList(account);
        assertEquals(1, calendars.size());
        Calendar personal = calendars.get(0);
        assertEquals("Personal", personal.getName());
        List<Event> events = DatabaseHelper.getInstance().query(Event.class, "fkCalendar=?", String.valueOf(personal.getPk()));
        assertEquals("Lunch", events.get(0).getTitle());

        Event dinner = new Event();
        dinner.setTitle("Dinner");
        dinner.setFkCalendar(personal.getPk());
        // End minus start is 3,600,000 ms, a one-hour event.
        dinner.setStartTime(new Date(1894291200000L));
        dinner.setEndTime(new Date(1894294800000L));
        // A device-side event is stored and the server's only resource is deleted before the next
        // run, so that one run must both upload Dinner and drop Lunch.
        data.storeEvent(dinner, false, false, false, true);
        server.delete(CalDavServer.HOME + "cal/a.ics");
        run.doInBackground();
        events = DatabaseHelper.getInstance().query(Event.class, "fkCalendar=?", String.valueOf(personal.getPk()));
        // Exactly one row: Lunch goes because its resource vanished from the server, and Dinner
        // stays after being uploaded.
        assertEquals(1, events.size());
        assertEquals("Dinner", events.get(0).getTitle());
        // The collection's only resource is now the uploaded event, carrying its `SUMMARY`.
        assertTrue(server.getCollections().get(CalDavServer.HOME + "cal/").resources.values().iterator().next().contains("SUMMARY:Dinner"));

        // The same `Collection` object, with its resources, is taken out and put back around the
        // new work collection, so the server lists both calendars.
        CalDavServer.Collection cal = server.getCollections().remove(CalDavServer.HOME + "cal/");
        server.addCollection("work", "Work", "VEVENT");
        server.getCollections().put(CalDavServer.HOME + "cal/", cal);
        run.doInBackground();
        // Both server calendars are now local calendars of the account.
        assertEquals(2, data.getCalendarList(account).size());
        // With the collection gone from the server, the next run must delete the local Personal
        // calendar, and lookup by its idurl must return null.
        server.getCollections().remove(CalDavServer.HOME + "cal/");
        run.doInBackground();
        calendars = data.getCalendarList(account);
        assertEquals(1, calendars.size());
        assertEquals("Work", calendars.get(0).getName());
        assertNull(data.getCalendarWithIdurl(personal.getIdurl(), account));
    }

    @Test
    public void refusedPasswordIsTheAccountsErrorAndAServerFailureFailsTheRun() throws Exception {
        server = new CalDavServer("ann", "secret");
        server.addCollection("cal", "Personal", "VEVENT");
        DatabaseHelper.getInstance().executeSql("INSERT INTO Account (accountType, url, username, password, calDAVDepth, visible) VALUES (?, ?, ?, ?, 1, 1)",
                Arrays.asList(Account.AccountType.CALDAV_CALENDAR.ordinal(), server.getHomeUrl(), "ann", "wrong"));
        data.reloadData();
        List<Account> refused = new ArrayList<>();
        // Only `onAccountError` and `onFinished` are overridden; the refused account is collected
        // so the test can count the reports.
        RunSyncTask run = new RunSyncTask(context, new CalendarRemover(), data, false, new SyncCallback() {
            @Override
            public void onAccountError(Account a) {
                refused.add(a);
            }

            @Override
            public void onFinished(boolean anySynced, String result, boolean failed, Exception exception, boolean fullSync, Object tag) {
            }
        }, null, null, false, context.getContentResolver(), null, SyncReason.SYNC_MANUAL, null);
        run.doInBackground();
        // The wrong password is reported once, as that account's error.
        assertEquals(1, refused.size());

        // With the server stopped, a fresh run has nothing to connect to, and its returned result
        // must differ from the finished message.
        server.stop();
        server = null;
        assertNotEquals(context.getString(com.prilelia.androidtrial.R.string.syncfinished), syncRun().doInBackground());
    }

    @Test
    public void syncRunReplacesCalendarWithTheFilesEvents() throws Exception {
        // Port 0 lets the system pick a free port, read back when the account URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler reads the static `ics` on every request, so assigning `ics` between runs
        // changes what the next run downloads.
        server.createContext("/holidays.ics", exchange -> {
            byte[] body = ics.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // A webcal account needs only the URL; the `webcal` scheme points at the plain HTTP
            // server started above.
            DatabaseHelper.getInstance().executeSql("INSERT INTO Account (accountType, url, visible) VALUES (?, ?, 1)",
                    Arrays.asList(Account.AccountType.WEBCAL_CALENDAR.ordinal(), "webcal://127.0.0.1:" + server.getAddress().getPort() + "/holidays.ics"));
            data.reloadData();
            Account account = data.getAccounts().get(0);
            RunSyncTask run = syncRun();

            ics = calendar("UID:h1\r\nSUMMARY:New Year\r\nDTSTART;VALUE=DATE:20310101\r\nDTEND;VALUE=DATE:20310102");
            run.doInBackground();
            // The second download no longer has the first event; the assertions expect the
            // calendar to hold only what this file holds.
            ics = calendar("UID:h2\r\nSUMMARY:Labour Day\r\nDTSTART;VALUE=DATE:20310501\r\nDTEND;VALUE=DATE:20310502");
            run.doInBackground();

            List<Calendar> calendars = data.getCalendarList(account);
            assertEquals(1, calendars.size());
            assertEquals(Calendar.CalendarType.WEBCAL, calendars.get(0).getCalendarType());
            // The name comes from `X-WR-CALNAME` with its escaped comma unescaped: `Holidays\, US`
            // becomes `Holidays, US`.
            assertEquals("Holidays, US", calendars.get(0).getName());
            List<Event> events = DatabaseHelper.getInstance().query(Event.class, "fkCalendar=?", String.valueOf(calendars.get(0).getPk()));
            assertEquals(1, events.size());
            assertEquals("Labour Day", events.get(0).getTitle());
        } finally {
            // In `finally`, with no delay, so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * Written by the test body before each run and read by the server's handler thread.
     */
    private static String ics;

    /**
     * Wraps one VEVENT body in a VCALENDAR with CRLF line ends and the calendar name that the
     * webcal test expects as the calendar's name.
     */
    private static String calendar(String event) {
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nX-WR-CALNAME:Holidays\\, US\r\nBEGIN:VEVENT\r\n" + event + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
    }
}
