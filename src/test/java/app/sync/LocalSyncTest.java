/*
 * Runs sync passes for accounts on the app's own sync server against a local server and checks
 * downloads, uploads, removals, refused passwords and the ways a sync starts. setUp clears the
 * store and starts the server with user key1, calendar work named Work and one event, Dentist,
 * with a 15-minute reminder. Each test adds an account with addAccount, then drives RunSyncTask
 * through syncTask or starts the sync through the tasks controller or auto-sync. Local rows are
 * read back with events() and compared with what the server holds.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.prilelia.android.controller.AutoSyncHandlerBroadcastReceiver.SyncReason;
import com.prilelia.android.controller.BackgroundSync;
import com.prilelia.android.controller.CalendarRemover;
import com.prilelia.android.controller.SyncCallback;
import com.prilelia.android.model.Account;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.Event;
import com.prilelia.android.model.KotlinUtils;
import com.prilelia.android.model.TasksAccount;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import app.tasks.LocalTasksSync;
import app.tasks.TasksController;
import kotlin.Unit;
import localsync.LocalSyncServer;

/** Sync runs of accounts on the app's own sync server (its stand-in on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class LocalSyncTest {

    private final LocalSyncServer server = new LocalSyncServer();
    private Context context;
    private CalendarData data;
    private String url;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        data = BackgroundSync.getCalendarData(context);
        // The store outlives a test: the accounts of the one before go, with their calendars.
        for (String table : new String[] {"Account", "Calendar", "Event", "Reminder"}) {
            DatabaseHelper.getInstance().executeSql("DELETE FROM " + table, null);
        }
        for (TasksAccount old : new ArrayList<>(data.getTasksController().getAccounts())) {
            data.getTasksController().deleteAccount(old);
        }
        url = server.start();
        // key1 is the user's key: an account whose password is key1 is accepted, and
        // refusedPasswordIsReportedAsAccountError uses another value.
        server.addUser("key1");
        server.addCalendar("key1", "work", "Work");
        // The event JSON carries start and end in epoch milliseconds and the reminders as minutes;
        // the first test expects 1700000000000 and 15 back.
        server.putEvent("key1", "work", "{\"title\":\"Dentist\",\"startTime\":1700000000000,\"endTime\":1700003600000,\"reminders\":[15]}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A sync-server account as the settings store it. */
    private Account addAccount(String password) {
        DatabaseHelper.getInstance().executeSql("INSERT INTO Account (accountType, url, password, visible) VALUES (?, ?, ?, 1)",
                Arrays.asList(Account.AccountType.LOCAL_SYNC.ordinal(), url, password));
        data.reloadData();
        // get(0) is the account just added, since setUp emptied the Account table.
        return data.getAccounts().get(0);
    }

    private RunSyncTask syncTask(SyncCallback listener) {
        // The listener goes in as the fifth argument; every other argument is the same fixed value
        // for all tests.
        return new RunSyncTask(context, new CalendarRemover(), data, false, listener, null, null, false,
                context.getContentResolver(), null, SyncReason.SYNC_MANUAL, null);
    }

    private List<Event> events(Calendar calendar) {
        // No ORDER BY, so tests take get(0) only where the calendar holds one event and otherwise
        // compare titles as sets.
        return DatabaseHelper.getInstance().query(Event.class, "fkCalendar=?", String.valueOf(calendar.getPk()));
    }

    private static Set<String> titles(Iterable<String> titles) {
        // A sorted set makes the comparisons ignore order and collapse duplicate titles.
        Set<String> set = new TreeSet<>();
        titles.forEach(set::add);
        return set;
    }

    @Test
    public void syncRunDownloadsEventsAndUploadsLocalChanges() {
        Account account = addAccount("key1");
        // doInBackground runs on the test thread, and its result string tells that the pass
        // finished.
        assertEquals("Sync finished", syncTask(null).doInBackground());
        // The calendar is found by its server id, work, and carries the server's display name,
        // Work.
        Calendar work = data.getCalendarWithIdurl("work", account);
        assertEquals("Work", work.getName());
        assertEquals(Calendar.CalendarType.LOCALSYNC, work.getCalendarType());
        Event dentist = events(work).get(0);
        assertEquals("Dentist", dentist.getTitle());
        assertEquals(new Date(1700000000000L), dentist.getStartTime());
        assertEquals(15, dentist.getReminders(context, data).get(0).getMinutes());

        // A changed event and a new one go up; the calendar is then read back from the server.
        dentist.setTitle("Dentist 10:00");
        dentist.setNeedsUpload(true);
        DatabaseHelper.getInstance().save(dentist);
        Event lunch = new Event();
        lunch.setFkCalendar(work.getPk());
        lunch.setTitle("Lunch");
        lunch.setStartTime(new Date(1700010000000L));
        lunch.setNeedsUpload(true);
        DatabaseHelper.getInstance().save(lunch);
        syncTask(null).doInBackground();
        List<String> onServer = new ArrayList<>();
        // Collects the titles as the server stores them, from each event's title field.
        server.events("key1", "work").values().forEach(e -> onServer.add(e.get("title").getTextValue()));
        assertEquals(titles(Arrays.asList("Dentist 10:00", "Lunch")), titles(onServer));
        List<String> local = new ArrayList<>();
        for (Event event : events(work)) {
            local.add(event.getTitle());
            // Every uploaded event must have its upload flag cleared after the pass.
            assertFalse(event.getNeedsUpload());
        }
        assertEquals(titles(onServer), titles(local));

        // A calendar the server no longer lists goes, with its events.
        server.removeCalendar("key1", "work");
        syncTask(null).doInBackground();
        // The work object keeps its old pk, so events(work) would still find any event left under
        // that calendar.
        assertNull(data.getCalendarWithIdurl("work", account));
        assertTrue(events(work).isEmpty());
    }

    @Test
    public void downloadedExceptionIsLinkedToItsSeries() throws Exception {
        Account account = addAccount("key1");
        // The exception x1 is stored before its series s1, so the link must come out right even
        // when the exception comes first.
        server.putEvent("key1", "work", "{\"identifier\":\"x1\",\"title\":\"Standup moved\",\"origEventId\":\"s1\",\"origStartTime\":1700100000000}");
        server.putEvent("key1", "work", "{\"identifier\":\"s1\",\"title\":\"Standup\",\"recurrence\":\"RRULE:FREQ=DAILY\"}");
        syncTask(null).doInBackground();
        Calendar work = data.getCalendarWithIdurl("work", account);
        Event series = data.getEventByIdentifier("s1", work);
        Event moved = DatabaseHelper.getInstance().query(Event.class, "identifier=?", "x1").get(0);
        // origEventId s1 becomes the series' local pk in fkOrigEvent, and origStartTime
        // 1700100000000 is kept as a date.
        assertEquals(series.getPk(), moved.getFkOrigEvent());
        assertEquals(new Date(1700100000000L), moved.getOrigStartTime());
    }

    @Test
    public void refusedPasswordIsReportedAsAccountError() {
        Account account = addAccount("wrong");
        List<Account> refused = new ArrayList<>();
        // Only onAccountError records anything; onFinished is required by SyncCallback and left
        // empty.
        syncTask(new SyncCallback() {
            @Override
            public void onAccountError(Account a) {
                refused.add(a);
            }

            @Override
            public void onFinished(boolean anySynced, String result, boolean failed, Exception exception, boolean fullSync, Object tag) {
            }
        }).doInBackground();
        assertEquals(1, refused.size());
        // Compared by pk, as the reported account need not be the same object.
        assertEquals(account.getPk(), refused.get(0).getPk());
    }

    @Test
    public void localTasksAccountWithUrlSyncsWithTheServer() throws Exception {
        Account account = addAccount("key1");
        // A LOCAL tasks account that also has the sync server's url.
        DatabaseHelper.getInstance().executeSql("INSERT INTO TasksAccount (accountType, url, visible) VALUES (?, ?, 1)",
                Arrays.asList(TasksAccount.AccountType.LOCAL.ordinal(), url));
        TasksController tasks = data.getTasksController();
        tasks.reloadAccounts();
        // With a url the account's manager is LocalTasksSync, and the tasks sync below also brings
        // down the calendar event.
        assertTrue(tasks.getAccounts().get(0).get_tasksManager() instanceof LocalTasksSync);
        tasks.syncAllTasks(context.getContentResolver(), true, context, null, SyncReason.SYNC_MANUAL);
        assertEquals("Dentist", events(data.getCalendarWithIdurl("work", account)).get(0).getTitle());
    }

    @Test
    public void autoSyncStartsASyncRun() {
        Account account = addAccount("key1");
        // Async tasks run at once on the calling thread, so the sync that auto-sync starts
        // completes during idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        KotlinUtils.INSTANCE.startAutoSync(context, SyncReason.SYNC_PUSH, intent -> {
            // The intent gets a calendars extra of {1} before auto-sync uses it.
            intent.putExtra("calendars", new int[] {1});
            return Unit.INSTANCE;
        });
        // Runs the work that auto-sync posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Dentist", events(data.getCalendarWithIdurl("work", account)).get(0).getTitle());
    }
}
