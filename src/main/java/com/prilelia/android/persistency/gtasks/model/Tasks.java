/*
 * Converts between the API's task records and local GTasksTask objects. The two-argument
 * constructor builds an upload record from a local task and its parent, and createGTasksTask
 * builds a local task from a downloaded record. A due day is an eight-digit string locally and an
 * ISO timestamp on the wire.
 */
package com.prilelia.android.persistency.gtasks.model;

import com.prilelia.android.model.googleTasks.GTasksTask;

import java.util.List;

/**
 * A page of tasks of the Google Tasks API, and its task.
 */
public class Tasks {

    public List<Task> items;
    public String nextPageToken;

    public static class Task {
        public String id;
        public String title;
        public String notes;
        public String parent;
        public String position;
        public String status;
        public String due;
        public String completed;
        public String updated;
        public Boolean deleted;
        public Boolean hidden;

        public Task() {
        }

        /** The task as the API takes it; the due day is sent as midnight UTC. */
        public Task(GTasksTask task, GTasksTask parent) {
            id = task.getIdentifier();
            title = task.getName();
            notes = task.getNoteWithEmbeddedObjects();
            // A null parent leaves parent null, which places the task at the top level.
            this.parent = parent != null ? parent.getIdentifier() : null;
            status = task.isCompleted() ? "completed" : "needsAction";
            String day = task.getDueDate();
            // Only an eight-character day is converted: digits 1-4, 5-6 and 7-8 become year, month
            // and day, so 12345678 becomes 1234-56-78T00:00:00.000Z. Any other value leaves due
            // null.
            if (day != null && day.length() == 8) {
                due = day.substring(0, 4) + "-" + day.substring(4, 6) + "-" + day.substring(6) + "T00:00:00.000Z";
            }
        }

        /** A new local task of this one; saveTaskTree places it and marks it unmoved. */
        public GTasksTask createGTasksTask() {
            GTasksTask task = new GTasksTask();
            task.setIdentifier(id);
            task.setName(title);
            task.setNote(notes);
            // Any status other than completed, including null, gives an open task.
            task.setCompleted("completed".equals(status));
            // A null deleted counts as not deleted.
            task.setDeleted(Boolean.TRUE.equals(deleted));
            // Keeps only the year, month and day digits of the first ten characters and drops the
            // time, so 1234-56-78T00:00:00.000Z becomes 12345678. A shorter or null due leaves the
            // local due date unset.
            if (due != null && due.length() >= 10) {
                task.setDueDate(due.substring(0, 4) + due.substring(5, 7) + due.substring(8, 10));
            }
            return task;
        }
    }
}
