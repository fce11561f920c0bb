/*
 * Drives the app's task sync for an Office 365 Graph account against one GraphServer that the
 * whole class shares, then checks the local database and the server's stored items. setUp deletes
 * every account, inserts a single account that holds the server's token, and seeds a fresh list
 * with three tasks. The server outlives each test, so lists from earlier tests remain on it. For
 * that reason the helpers find the seeded list by its server id and find tasks by exact title.
 */
package app.exchange.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.prilelia.android.controller.AutoSyncHandlerBroadcastReceiver.SyncReason;
import com.prilelia.android.controller.BackgroundSync;
import com.prilelia.android.model.ExchangeCategory;
import com.prilelia.android.model.Reminder;
import com.prilelia.android.model.TasksAccount;
import com.prilelia.android.model.googleTasks.GTasksList;
import com.prilelia.android.model.googleTasks.GTasksTask;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.common.exchange.GraphApiClient;

import app.drive.ApacheHttpTestRunner;
import app.tasks.TasksController;
import graph.GraphApiException;
import graph.GraphServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Microsoft To Do through an Office 365 tasks account, as the app's task screens sync it. */
// Robolectric shares one sandbox among the ConscryptMode OFF classes whatever their runner: all take
// ApacheHttpTestRunner's, which the EWS and Drive tests need.
@RunWith(ApacheHttpTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ExchangeTaskSyncTest {
    /**
     * Started once and stopped once, so whatever a test uploads stays on the server for later
     * tests.
     */
    private static GraphServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private TasksController controller;
    private TasksAccount account;
    private String errandsId;

    @BeforeClass
    public static void start() throws Exception {
        // setUp stores this same token for the account, and refusedTokenIsReportedAndTheListsStay
        // relies on any other token being turned away.
        server = new GraphServer("token-1");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        controller = BackgroundSync.getCalendarData(context).getTasksController();
        // Deletes through a copy so the controller's own list can shrink during the loop.
        // Afterwards the row inserted below is the only account, which is why get(0) picks it.
        for (TasksAccount old : new ArrayList<>(controller.getAccounts())) {
            controller.deleteAccount(old);
        }
        // The account type is stored as its enum ordinal.
        DatabaseHelper.getInstance().executeSql("INSERT INTO TasksAccount (accountType, visible, oauth2accesstoken) VALUES (?, 1, ?)",
                Arrays.asList(TasksAccount.AccountType.OFFICE365_GRAPH_API.ordinal(), "token-1"));
        controller.reloadAccounts();
        account = controller.getAccounts().get(0);
        // nanoTime keeps this list's name apart from the lists that earlier tests left on the
        // server.
        errandsId = server.add("/todo/lists", new JSONObject().put("displayName", "Errands " + System.nanoTime())).getString("id");
        String tasks = "/todo/lists/" + errandsId + "/tasks";
        // Between them, the seeded tasks cover what download maps. This one has importance, a
        // category, a text body and a due date; the next is completed with a recurrence; the last
        // has an active reminder.
        server.add(tasks, new JSONObject().put("title", "Buy milk").put("importance", "high").put("categories", new JSONArray().put("Red"))
                .put("body", new JSONObject().put("content", "2 litres").put("contentType", "text"))
                .put("dueDateTime", new JSONObject().put("dateTime", "2026-12-20T12:00:00.0000000").put("timeZone", "UTC")));
        server.add(tasks, new JSONObject().put("title", "Call mum").put("status", "completed").put("recurrence", new JSONObject()
                .put("pattern", new JSONObject().put("type", "weekly").put("interval", 2).put("daysOfWeek", new JSONArray().put("monday")))
                .put("range", new JSONObject().put("type", "noEnd"))));
        server.add(tasks, new JSONObject().put("title", "Read").put("importance", "low").put("isReminderOn", true)
                .put("reminderDateTime", new JSONObject().put("dateTime", "2026-12-19T08:00:00.0000000").put("timeZone", "UTC")));
    }

    private GTasksList errands() {
        // Looks the account up again by its pk and scans its manager's lists, returning null if
        // the seeded list was never downloaded.
        for (GTasksList list : controller.getAccountByPk(account.getPk()).get_tasksManager().getAllTaskLists()) {
            if (errandsId.equals(list.getIdentifier())) {
                return list;
            }
        }
        return null;
    }

    private GTasksTask task(GTasksList list, String name) {
        for (GTasksTask t : list.get_tasks()) {
            if (name.equals(t.getName())) {
                return t;
            }
        }
        return null;
    }

    private void sync() throws Exception {
        controller.syncAllTasks(context.getContentResolver(), true, context, null, SyncReason.SYNC_MANUAL);
        // As the task screens do on the "tasks updated" broadcast the sync sends.
        controller.reloadTasks();
    }

    @Test
    public void downloadsListsTasksAndCategories() throws Exception {
        // Small pages make the seeded tasks span more than one page, so all three arrive only if
        // the sync reads every page. The page size is set back to 100 once the sync is done.
        server.pageSize = 2;
        server.add("/outlook/masterCategories", new JSONObject().put("displayName", "Red").put("color", "preset0"));
        server.add("/outlook/masterCategories", new JSONObject().put("displayName", "Blue").put("color", "preset7"));
        sync();
        server.pageSize = 100;

        assertTrue(account.get_tasksManager() instanceof ExchangeTaskSync);
        GTasksList list = errands();
        assertNotNull(list);
        assertEquals(3, list.get_tasks().size());
        GTasksTask milk = task(list, "Buy milk");
        // Importance maps to priority: high gives 1 here, and low gives 5 for Read below. The due
        // date keeps only its year, month and day digits.
        assertEquals(1, milk.getPriority());
        assertEquals("20261220", milk.getDueDate());
        assertEquals("2 litres", milk.getNote());
        assertEquals("Red", milk.getExchangeCategories());
        GTasksTask call = task(list, "Call mum");
        assertTrue(call.isCompleted());
        // The completed task's two-weekly Monday recurrence comes back folded into its note as
        // this string.
        assertEquals("[rr:2;W;0;1000000]", call.getNote());
        assertEquals(5, task(list, "Read").getPriority());
        assertEquals(3, DatabaseHelper.getInstance().query(GTasksTask.class, "fkTasksList=?", "" + list.getPk()).size());

        List<ExchangeCategory> categories = DatabaseHelper.getInstance().query(ExchangeCategory.class, "fkAccount=?", "" + account.getPk());
        assertEquals(2, categories.size());
        // The second category stored is Blue, whose preset7 colour becomes code 7, and it is
        // marked as belonging to a tasks account.
        assertEquals(7, categories.get(1).colorCode);
        assertEquals(ExchangeCategory.AccountType.TASKS, categories.get(1).accountType);
    }

    @Test
    public void uploadsLocalChanges() throws Exception {
        sync();
        GTasksList list = errands();
        GTasksTask read = task(list, "Read");
        read.setName("Read a book");
        read.setCompleted(true);
        // A direct edit to the task object is flagged for upload and saved by hand.
        read.setNeedsUpload(true);
        DatabaseHelper.getInstance().save(read);
        controller.deleteTask(task(list, "Buy milk"));
        GTasksTask pack = controller.addTaskToList("Pack", null, null, list);
        pack.setExchangeChecklistItems("[{\"displayName\":\"Passport\",\"isChecked\":false}]");
        DatabaseHelper.getInstance().save(pack);
        // Once saved and handed to the task manager, the local list must be created on the server
        // at the next sync.
        GTasksList trip = new GTasksList("Trip", null, null, account.getPk(), null);
        DatabaseHelper.getInstance().save(trip);
        controller.getAccountByPk(account.getPk()).get_tasksManager().addList(trip);
        sync();

        String tasks = "/todo/lists/" + errandsId + "/tasks";
        List<String> names = new ArrayList<>();
        for (JSONObject t : server.items(tasks)) {
            names.add(t.getString("title"));
        }
        // Buy milk is gone, Read was updated in place and kept its position, and Pack was appended
        // last.
        assertEquals(Arrays.asList("Call mum", "Read a book", "Pack"), names);
        assertEquals("completed", server.items(tasks).get(1).getString("status"));
        assertTrue("the downloaded reminder stays on", server.items(tasks).get(1).getBoolean("isReminderOn"));
        assertTrue("a list made here is created, not deleted", server.items("/todo/lists").stream().anyMatch(l -> "Trip".equals(l.optString("displayName"))));
        JSONObject packed = server.items(tasks).get(2);
        // Checklist items are uploaded to the new task's own checklistItems collection.
        assertEquals("Passport", server.items(tasks + "/" + packed.getString("id") + "/checklistItems").get(0).getString("displayName"));
        list = errands();
        // After the upload the local Pack carries the server's id, and the uploaded edit is no
        // longer flagged.
        assertEquals(packed.getString("id"), task(list, "Pack").getIdentifier());
        assertFalse(task(list, "Read a book").isNeedsUpload());
    }

    private GTasksTask renameRead() throws Exception {
        // Syncs, then renames Read only locally and flags it; the returned task's identifier is
        // its server id.
        sync();
        GTasksTask read = task(errands(), "Read");
        read.setName("Read a book");
        read.setNeedsUpload(true);
        DatabaseHelper.getInstance().save(read);
        return read;
    }

    @Test
    public void taskWhoseLookupFailsIsKeptAndUploadedNextTime() throws Exception {
        String tasks = "/todo/lists/" + errandsId + "/tasks";
        // Requests for exactly this task's path fail, so the sync cannot tell whether the task
        // still exists remotely.
        server.unavailable.add(tasks + "/" + renameRead().getIdentifier());
        sync();
        assertEquals("no second copy is made", 3, server.items(tasks).size());
        assertTrue("the edit waits for the next sync", task(errands(), "Read a book").isNeedsUpload());
        sync();
        // The next sync sends the held edit, and it lands on the same third item instead of
        // creating a new one.
        assertEquals("Read a book", server.items(tasks).get(2).getString("title"));
    }

    @Test
    public void taskGoneRemotelyIsMadeAnew() throws Exception {
        // Deletes the task on the server directly, as another client would, after the local
        // rename.
        new GraphApiClient(account, context.getContentResolver()).deleteTodoTask(errandsId, renameRead().getIdentifier());
        sync();
        // Buy milk and Call mum are still on the server, so the recreated task is the third item.
        JSONObject made = server.items("/todo/lists/" + errandsId + "/tasks").get(2);
        assertEquals("Read a book", made.getString("title"));
        assertFalse("sent without the lookup's error", made.has("error"));
        assertEquals(made.getString("id"), task(errands(), "Read a book").getIdentifier());
    }

    /**
     * The task has a reminder 15 minutes relative to a due date but no due date, so the reminder
     * has nothing to count from and is uploaded switched off.
     */
    @Test
    public void relativeReminderWithoutDueDateIsUploadedOff() throws Exception {
        sync();
        GTasksTask pack = controller.addTaskToList("Pack", null, null, errands());
        Reminder reminder = new Reminder();
        reminder.setMinutes(15);
        pack.addReminder(reminder, null);
        DatabaseHelper.getInstance().save(pack);
        sync();
        JSONObject packed = server.items("/todo/lists/" + errandsId + "/tasks").get(3);
        assertEquals("Pack", packed.getString("title"));
        assertFalse(packed.getBoolean("isReminderOn"));
    }

    @Test
    public void refusedTokenIsReportedAndTheListsStay() throws Exception {
        sync();
        // Any token other than token-1 is refused by the server; reloadAccounts makes the
        // controller read the changed row.
        DatabaseHelper.getInstance().executeSql("UPDATE TasksAccount SET oauth2accesstoken=?", Arrays.asList("refused"));
        controller.reloadAccounts();
        assertThrows(GraphApiException.class, this::sync);
        assertNotNull(errands());
    }
}
