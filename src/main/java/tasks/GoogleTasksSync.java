package tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.prilelia.android.foundation.DebugLog;
import com.prilelia.android.foundation.TasksApiException;
import com.prilelia.android.foundation.AuthException;
import com.prilelia.android.foundation.TimeZones;
import com.prilelia.android.model.TaskIntents;
import com.prilelia.android.model.TasksAccount;
import com.prilelia.android.model.EventAttachmentHelper;
import com.prilelia.android.model.TaskLinkUpdater;
import com.prilelia.android.model.googleTasks.GTasksList;
import com.prilelia.android.model.googleTasks.GTasksTask;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.android.persistency.TaskListDeleter;
import com.prilelia.android.persistency.gtasks.model.PatchTask;
import com.prilelia.android.persistency.gtasks.model.TaskLists;
import com.prilelia.android.persistency.gtasks.model.Tasks.Task;

import app.tasks.GoogleTasksManager;
import app.tasks.TasksService;
import app.tasks.TasksManager.TaskListEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import org.apache.commons.lang3.StringUtils;

/**
 * Mirrors task lists between the server API and the local database. The single api instance is
 * shared by all calls, including the background downloads started by refreshList.
 */
public class GoogleTasksSync implements TasksService {

    GoogleTasksApi api = new GoogleTasksApi();

    /**
     * Manager.
     */
    private GoogleTasksManager manager;

    /**
     * @param manager Manager
     */
    public GoogleTasksSync(
            final GoogleTasksManager manager) {
        this.manager = manager;
    }

    /**
     * Depth-first pre-order walk. Each task is appended before its subtasks, so a parent always
     * comes before its children in target. Recursion depth equals the nesting depth of the tree.
     */
    private void addChildrenRecursively(final Task parent, List<Task> target, final List<Task> allTasks) {
        for (Task task : findChildren(parent, allTasks)) {
            target.add(task);
            addChildrenRecursively(task, target, allTasks);
        }
    }

    /**
     * A null task selects the root tasks, those whose parent is null. Otherwise children are
     * matched by comparing task.id with child.parent through StringUtils.equals. The result is sorted by
     * position, and each call scans all of allTasks.
     */
    private List<Task> findChildren(Task task, List<Task> allTasks) {
        List<Task> subTasks = new ArrayList<Task>();
        for (Task child : allTasks) {
            if ((task == null && child.parent == null) ||
                    (task != null && StringUtils.equals(task.id, child.parent))) {
                subTasks.add(child);
            }
        }
        Collections.sort(subTasks, (t1, t2) -> compareByPosition(t1, t2));
        return subTasks;
    }

