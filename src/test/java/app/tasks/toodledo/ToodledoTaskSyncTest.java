/*
 * Drives the app's task controller against a local Toodledo server object and checks both
 * directions of a sync. Folders arrive as task lists, and tasks arrive with their note, due date,
 * priority, parent link and completion; edited and added tasks and renamed folders go back under
 * the server's ids. setUp seeds two folders and three tasks, removes every account the controller
 * holds, saves one new account and writes its type and OAuth tokens straight into the database
 * row. Each test then runs sync and reads the results through list, names and onServer.
 */
package app.tasks.toodledo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.prilelia.android.controller.AutoSyncHandlerBroadcastReceiver.SyncReason;
import com.prilelia.android.controller.BackgroundSync;
import com.prilelia.android.model.TasksAccount;
import com.prilelia.android.model.googleTasks.GTasksList;
import com.prilelia.android.model.googleTasks.GTasksTask;
import com.prilelia.android.persistency.DatabaseHelper;

import app.drive.ApacheHttpTestRunner;
import app.tasks.TasksController;
import toodledo.ToodledoServer;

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

/** A Toodledo account synced through its client, as the app's task screens sync it. */
@RunWith(ApacheHttpTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ToodledoTaskSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ToodledoServer server;
    private TasksController controller;
    private int accountPk;
    /**
     * Ids the server assigned when adding; list() matches a local list by the folder id as a
     * string, and the tests compare task ids after upload.
     */
    private long shopping;
    private long work;
    private long milk;

    @Before
    public void setUp() throws Exception {
        // These tokens are the ones signIn writes into the account row, so the first sync is
        // accepted without a refresh.
        server = new ToodledoServer("token-1", "refresh-1");
        shopping = server.addFolder("Shopping");
        work = server.addFolder("Work");
        // Due 2026-12-20, top priority.
        milk = server.addTask(new JSONObject().put("title", "Buy milk").put("folder", shopping).put("note", "2 litres").put("duedate", 1797768000L).put("priority", 3));
        // The parent id makes this a subtask; after download its local parentId must equal the
        // local pk of Buy milk, not the server id.
        server.addTask(new JSONObject().put("title", "Oat milk").put("folder", shopping).put("parent", milk));
        server.addTask(new JSONObject().put("title", "Report").put("folder", work).put("completed", 1797768000L));

        controller = BackgroundSync.getCalendarData(context).getTasksController();
        // Deleting walks a copy, so removing accounts from the controller cannot disturb the loop;
        // afterwards the account saved next is the only one, and get(0) returns it.
        for (TasksAccount old : new ArrayList<>(controller.getAccounts())) {
            controller.deleteAccount(old);
        }
        controller.saveAccount(new TasksAccount());
        accountPk = controller.getAccounts().get(0).getPk();
        // The expiry is one hour (3600000 ms) ahead, so the stored token counts as valid and no
        // refresh runs unless a test signs in again.
        signIn("token-1", DatabaseHelper.formatDate(new Date(System.currentTimeMillis() + 3600000)));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Changes the row behind the controller's back, so reloadAccounts must follow or the
     * controller keeps the account it loaded before; a null expiresOn stores the account without
     * an expiry.
     */
    private void signIn(String token, String expiresOn) {
        DatabaseHelper.getInstance().executeSql("UPDATE TasksAccount SET accountType=?, oauth2accesstoken=?, oauth2refreshtoken='refresh-1', oauth2expireson=? WHERE pk=?",
                Arrays.asList(TasksAccount.AccountType.TOODLEDO.ordinal(), token, expiresOn, accountPk));
        controller.reloadAccounts();
    }

    private void sync() throws Exception {
        controller.syncAllTasks(context.getContentResolver(), true, context, null, SyncReason.SYNC_MANUAL);
        // Reloading afterwards lets list() and names() see what the sync wrote; when the sync
        // throws, this step is skipped.
        controller.reloadTasks();
    }

    /**
     * Returns null when no list carries that folder id, and the caller then fails with a
     * NullPointerException.
     */
    private GTasksList list(long id) {
        for (GTasksList list : controller.getAccountByPk(accountPk).get_tasksManager().getAllTaskLists()) {
            if (String.valueOf(id).equals(list.getIdentifier())) {
                return list;
            }
        }
        return null;
    }

    private static List<String> names(GTasksList list) {
        List<String> names = new ArrayList<>();
        for (GTasksTask t : list.get_tasks()) {
            names.add(t.getName());
        }
        return names;
    }

    private JSONObject onServer(String title) throws Exception {
        for (JSONObject t : server.tasks()) {
            if (title.equals(t.getString("title"))) {
                return t;
            }
        }
        return null;
    }

    @Test
    public void downloadsFoldersAndTasks() throws Exception {
        sync();

        assertEquals("Shopping", list(shopping).getName());
        assertEquals(Arrays.asList("Buy milk", "Oat milk"), names(list(shopping)));
        GTasksTask buy = list(shopping).get_tasks().get(0);
        assertEquals("2 litres", buy.getNote());
        assertEquals("20261220", buy.getDueDate());
        // Priority 3 on the server arrives as 1 locally.
        assertEquals(1, buy.getPriority());
        assertEquals(buy.getPk(), list(shopping).get_tasks().get(1).getParentId());
        assertEquals("Work", list(work).getName());
        assertTrue(list(work).get_tasks().get(0).isCompleted());
    }

    @Test
    public void addedAndEditedTasksReachServerWithTheirIds() throws Exception {
        sync();
        GTasksTask buy = list(shopping).get_tasks().get(0);
        buy.setName("Buy oat milk");
        buy.setNeedsUpload(true);
        // needsUpload must be set and saved, otherwise the next sync does not send the rename.
        DatabaseHelper.getInstance().save(buy);
        controller.addTaskToList("Call Bob", null, null, list(work));
        sync();

        // Three seeded tasks plus the added one: the rename updated Buy milk under its old id
        // instead of creating a copy.
        assertEquals(4, server.tasks().size());
        assertEquals(milk, onServer("Buy oat milk").getLong("id"));
        JSONObject call = onServer("Call Bob");
        assertEquals(work, call.getLong("folder"));
        assertEquals(Arrays.asList("Report", "Call Bob"), names(list(work)));
        // The id the server gave the new task is written back as its local identifier.
        assertEquals(String.valueOf(call.getLong("id")), list(work).get_tasks().get(1).getIdentifier());
        assertEquals(String.valueOf(milk), list(shopping).get_tasks().get(0).getIdentifier());
    }

    @Test
    public void keepsRefusedTaskAndSubtaskOfSubtask() throws Exception {
        server.addTask(new JSONObject().put("title", "Whole milk").put("folder", shopping).put("parent", onServer("Oat milk").getLong("id")));
        sync();
        assertEquals(Arrays.asList("Buy milk", "Oat milk", "Whole milk"), names(list(shopping)));
        assertEquals(list(shopping).get_tasks().get(1).getPk(), list(shopping).get_tasks().get(2).getParentId());

        controller.addTaskToList("", null, null, list(work));
        // The server refuses an empty title, and its message comes out of sync as a
        // ToodledoApiException.
        assertEquals("Your task must have a title.", assertThrows(ToodledoApiException.class, this::sync).getMessage());
        // sync threw before its own reloadTasks, so the tasks are reloaded here; the refused task
        // stays local and still marked for upload, so a later sync tries it again.
        controller.reloadTasks();
        assertEquals(Arrays.asList("Report", ""), names(list(work)));
        assertTrue(list(work).get_tasks().get(1).isNeedsUpload());
    }

    @Test
    public void renamesFolder() throws Exception {
        sync();
        GTasksList list = list(work);
        list.setName("Office");
        // setModified marks the list for upload; the folder keeps its id, so list(work) still
        // finds it under the new name.
        list.setModified(true);
        DatabaseHelper.getInstance().save(list);
        sync();

        assertEquals("Office", server.folder(work).getString("name"));
        assertEquals("Office", list(work).getName());
    }

    @Test
    public void refreshesExpiredToken() throws Exception {
        // An expiry at epoch 0 lies in the past, so the sync refreshes first, and the account row
        // then holds the server's new access and refresh tokens.
        signIn("expired", DatabaseHelper.formatDate(new Date(0)));
        sync();
        assertEquals(2, list(shopping).get_tasks().size());
        TasksAccount stored = DatabaseHelper.getInstance().loadByPk(accountPk, TasksAccount.class);
        assertEquals(server.accessToken, stored.getOauth2accesstoken(null));
        assertEquals(server.refreshToken, stored.getOauth2refreshtoken(null));

        // An account stored without the token's expiry refreshes it too.
        server.refreshToken = "refresh-1";
        // signIn always stores 'refresh-1' as the refresh token, which is why the server's refresh
        // token was just set back to it after the earlier refresh.
        signIn("old", null);
        sync();
        assertEquals(server.accessToken, DatabaseHelper.getInstance().loadByPk(accountPk, TasksAccount.class).getOauth2accesstoken(null));
    }
}
