/*
 * Keeps the task lists and tasks of one CalDAV account in step between the local database and the
 * server, with every server call made through one CaldavClient. downloadLists fetches the server's
 * lists, merges them with the local ones (creating, dropping or updating) and returns entries of
 * the kind loadAllTasks takes; loadAllTasks then replaces each list's non-pending tasks with the
 * downloaded ones and rebuilds the parent and child order. uploadChanges pushes new lists, flagged
 * tasks and deletions, and clearCompleted only flags task trees as deleted so that a later upload
 * sends them. The inherited in-memory lists are read under synchronized(this), and uploadLock
 * keeps two uploads from running at once.
 */
package app.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.prilelia.android.controller.SyncListener;
import com.prilelia.android.controller.UrlConverter;
import com.prilelia.android.controller.tasks.CaldavClient;
import com.prilelia.android.foundation.DebugLog;
import com.prilelia.android.foundation.ListMerger;
import com.prilelia.android.foundation.NetworkUtils;
import com.prilelia.android.model.TaskList;
import com.prilelia.android.model.TasksAccount;
import com.prilelia.android.model.googleTasks.GTasksList;
import com.prilelia.android.model.googleTasks.GTasksTask;
import com.prilelia.android.model.googleTasks.GTasksTaskLink;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.androidtrial.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.HttpException;
import org.json.JSONException;

import org.apache.commons.lang3.StringUtils;
import tasks.TaskNotFoundException;

public class CalDavTaskSync extends GoogleTasksManager {
    /**
     * Built once in the constructor from the account's credentials and converted URL; every server
     * call in this class goes through it.
     */
    private CaldavClient caldavClient;

    public CalDavTaskSync(sync.SyncContext syncContext, TasksAccount taskAccount, ContentResolver resolver, CalendarData calendarData) {
        super(syncContext, false, taskAccount);
        String url = UrlConverter.INSTANCE.convert(taskAccount.getUrl());
        caldavClient = new CaldavClient(taskAccount.getUsername(), taskAccount.getPassword(resolver),
                url, taskAccount.getAccountSubType(), taskAccount.isIgnoreSSLHostProblems(), calendarData);
    }