    /**
     * Saves the tasks.
     *
     * @param gTasksList Task list.
     * @param items      Tasks.
     * @throws JSONException in case of error
     */
    final void saveTaskTree(final GTasksList gTasksList, final List<Task> items)
            throws JSONException {
        // Flattens the tree into display order. A task whose parent chain never reaches a root
        // task is never visited, so it is not imported.
        List<Task> tasksInOrder = new ArrayList<Task>();
        addChildrenRecursively(null, tasksInOrder, items);

        List<GTasksTask> imported = new ArrayList<GTasksTask>();
        Map<String, GTasksTask> taskMap = new HashMap<String, GTasksTask>();

        // Add tasks.
        for (Task item : tasksInOrder) {
            GTasksTask gTasksTask = item.createGTasksTask();
            // Tasks are added in tree order, and the ordering pass below chains prevTaskPk along
            // this same order.
            gTasksList.addTask(gTasksTask);

            taskMap.put(gTasksTask.getIdentifier(), gTasksTask);
        }

        // Set parents.
        for (Task item : tasksInOrder) {
            GTasksTask task = taskMap.get(item.id);
            String parent = item.parent;
            // Load parent ID.
            if (Preferences.getBoolean("gtaskspid", false)) {
                // Extract the parent from the note.
                EventAttachmentHelper.ParsedNote parsedNote =
                        EventAttachmentHelper.parseNote("pId", item.notes);
                // With "gtaskspid" on, a parent id embedded in the notes under "pId" replaces the
                // server parent, but only when StringUtils.isNotEmpty accepts it. The note is then stored without
                // that part.
                if (StringUtils.isNotEmpty(parsedNote.parentId)) {
                    task.setNote(parsedNote.note);
                    parent = parsedNote.parentId;
                }
            }

            // Set parent pk.
            GTasksTask parentTask = taskMap.get(parent);
            // 0 means no parent. A parent that is not in taskMap also yields 0, which makes the
            // task a root.
            int parentPk = 0;
            if (parentTask != null) {
                parentPk = parentTask.getPk();
            }
            task.setParentId(parentPk);
        }

        // Set the order.
        GTasksTask prevTask = null;
        // Each task points to the task saved just before it, whatever its parent, so prevTaskPk
        // links the whole flattened list and the first task gets 0. The old list, parent and
        // previous task are set equal, so the imported task starts out unmoved.
        for (GTasksTask task : gTasksList.get_tasks()) {
            task.setPrevTaskPk(prevTask != null ? prevTask.getPk() : 0);
            task.clearMoved();

            DatabaseHelper.getInstance().save(task);
            prevTask = task;
        }

        // Clean up
        while (gTasksList.get_tasks().size() > 0) {
            final GTasksTask task =
                    gTasksList.get_tasks().get(gTasksList.get_tasks().size() - 1);
            if (StringUtils.isEmpty(task.getName())) {
                gTasksList.get_tasks().remove(gTasksList.get_tasks().size() - 1);
                DatabaseHelper.getInstance().delete(task);
            } else {
                break;
            }
        }


        Log.d("PrileLia", "Tasks loaded: " + gTasksList.get_tasks().size());
    }

    /**
     * Moves a task.
     *
     * @param gTasksTask The task.
     * @param gTasksList The list.
     * @return true = success
     * @throws IOException in case of error
     */
    private boolean moveTask(final GTasksTask gTasksTask, final GTasksList gTasksList)
            throws IOException, TaskNotFoundException {

        // Get the task before.
        String previousTaskId = null;
        // Finds the nearest earlier sibling (same parentId) in list order. Its identifier becomes
        // the previous-task argument of the move, and stays null if there is none. A missing
        // identifier is reread from the stored row, which uploadTask updates directly by SQL.
        final int indexOfTask = gTasksList.indexOfTaskObjectWithPk(gTasksTask.getPk());
        if (indexOfTask > 0) {
            for(int pt = indexOfTask-1; pt >= 0; pt--) {
                final GTasksTask prevTask =
                        gTasksList.get_tasks().get(pt);
                if (prevTask.getParentId() == gTasksTask.getParentId()) {
                    previousTaskId = prevTask.getIdentifier();
                    if (previousTaskId == null) {
                        GTasksTask gTasksTaskWithLocalIdentifier =
                                DatabaseHelper.getInstance().loadByPk(prevTask.getPk(), GTasksTask.class);
                        if (gTasksTaskWithLocalIdentifier != null) {
                            previousTaskId = gTasksTaskWithLocalIdentifier.getIdentifier();
                        }
                    }
                    break;
                }
            }
        }

        // Get the task's parent, if any, and its identifier.
        String gTasksParentIdentifier = null;
        if (gTasksTask.getParentId() > 0) {
            GTasksTask gTasksParent =
                    gTasksList.getTaskWithPk(gTasksTask.getParentId());
            // Returning true makes uploadTask clear the moved flag, so this move is not retried.
            if (gTasksParent == null) {
                Log.w("PrileLia", "Task parent not found!");
                return true;
            } else {
                gTasksParentIdentifier = gTasksParent.getIdentifier();
                if (gTasksParentIdentifier == null) {
                    GTasksTask gTasksTaskWithLocalIdentifier =
                            DatabaseHelper.getInstance().loadByPk(gTasksParent.getPk(), GTasksTask.class);
                    if (gTasksTaskWithLocalIdentifier != null) {
                        gTasksParentIdentifier = gTasksTaskWithLocalIdentifier.getIdentifier();
                    }
                }
            }
        }

        // Load the parent ID
        if (Preferences.getBoolean("gtaskspid", false)) {
            // With "gtaskspid" on, the task is also patched together with its parent before the
            // move.
            final Task p =
                    new Task(gTasksTask,
                            gTasksTask.getParentId() > 0 ? gTasksList.getTaskWithPk(gTasksTask.getParentId()) : null);
            api.updateTask(gTasksList.getIdentifier(), p);
        }

        // Has the task been moved to another tasks list?
        if (gTasksTask.getOldfkTasksList() !=
                gTasksTask.getFkTasksList()) {
            // Copy the task to the new one.
            Log.d("PrileLia", "Move task to new list " + gTasksTask.getName());

            // Moving to another list creates a copy without a parent and deletes the old task
            // from the list it was in (gone with that list if it is no longer here). The local
            // task then takes the new server identifier.
            Task task = new Task(gTasksTask, null);
            // The copy must not carry the old identifier into the create call.
            task.id = null;

            Task newTask =
                    api.createTask(gTasksList.getIdentifier(), task);
            GTasksList oldList = manager.getTaskList(gTasksTask.getOldfkTasksList());
            if (oldList != null) {
                api.deleteTask(oldList.getIdentifier(), gTasksTask.getIdentifier());
            }
            gTasksTask.setIdentifier(newTask.id);

            return true;
        } else {
            Log.d("PrileLia", "Move task " + gTasksTask.getName());
            // Move the task.
            try {
                // A null result counts as failure and keeps the moved flag for a later attempt. An
                // API error is logged but reported as success, so it is not retried.
                Task task =
                        api.moveTask(gTasksList.getIdentifier(),
                                gTasksTask.getIdentifier(), gTasksParentIdentifier,
                                previousTaskId);

                return task != null;
            } catch (TasksApiException e) {
                e.printStackTrace();
                DebugLog.logException(e);
                return true;
            }
        }
    }

