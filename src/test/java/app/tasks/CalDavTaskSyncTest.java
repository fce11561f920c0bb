/*
 * Syncs a CalDAV tasks account through TasksController against a local CalDAV server and checks
 * what reaches each side. setUp builds three collections: work and old hold VTODOs, and home holds
 * only VEVENTs. It stores two tasks in work, a parent and its child, points a new tasks account at
 * the server through SQL and runs one sync, so every test begins synced. sync() runs the tasks
 * sync and reloads the controller's tasks; list() and resourceWith() then find a local list by
 * title and a server resource by its text.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import com.prilelia.android.controller.AutoSyncHandlerBroadcastReceiver.SyncReason;
import com.prilelia.android.controller.BackgroundSync;
import com.prilelia.android.controller.DebugCalDAVTaskActivity;
import com.prilelia.android.model.lists.DetailItem;
import com.prilelia.android.model.TaskList;
import com.prilelia.android.model.TasksAccount;
import com.prilelia.android.model.googleTasks.GTasksList;
import com.prilelia.android.model.googleTasks.GTasksTask;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import caldav.CalDavServer;

/** The tasks jobs of a CalDAV account, synced as the app syncs them, against a CalDAV stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CalDavTaskSyncTest {

    /**
     * Path of the work collection under the server's home; its resources are keyed by this path
     * plus a file name.
     */
    private static final String WORK = CalDavServer.HOME + "work/";

    private CalDavServer server;
    private Context context;
    private CalendarData data;
    private TasksController controller;
    private TasksAccount account;

    /**
     * Wraps one VTODO with the given UID and property lines in a VCALENDAR; every \n, also those
     * inside props, becomes \r\n, the line end iCalendar uses.
     */
    static String todo(String uid, String props) {
        return ("BEGIN:VCALENDAR\nVERSION:2.0\nBEGIN:VTODO\nUID:" + uid + "\n" + props + "\nEND:VTODO\nEND:VCALENDAR\n").replace("\n", "\r\n");
    }

    @Before
    public void setUp() throws Exception {
        // The server accepts only this user and password, the same values setUp then stores in the
        // account.
        server = new CalDavServer("ann", "secret");
        server.addCollection("work", "Work", "VTODO");
        // old holds both components, so it becomes a task list; home holds only VEVENT, and
        // downloadsTaskListsAndTasks expects no list for it.
        server.addCollection("old", "Old", "VTODO", "VEVENT");
        server.addCollection("home", "Home", "VEVENT");
        // The parent p1 has a date-only DUE, priority 2, a category and a 5-minute alarm;
        // uploadsLocalChanges checks that the category and alarm survive an upload.
        server.put(WORK + "a1.ics", todo("p1", "SUMMARY:Buy\nDUE;VALUE=DATE:20300105\nPRIORITY:2\nCATEGORIES:Shop\nBEGIN:VALARM\nTRIGGER:-PT5M\nEND:VALARM"));
        // The child c1 points at p1 through RELATED-TO; its comma is escaped in the iCal text and
        // must come back as Milk, 2l.
        server.put(WORK + "b2.ics", todo("c1", "SUMMARY:Milk\\, 2l\nRELATED-TO:p1\nDUE:20300105T093000Z"));
        context = RuntimeEnvironment.getApplication();
        data = BackgroundSync.getCalendarData(context);
        controller = data.getTasksController();
        for (TasksAccount old : new ArrayList<>(controller.getAccounts())) {
            controller.deleteAccount(old);
        }
        TasksAccount created = new TasksAccount();
        // Saved empty first to get a pk; the update below then writes the CalDAV fields into that
        // row.
        controller.saveAccount(created);
        // The account as the settings store it: a CalDAV server, its user, the depth of its lists.
        DatabaseHelper.getInstance().executeSql("UPDATE TasksAccount SET accountType=?, username=?, password=?, url=?, calDAVDepth=1 WHERE pk=?",
                Arrays.asList(TasksAccount.AccountType.CALDAV.ordinal(), "ann", "secret", server.getHomeUrl(), created.getPk()));
        // The reload makes the controller build the account from its updated row, which gives it
        // the CalDAV manager checked in downloadsTaskListsAndTasks.
        controller.reloadAccounts();
        account = controller.getAccountByPk(created.getPk());
        sync();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void sync() throws Exception {
        // Syncs every tasks account, here only the CalDAV one, since setUp deleted the others.
        controller.syncAllTasks(context.getContentResolver(), true, context, null, SyncReason.SYNC_MANUAL);
        // As the task screens do on the "tasks updated" broadcast the sync sends.
        controller.reloadTasks();
    }

    private GTasksList list(String name) {
        // Returns the first list of the account with that display title, or null when none has it.
        for (TaskList l : controller.getListsOfAccount(account)) {
            if (l.getDisplayTitle().equals(name)) {
                return (GTasksList) l;
            }
        }
        return null;
    }

    private String resourceWith(String collection, String text) {
        // Returns the text of the first resource in the collection that contains the given text,
        // or null; the collection itself must exist.
        for (String ical : server.getCollections().get(collection).resources.values()) {
            if (ical.contains(text)) {
                return ical;
            }
        }
        return null;
    }

    @Test
    public void downloadsTaskListsAndTasks() {
        assertTrue(controller.getAccountByPk(account.getPk()).get_tasksManager() instanceof CalDavTaskSync);
        assertNull("a calendar without tasks is no list", list("Home"));
        // Buy comes before Milk, and Milk's parent is Buy's local pk, resolved from RELATED-TO:p1.
        List<GTasksTask> tasks = list("Work").get_tasks();
        assertEquals(2, tasks.size());
        GTasksTask buy = tasks.get(0), milk = tasks.get(1);
        assertEquals("Buy", buy.getName());
        assertEquals(2, buy.getPriority());
        assertEquals("20300105", buy.getDueDate());
        // DUE;VALUE=DATE holds no time of day, so the task has no due time.
        assertFalse(buy.isHasDueTime());
        assertEquals("Milk, 2l", milk.getName());
        assertEquals(buy.getPk(), milk.getParentId());
        // c1's DUE ends in Z, so it is a UTC time and the expected instant is the same whatever
        // data.getTimeZone() returns.
        assertEquals(new Date(1893835800000L), milk.getDueDateAndTimeAsDate(data.getTimeZone()));
    }

    @Test
    public void uploadsLocalChanges() throws Exception {
        GTasksList old = list("Old");
        // A local rename; setModified marks the list for upload.
        old.setName("Archive");
        old.setModified(true);
        DatabaseHelper.getInstance().save(old);
        GTasksTask buy = list("Work").get_tasks().get(0);
        buy.setName("Buy bread");
        buy.setCompleted(true);
        buy.setNeedsUpload(true);
        DatabaseHelper.getInstance().save(buy);
        // The note holds a semicolon, which must reach the server escaped as \; in DESCRIPTION.
        controller.addTaskToList("Call", null, "at noon; twice", list("Work"));
        // A list made on the device; addList hands it to the account's manager, and the sync
        // creates a server collection for it.
        GTasksList errands = new GTasksList("Errands", null, null, account.getPk(), null);
        DatabaseHelper.getInstance().save(errands);
        controller.getAccountByPk(account.getPk()).get_tasksManager().addList(errands);
        controller.addTaskToList("Stamps", null, null, controller.getListByPk(errands.getPk()));
        sync();

        // a1 keeps its path and UID p1, so the edit replaced the existing resource rather than
        // adding one.
        String a1 = server.getCollections().get(WORK).resources.get(WORK + "a1.ics");
        assertTrue(a1, a1.contains("SUMMARY:Buy bread") && a1.contains("STATUS:COMPLETED") && a1.contains("UID:p1"));
        assertTrue("kept from the server's copy: " + a1, a1.contains("CATEGORIES:Shop\r\n") && a1.contains("TRIGGER:-PT5M"));
        assertTrue("a list renamed here keeps its name", list("Archive") != null);
        assertTrue(resourceWith(WORK, "SUMMARY:Call").contains("DESCRIPTION:at noon\\; twice"));
        // After the sync, the new list's identifier is the path of its server collection.
        String errandsPath = list("Errands").getIdentifier();
        assertEquals("Errands", server.getCollections().get(errandsPath).displayName);
        assertTrue(resourceWith(errandsPath, "SUMMARY:Stamps") != null);
        for (GTasksTask t : list("Work").get_tasks()) {
            assertFalse(t.getName(), t.isNeedsUpload());
        }
    }

    @Test
    public void sendsAndTakesDeletions() throws Exception {
        // A completed task on the server, brought down by this sync so that clearCompleted has
        // something to clear.
        server.put(WORK + "d4.ics", todo("d1", "SUMMARY:Done\nSTATUS:COMPLETED"));
        sync();
        // Clearing the completed tasks marks them for deletion on the server.
        controller.clearCompleted(context.getContentResolver(), context, null);
        controller.deleteTask(list("Work").get_tasks().get(1));
        controller.getAccountByPk(account.getPk()).get_tasksManager().deleteList(list("Old"));
        server.put(WORK + "c3.ics", todo("n1", "SUMMARY:New"));
        // A new resource and a removal on the server side, between the two syncs.
        server.delete(WORK + "a1.ics");
        sync();

        // Only c3 is left in work: the cleared task, the task deleted on the device and a1,
        // removed on the server, are all gone.
        assertEquals(Arrays.asList(WORK + "c3.ics"), new ArrayList<>(server.getCollections().get(WORK).resources.keySet()));
        // Deleting the list on the device removes its collection from the server and the list from
        // the device.
        assertNull(server.getCollections().get(CalDavServer.HOME + "old/"));
        assertNull(list("Old"));
        List<GTasksTask> tasks = list("Work").get_tasks();
        assertEquals(1, tasks.size());
        assertEquals("New", tasks.get(0).getName());
    }

    @Test
    public void downloadBeforeTheUploadKeepsLocalChanges() throws Exception {
        GTasksTask buy = list("Work").get_tasks().get(0);
        buy.setName("Buy bread");
        buy.setNeedsUpload(true);
        DatabaseHelper.getInstance().save(buy);
        controller.addTaskToList("Call", null, null, list("Work"));
        // A download of Work runs while the edit to Buy and the new task Call are still unsent.
        controller.getAccountByPk(account.getPk()).get_tasksManager().loadAllTasks(null, context.getContentResolver(), context, Arrays.asList(new TasksManager.TaskListEntry(list("Work"))), null);
        sync();

        assertTrue(server.getCollections().get(WORK).resources.get(WORK + "a1.ics").contains("SUMMARY:Buy bread"));
        assertTrue(resourceWith(WORK, "SUMMARY:Call") != null);
        // Buy, Milk and Call: the download neither dropped Call nor doubled a task.
        assertEquals(3, list("Work").get_tasks().size());
    }

    @Test
    public void listNameWithAPercentSign() throws Exception {
        // A collection whose display name holds a percent sign, which must reach the list title
        // unchanged.
        server.addCollection("sale", "50% off", "VTODO");
        sync();
        assertTrue(list("50% off") != null);
    }

    @Test
    public void debugScreenShowsTheTasksServerText() throws Exception {
        GTasksTask buy = list("Work").get_tasks().get(0);
        Intent intent = new Intent(context, DebugCalDAVTaskActivity.class).putExtra("pk", buy.getPk());
        // The screen reads the task's server text in the background; the loop waits up to 100
        // rounds of 50 ms, running the main looper each round so that results posted there reach
        // the adapter.
        ListAdapter rows = Robolectric.buildActivity(DebugCalDAVTaskActivity.class, intent).setup().get().getListAdapter();
        for (int i = 0; i < 100 && rows.getCount() == 0; i++) {
            Thread.sleep(50);
            org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(((DetailItem) rows.getItem(0)).getText().contains("SUMMARY:Buy"));
    }
}
