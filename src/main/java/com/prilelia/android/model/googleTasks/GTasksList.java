/*
 * Keeps one task list's tasks in memory in display order and keeps each task's prevTaskPk pointing
 * at the task above it. Inserting tasks first stores any task without a pk, then places them and
 * relinks the whole list through fixPrevTaskConnections, which saves changed tasks and tells the
 * manager to drop its cache. orderTasksAccordingToPrevIds works the other way, rebuilding the
 * in-memory order from the stored links. Changes to _tasks are made while holding its lock.
 */
package com.prilelia.android.model.googleTasks;

import com.prilelia.android.model.TaskList;
import com.prilelia.android.persistency.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.tasks.GoogleTasksManager;

/**
 * A stored task list of a tasks account. Its tasks are held in memory by the account's manager,
 * which loads them from the database.
 */
public class GTasksList extends TaskList {

    private String identifier;
    private String updated;
    private boolean hidden;
    private boolean minimized;

    /** The manager holding this list; not stored. */
    private GoogleTasksManager _googleTasksManager;

    public GTasksList() {
    }

    public GTasksList(String name, String identifier, GoogleTasksManager manager, int fkAccount, String updated) {
        this.name = name;
        this.identifier = identifier;
        this._googleTasksManager = manager;
        this.fkAccount = fkAccount;
        this.updated = updated;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isMinimized() {
        return minimized;
    }

    public void set_googleTasksManager(GoogleTasksManager manager) {
        this._googleTasksManager = manager;
    }

    /** Appends the task; a task not stored yet is stored, so it has its pk. */
    public void addTask(GTasksTask task) {
        // Links the task to this list first, so the saved row carries this list's pk.
        task.setFkTasksList(getPk(), this);
        // A pk of 0 marks an unstored task; it is saved here so that other tasks' prevTaskPk links
        // can point at its pk.
        if (task.getPk() == 0) {
            DatabaseHelper.getInstance().save(task);
        }
        synchronized (_tasks) {
            _tasks.add(task);
        }
    }

    public GTasksTask getTaskWithPk(int pk) {
        int index = indexOfTaskObjectWithPk(pk);
        // Returns null when no task has that pk.
        return index >= 0 ? _tasks.get(index) : null;
    }

    public int indexOfTaskObjectWithPk(int pk) {
        synchronized (_tasks) {
            // A linear scan in which the first task with that pk wins; the result is -1 when there
            // is none.
            for (int i = 0; i < _tasks.size(); i++) {
                if (_tasks.get(i).getPk() == pk) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Puts the tasks in the order of their prevTaskPk chain. Chains start at a task whose previous
     * task is not in the list; tasks the chains miss keep their order at the end.
     */
    public void orderTasksAccordingToPrevIds() {
        synchronized (_tasks) {
            Map<Integer, GTasksTask> byPk = new HashMap<Integer, GTasksTask>();
            Map<Integer, GTasksTask> byPrev = new HashMap<Integer, GTasksTask>();
            for (GTasksTask task : _tasks) {
                byPk.put(task.getPk(), task);
            }
            List<GTasksTask> heads = new ArrayList<GTasksTask>();
            for (GTasksTask task : _tasks) {
                // A task becomes a head when it has no previous task, its previous task is not in
                // this list, or another task already claimed that previous task. For A(pk 1, prev
                // 0), B(pk 2, prev 1) and C(pk 3, prev 1), A and C are heads and B follows A.
                if (task.getPrevTaskPk() == 0 || !byPk.containsKey(task.getPrevTaskPk()) || byPrev.containsKey(task.getPrevTaskPk())) {
                    heads.add(task);
                } else {
                    byPrev.put(task.getPrevTaskPk(), task);
                }
            }
            List<GTasksTask> ordered = new ArrayList<GTasksTask>();
            for (GTasksTask head : heads) {
                // Follows successors from each head; the contains check stops a walk at a task
                // already placed, so no task is added twice.
                for (GTasksTask t = head; t != null && !ordered.contains(t); t = byPrev.get(t.getPk())) {
                    ordered.add(t);
                }
            }
            // Tasks that no chain reaches, such as ones whose links form a loop with no head, keep
            // their old relative order at the end.
            for (GTasksTask task : _tasks) {
                if (!ordered.contains(task)) {
                    ordered.add(task);
                }
            }
            // The list is refilled in place, so the same _tasks object stays in use.
            _tasks.clear();
            _tasks.addAll(ordered);
        }
    }

    /**
     * Links each task to the one before it in the list. Tasks whose link changes are flagged for
     * upload when needsUpload is set, and stored when save is set.
     */
    @Override
    public void fixPrevTaskConnections(boolean save, boolean needsUpload) {
        synchronized (_tasks) {
            // The first task always gets 0 and each later one the pk of the task before it; for
            // pks 5, 9 and 2 the links become 0, 5 and 9.
            int prev = 0;
            for (GTasksTask task : _tasks) {
                if (task.getPrevTaskPk() != prev) {
                    task.setPrevTaskPk(prev);
                    // Only tasks whose link actually changed are flagged or saved.
                    if (needsUpload) {
                        task.setNeedsUpload(true);
                    }
                    if (save) {
                        DatabaseHelper.getInstance().save(task);
                    }
                }
                prev = task.getPk();
            }
        }
        // This runs after the lock is released; with no manager set, nothing is invalidated.
        if (_googleTasksManager != null) {
            _googleTasksManager.invalidateCache();
        }
    }

    /** Inserts the tasks right after task and links them into the chain. */
    public void addTasksAfterTask(GTasksTask task, List<GTasksTask> tasks) {
        synchronized (_tasks) {
            // The given tasks keep their own order in the result.
            insertTasks(task, tasks);
        }
    }

    public void addTasksToTop(List<GTasksTask> tasks) {
        synchronized (_tasks) {
            insertTasks(null, tasks);
        }
    }

    /**
     * Callers hold the _tasks lock.
     */
    private void insertTasks(GTasksTask after, List<GTasksTask> tasks) {
        for (GTasksTask t : tasks) {
            t.setFkTasksList(getPk(), this);
            // Each task is stored before relinking so it has a real pk; with pk 0, the next task's
            // prevTaskPk would read as having no previous task.
            if (t.getPk() == 0) {
                DatabaseHelper.getInstance().save(t);
            }
        }
        // Removing first lets tasks already in this list be moved rather than duplicated, and the
        // index below is taken after that removal.
        _tasks.removeAll(tasks);
        // If after is not in the list, or is one of the tasks being moved, indexOf gives -1 and
        // the tasks go to the top.
        int index = after == null ? 0 : _tasks.indexOf(after) + 1;
        _tasks.addAll(index, tasks);
        // Saves every changed link but flags none for upload.
        fixPrevTaskConnections(true, false);
    }

    // Read and written by the CalDAV sync.

    /** The collection's CalDAV ctag when last downloaded. */
    private String getctag;

    public String getGetctag() { return getctag; }
    public void setGetctag(String getctag) { this.getctag = getctag; }
}
