/*
 * A row that holds only its text.
 */
package com.prilelia.android.model.lists;

/** A row under a phone row: where that number's reminders go. */
public class ReminderTarget extends DetailItem {
    public ReminderTarget(String text) {
        super(text);
    }
}