    /**
     * Pushes one local change. It creates the task when there is no identifier yet, deletes it
     * when it is flagged deleted, and patches it otherwise. It always returns true, so failures
     * surface only as exceptions.
     */
    @Override
    public boolean uploadTask(final GTasksTask gTasksTask,
                              final GTasksList gTasksList, final Context context)
            throws JSONException, IOException, TaskNotFoundException {

        // Get the task's parent, if any.
        GTasksTask gTasksParent = null;
        if (gTasksTask.getParentId() != 0) {
            gTasksParent = gTasksList.getTaskWithPk(gTasksTask.getParentId());
        }

        // Find we need to create a new task.
        Task task = null;
        boolean created = false;
        if (gTasksTask.getIdentifier() == null) {
            // Preserve the old intent pk.
            String oldIntentPk = gTasksTask.getIntentPk();

            // The old intent pk is read before setIdentifier. Intents and task links are then
            // remapped from the old value to the one read after the identifier is set.
            DebugLog.log("Create task");
            task = api.createTask(gTasksList.getIdentifier(),
                    new Task(gTasksTask, gTasksParent));
            gTasksTask.setIdentifier(task.id);
            // Store the identifier without saving all details.
            List<String> params = new ArrayList<String>();
            params.add(task.id);
            params.add(String.valueOf(gTasksTask.getPk()));
            // Writes only the identifier column of this row, selected by pk, and leaves the other
            // stored columns as they are.
            DatabaseHelper.getInstance().executeSql("" +
                            "UPDATE GTasksTask SET " +
                            "identifier=? " +
                            "WHERE pk=?",
                    params);
            // Update intent.
            TaskIntents.updateIntentPk(oldIntentPk, gTasksTask.getIntentPk(), context);
            // Update task links.
            TaskLinkUpdater.updateLinks(oldIntentPk, gTasksTask.getIntentPk());
            created = true;
        } else if (gTasksTask.isDeleted()) {
            // Delete the task
            DebugLog.log("Delete task");
            api.deleteTask(gTasksList.getIdentifier(), gTasksTask.getIdentifier());
        } else {
            // The due date is read in GMT. The patch sends the title, the notes with embedded
            // objects, the due date and the completed flag.
            Date dueDate = gTasksTask.getDueDateAsDate(TimeZones.getTimeZone("gmt"));
            PatchTask patchTask = new PatchTask();
            patchTask.id = gTasksTask.getIdentifier();
            patchTask.title = gTasksTask.getName();
            patchTask.notes = gTasksTask.getNoteWithEmbeddedObjects();
            patchTask.setDueDate(dueDate);
            patchTask.setCompletedFlag(gTasksTask.isCompleted());
            // Changes to the task
            DebugLog.log("Update task");
            task = api.patchTask(gTasksList.getIdentifier(), patchTask);
        }

        // After a delete, task stays null, and a null patch result does the same, so neither moves
        // the task nor updates its sourcelist.
        if (task != null && !gTasksTask.isDeleted()) {
            // A newly created task only needs a move if it has a parent or a previous task.
            if (gTasksTask.isMoved() &&
                    !gTasksTask.isDeleted() &&
                    (!created ||
                            (gTasksTask.getParentId() != 0 ||
                                    gTasksTask.getPrevTaskPk() != 0))) {
                DebugLog.log("Move task");
                // Move the task.
                if (moveTask(gTasksTask, gTasksList)) {
                    // The sourcelist is recorded only after a successful move. Otherwise the moved
                    // flag stays set and the next upload tries again.
                    gTasksTask.clearMoved();
                    gTasksTask.setSourcelist(gTasksList.getIdentifier());
                }
            } else if (gTasksTask.getSourcelist() == null ||
                    !gTasksTask.getSourcelist().equals(gTasksList.getIdentifier())) {
                gTasksTask.setSourcelist(gTasksList.getIdentifier());
            }
        }

        return true;
    }

