/*
 * Keeps an in-memory copy of one tasks account's lists and tasks, loaded from the local database,
 * and synchronizes it with a remote backend chosen at construction, either GoogleTasksSync or
 * GoogleTasksClient. Uploads run under uploadLock in a fixed order: the ListSyncer inner class
 * first creates or renames remote lists, then tasks flagged for upload are sent, then lists
 * flagged deleted are removed. Downloads refresh each list on backend threads and then reapply
 * recurrence to completed recurring tasks. After changes, the in-memory lists are rebuilt from the
 * database (clearAll) and listeners are told through the SyncContext. Day views read a lazily
 * built due-date map that invalidateCache discards.
 */
package app.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.prilelia.android.controller.BackgroundSync;
import com.prilelia.android.controller.SyncListener;
import com.prilelia.android.foundation.AppLog;
import com.prilelia.android.foundation.TasksApiException;
import com.prilelia.android.foundation.TaskUploadException;
import com.prilelia.android.foundation.DebugLog;
import com.prilelia.android.foundation.NetworkUtils;
import com.prilelia.android.foundation.AuthException;
import com.prilelia.android.model.ModelUtils;
import com.prilelia.android.model.ParsedRecurrence;
import com.prilelia.android.model.TaskList;
import com.prilelia.android.model.TasksAccount;
import com.prilelia.android.model.googleTasks.GTasksList;
import com.prilelia.android.model.googleTasks.GTasksTask;
import com.prilelia.android.model.Task;
import com.prilelia.android.model.Entity;
import com.prilelia.android.persistency.gtasks.model.Tasks;
import com.prilelia.android.persistency.Settings;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.android.persistency.tasks.GoogleTasksManagerRunUploadThreadJob;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.android.persistency.ExceptionStore;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.androidtrial.R;

import sync.SyncOptions;
import sync.SyncContext;
import org.apache.commons.lang3.StringUtils;
import tasks.GoogleTasksSync;
import tasks.TaskNotFoundException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonParseException;
import org.json.JSONException;

public class GoogleTasksManager implements TasksManager {

    /**
     * The account's non-deleted lists in sortpos order, each holding its tasks. loadFromDatabase
     * replaces the whole list object rather than editing it.
     */
    protected List<GTasksList> lists;

    private boolean dirty;

    protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    // Key under which tasks without a due date are grouped
    private static final Date EPOCH_DATE = new Date(1);

    /**
     * Serializes uploadChanges so two uploads for this manager never interleave their list, task
     * and delete passes.
     */
    protected final Object uploadLock = new Object();

    /**
     * Cache of tasks keyed by due date; null means it must be rebuilt on the next getTasksForDay
     * call.
     */
    private Map<Date, List<Task>> tasksByDate = null;

    /**
     * Open recurring tasks, rebuilt together with tasksByDate. It is read only after tasksByDate
     * has been filled, so it is never null at that point.
     */
    private List<GTasksTask> recurringTasks = null;

    protected TasksAccount account;

    protected SyncContext notifier;

    /**
     * Chooses the backend in the constructor: GoogleTasksSync when true, GoogleTasksClient
     * otherwise.
     */
    private boolean newSync;

    private TasksService syncBackend;

    public GoogleTasksManager(SyncContext notifier, boolean newSync, TasksAccount account) {
        this.notifier = notifier;
        this.newSync = newSync;
        this.account = account;
        // Needs account to be set first, because the database queries filter on its pk.
        loadFromDatabase();
        syncBackend = newSync ? new GoogleTasksSync(this) : new GoogleTasksClient(this);
    }

    /**
     * Buckets every task of the visible lists by due date. For example, two tasks due on the same
     * day share one list under that Date, and tasks with no due date go under EPOCH_DATE. Keys are
     * looked up by Date equality, so callers must pass exactly the value getDueDateAsDate produces
     * for that day.
     */
    private Map<Date, List<Task>> groupTasksByDueDate(final TimeZone timeZone) {
        final Map<Date, List<Task>> result = new HashMap<Date, List<Task>>();
        forEachTask(new GoogleTasksManager.TaskVisitor() {
            @Override
            public void visit(GTasksTask task) {

                Date dueDate = task.getDueDateAsDate(timeZone);
                Date dueDateDate = dueDate == null ? EPOCH_DATE : dueDate;

                List<Task> tasks = result.get(dueDateDate);
                if (tasks == null) {
                    tasks = new ArrayList<Task>();
                    result.put(dueDateDate, tasks);
                }
                tasks.add(task);
            }
        });
        return result;
    }

