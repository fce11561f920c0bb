/*
 * Runs the Evernote sync against a local note-store server and checks how note reminders become
 * calendar events and how device edits go back to the notes. setUp empties the store and starts
 * the server with three notes, two of them with reminders. It then inserts an Evernote account
 * whose password is the server's token and runs one manual sync, so every test starts from an
 * already synced calendar. Each test changes notes on the server or events on the device, calls
 * sync() again and reads the account's first calendar through events().
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.prilelia.android.controller.AutoSyncHandlerBroadcastReceiver.SyncReason;
import com.prilelia.android.controller.BackgroundSync;
import com.prilelia.android.controller.CalendarRemover;
import com.prilelia.android.model.Account;
import com.prilelia.android.model.Event;
import com.prilelia.android.model.TasksAccount;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import evernote.NoteStoreServer;

/** Sync runs of an Evernote account against its note store's stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class EvernoteSyncTest {

    /**
     * The server accepts only this token; setUp stores the same value as the account password, and
     * refusedTokenResetsTheAccount replaces it so it is refused.
     */
    private final NoteStoreServer server = new NoteStoreServer("token1");
    private Context context;
    private CalendarData data;
    private Account account;
    /**
     * Server ids of the two notes with reminders, returned by putNote and used later to read or
     * change those notes.
     */
    private String dentist, call;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        data = BackgroundSync.getCalendarData(context);
        for (String table : new String[] {"Account", "Calendar", "Event", "Reminder"}) {
            DatabaseHelper.getInstance().executeSql("DELETE FROM " + table, null);
        }
        // The loop walks a copy, so deleteAccount can remove accounts from the controller's list
        // while it runs.
        for (TasksAccount old : new ArrayList<>(data.getTasksController().getAccounts())) {
            data.getTasksController().deleteAccount(old);
        }
        String url = server.start();
        dentist = server.putNote(note("Dentist", 1700000000000L));
        call = server.putNote(note("Call Bob", 1700100000000L));
        // This note has no reminder, so it gets no event; three notes give the two events the
        // first test expects.
        server.putNote(note("Shopping", null));
        DatabaseHelper.getInstance().executeSql("INSERT INTO Account (accountType, url, password, visible) VALUES (?, ?, ?, 1)",
                Arrays.asList(Account.AccountType.EVERNOTE.ordinal(), url, "token1"));
        data.reloadData();
        // get(0) is the account just inserted, since the Account table was emptied above.
        account = data.getAccounts().get(0);
        sync();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Note note(String title, Long reminderTime) {
        Note note = new Note();
        note.setTitle(title);
        // Attributes are always set, so the reminder setters here and in the tests can call
        // getAttributes() without a null check.
        note.setAttributes(new NoteAttributes());
        if (reminderTime != null) {
            note.getAttributes().setReminderTime(reminderTime);
        }
        return note;
    }

    private void sync() {
        // Calls the task's background step directly on the test thread as a manual sync, so the
        // sync has finished when this returns.
        new RunSyncTask(context, new CalendarRemover(), data, false, null, null, null, false,
                context.getContentResolver(), null, SyncReason.SYNC_MANUAL, null).doInBackground();
    }

    private List<Event> events() {
        // Ordered by start time so tests can index the events: Dentist at 1700000000000 comes
        // before the other note's event at 1700100000000.
        return DatabaseHelper.getInstance().query(Event.class, "fkCalendar=? ORDER BY startTime", String.valueOf(data.getCalendarList(account).get(0).getPk()));
    }

    @Test
    public void firstSyncMakesAnEventOfEachNoteWithAReminder() {
        List<Event> events = events();
        assertEquals(2, events.size());
        assertEquals("Dentist", events.get(0).getTitle());
        assertEquals(new Date(1700000000000L), events.get(0).getStartTime());
        assertEquals("Call Bob", events.get(1).getTitle());
    }

    @Test
    public void changedAndDoneRemindersMoveAndRemoveTheirEvents() throws Exception {
        // Dentist's reminder moves to 1700200000000 and the other note's reminder is marked done;
        // after the sync only the moved event is expected, at its new time.
        Note moved = server.note(dentist);
        moved.getAttributes().setReminderTime(1700200000000L);
        server.putNote(moved);
        Note done = server.note(call);
        done.getAttributes().setReminderDoneTime(1700000500000L);
        server.putNote(done);
        sync();
        List<Event> events = events();
        assertEquals(1, events.size());
        assertEquals(new Date(1700200000000L), events.get(0).getStartTime());
    }

    @Test
    public void eventsChangedOnTheDeviceReachTheirNotes() throws Exception {
        List<Event> events = events();
        // get(0) is Dentist and get(1) the other note, by the start-time order of events();
        // needsUpload marks both as device changes for the next sync.
        Event moved = events.get(0);
        moved.setStartTime(new Date(1700300000000L));
        moved.setNeedsUpload(true);
        DatabaseHelper.getInstance().save(moved);
        Event deleted = events.get(1);
        deleted.setDeleted(true);
        deleted.setNeedsUpload(true);
        DatabaseHelper.getInstance().save(deleted);
        sync();
        // The moved start time reaches the note's reminder, and the deleted event clears the other
        // note's reminder while the note itself can still be read.
        assertEquals(1700300000000L, server.note(dentist).getAttributes().getReminderTime());
        assertFalse(server.note(call).getAttributes().isSetReminderTime());
        events = events();
        assertEquals(1, events.size());
        assertFalse(events.get(0).getNeedsUpload());
    }

    @Test
    public void refusedTokenResetsTheAccount() {
        // Only the stored password changes; reloadData picks up the changed row before the sync
        // reads the account.
        DatabaseHelper.getInstance().executeSql("UPDATE Account SET password=?", Arrays.asList("wrong"));
        data.reloadData();
        account = data.getAccounts().get(0);
        sync();
        assertTrue(data.getCalendarList(account).isEmpty());
        // A null filter reads every event, so no event remains in any calendar.
        assertTrue(DatabaseHelper.getInstance().query(Event.class, null).isEmpty());
    }
}