    /**
     * For each list, the local tasks not waiting for upload are replaced by the downloaded ones
     * inside one transaction.
     * clearAll runs once, after all lists are done.
     */
    @Override
    public void loadAllTasks(sync.SyncOptions syncOptions, ContentResolver resolver, Context context, List<TasksManager.TaskListEntry> tasklists, SyncListener syncListener) throws Exception {
        // Each list is handled on its own. fetchTasks runs before the transaction opens, so
        // network time is spent outside it. An exception from any list leaves this method, so
        // lists already done stay committed and clearAll is not reached.
        for (TasksManager.TaskListEntry listEntry : tasklists) {
            final GTasksList taskList = listEntry.taskList;
            // Holds every server identifier seen for this list, pending ones included; the
            // deletion pass below keeps only local tasks whose identifier is in this set.
            final Set<String> downloadedTaskIDs = new HashSet<>();

            if (syncListener != null) {
                syncListener.showProgress(context.getString(R.string.synctasks) + ": " + context.getString(R.string.tasklist) + " " + taskList.getName());
            }

            final List<GTasksTask> downloadedTasks = caldavClient.fetchTasks(taskList);

            DebugLog.log("CalDAV received " + downloadedTasks.size() + " tasks for list " + taskList.getName());

            // All deletes and saves for one list happen in one transaction, so the list's rows are
            // replaced together.
            DatabaseHelper.getInstance().runInTransaction(new Runnable() {
                @Override
                public void run() {
                    // Tasks waiting for upload (edited, added or deleted here) keep their rows and
                    // stay in the list; their downloaded copies are left out below.
                    final Set<String> pendingIDs = new HashSet<>();
                    for (GTasksTask pending : DatabaseHelper.getInstance().query(GTasksTask.class, "fkTasksList=? AND needsUpload=1", "" + taskList.getPk())) {
                        pendingIDs.add(pending.getIdentifier());
                    }
                    // Removes this list's rows that have no local changes; then task links whose
                    // task row no longer exists are removed, including those of the rows just
                    // deleted.
                    DatabaseHelper.getInstance().deleteWhere("fkTasksList=? AND needsUpload=0", GTasksTask.class, Arrays.asList(taskList.getPk()));
                    DatabaseHelper.getInstance().deleteWhere("fkTask NOT IN (SELECT pk FROM GTasksTask)",
						    GTasksTaskLink.class);

                    // Trims the in-memory list the same way, so that only tasks waiting for upload
                    // remain before the downloaded ones are added.
                    for (Iterator<GTasksTask> it = taskList.getTasks().iterator(); it.hasNext(); ) {
                        if (!it.next().isNeedsUpload()) {
                            it.remove();
                        }
                    }

                    Log.d("TaskApp", "Downloaded tasklist import "+taskList.getName());

                    // Chains the saved tasks in server order. With downloads A, B and C, A gets 0,
                    // B gets A's pk and C gets B's pk. The pk is read after save, and skipped
                    // pending tasks are not part of the chain.
                    int prevpk = 0;
                    for (GTasksTask task : downloadedTasks) {
                        // The local pending copy wins: its identifier is recorded so the deletion
                        // pass keeps it, but the server copy is not saved.
                        if (pendingIDs.contains(task.getIdentifier())) {
                            downloadedTaskIDs.add(task.getIdentifier());
                            continue;
                        }
                        // A fresh object receives the copied fields, so the downloaded object
                        // itself is never stored.
                        GTasksTask ourTask = new GTasksTask();
                        ourTask.setIdentifier(task.getIdentifier());
                        ourTask.setFkTasksList(taskList.getPk(), taskList);
                        ourTask.setName(task.getName());
                        ourTask.setNote(task.getNote());
                        ourTask.setCompleted(task.isCompleted());
                        ourTask.setPriority(task.getPriority());
                        ourTask.setDueDate(task.getDueDate());
                        ourTask.setHasDueTime(task.isHasDueTime());
                        ourTask.setDueHour(task.getDueHour());
                        ourTask.setDueMinute(task.getDueMinute());
                        ourTask.set_relatedTo(task.get_relatedTo());
                        ourTask.setTitle(task.getTitle());
                        ourTask.setUrl(task.getUrl());
                        ourTask.setDtstart(task.getDtstart());
                        ourTask.setPrevTaskPk(prevpk);
                        DatabaseHelper.getInstance().save(ourTask);
                        prevpk = ourTask.getPk();
                        taskList.addTask(ourTask);

                        downloadedTaskIDs.add(task.getIdentifier());
                    }

                    // The loop below reorders the list's own array, so it iterates over a copy.
                    ArrayList<GTasksTask> taskscopy = new ArrayList<>(taskList.get_tasks());

                    // set the parent connections
                    for (GTasksTask task : taskscopy) {
                        if (!StringUtils.isEmpty(task.get_relatedTo())) {
                            GTasksTask parentNew = null;

                            // Linear search for the task whose identifier equals this task's
                            // _relatedTo, making this pass quadratic in the list size.
                            for (GTasksTask task2 : taskscopy) {
                                if (StringUtils.equals(task2.getIdentifier(), task.get_relatedTo())) {
                                    parentNew = task2;
                                    break;
                                }
                            }

                            // When no task matches _relatedTo, the task keeps its position and
                            // gets no parentId.
                            if (parentNew != null) {
                                task.setParentId(parentNew.getPk());
                                DatabaseHelper.getInstance().save(task);

                                taskList.get_tasks().remove(task);
                                // The index is taken after the removal, so the task lands directly
                                // after its parent. Siblings processed later land ahead of earlier
                                // ones: children c1 then c2 of p give p, c2, c1.
                                taskList.get_tasks().add(taskList.get_tasks().indexOf(parentNew) + 1, task);
                            }
                        }
                    }

                    // iterate over the tasks already in database
                    for (GTasksTask dbTask : new ArrayList<>(taskList.get_tasks())) {
                        // delete tasks that were not downloaded and tasks without identifier
                        // that are not waiting for upload
                        if (!StringUtils.isEmpty(dbTask.getIdentifier()) && !downloadedTaskIDs.contains(dbTask.getIdentifier()) ||
                                dbTask.getIdentifier() == null && !dbTask.isNeedsUpload()) {
                            // A pending task whose identifier the server no longer returns meets
                            // the first condition as well, because only downloaded identifiers are
                            // in the set, so it is deleted despite its local changes.
                            deleteLocalTask(dbTask);
                        }
                    }

                    /*
                     * Put the top-level tasks (without _relatedTo) into the list and insert each child
                     * right after its parent. Children whose parent is not in the list are left out.
                     */
                    List<GTasksTask> legittopArray = new ArrayList<>();
                    // The tasks not taken as top level; children are drawn from here.
                    List<GTasksTask> copyArray = new ArrayList<>(taskList.get_tasks());
                    for (GTasksTask t : copyArray)
                        if (t.get_relatedTo() == null)
                            legittopArray.add(t);
                    copyArray.removeAll(legittopArray);
                    boolean cont;
                    // Repeats passes until one inserts nothing. A child inserted at i+1 is visited
                    // next in the same pass, so its own children follow it directly. Example with
                    // top A, remaining B (child of A), C (child of A) and D (child of B): pass one
                    // gives A, B, D; pass two inserts C after A, giving A, C, B, D; pass three
                    // changes nothing.
                    do {
                        cont = false;
                        for (int i = 0; i < legittopArray.size(); i++) {
                            GTasksTask p = legittopArray.get(i);
                            // A task without an identifier cannot be matched by any _relatedTo, so
                            // it is never a parent.
                            if (p.getIdentifier() == null)
                                continue;
                            GTasksTask q = null;
                            for (GTasksTask r : copyArray)
                                if (StringUtils.equals(p.getIdentifier(), r.get_relatedTo())) {
                                    q = r;
                                    break;
                                }
                            if (q != null) {
                                legittopArray.add(i + 1, q);
                                copyArray.remove(q);
                                cont = true;
                            }
                        }
                    } while (cont);
                    // Children still left in copyArray (parent missing, or parent chain never
                    // reaching a top-level task) are dropped from the in-memory list only; their
                    // rows stay.
                    taskList.get_tasks().clear();
                    taskList.get_tasks().addAll(legittopArray);

                    // Runs once the final order is in place.
                    taskList.fixPrevTaskConnections(false, true);

                    Log.d("TaskApp", "Downloaded tasklist "+taskList.getName());
                }
            });
        }

        // Reached only if every list finished without an exception.
        clearAll();
    }

