/*
 * Runs an Exchange account's calendar sync against a local EwsServer. The server holds one event
 * with a body, a category, a reminder and attendees, and a weekly series with one deleted and one
 * moved occurrence. Each test inserts a new account pointing at that server, reloads the shared
 * calendar data and takes the account from it. Tests then sync through ExchangeCalendarSync
 * directly or through a full RunSyncTask, change the server's items between runs and check what
 * the database holds for the account's calendars. The server's request log shows whether items
 * were fetched again.
 */
package com.prilelia.common.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.prilelia.android.controller.AutoSyncHandlerBroadcastReceiver.SyncReason;
import com.prilelia.android.controller.BackgroundSync;
import com.prilelia.android.controller.CalendarRemover;
import com.prilelia.android.model.Account;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.Event;
import com.prilelia.android.model.ExchangeCategory;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;

import app.drive.ApacheHttpTestRunner;
import app.sync.ContextHolder;
import app.sync.RunSyncTask;
import ews.EwsServer;
import sync.SyncProgressView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The calendar sync of an Exchange (EWS) account, as a sync run starts it. */
@RunWith(ApacheHttpTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ExchangeCalendarSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Passed both as the sync's context and as the holder of the request.
     */
    private final ContextHolder holder = new ContextHolder(context, context.getContentResolver());
    /**
     * Titles reported through onEventChanged, in the order the sync reports them.
     */
    private final List<String> received = new ArrayList<>();
    /**
     * Only event changes are recorded; the other callbacks do nothing.
     */
    private final SyncProgressView progress = new SyncProgressView() {
        public void onCalendarsLoaded(List<Calendar> calendarList, Account account) {}
        public void onCalendarLoaded(Calendar calendar) {}
        public void onProgressText(String text) {}
        public void onEventChanged(Event event) { received.add(event.getTitle()); }
    };
    private EwsServer server;
    private CalendarData data;
    private Account account;
    private EwsServer.Item dentistItem, standupItem;

    @Before
    public void setUp() throws Exception {
        server = new EwsServer();
        server.addFolder(null, "Team");
        // The body is escaped HTML, which the sync is expected to reduce to its text. The
        // organizer plus one attendee make two attendee rows.
        dentistItem = server.add(EwsServer.CALENDAR, null, "<t:Subject>Dentist</t:Subject><t:Body BodyType=\"HTML\">&lt;html&gt;&lt;body&gt;&lt;div&gt;Bring card&lt;/div&gt;&lt;/body&gt;&lt;/html&gt;</t:Body>"
                + "<t:Categories><t:String>Red</t:String></t:Categories><t:ReminderIsSet>true</t:ReminderIsSet><t:ReminderMinutesBeforeStart>15</t:ReminderMinutesBeforeStart>"
                + "<t:Start>2026-12-17T09:00:00Z</t:Start><t:End>2026-12-17T10:00:00Z</t:End><t:IsAllDayEvent>false</t:IsAllDayEvent><t:MyResponseType>Organizer</t:MyResponseType>"
                + "<t:Organizer><t:Mailbox><t:Name>Me</t:Name><t:EmailAddress>me@example.org</t:EmailAddress></t:Mailbox></t:Organizer>"
                + "<t:RequiredAttendees><t:Attendee><t:Mailbox><t:Name>Ann</t:Name><t:EmailAddress>ann@example.org</t:EmailAddress></t:Mailbox><t:ResponseType>Accept</t:ResponseType></t:Attendee></t:RequiredAttendees>");
        // A weekly series on Mondays with five occurrences, kept as standupItem for the decline
        // test.
        EwsServer.Item series = standupItem = server.add(EwsServer.CALENDAR, null, "<t:Subject>Standup</t:Subject><t:Start>2026-12-07T09:00:00Z</t:Start><t:End>2026-12-07T09:15:00Z</t:End>"
                + "<t:IsAllDayEvent>false</t:IsAllDayEvent><t:Recurrence><t:WeeklyRecurrence><t:Interval>1</t:Interval><t:DaysOfWeek>Monday</t:DaysOfWeek></t:WeeklyRecurrence>"
                + "<t:NumberedRecurrence><t:StartDate>2026-12-07Z</t:StartDate><t:NumberOfOccurrences>5</t:NumberOfOccurrences></t:NumberedRecurrence></t:Recurrence>");
        // One occurrence is removed from the series, and it should come back as an EXDATE.
        series.deletedStarts.add("2026-12-21T09:00:00Z");
        // An exception item under the series id, moved two hours later than its original start.
        server.add(EwsServer.CALENDAR, series.id, "<t:Subject>Standup (moved)</t:Subject><t:Start>2026-12-14T11:00:00Z</t:Start><t:End>2026-12-14T11:15:00Z</t:End>"
                + "<t:IsAllDayEvent>false</t:IsAllDayEvent><t:OriginalStart>2026-12-14T09:00:00Z</t:OriginalStart>");
        // Two categories on the server; both are expected to be stored locally.
        server.categoryList = "<categories><category name=\"Red\" color=\"0\" keyboardShortcut=\"0\" guid=\"{g1}\"/><category name=\"Blue\" color=\"7\" keyboardShortcut=\"0\" guid=\"{g2}\"/></categories>";

        data = BackgroundSync.getCalendarData(context);
        // The name gets System.nanoTime() so that each test's account differs from any left by
        // earlier tests, since this setup clears no tables.
        DatabaseHelper.getInstance().executeSql("INSERT INTO Account (name, username, password, url, userEmail, accountType, visible) VALUES (?, ?, ?, ?, ?, ?, 1)",
                Arrays.asList("Work " + System.nanoTime(), "me", "secret", server.url(), "me@example.org", Account.AccountType.EXCHANGE_EWS_CALENDAR.ordinal()));
        data.reloadData();
        List<Account> accounts = data.getAccounts();
        // Takes the last account, relying on the one just inserted being listed last.
        account = accounts.get(accounts.size() - 1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Event event(String title) {
        // Searches only this account's calendars, so events of older accounts with the same title
        // are not matched; returns the first hit or null.
        for (Calendar c : data.getCalendarList(account)) {
            for (Event e : DatabaseHelper.getInstance().query(Event.class, "fkCalendar=?", "" + c.getPk())) {
                if (title.equals(e.getTitle())) {
                    return e;
                }
            }
        }
        return null;
    }

    private void sync() throws Exception {
        // Calls the Exchange calendar sync directly, without the sync run around it.
        new ExchangeCalendarSync(data, account, holder).processRequest(progress, holder);
    }

    /** A sync run of the account, as the app starts one. */
    private void run() {
        // Calls doInBackground directly, so the whole run finishes on this thread before the test
        // continues.
        new RunSyncTask(context, new CalendarRemover(), data, false, null, account, null, false, context.getContentResolver(), null, SyncReason.SYNC_MANUAL, null).doInBackground();
    }

    @Test
    public void eventDeletedOnTheServerIsRemoved() {
        run();
        // Deleting only Dentist checks that the second run removes it and leaves Standup alone.
        server.delete(dentistItem.id);
        run();
        assertNull(event("Dentist"));
        assertNotNull(event("Standup"));
    }

    @Test
    public void cancelledAndDeclinedEventsAreRemoved() throws Exception {
        run();
        assertNotNull(event("Standup"));
        // Cancelling one item and declining the other are both expected to remove the local copy.
        server.change(dentistItem, "<t:IsCancelled>true</t:IsCancelled>");
        server.change(standupItem, "<t:MyResponseType>Decline</t:MyResponseType>");
        run();
        assertNull(event("Dentist"));
        assertNull(event("Standup"));
    }

    @Test
    public void changedEventIsUpdatedAndUnchangedCalendarIsNotFetchedAgain() throws Exception {
        run();
        server.change(dentistItem, "<t:Subject>Dentist (Dr. Lee)</t:Subject>");
        // Clears the log so that only the second run's requests are counted.
        server.requests.clear();
        run();
        assertNotNull(event("Dentist (Dr. Lee)"));
        // Only the changed item is fetched with GetItem, and only once.
        assertEquals(1, Collections.frequency(server.requests, "GetItem"));
        server.requests.clear();
        run();
        // With nothing changed on the server, the third run fetches no items at all.
        assertEquals(0, Collections.frequency(server.requests, "GetItem"));
    }

    @Test
    public void downloadsCalendarsEventsAndCategories() throws Exception {
        sync();
        List<String> names = new ArrayList<>();
        for (Calendar c : data.getCalendarList(account)) {
            names.add(c.getName());
        }
        // The default folder comes first as Calendar, then the added Team folder.
        assertEquals(Arrays.asList("Calendar", "Team"), names);
        // Only the two masters are reported through onEventChanged; the moved occurrence is not.
        assertEquals(Arrays.asList("Dentist", "Standup"), received);

        Event dentist = event("Dentist");
        // Only the text of the HTML body is kept.
        assertEquals("Bring card", dentist.getComment());
        assertEquals("Red", dentist.getExchangeCategories());
        assertEquals(15, DatabaseHelper.getInstance().query(com.prilelia.android.model.Reminder.class, "fkEvent=?", "" + dentist.getPk()).get(0).getMinutes());
        // Two attendees: the organizer and Ann.
        assertEquals(2, DatabaseHelper.getInstance().query(com.prilelia.android.model.Attendee.class, "fkEvent=?", "" + dentist.getPk()).size());

        Event standup = event("Standup");
        // The message argument prints the whole rule when the prefix does not match.
        assertTrue(standup.getRecurrence(), standup.getRecurrence().startsWith("RRULE:FREQ=WEEKLY;COUNT=5;BYDAY=MO\n"));
        assertTrue(standup.getRecurrence().contains("EXDATE"));
        Event moved = event("Standup (moved)");
        // The moved occurrence points at its series through fkOrigEvent and keeps its original
        // start.
        assertEquals(standup.getPk(), moved.getFkOrigEvent());
        assertNotNull(moved.getOrigStartTime());

        // Both server categories are stored for this account as calendar categories.
        assertEquals(2, DatabaseHelper.getInstance().query(ExchangeCategory.class, "fkAccount=? AND accountType=?", "" + account.getPk(),
                "" + ExchangeCategory.AccountType.CALENDAR.ordinal()).size());
    }

    @Test
    public void relativeYearlySeriesKeepsItsMonth() throws Exception {
        // The second Tuesday of every December, with no end.
        server.add(EwsServer.CALENDAR, null, "<t:Subject>Meetup</t:Subject><t:Start>2026-12-08T18:00:00Z</t:Start><t:End>2026-12-08T19:00:00Z</t:End>"
                + "<t:IsAllDayEvent>false</t:IsAllDayEvent><t:Recurrence><t:RelativeYearlyRecurrence><t:DaysOfWeek>Tuesday</t:DaysOfWeek><t:DayOfWeekIndex>Second</t:DayOfWeekIndex>"
                + "<t:Month>December</t:Month></t:RelativeYearlyRecurrence><t:NoEndRecurrence><t:StartDate>2026-12-08Z</t:StartDate></t:NoEndRecurrence></t:Recurrence>");
        sync();
        // The month must survive as BYMONTH=12 next to BYSETPOS=2 and BYDAY=TU.
        assertTrue(event("Meetup").getRecurrence(), event("Meetup").getRecurrence().startsWith("RRULE:FREQ=YEARLY;BYMONTH=12;BYSETPOS=2;BYDAY=TU\n"));
    }

    @Test
    public void uploadsNewAndChangedEvents() throws Exception {
        // A first sync gives the local events their server ids before they are changed.
        sync();
        Event dentist = event("Dentist");
        dentist.setTitle("Dentist (Dr. Lee)");
        dentist.setNeedsUpload(true);
        DatabaseHelper.getInstance().save(dentist);
        Event lunch = new Event();
        lunch.setTitle("Lunch");
        // Index 1 is the Team folder, following the calendar order checked in the download test.
        lunch.setFkCalendar(data.getCalendarList(account).get(1).getPk());
        lunch.setStartTime(new Date(1797508800000L));
        // Ends 3600000 ms, one hour, after it starts.
        lunch.setEndTime(new Date(1797512400000L));
        lunch.setNeedsUpload(true);
        DatabaseHelper.getInstance().save(lunch);
        // The second sync uploads both events marked needsUpload.
        sync();

        List<String> subjects = new ArrayList<>();
        for (EwsServer.Item item : server.items()) {
            // Strips the XML tags from each Subject so that plain text is compared.
            subjects.add(item.props.get("Subject").replaceAll("<[^>]*>", ""));
        }
        // Dentist is renamed in place and Lunch is appended as the fourth item.
        assertEquals(Arrays.asList("Dentist (Dr. Lee)", "Standup", "Standup (moved)", "Lunch"), subjects);
        // The new server item's id is written back as the local identifier.
        assertEquals(server.items().get(3).id, event("Lunch").getIdentifier());
        // The item lands in the folder whose id is the calendar's idurl.
        assertEquals(DatabaseHelper.getInstance().query(Calendar.class, "pk=?", "" + lunch.getFkCalendar()).get(0).getIdurl(), server.items().get(3).folderId);
    }
}
