/*
 * A detail row for one of the calendar's default reminders, labelled by its minutes, such as "10
 * min".
 */
package com.prilelia.android.model.lists;

import android.app.Activity;

import com.prilelia.android.model.CalendarReminder;

/** One default reminder of the event's calendar. */
public class CalendarReminderItem extends DetailItem {

    private final CalendarReminder reminder;

    public CalendarReminderItem(CalendarReminder reminder, Activity activity, Object dialogHost, Object listener, Class editActivityClass, DataChangedListener dataChangedListener) {
        super(reminder.getMinutes() + " min");
        // The reminder is kept so it can be read back through getReminder.
        this.reminder = reminder;
    }

    public CalendarReminder getReminder() {
        return reminder;
    }
}
