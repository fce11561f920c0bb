/*
 * Holds one account's task list and the in-memory tasks in display order, where each task follows
 * its parent. _tasks is shared state, and the methods that read or change it lock on that list.
 * deleteTasks first gathers each chosen task with its descendants. It then deletes or flags every
 * one in the database, removes them from this list and from each list the observer reports for
 * them, and calls the subclass's fixPrevTaskConnections so the prevTaskPk chain closes the gaps.
 */
package com.prilelia.android.model;

import com.prilelia.android.model.googleTasks.GTasksTask;
import com.prilelia.android.persistency.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import observer.TasksObserver;

/**
 * A list of tasks of one account, kept in display order: each task follows its parent, and
 * prevTaskPk chains the tasks in that order.
 */
public abstract class TaskList extends Entity {

    protected String name;
    protected String displayName;
    protected int sortpos;
    protected int fkAccount;
    protected boolean deleted;
    protected boolean modified;

    /** The tasks in display order; not stored. */
    protected final List<GTasksTask> _tasks = new ArrayList<GTasksTask>();

    public List<GTasksTask> get_tasks() {
        return _tasks;
    }

    public List<GTasksTask> getTasks() {
        return _tasks;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The name the user gave the list, else its name. */
    public String getDisplayTitle() {
        // Both null and empty display names fall back to name.
        return displayName != null && displayName.length() > 0 ? displayName : name;
    }

    public int getSortpos() {
        return sortpos;
    }

    public void setSortpos(int sortpos) {
        this.sortpos = sortpos;
    }

    public int getFkAccount() {
        return fkAccount;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /** The descendants of task in list order, without task itself. */
    public List<GTasksTask> getArrayWithChildrenOf(GTasksTask task) {
        List<GTasksTask> children = new ArrayList<GTasksTask>();
        Set<Integer> parents = new HashSet<Integer>();
        parents.add(task.getPk());
        synchronized (_tasks) {
            for (GTasksTask t : _tasks) {
                // Top-level tasks have a parent id of 0 or less and are never collected, even if a
                // pk of 0 were in the set.
                if (t != task && t.getParentId() > 0 && parents.contains(t.getParentId())) {
                    children.add(t);
                    parents.add(t.getPk());
                }
            }
        }
        return children;
    }

    public void removeAllTasks(List<GTasksTask> tasks) {
        synchronized (_tasks) {
            // Removal uses the tasks' equals, and it holds the same lock as the readers.
            _tasks.removeAll(tasks);
        }
    }

    /**
     * Deletes the tasks and their descendants from their lists. A task that never reached a
     * server (no identifier) is removed from the database; the others are flagged deleted, so the
     * next upload deletes them on the server.
     */
    public void deleteTasks(List<GTasksTask> tasks, TasksObserver observer) {
        // The linked set drops a task that appears twice, for example one chosen both directly and
        // as a descendant of another chosen task. It keeps first-seen order.
        Set<GTasksTask> all = new LinkedHashSet<GTasksTask>();
        for (GTasksTask task : tasks) {
            all.add(task);
            // Descendants are looked up only in this list's _tasks.
            all.addAll(getArrayWithChildrenOf(task));
        }
        Set<TaskList> lists = new LinkedHashSet<TaskList>();
        lists.add(this);
        for (GTasksTask task : all) {
            // A task can belong to another list. That list is also cleaned up, and a list the
            // observer cannot find is skipped.
            TaskList list = observer.getListByPk(task.getFkTasksList());
            if (list != null) {
                lists.add(list);
            }
            // A null or empty identifier leads to deletion from the database. Any other identifier
            // leads to the deleted and upload flags being saved.
            if (task.getIdentifier() == null || task.getIdentifier().length() == 0) {
                DatabaseHelper.getInstance().delete(task);
            } else {
                task.setDeleted(true);
                task.setNeedsUpload(true);
                DatabaseHelper.getInstance().save(task);
            }
        }
        // removeAllTasks takes a List, so the set is copied once and shared by every list.
        List<GTasksTask> removed = new ArrayList<GTasksTask>(all);
        for (TaskList list : lists) {
            list.removeAllTasks(removed);
            // Runs after removal, so the chain is rebuilt from the surviving tasks only, with save
            // true and needsUpload false.
            list.fixPrevTaskConnections(true, false);
        }
    }

    public abstract void fixPrevTaskConnections(boolean save, boolean needsUpload);
}