    @Override
    public Thread refreshList(final GTasksList gTasksList)
            throws JSONException, IOException {
        // Download the tasks for the updated list.
        Thread thread = new Thread(new DownloadListRunnable(this, gTasksList));
        // The download runs on a new thread. Callers can join the returned thread to wait for it.
        thread.start();
        return thread;
    }

    @Override
    public List<TaskListEntry> connectAccount(ContentResolver resolver, Context context,
                                              TasksAccount tasksAccount, boolean retrieveLists) throws Exception {
        Log.d("PrileLiaTasks", "Connect");

        // A stored username means password login. Otherwise token auth is used with false as its
        // last argument.
        if (!StringUtils.isEmpty(tasksAccount.getUsername())) {
            String username = tasksAccount.getUsername();
            String password = tasksAccount.getPassword(resolver);
            DebugLog.log("Tasks connect username/password");
            api.login(username, password);
        } else {
            DebugLog.log("Tasks connect token");
            api.refreshAuth(tasksAccount, resolver, false);
        }

        // Login errors above are not caught here. An AuthException while listing triggers
        // refreshAuth with true and one retry, and a second failure propagates.
        try {
            if (retrieveLists) {
                return fetchAccountLists(tasksAccount);
            }
        } catch (AuthException e) {
            DebugLog.logException(e);
            // Refresh the authentication and retry.
            e.printStackTrace();
            api.refreshAuth(tasksAccount, resolver, true);
            return fetchAccountLists(tasksAccount);
        }
        // Also returned when retrieveLists is false.
        return Collections.emptyList();
    }

