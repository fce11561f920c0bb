/*
 * Runs the app's Google Tasks sync against a local GoogleTasksServer and checks both sides: lists
 * and tasks reach the local database, local edits reach the server with their ids kept, and
 * expired or refused tokens are refreshed or reported. setUp fills the server, replaces every
 * stored account with one new TasksAccount and writes its OAuth fields straight into the database;
 * each test then syncs and looks items up by server id or title.
 */
package tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.prilelia.android.controller.AutoSyncHandlerBroadcastReceiver.SyncReason;
import com.prilelia.android.controller.BackgroundSync;
import com.prilelia.android.model.AccountNotFoundException;
import com.prilelia.android.model.TasksAccount;
import com.prilelia.android.model.googleTasks.GTasksList;
import com.prilelia.android.model.googleTasks.GTasksTask;
import com.prilelia.android.persistency.DatabaseHelper;

import app.drive.ApacheHttpTestRunner;
import app.tasks.TasksController;
import gtasks.GoogleTasksServer;
import okhttp3.OkHttpClient;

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

/** A Google Tasks account synced with the Tasks API, as the app's task screens sync it. */
@RunWith(ApacheHttpTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GoogleTasksSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private GoogleTasksServer server;
    private TasksController controller;
    private int accountPk;
    /**
     * Server ids of the two lists and of the Buy milk task, kept to check that edits and new
     * sub-tasks point at the same server objects.
     */
    private String shopping;
    private String work;
    private String milk;

    @Before
    public void setUp() throws Exception {
        server = new GoogleTasksServer("token-1", "refresh-1");
        // The app makes its client once: made again, it trusts the stand-in's certificate.
        OAuthHelper.client = new OkHttpClient();
        shopping = server.addList("Shopping");
        work = server.addList("Work");
        milk = server.addTask(shopping, new JSONObject().put("title", "Buy milk").put("notes", "2 litres").put("due", "2026-12-20T00:00:00.000Z"), null);
        // Added with milk's id as the last argument, and later expected locally as Buy milk's
        // sub-task.
        server.addTask(shopping, new JSONObject().put("title", "Oat milk"), milk);
        server.addTask(shopping, new JSONObject().put("title", "Bread").put("status", "completed"), null);
        server.addTask(work, new JSONObject().put("title", "Report"), null);

        controller = BackgroundSync.getCalendarData(context).getTasksController();
        // Iterates a copy because deleteAccount changes the controller's list; afterwards the new
        // account is the only one, which get(0) relies on.
        for (TasksAccount old : new ArrayList<>(controller.getAccounts())) {
            controller.deleteAccount(old);
        }
        controller.saveAccount(new TasksAccount());
        accountPk = controller.getAccounts().get(0).getPk();
        // The token expires in an hour, so a sync needs no refresh.
        signIn("token-1", new Date(System.currentTimeMillis() + 3600000));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void signIn(String token, Date expiresOn) {
        // The SQL bypasses the loaded account objects, so reloadAccounts must follow or the
        // controller keeps the old values.
        DatabaseHelper.getInstance().executeSql("UPDATE TasksAccount SET accountType=?, accountAuthType=0, oauth2accesstoken=?,"
                        + " oauth2refreshtoken='refresh-1', oauth2expireson=? WHERE pk=?",
                Arrays.asList(TasksAccount.AccountType.GOOGLE_TASKS_NEW.ordinal(), token, DatabaseHelper.formatDate(expiresOn), accountPk));
        controller.reloadAccounts();
    }

    private void sync() throws Exception {
        controller.syncAllTasks(context.getContentResolver(), true, context, null, SyncReason.SYNC_MANUAL);
        // As the task screens do on the "tasks updated" broadcast the sync sends.
        controller.reloadTasks();
    }

    private GTasksList list(String id) {
        for (GTasksList list : controller.getAccountByPk(accountPk).get_tasksManager().getAllTaskLists()) {
            if (id.equals(list.getIdentifier())) {
                return list;
            }
        }
        // Null when the id or name is absent, so a later call on the result fails the test.
        return null;
    }

    private static GTasksTask task(GTasksList list, String name) {
        for (GTasksTask t : list.get_tasks()) {
            if (name.equals(t.getName())) {
                return t;
            }
        }
        return null;
    }

    private List<JSONObject> onServer(String listId, String title) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject t : server.tasks(listId)) {
            if (title.equals(t.getString("title"))) {
                found.add(t);
            }
        }
        return found;
    }

    @Test
    public void downloadsListsAndTasks() throws Exception {
        server.pageSize = 1;
        sync();

        assertEquals("Work", list(work).getName());
        assertEquals("Report", list(work).get_tasks().get(0).getName());
        GTasksList list = list(shopping);
        assertEquals("Shopping", list.getName());
        List<String> names = new ArrayList<>();
        for (GTasksTask t : list.get_tasks()) {
            names.add(t.getName());
        }
        // Expected in the order the tasks were added on the server.
        assertEquals(Arrays.asList("Buy milk", "Oat milk", "Bread"), names);
        GTasksTask buy = task(list, "Buy milk");
        assertEquals("2 litres", buy.getNote());
        // The RFC 3339 due time is stored as an eight-digit year, month and day string.
        assertEquals("20261220", buy.getDueDate());
        // The server's parent id is mapped to the parent's local primary key.
        assertEquals(buy.getPk(), task(list, "Oat milk").getParentId());
        assertTrue(task(list, "Bread").isCompleted());
        // The new account's token went with its type: no refresh was needed.
        assertEquals("token-1", server.accessToken);
    }

    @Test
    public void editKeepsServerId() throws Exception {
        sync();
        GTasksTask buy = task(list(shopping), "Buy milk");
        buy.setName("Buy oat milk");
        buy.setCompleted(true);
        // Marked for upload; the edit must change the server task in place, so the count stays 3
        // and the id stays milk's.
        buy.setNeedsUpload(true);
        DatabaseHelper.getInstance().save(buy);
        sync();

        assertEquals(3, server.tasks(shopping).size());
        JSONObject edited = onServer(shopping, "Buy oat milk").get(0);
        assertEquals(milk, edited.getString("id"));
        assertEquals("completed", edited.getString("status"));
        assertEquals(milk, task(list(shopping), "Buy oat milk").getIdentifier());
    }

    @Test
    public void newSubTaskCreatedOnce() throws Exception {
        sync();
        GTasksList list = list(shopping);
        GTasksTask biscuits = controller.addTaskToList("Oat biscuits", null, null, list);
        // The parent is linked by local primary key; the sync must send milk's server id as the
        // parent.
        biscuits.setParentId(task(list, "Buy milk").getPk());
        DatabaseHelper.getInstance().save(biscuits);
        sync();

        List<JSONObject> made = onServer(shopping, "Oat biscuits");
        assertEquals(1, made.size());
        assertEquals(milk, made.get(0).getString("parent"));
        // The local task must hold the id the server gave it, so the two stay linked.
        assertEquals(made.get(0).getString("id"), task(list(shopping), "Oat biscuits").getIdentifier());
    }

    @Test
    public void renamesListOnServer() throws Throwable {
        sync();
        GTasksList list = list(work);
        list.setName("Office");
        list.setModified(true);
        DatabaseHelper.getInstance().save(list);
        sync();
        assertEquals("Office", server.list(work).getString("title"));
        assertEquals("Office", list(work).getName());

        // renameList changes the server title directly, without a sync.
        controller.getAccountByPk(accountPk).get_tasksManager().renameList(list(work), "Desk");
        assertEquals("Desk", server.list(work).getString("title"));
    }

    @Test
    public void undeletesTask() throws Throwable {
        GoogleTasksApi api = new GoogleTasksApi();
        // The task's id is looked up on the server, then it is deleted and restored through the
        // api.
        api.refreshAuth(controller.getAccountByPk(accountPk), context.getContentResolver(), false);
        String report = onServer(work, "Report").get(0).getString("id");
        api.deleteTask(work, report);
        api.undeleteTask(work, report);
        // optBoolean gives false when the deleted field is missing as well as when it is false.
        assertFalse(onServer(work, "Report").get(0).optBoolean("deleted"));
    }

    @Test
    public void refreshesExpiredToken() throws Exception {
        // Stored before the account kept its token type.
        DatabaseHelper.getInstance().executeSql("UPDATE TasksAccount SET oauth2tokentype=NULL", new ArrayList<>());
        // An expiry at the epoch forces a refresh before the download; afterwards the stored token
        // must be the server's current one and the missing type filled in as Bearer.
        signIn("expired", new Date(0));
        sync();

        assertEquals(3, list(shopping).get_tasks().size());
        TasksAccount stored = DatabaseHelper.getInstance().loadByPk(accountPk, TasksAccount.class);
        assertEquals(server.accessToken, stored.getOauth2accesstoken(null));
        assertEquals("Bearer", stored.getOauth2tokentype());
    }

    @Test
    public void refusedTokenReportedAndLocalTasksKept() throws Exception {
        sync();
        server.accessToken = "token-2";
        // The server now accepts only a new token and offers no refresh, so sync must fail with
        // AccountNotFoundException while the local lists keep their 3 and 1 tasks.
        server.refreshToken = null;

        assertThrows(AccountNotFoundException.class, this::sync);
        // Reloaded here because the failing sync threw before its own reload.
        controller.reloadTasks();
        assertEquals(3, list(shopping).get_tasks().size());
        assertEquals(1, list(work).get_tasks().size());
    }
}
