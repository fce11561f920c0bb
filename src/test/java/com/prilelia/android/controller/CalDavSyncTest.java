package com.prilelia.android.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.prilelia.android.controller.AutoSyncHandlerBroadcastReceiver.SyncReason;
import com.prilelia.android.model.Account;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.Event;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.sync.RunSyncTask;
import caldav.CalDavServer;

/** A sync run of a CalDAV calendar account against the CalDAV stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CalDavSyncTest {

    private CalDavServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void syncRunKeepsServerCalendarsAndTheirEvents() throws Exception {
        server = new CalDavServer("ann", "secret");
        server.addCollection("cal", "Personal", "VEVENT");
        server.addCollection("todo", "Todo", "VTODO");
        server.put(CalDavServer.HOME + "cal/a.ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:a1\r\n"
                + "SUMMARY:Lunch\r\nDTSTART:20300110T120000Z\r\nDTEND:20300110T130000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
        Context context = RuntimeEnvironment.getApplication();
        CalendarData data = BackgroundSync.getCalendarData(context);
        DatabaseHelper.getInstance().executeSql("INSERT INTO Account (accountType, url, username, password, calDAVDepth, visible) VALUES (?, ?, ?, ?, 1, 1)",
                Arrays.asList(Account.AccountType.CALDAV_CALENDAR.ordinal(), server.getHomeUrl(), "ann", "secret"));
        data.reloadData();
        Account account = data.getAccounts().get(0);
        RunSyncTask run = new RunSyncTask(context, new CalendarRemover(), data, false, null, null, null, false,
                context.getContentResolver(), null, SyncReason.SYNC_MANUAL, null);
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
        dinner.setStartTime(new Date(1894291200000L));
        dinner.setEndTime(new Date(1894294800000L));
        data.storeEvent(dinner, false, false, false, true);
        server.delete(CalDavServer.HOME + "cal/a.ics");
        run.doInBackground();
        events = DatabaseHelper.getInstance().query(Event.class, "fkCalendar=?", String.valueOf(personal.getPk()));
        assertEquals(1, events.size());
        assertEquals("Dinner", events.get(0).getTitle());
        assertTrue(server.getCollections().get(CalDavServer.HOME + "cal/").resources.values().iterator().next().contains("SUMMARY:Dinner"));

        server.getCollections().remove(CalDavServer.HOME + "cal/");
        server.addCollection("work", "Work", "VEVENT");
        run.doInBackground();
        calendars = data.getCalendarList(account);
        assertEquals(1, calendars.size());
        assertEquals("Work", calendars.get(0).getName());
        assertNull(data.getCalendarWithIdurl(personal.getIdurl(), account));
    }
}
