/*
 * Holds one reminder log entry as an Entity. Its fields are set only through the full constructor,
 * and this class has no accessors for them.
 */
package com.prilelia.android.persistency;

import com.prilelia.android.model.Entity;

import java.util.Date;

/** One line of the reminder log: what kind of reminder came in, whether it was shown, and when. */
public class ReminderLog extends Entity {

    public enum Type { UNKNOWN, EVENT }

    private Type type;
    private boolean success;
    private String message;
    private Date date;

    /**
     * Leaves every field at its default: null type, message and date, and success false.
     */
    ReminderLog() {
    }

    public ReminderLog(Type type, boolean success, String message, Date date) {
        this.type = type;
        this.success = success;
        this.message = message;
        this.date = date;
    }
}