    @Override
    public List<TaskListEntry> fetchAccountLists(TasksAccount tasksAccount) throws IOException {
        DebugLog.log("getModifiedListsByDownloadingLists");

        List<TaskListEntry> updatedLists = new ArrayList<TaskListEntry>();

        // A copy, so that matched lists can be removed from it. What remains afterwards are the
        // local lists the server no longer has.
        List<GTasksList> currentGTasksListList = new ArrayList<GTasksList>(tasksAccount.get_tasksManager().getAllTaskLists());

        List<TaskLists.TaskList> taskLists = api.retrieveTaskLists();
        // An empty server result leaves every local list in place.
        if (taskLists.size() > 0) {
            // New/changed task lists.
            for (TaskLists.TaskList taskList : taskLists) {
                boolean found = false;
                for (GTasksList currentGTasksList : currentGTasksListList) {
                    if (taskList.id.equals(currentGTasksList.getIdentifier())) {
                        found = true;
                        // Only add list if updated

                        if (currentGTasksList.getUpdated() == null ||
                                !StringUtils.equals(currentGTasksList.getUpdated(), taskList.updated)) {
                            // A list counts as updated when it has no stored timestamp or when
                            // StringUtils.equals rejects the stored value against the server's. New lists are
                            // always reported.
                            updatedLists.add(new TaskListEntry(currentGTasksList, taskList.updated));
                        }

                        // Don't update the display title if it has been edited locally.
                        if (!currentGTasksList.isModified() &&
                                !StringUtils.equals(currentGTasksList.getName(), taskList.title)) {
                            currentGTasksList.setDisplayName(taskList.title);
                        }
                        // The server title is stored as the name unless the list was renamed
                        // locally: that name is sent by the next list sync.
                        if (!currentGTasksList.isModified()) {
                            currentGTasksList.setName(taskList.title);
                        }
                        DatabaseHelper.getInstance().save(currentGTasksList);
                        // The break right after this removal ends the loop, so iteration does not
                        // continue over the changed list.
                        currentGTasksListList.remove(currentGTasksList);
                        // Continue with next task list.
                        break;
                    }
                }

                if (!found) {
                    GTasksList gTasksList =
                            new GTasksList(taskList.title, taskList.id,
                                    manager, tasksAccount.getPk(), taskList.updated);
                    DatabaseHelper.getInstance().save(gTasksList);
                    tasksAccount.get_tasksManager().addList(gTasksList);
                    updatedLists.add(new TaskListEntry(gTasksList, taskList.updated));
                }
            }

            // Task lists that were deleted on the server.
            for (GTasksList gTasksList : currentGTasksListList) {
                // Lists whose identifier StringUtils.isBlank accepts are kept.
                if (!StringUtils.isBlank(gTasksList.getIdentifier())) {
                    tasksAccount.get_tasksManager().getAllTaskLists().remove(gTasksList);
                    new TaskListDeleter().delete(gTasksList);
                    DatabaseHelper.getInstance().delete(gTasksList);
                }
            }

            // Removes tasks whose list row no longer exists, including the tasks of lists deleted
            // above.
            DatabaseHelper.getInstance().deleteWhere("fkTasksList NOT IN (SELECT pk FROM GTasksList)", GTasksTask.class);

            DebugLog.log("getModifiedListsByDownloadingLists finished");
        }
        return updatedLists;
    }

    @Override
    public boolean renameList(GTasksList gTasksList)
            throws JSONException, IOException, TaskNotFoundException {
        TaskLists.TaskList taskList =
                new TaskLists.TaskList(gTasksList.getName());
        taskList.id = gTasksList.getIdentifier();
        api.updateTaskList(taskList);

        return true;
    }

    @Override
    public boolean clearCompleted(List<GTasksList> gTasksLists) throws IOException {
        // Clear completed tasks.
        for (GTasksList gTasksList : gTasksLists) {
            // Only clears completed tasks on the server for each list. Nothing changes locally.
            api.clearCompleted(gTasksList.getIdentifier());
        }

        return true;
    }

    private static int compareByPosition(final Task o1, final Task o2) {
        // The order comes from comparing StringUtils.defaultString applied to each task's position.
        return StringUtils.defaultString(o1.position).compareTo(StringUtils.defaultString(o2.position));
    }

    @Override
    public boolean deleteList(GTasksList gTasksList) throws JSONException, IOException {
        api.deleteTaskList(gTasksList.getIdentifier());
        return true;
    }

    @Override
    public String createList(String listTitle, int order)
            throws JSONException, IOException {
        TaskLists.TaskList taskList =
                new TaskLists.TaskList(listTitle);
        taskList = api.createTaskList(taskList);
        return taskList.id;
    }

    @Override
    public void updateListSettings(GTasksList gTasksList, String username) throws IOException, TaskNotFoundException {
        api.undeleteTask(gTasksList.getIdentifier(), username);
    }

    @Override
    public boolean isConnected() {
        return api.isAuthenticated();
    }

    public List<Task> loadTasks(String identifier, boolean showDeleted) throws IOException {
        return api.retrieveTasks(identifier, null, showDeleted);
    }
}