    /**
     * Collects tasks that are recurring and not completed. getTasksForDay uses them to add
     * occurrences on later days.
     */
    private List<GTasksTask> collectRecurringTasks() {
        final List<GTasksTask> result = new ArrayList<GTasksTask>();
        forEachTask(task -> addIfRecurringOpen(result, task));
        return result;
    }

    /**
     * Linear search in the given list rather than in the lists field, so loadFromDatabase can use
     * it before the field is replaced. Returns null when there is no match.
     */
    private GTasksList findListByPk(int pk, List<GTasksList> lists) {
        for (GTasksList list : lists) {
            if (list.getPk() == pk) {
                return list;
            }
        }
        return null;
    }

    /**
     * Tasks without a due date are skipped before getDueDateAsDate is called. The comparison is
     * strict, so a task due exactly at date is left out.
     */
    private static void addIfDueAfter(TimeZone timeZone, Date date, List<Task> result, GTasksTask task) {
        if (task.getDueDate() != null && task.getDueDateAsDate(timeZone).after(date)) {
            result.add(task);
        }
    }

    /**
     * Blocks one executor worker until the backend's refresh thread ends. Only then does it stamp
     * the list with the entry's title and save it. With no entry, meaning all lists were
     * requested, nothing is saved here.
     */
    private static void waitAndSaveList(Thread thread, TaskListEntry listEntry, GTasksList list) {
        try {
            thread.join();
            if (listEntry != null) {
                list.setUpdated(listEntry.title);
                DatabaseHelper.getInstance().save(list);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            AppLog.logError(e);
        }
    }

    public interface TaskVisitor {
        void visit(GTasksTask task);
    }

    /**
     * Copies both the list of lists and each task list before iterating, so a visitor may add,
     * remove or move tasks without breaking the loop. Hidden lists are skipped.
     */
    public void forEachTask(GoogleTasksManager.TaskVisitor visitor) {
        List<GTasksList> allTaskLists = new ArrayList<GTasksList>(lists);
        for (GTasksList list : allTaskLists) {
            if (!list.isHidden()) {
                List<GTasksTask> tasks = new ArrayList<GTasksTask>(list.get_tasks());
                for (GTasksTask task : tasks) {
                    visitor.visit(task);
                }
            }
        }
    }

    /**
     * Only the GoogleTasksSync backend can load raw remote tasks. With the other backend the
     * result is an empty list, not an error.
     */
    public List<Tasks.Task> fetchRemoteTasks(GTasksList list) throws IOException {
        if (syncBackend instanceof GoogleTasksSync) {
            return ((GoogleTasksSync) syncBackend).loadTasks(list.getIdentifier(), true);
        }
        return new ArrayList<Tasks.Task>();
    }

    /**
     * A null taskLists means every list is refreshed. Otherwise only lists whose pk appears in an
     * entry are refreshed.
     */
    public void loadAllTasks(final SyncOptions options, ContentResolver contentResolver, Context context, List<TaskListEntry> taskLists, SyncListener syncListener) throws Exception {

        AppLog.logMessage("Loading tasks of " + (taskLists != null ? String.valueOf(taskLists.size()) : "All") + " lists");

        Map<Integer, TaskListEntry> tasklistMap = null;
        if (taskLists != null) {
            tasklistMap = new HashMap<Integer, TaskListEntry>(taskLists.size());
            for (TaskListEntry taskListEntry : taskLists) {
                tasklistMap.put(taskListEntry.taskList.getPk(), taskListEntry);
            }
        }

        List<GTasksList> allLists = new ArrayList<GTasksList>(lists);
        if (allLists.size() > 0) {
            // Two workers wait on the refresh threads; the refreshes themselves run on the threads
            // returned by refreshList.
            ExecutorService executor = Executors.newFixedThreadPool(2);
            for (GTasksList list : allLists) {
                DebugLog.log("Tasks: loading list " + list.getName() + " started");

                if (tasklistMap != null && !tasklistMap.keySet().contains(list.getPk())) {
                    continue;
                }

                if (syncListener != null) {
                    syncListener.showProgress(context.getString(R.string.synctasks) +
                            ": " + context.getString(R.string.tasklist) + " " + list.getName());
                }
                final TaskListEntry taskListEntry =
                        tasklistMap != null ? tasklistMap.get(list.getPk()) : null;
                Thread thread = syncBackend.refreshList(list);
                // The thread and the entry are captured per iteration, so each worker saves its
                // own list.
                executor.submit(() -> waitAndSaveList(thread, taskListEntry, list));
            }
            try {
                executor.shutdown();
                // Waits up to 60 minutes for all waits and saves to end. Timing out does not stop
                // the threads; the method just continues.
                executor.awaitTermination(60, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                e.printStackTrace();
                AppLog.logError(e);
            }
        }

        DebugLog.log("Tasks: loading lists finished");

        Log.d("PrileLia", "loadAllTasks finished loading lists");
        AppLog.logMessage("loadAllTasks finished loading lists");

        // Downloaded tasks change due dates, so the day map is discarded before anything reads it
        // again.
        invalidateCache();

        if (Preferences.getBoolean("tasksrecafterdownload", true)) {
            forEachTask(new GoogleTasksManager.TaskVisitor() {

                @Override
                public void visit(GTasksTask task) {
                    // For a completed recurring task, setCompletedAndCheckRecurrence may move it
                    // to its next occurrence. When it reports false, the upload flag is put back
                    // to what it was before the call, so a task that did not change is not sent
                    // again.
                    if (task.isRecurring() && task.isCompleted()) {
                        boolean needsUpload = task.isNeedsUpload();
                        if (!task.setCompletedAndCheckRecurrence(true, options)) {
                            task.setNeedsUpload(needsUpload);
                        }
                        DatabaseHelper.getInstance().save(task);
                    }
                }

            });
            // The recurrence pass may have flagged tasks for upload, so an upload job is queued
            // right away.
            scheduleUpload(contentResolver, context, options.getTimeZone());
            notifier.notifyChanged(context);
        }
        Log.d("PrileLia", "loadAllTasks finished");
        AppLog.logMessage("loadAllTasks finished");
    }

    /**
     * Synchronized with ListSyncer.syncLists and the deleted-list pass, which also lock this
     * manager, so lists is never swapped while they iterate it.
     */
    protected synchronized void loadFromDatabase() {
        List<GTasksList> lists = DatabaseHelper.getInstance().query(GTasksList.class,
                "deleted=0 AND fkAccount=? ORDER BY sortpos ASC", new String[]{"" + account.getPk()});
        for (GTasksList gtasklist : lists) {
            gtasklist.set_googleTasksManager(this);
        }
        // Publishing the new, still empty lists early drops the references to the previous lists
        // and their tasks. That lets them be collected before the task query loads a second copy.
        if (Preferences.getBoolean("tasksoutofmemoryworkaround", false)) {
            this.lists = lists;
            invalidateCache();
            System.gc();
        }

        List<GTasksTask> tasks = DatabaseHelper.getInstance().query(GTasksTask.class,
                "deleted=0 AND fkTasksList IN (SELECT pk FROM GTasksList WHERE deleted=0 AND fkAccount=?)",
                new String[]{"" + account.getPk()});
        for (GTasksTask gtask : tasks) {
            GTasksList list = findListByPk(gtask.getFkTasksList(), lists);
            // Tasks whose list is not among the loaded lists are dropped from memory; they stay in
            // the database.
            if (list != null && list.getFkAccount() == account.getPk()) {
                list.addTask(gtask);
            }
        }

        for (GTasksList list : lists) {
            // Tasks are added in query order, so each list is reordered afterwards by following
            // its prev-task links.
            list.orderTasksAccordingToPrevIds();
        }
        // Assigned only after tasks are attached and ordered, so readers of lists never see a
        // half-filled list unless the workaround above is on.
        this.lists = lists;
        invalidateCache();
    }

    /**
     * When the in-memory task has no identifier but its saved row has one, the saved identifier is
     * copied over. This keeps the link to the remote task when the object is saved again. Tasks
     * with pk 0 or less have no saved row and are left alone.
     */
    protected void restoreIdentifier(GTasksTask task) {
        if (task.getPk() > 0) {
            List<? extends Entity> prevTasks = DatabaseHelper.getInstance().query(GTasksTask.class,
                    "pk=" + task.getPk());
            if (prevTasks.size() > 0) {
                GTasksTask prevTask = (GTasksTask) prevTasks.get(0);
                if (prevTask.getIdentifier() != null && task.getIdentifier() == null) {
                    task.setIdentifier(prevTask.getIdentifier());
                }
            }
        }
    }

    @Override
    public GTasksList getTaskList(int pk) {
        for (GTasksList list : lists) {
            if (list.getPk() == pk) {
                return list;
            }
        }
        return null;
    }

    @Override
    public List<TaskListEntry> downloadListsOfAccount(TasksAccount account, ContentResolver contentResolver, Context context) throws IOException {

        // Pending local list changes are pushed before fetching. Failures there are only logged,
        // so the fetch below still runs.
        try {
            new ListSyncer(contentResolver, context, account).syncLists();
        } catch (Exception e) {
            DebugLog.logException(e);
            e.printStackTrace();
        }

        return syncBackend.fetchAccountLists(account);
    }


    @Override
    public void syncTasks(ContentResolver contentResolver, Context context, ExceptionStore eventStore, List<TaskListEntry> taskLists, boolean button, SyncListener syncListener) throws Exception {
        // A button press always syncs. Otherwise the sync is skipped only when the synconlywifi
        // preference is on and wifi is not connected.
        if (button || !Preferences.getBoolean("synconlywifi", false) || NetworkUtils.isWifiConnected(context)) {
            if (syncListener != null) {
                syncListener.showProgress(context.getString(R.string.synctasks) + ": " + context.getString(R.string.uploadingchanges));
            }
            // Local changes go up before the download, so a refresh does not overwrite edits that
            // were never sent.
            uploadChanges(contentResolver, context, account, button, eventStore.getTimeZone(), false);
            // The exception store is passed on as the SyncOptions for recurrence handling.
            loadAllTasks(eventStore, contentResolver, context, taskLists, syncListener);
        }
    }

    @Override
    public void uploadChanges(ContentResolver contentResolver, Context context, TasksAccount account, boolean button, TimeZone timeZone, boolean cover) throws Exception, JSONException {
        synchronized (uploadLock) {
            if (button || !Preferences.getBoolean("synconlywifi", false) || NetworkUtils.isWifiConnected(context)) {
                DebugLog.log("Tasks: upload lists started");
                // Lists are created or renamed first, so tasks in a new list can be uploaded with
                // the list's fresh identifier.
                ListSyncer listSyncer = new ListSyncer(contentResolver, context, account).syncLists();
                if (listSyncer.isAborted()) {
                    return;
                }
                boolean changed = listSyncer.hasChanges();
                // Records whether ListSyncer already tried to connect, so the loops below do not
                // reconnect again.
                boolean connected = listSyncer.hasConnectAttempted();

                final List<GTasksTask> modifiedTasks = new ArrayList<GTasksTask>();

                forEachAccountTask(account, new GoogleTasksManager.TaskVisitor() {
                    @Override
                    public void visit(GTasksTask task) {
                        if (task.isNeedsUpload()) {
                            modifiedTasks.add(task);
                        }
                    }
                });
                Log.d("PrileLiaTest", "modified tasks: " + modifiedTasks.size());

                // Deleted tasks are not held in memory, because loadFromDatabase loads only
                // deleted=0. They are read straight from the database so their deletion is
                // uploaded too.
                modifiedTasks.addAll(DatabaseHelper.getInstance().query(GTasksTask.class,
                        "deleted=1 AND needsUpload=1 AND fkTasksList IN (SELECT pk FROM GTasksList WHERE fkAccount=?)",
                        new String[]{"" + account.getPk()}));

                changed |= !modifiedTasks.isEmpty();

                DebugLog.log("Tasks: upload changed tasks started");

                for (GTasksTask gtask : modifiedTasks) {
                    // Each task gets up to 3 tries. A try counts as done only when the saved row's
                    // lastmodified still equals the value read before the upload, which means the
                    // task was not changed while it was being sent. If it was changed, the loop
                    // uploads again. After three mismatches the flag stays set for a later run.
                    for (int attempt = 0; attempt < 3; attempt++) {
                        String prevLastmodified = gtask.getLastmodified();
                        try {
                            if (!connected && !syncBackend.isConnected()) {
                                DebugLog.log("Tasks: connect");
                                // The button argument is the inverse of cover here, while list
                                // deletion and ListSyncer always pass true.
                                reconnect(contentResolver, context, account, !cover);
                                connected = true;
                                if (!syncBackend.isConnected()) {
                                    // Still not connected after a reconnect attempt: the whole
                                    // upload stops, and the remaining flags stay set for the next
                                    // run.
                                    return;
                                }
                                connected = true;
                            }

                            GTasksList list = getTaskList(gtask.getFkTasksList());
                            // A task whose list is no longer loaded is not uploaded. It still
                            // reaches the check below and may have its flag cleared.
                            if (list != null) {
                                DebugLog.log("Tasks: upload: " + gtask.getName());
                                syncBackend.uploadTask(gtask, list, context);
                            }
                        } catch (TaskNotFoundException e) {
                            e.printStackTrace();
                        } catch (TasksApiException e) {
                            // Any other API error aborts the whole upload and reports which task
                            // failed.
                            throw new TaskUploadException(gtask, e.getMessage());
                        }

                        GTasksTask gtaskDatabase =
                                DatabaseHelper.getInstance().loadByPk(gtask.getPk(),
                                        GTasksTask.class);

                        if (StringUtils.equals(gtaskDatabase.getLastmodified(), prevLastmodified)) {
                            gtask.setNeedsUpload(false);
                            DatabaseHelper.getInstance().save(gtask);
                            break;
                        }
                    }
                }

                DebugLog.log("Tasks: deleting task lists started");
                // Locks the manager so the list set cannot be reloaded while deleted lists are
                // removed.
                synchronized (this) {
                    List<GTasksList> deletedLists = DatabaseHelper.getInstance().query(GTasksList.class, "deleted=1 AND fkAccount=?", new String[]{"" + account.getPk()});
                    changed |= !deletedLists.isEmpty();
                    for (GTasksList list : deletedLists) {
                        try {
                            if (!connected && !syncBackend.isConnected()) {
                                reconnect(contentResolver, context, account, true);
                                connected = true;
                                if (!syncBackend.isConnected()) {
                                    return;
                                }
                                connected = true;
                            }
                            // A list that never got an identifier was never created remotely, so
                            // it is removed only locally. A remote list is removed locally only
                            // when deleteList reports success; otherwise it stays flagged for the
                            // next run.
                            if (list.getIdentifier() == null || syncBackend.deleteList(list)) {
                                DatabaseHelper.getInstance().delete(list);
                                DatabaseHelper.getInstance().deleteWhere("fkTasksList=" + list.getPk(), GTasksTask.class);
                            }
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                            DatabaseHelper.getInstance().delete(list);
                            DatabaseHelper.getInstance().deleteWhere("fkTasksList=" + list.getPk(), GTasksTask.class);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            DatabaseHelper.getInstance().delete(list);
                            DatabaseHelper.getInstance().deleteWhere("fkTasksList=" + list.getPk(), GTasksTask.class);
                        }
                    }
                }

                DebugLog.log("Tasks: upload finished");

                if (changed) {
                    // Reloads the lists and tasks from the database, so memory reflects
                    // identifiers, flags and deletions written during the upload.
                    clearAll();
                    notifier.notifyChanged(context);
                }
            }
        }
    }


    @Override
    public List<Task> getTasksDueAfter(Date date, TimeZone timeZone) {
        List<Task> result = new ArrayList<Task>();
        // Completed tasks are included too; only tasks with a due date strictly after date are
        // kept.
        forEachTask(task -> addIfDueAfter(timeZone, date, result, task));
        return result;
    }

    public void invalidateAll() {
        invalidateCache();
    }

    public SyncContext getNotifier() {
        return notifier;
    }

    public boolean isNewSync() {
        return newSync;
    }

    /**
     * The new name is set locally before the remote call, so it stays in place even if the call
     * throws.
     */
    public void renameList(GTasksList list, String newName) throws JSONException, IOException, TaskNotFoundException {
        list.setName(newName);
        syncBackend.renameList(list);
    }

    @Override
    public int countTasksToUpload() {
        // A one-element array lets the anonymous visitor add to a count that lives in this method.
        final int[] count = {0};
        forEachTask(new GoogleTasksManager.TaskVisitor() {
            @Override
            public void visit(GTasksTask task) {
                if (task.isNeedsUpload()) {
                    count[0] += 1;
                }
            }
        });
        return count[0];
    }

    /**
     * Removes completed tasks. If tasksclearcompaction is 1, they are flagged deleted and
     * uploaded, and the result is true if the upload threw nothing. Otherwise non-local accounts
     * need a connection and a successful clearCompleted before completed tasks are removed locally. A
     * null taskList means all lists.
     */
    @Override
    public boolean clearCompleted(ContentResolver contentResolver, Context context, TaskList taskList) {
        Log.d("PrileLia", "Clear completed");

        boolean result = false;

        // Action 1 deletes through the normal upload path; any other value clears directly on the
        // backend.
        if (Preferences.getInteger("tasksclearcompaction", 0).intValue() == 1) {
            List<GTasksList> lists = taskList == null ? getAllTaskLists() : ModelUtils.toList((GTasksList) taskList);

            for (GTasksList list : lists) {
                for (GTasksTask task : list.get_tasks()) {
                    if (task.isCompleted()) {
                        task.setDeleted(true);
                        task.setNeedsUpload(true);
                        DatabaseHelper.getInstance().save(task);
                    }
                }
            }

            try {
                // Errors from the upload are swallowed, leaving result false, while the tasks stay
                // flagged for upload.
                uploadChanges(contentResolver, context, account, false, BackgroundSync.getCalendarData(context).getTimeZone(), false);
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Local accounts have no server, so for them the clear counts as successful
                // without any backend call.
                boolean remote = account.getAccountType() != TasksAccount.AccountType.LOCAL;
                if (!syncBackend.isConnected() && remote) {
                    reconnect(contentResolver, context, account, true);
                }
                List<GTasksList> lists = taskList == null ? getAllTaskLists() : ModelUtils.toList((GTasksList) taskList);

                if (syncBackend.isConnected() || !remote) {
                    result = !remote || syncBackend.clearCompleted(lists);
                    if (result) {
                        for (GTasksList list : lists) {
                            Iterator<GTasksTask> iterator = list.get_tasks().iterator();
                            while (iterator.hasNext()) {
                                GTasksTask task = iterator.next();
                                if (task.isCompleted()) {
                                    // Removing through the iterator keeps the loop valid while
                                    // completed tasks are removed from the live task list.
                                    iterator.remove();
                                    DatabaseHelper.getInstance().delete(task);
                                }
                            }
                        }
                        // Removed tasks leave gaps in the prev-task chain, so the remaining tasks
                        // are relinked before the lists are reloaded.
                        renumberTasks();
                        clearAll();
                    }
                } else {
                    Log.d("PrileLia", "Clear completed: not connected");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d("PrileLia", "Clear completed result=" + result);
        return result;
    }

    /**
     * Delegates to the calendar data, which decides whether date is an occurrence of the parsed
     * recurrence that starts at dueDate.
     */
    private boolean isOccurrenceInRange(Date date, CalendarData data, ParsedRecurrence parsedRecurrence, Date dueDate) {
        return data.matchesRecurrence(date, dueDate, parsedRecurrence);
    }

    private static void addIfRecurringOpen(List<GTasksTask> result, GTasksTask task) {
        if (!task.isCompleted() && task.isRecurring()) {
            result.add(task);
        }
    }

    @Override
    public List<? extends Task> getTasksForDay(Date date, TimeZone timeZone, CalendarData calendarData) {
        // A null date asks for the tasks without a due date, which are stored under EPOCH_DATE.
        if (date == null) {
            date = EPOCH_DATE;
        }

        Map<Date, List<Task>> tasksByDate = this.tasksByDate;
        if (tasksByDate == null) {

            // The map is built with the time zone passed on the first call after invalidation, and
            // then reused until invalidateCache.
            tasksByDate = groupTasksByDueDate(timeZone);
            List<GTasksTask> recurrentTasks = collectRecurringTasks();

            this.tasksByDate = tasksByDate;
            this.recurringTasks = recurrentTasks;
        }
        List<Task> result = tasksByDate.get(date);
        // A day with no tasks gets a new empty list, so callers never receive null.
        if (result == null) {
            result = new ArrayList<Task>();
        }

        if (Settings.showRecurringTaskOccurrences) {
            List<GTasksTask> recurrentTasks = recurringTasks;
            if (recurrentTasks.size() > 0) {
                // Copies the cached bucket before adding occurrences, so the cached list for that
                // day is not changed.
                result = new ArrayList<Task>(result);

                for (GTasksTask task : recurrentTasks) {
                    Date dueDate = task.getDueDateAsDate(timeZone);
                    // Only days strictly after the due date get an occurrence, because the due
                    // date's own bucket already holds the task. Tasks without a due date are
                    // skipped.
                    if (dueDate != null &&
                            date.after(dueDate) &&
                            isOccurrenceInRange(date, calendarData, task.parseIntoRecurrenceFromNotes(calendarData), dueDate)) {
                        result.add(task);
                    }
                }

            }
        }

        return result;
    }

    @Override
    public void renumberTasks() {
        // Rebuilds each list's prev-task chain from its current order. The first task points to 0
        // and each later task to the pk of the one before it. For example, tasks with pk 7, 3, 9
        // get prev links 0, 7, 3.
        for (Iterator<GTasksList> iterator = this.lists.iterator(); iterator.hasNext(); ) {

            GTasksList list = iterator.next();
            // Locks the task list so another thread holding the same lock cannot reorder it during
            // the pass.
            synchronized (list.get_tasks()) {
                int previd = 0;
                for (GTasksTask task : list.get_tasks()) {
                    // Only tasks whose list or predecessor is wrong are changed and saved.
                    if (!(task.getFkTasksList() == list.getPk() && task.getPrevTaskPk() == previd)) {
                        task.setFkTasksList(list.getPk(), list);
                        task.setPrevTaskPk(previd);
                        // Whether the new order is uploaded depends on the account supporting
                        // reordering; a task with unsent changes stays marked for upload.
                        task.setNeedsUpload(task.isNeedsUpload() || this.account.isSupportsReordering());
                        DatabaseHelper.getInstance().save(task);
                    }
                    previd = task.getPk();
                }
            }

        }
    }

    @Override
    public GTasksList findListOfTask(Task task) {
        // Compares by identity, so only the exact object held in a list is found, including tasks
        // in hidden lists.
        List<GTasksList> taskLists = getAllTaskLists();
        for (GTasksList list : taskLists) {
            List<GTasksTask> tasks = list.get_tasks();
            for (GTasksTask gtasksTask : tasks) {
                if (gtasksTask == task) {
                    return list;
                }
            }
        }
        return null;
    }

    @Override
    public GTasksTask getTaskByPk(int pk) {
        final List<GTasksTask> result = new ArrayList<GTasksTask>();
        forEachTask(new GoogleTasksManager.TaskVisitor() {
            @Override
            public void visit(GTasksTask task) {
                if (task.getPk() == pk) {
                    result.add(task);
                }
            }
        });
        if (result.size() > 0) {
            return result.get(0);
        }
        return null;
    }

    /**
     * The list goes after every other list (positions run over all accounts) and is saved.
     */
    @Override
    public void addList(GTasksList list) {
        List<GTasksList> last = DatabaseHelper.getInstance().query(GTasksList.class, "pk<>? ORDER BY sortpos DESC LIMIT 1", "" + list.getPk());
        // For example, if the highest sortpos among other lists is 4, the new list gets 5; with no
        // other lists it gets 0.
        list.setSortpos(last.isEmpty() ? 0 : last.get(0).getSortpos() + 1);
        DatabaseHelper.getInstance().save(list);
        list.set_googleTasksManager(this);
        lists.add(list);
        notifier.notifyListsChanged();
    }

    @Override
    public void clearAll() {
        // Discards every in-memory change that was not saved, because the lists are rebuilt from
        // the database.
        loadFromDatabase();
    }

    @Override
    public void forEachAccountTask(TasksAccount account, GoogleTasksManager.TaskVisitor visitor) {
        for (GTasksList list : lists) {
            if (list.getFkAccount() == account.getPk() && (!list.isHidden())) {
                List<GTasksTask> tasks = new ArrayList<GTasksTask>(list.get_tasks());
                for (GTasksTask task : tasks) {
                    visitor.visit(task);
                }
            }
        }
    }

    @Override
    public GTasksTask getTaskByIdentifier(final String identifier) {
        // An empty or null identifier returns null at once; otherwise tasks without an identifier
        // could be matched.
        if (StringUtils.isEmpty(identifier)) {
            return null;
        }
        final List<GTasksTask> result = new ArrayList<GTasksTask>();
        forEachTask(new GoogleTasksManager.TaskVisitor() {
            @Override
            public void visit(GTasksTask task) {
                if (StringUtils.equals(task.getIdentifier(), identifier)) {
                    result.add(task);
                }
            }
        });
        if (result.size() > 0) {
            return result.get(0);
        }
        return null;
    }

    @Override
    public void scheduleUpload(ContentResolver contentResolver, Context context, TimeZone timeZone) {
        // With the uploadimmediately preference off, changes wait for the next full sync.
        if (Preferences.getBoolean("uploadimmediately", true)) {
            Intent intent = new Intent();
            intent.putExtra("taskAccontPk", this.account.getPk());
            // Passes the account pk to the job so it can find this account's manager; 10 is the
            // job id.
            JobIntentService.enqueueWork(context, GoogleTasksManagerRunUploadThreadJob.class, 10, intent);
        }
    }

    @Override
    public List<TaskListEntry> downloadLists(ContentResolver contentResolver, Context context) throws Exception {
        try {
            return syncBackend.connectAccount(contentResolver, context, account, true);
        } catch (AuthException e) {
            e.printStackTrace();
            // The caught exception is replaced by one that carries this manager's account, so
            // callers know which account needs to sign in again.
            throw new AuthException(this.account);
        }
    }

    @Override
    public void deleteList(TaskList list) {
        // Only marks the list. The remote delete and removal of the row happen in the deleted-list
        // pass of uploadChanges.
        list.setDeleted(true);
        list.setModified(true);
        DatabaseHelper.getInstance().save(list);
        this.lists.remove(list);
    }

    @Override
    public void moveTask(GTasksTask task, GTasksList list) {
        // Attaches the task to the target list, then restores any identifier the saved row still
        // has before saving.
        task.setFkTasksList(list.getPk(), list);
        restoreIdentifier(task);
        DatabaseHelper.getInstance().save(task);
        dirty = true;
        // An open task under completed parents reopens those parents, walking up at most 20
        // levels. The walk stops at the first parent that is already open.
        if (!task.isCompleted()) {
            int i = 0;
            for (int parentId = task.getParentId(); i < 20 && parentId > 0; parentId = task.getParentId()) {
                task = list.getTaskWithPk(parentId);
                if (!task.isCompleted()) {
                    break;
                }
                task.setCompleted(false);
                task.setNeedsUpload(true);
                DatabaseHelper.getInstance().save(task);
                i++;
            }
        }
        // When the original task was completed, task still refers to it at this point: the walk
        // above runs only for open tasks and leaves task on an open parent. Every open child is
        // then completed as well.
        if (task.isCompleted()) {
            for (GTasksTask childTask : list.getArrayWithChildrenOf(task)) {
                if (!childTask.isCompleted()) {
                    childTask.setCompleted(true);
                    childTask.setNeedsUpload(true);
                    DatabaseHelper.getInstance().save(childTask);
                }
            }
        }
    }

    @Override
    public boolean isConnected() {
        return syncBackend.isConnected();
    }

    @Override
    public List<GTasksList> getAllTaskLists() {
        return lists;
    }

    @Override
    public List<Task> getOverdueTasks(Date date, TimeZone timeZone) {
        final List<Task> result = new ArrayList<Task>();
        forEachTask(new GoogleTasksManager.TaskVisitor() {
            @Override
            public void visit(GTasksTask task) {
                if (!task.isCompleted() && task.getDueDate() != null && task.getDueDateAsDate(timeZone).before(date)) {
                    result.add(task);
                }
            }

        });
        return result;
    }

    @Override
    public void reconnect(ContentResolver contentResolver, Context context, TasksAccount account, boolean button) throws Exception {
        syncBackend.connectAccount(contentResolver, context, account, button);
        notifier.notifyListsChanged();
        invalidateCache();
    }

    @Override
    public void invalidateCache() {
        this.tasksByDate = null;
    }

    @Override
    public void updatePrevTaskLink(GTasksTask task, GTasksTask prev, List<GTasksTask> tasks) {
        if (account.getAccountType() == TasksAccount.AccountType.GOOGLE_TASKS_NEW) {
            prev.setPrevTaskPk(tasks.get(tasks.size() - 1).getPk());
            prev.setOldPrevTaskPk(prev.getPrevTaskPk());
        }
    }

    /**
     * Pushes list creation and renames for one account and records what happened. The caller reads
     * those results after syncLists returns: whether anything changed, whether a connect was
     * attempted, and whether it aborted.
     */
    private class ListSyncer {
        private ContentResolver contentResolver;
        private Context context;
        private TasksAccount account;
        private boolean changed;
        private boolean connected;
        private boolean aborted;

        public ListSyncer(ContentResolver contentResolver, Context context, TasksAccount account) {
            this.contentResolver = contentResolver;
            this.context = context;
            this.account = account;
        }

        public ListSyncer syncLists() throws Exception {
            // Holds the manager lock so loadFromDatabase cannot replace lists during the loop.
            synchronized (GoogleTasksManager.this) {
                for (GTasksList list : GoogleTasksManager.this.lists) {
                    if (list.getFkAccount() == account.getPk()) {
                        // A list without an identifier exists only locally. It is created
                        // remotely, with the current number of lists as its position argument, and
                        // the identifier returned is stored.
                        if (StringUtils.isEmpty(list.getIdentifier())) {
                            // Connects at most once per run; if the backend is still not connected
                            // afterwards, the run aborts and the rest of the lists are not
                            // handled.
                            if (!connected && !syncBackend.isConnected()) {
                                reconnect(contentResolver, context, account, true);
                                connected = true;
                                if (!syncBackend.isConnected()) {
                                    aborted = true;
                                    return this;
                                }
                            }
                            list.setIdentifier(syncBackend.createList(list.getName(), lists.size()));
                            list.setModified(false);
                            DatabaseHelper.getInstance().save(list);
                            changed = true;
                        } else if (list.isModified()) {
                            // Stays true when the list was not found on the server
                            boolean renamed = true;
                            try {
                                if (!connected && !syncBackend.isConnected()) {
                                    reconnect(contentResolver, context, account, true);
                                    connected = true;
                                    if (!syncBackend.isConnected()) {
                                        aborted = true;
                                        return this;
                                    }
                                }
                                changed = true;
                                // The backend's answer decides whether the modified flag is
                                // cleared. A false answer keeps the list flagged for the next run.
                                renamed = syncBackend.renameList(list);
                            } catch (TaskNotFoundException e) {
                                e.printStackTrace();
                            }
                            if (renamed) {
                                list.setModified(false);
                                DatabaseHelper.getInstance().save(list);
                            }
                        }
                    }
                }
            }
            aborted = false;
            return this;
        }

        public boolean hasChanges() {
            return changed;
        }

        boolean isAborted() {
            return aborted;
        }

        public boolean hasConnectAttempted() {
            return connected;
        }

    }

}
