/*
 * Keeps snoozed reminders pointing at a task after its intent pk changes. It loads every stored
 * SnoozedReminder, rewrites those whose eventPk equals the old pk, and saves each changed one
 * separately.
 */
package com.prilelia.android.model;

import android.content.Context;

import com.prilelia.android.persistency.DatabaseHelper;

import java.util.List;

/**
 * The reminders that name a task by its intent pk follow the task when that pk changes.
 */
public final class TaskIntents {

    private TaskIntents() {
    }

    public static void updateIntentPk(String oldIntentPk, String newIntentPk, Context context) {
        List<SnoozedReminder> reminders = DatabaseHelper.getInstance().loadAll(SnoozedReminder.class);
        for (SnoozedReminder reminder : reminders) {
            // oldIntentPk must not be null. A reminder whose eventPk is null never matches.
            if (oldIntentPk.equals(reminder.getEventPk())) {
                reminder.setEventPk(newIntentPk);
                DatabaseHelper.getInstance().save(reminder);
            }
        }
    }
}
