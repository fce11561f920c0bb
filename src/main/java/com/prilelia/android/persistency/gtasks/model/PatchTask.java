/*
 * Holds the task fields an upload sends and fills two of them from local values: setDueDate turns
 * a Date into a UTC timestamp string, and setCompletedFlag sets status and clears completed for an
 * open task.
 */
package com.prilelia.android.persistency.gtasks.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The fields of a task that an upload changes. Null fields are sent as null, so they clear the
 * server's value.
 */
public class PatchTask {

    public String id;
    public String title;
    public String notes;
    public String due;
    public String status;
    public String completed;

    public void setDueDate(Date dueDate) {
        if (dueDate == null) {
            due = null;
        } else {
            // Formats in UTC with a literal Z suffix, so an instant at 09:30 UTC gives a string
            // ending in T09:30:00.000Z, whatever the device's zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            due = format.format(dueDate);
        }
    }

    /** An open task sends no completion time, which reopens it on the server. */
    public void setCompletedFlag(boolean completedFlag) {
        status = completedFlag ? "completed" : "needsAction";
        if (!completedFlag) {
            completed = null;
        }
    }
}