    @Override
    public void uploadChanges(final ContentResolver contentResolver, final Context context,
                              TasksAccount taskAccount, boolean forceSync, TimeZone taskListTimeZone,
                              boolean showEditDialogs) throws Exception, JSONException {

        // Lock to prevent two simultaneous uploads and the list and tasks changed in the meanwhile
		synchronized (this.uploadLock) {
			// The upload runs when forced, when the wifi-only preference is off, or when wifi is
			// connected; otherwise the whole method does nothing.
			if (forceSync || !Preferences.getBoolean("synconlywifi", false) || NetworkUtils.isWifiConnected(context)) {

                // Set when anything is sent or deleted; only then are clearAll and the change
                // notification run at the end.
                boolean updated = false;
                synchronized (this) {
                    for (final GTasksList tasklist : this.lists) {
                        // this.lists can hold lists of other accounts; only this account's lists
                        // are considered.
                        if (tasklist.getFkAccount() != taskAccount.getPk()) {
                            continue;
                        }
                        boolean addtolist = false;
                        if (StringUtils.isEmpty(tasklist.getIdentifier())) {
                            addtolist = true;
                        } else {
                            // modified lists that already exist on the server are not pushed
                            tasklist.isModified();
                        }

                        // The modified flag is cleared and saved before pushList. An exception
                        // from pushList is not caught here and leaves uploadChanges.
                        if (addtolist) {
                            tasklist.setModified(false);
                            DatabaseHelper.getInstance().save(tasklist);
                            caldavClient.pushList(tasklist);
                            updated = true;
                        }
                    }
                }

				final List<GTasksTask> tasksModified = new ArrayList<GTasksTask>();

                // Collects the in-memory tasks of this account that are flagged for upload.
                forEachAccountTask(taskAccount, new TaskVisitor() {
                    @Override
                    public void visit(GTasksTask task) {
                        if (task.isNeedsUpload()) {
                            tasksModified.add(task);
                        }
                    }
                });

                Log.d("TaskAppTest", "modified tasks: "+tasksModified.size());

                // Adds the deleted rows still awaiting upload for this account's lists, which
                // clearCompleted and local deletions produce.
                tasksModified.addAll(DatabaseHelper.getInstance().query(GTasksTask.class, "deleted=1 AND needsUpload=1 AND fkTasksList IN (SELECT pk FROM GTasksList WHERE fkAccount=?)", new String[]{""+taskAccount.getPk()}));

                updated |= !tasksModified.isEmpty();

                for (GTasksTask task : tasksModified) {
                    try {
                        // needsUpload is cleared only if the stored lastmodified still equals this
                        // snapshot after the upload, so a row whose lastmodified changed meanwhile
                        // stays flagged for the next run. The flag is also cleared when the list
                        // is not found or TaskNotFoundException is thrown, as long as lastmodified
                        // is unchanged.
                        String lastmodifiedbefore = task.getLastmodified();
                        try {
                            GTasksList parentTaskList = getTaskList(task.getFkTasksList());
                            if (parentTaskList != null) {
                                caldavClient.uploadTask(task, parentTaskList);
                            }
                        } catch (TaskNotFoundException e) {
                            e.printStackTrace();
                            DebugLog.logException(e);
                        }
                        // if the last modification didn't change, then we set needsUpload to false
                        GTasksTask loadedtask = DatabaseHelper.getInstance().loadByPk(task.getPk(), GTasksTask.class);
                        if (StringUtils.equals(loadedtask.getLastmodified(), lastmodifiedbefore)) {
                            task.setNeedsUpload(false);
                            DatabaseHelper.getInstance().save(task);
                        }
                    } catch (final IOException ex) {
                        ex.printStackTrace();
                        DebugLog.logException(ex);
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }

                // also make sure that all lists that are marked as deleted are also deleted from server
                synchronized (this) {
                    // Lists deleted locally and waiting to be deleted on the server.
                    final List<GTasksList> listtemp = DatabaseHelper.getInstance().query(GTasksList.class, "deleted=1 AND fkAccount=?", new String[]{""+taskAccount.getPk()});
                    updated |= !listtemp.isEmpty();

                    for (GTasksList l : listtemp) {
                        // A list without an identifier never reached the server and is removed
                        // locally at once, since the short-circuit skips deleteList. Otherwise the
                        // rows go only when deleteList returns true, and a false keeps them for a
                        // retry.
                        if (l.getIdentifier() == null || caldavClient.deleteList(l)) {
                            DatabaseHelper.getInstance().delete(l);
                            DatabaseHelper.getInstance().deleteWhere("fkTasksList=" + l.getPk(), GTasksTask.class);
                        }
                    }
				}

				// updated is true even when every task upload failed, because it reflects only
				// that there was something to send.
				if (updated) {
                    clearAll();
                    notifier.notifyChanged(context);
                }
			}
		}
	}


    /**
     * Download lists and delete lists not on the server.
     *
     * @param contentResolver
     * @param context
     * @return The new tasklists that can be downloaded.
     * @throws Exception
     */
    @Override
    public List<TasksManager.TaskListEntry> downloadLists(ContentResolver contentResolver, final Context context) throws Exception {
        // download lists
        DebugLog.log("CalDAV connect");

        // The account's CalDAV depth is passed to the list fetch.
        final List<CaldavClient.ColorListEntry> masterLists = caldavClient.fetchLists(account.getCalDAVDepth());
        DebugLog.log("CalDAV received " + masterLists.size() + " lists");

        final List<TasksManager.TaskListEntry> tasklists = new ArrayList<>();

        // Server entries and local lists are paired by equal identifiers; StringUtils.equals also
        // pairs two null identifiers.
        ListMerger.mergeLists(masterLists, getAllTaskLists(), new ListMerger.MergeCallback<CaldavClient.ColorListEntry, GTasksList>() {
            @Override
            public boolean matches(CaldavClient.ColorListEntry external, GTasksList list) {
                return StringUtils.equals(external.identifier, list.getIdentifier());
            }

            @Override
            public void onMissing(CaldavClient.ColorListEntry external) {
                // A list deleted here waits for uploadChanges to delete it on the server.
                if (!DatabaseHelper.getInstance().query(GTasksList.class, "deleted=1 AND identifier=?", external.identifier).isEmpty()) {
                    return;
                }
                String name = external.name;
                // With no server name, the list is named from the last path segment of its
                // identifier, so an identifier ending in /home gives home.
                if (StringUtils.isEmpty(name)) {
                    name = util.StringUtils.clean(StringUtils.substringAfterLast(external.identifier, "/"));
                }
                try {
                    // Server names are decoded as well, so a '+' in them becomes a space. A name
                    // that is no valid encoding (a '%' without two hex digits) stays as it is.
                    name = URLDecoder.decode(name, "utf-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                }

                // The new list is saved, added to memory and returned so that its tasks are
                // downloaded.
                GTasksList list = new GTasksList(name, external.identifier, CalDavTaskSync.this, account.getPk(), external.updated);
                list.setGetctag(external.ctag);
                DatabaseHelper.getInstance().save(list);
                addList(list);

                tasklists.add(new TasksManager.TaskListEntry(list));
            }

            @Override
            public void onExtra(GTasksList list) {
                // A local list that is no longer on the server is dropped from memory and the
                // database. Its tasks are removed by the orphan cleanup below. A list not yet
                // uploaded (no identifier) stays.
                if (!StringUtils.isBlank(list.getIdentifier())) {
                    // The list's tasks are removed afterwards by the orphan cleanup at the end of
                    // this method.
                    CalDavTaskSync.this.lists.remove(list);
                    DatabaseHelper.getInstance().delete(list);
                }
            }

            @Override
            public void onMatched(CaldavClient.ColorListEntry external, GTasksList list) {
                // sync if the name (when the server gives one), updated or ctag changed, or if
                // neither updated nor ctag is known
                if ((StringUtils.isNotEmpty(external.name) && !StringUtils.equals(list.getName(), external.name)
                        || !StringUtils.equals(list.getUpdated(), external.updated) ||
                        !StringUtils.equals(list.getGetctag(), external.ctag)) ||
                        (StringUtils.isEmpty(external.updated) && StringUtils.isEmpty(external.ctag))) {
                    // A list renamed here keeps its name: renames are not pushed. So does a list
                    // the server gives no name, named from its identifier when downloaded.
                    list.setName(list.isModified() || StringUtils.isEmpty(external.name) ? list.getName() : external.name);
                    // Storing the server's updated value and ctag lets the next run skip the list
                    // while they stay the same.
                    list.setUpdated(external.updated);
                    list.setGetctag(external.ctag);

                    DatabaseHelper.getInstance().save(list);

                    tasklists.add(new TasksManager.TaskListEntry(list));

                } else {
                    DebugLog.log("Task list skipped: " + external.name + " " + list.getUpdated() + "=" + external.updated + " " + list.getGetctag() + "=" + external.ctag);
                }
            }
        });

        // Removes the tasks of lists deleted in onExtra, and of any other list that no longer
        // exists.
        DatabaseHelper.getInstance().deleteWhere("fkTasksList NOT IN (SELECT pk FROM GTasksList)", GTasksTask.class);

        // if all should be synced, then all lists are returned
        if (Preferences.getBoolean("taskscaldavsyncall", false)) {
            // The preference replaces the computed entries with every known list, including
            // unchanged ones and lists not yet uploaded.
            tasklists.clear();
            // sync all
            for (GTasksList l : getAllTaskLists()) {
                tasklists.add(new TasksManager.TaskListEntry(l));
            }
        }

        return tasklists;
    }

    /**
     * Removes only the database row; the task stays in the in-memory list.
     */
    private void deleteLocalTask(GTasksTask task) {
        DatabaseHelper.getInstance().delete(task);
    }

    /**
     * Returns whatever the client fetches for this task, unchanged.
     */
    public String downloadTask(GTasksTask todo) throws CertificateException, HttpException, IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        return caldavClient.fetchTask(todo);
    }

    @Override
    public boolean clearCompleted(ContentResolver contentResolver, final Context context, final TaskList taskList) {
        /*
         * Completed tasks whose subtasks are all completed as well are marked as deleted.
         */
        forEachTask(new TaskVisitor() {
            @Override
            public void visit(GTasksTask task) {
                // A null taskList means every task qualifies; otherwise only tasks of that list
                // are considered.
                if (taskList != null && task.getFkTasksList() != taskList.getPk()) {
                    return;
                }

                if (!task.isCompleted()) {
                    return;
                }

                boolean deleteTask = true;

                // A single incomplete entry in the array for this task keeps it.
                for (GTasksTask subTask : task.get_thistaskslist().getArrayWithChildrenOf(task)) {
                    if (!subTask.isCompleted()) {
                        deleteTask = false;
                        break;
                    }
                }

                if (deleteTask) {
                    // Setting both flags lets uploadChanges pick the row up through its query for
                    // deleted=1 AND needsUpload=1 and delete it on the server.
                    task.setDeleted(true);
                    task.setNeedsUpload(true);
                    DatabaseHelper.getInstance().save(task);
                }
            }
        });
        // Always reports success.
        return true;
    }

}
