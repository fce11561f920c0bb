/*
 * A row for one reminder, with its lead time in minutes as the text.
 */
package com.prilelia.android.model.lists;

import android.app.Activity;

import com.prilelia.android.model.Reminder;
import com.prilelia.android.persistency.CalendarData;

import java.util.Date;

/** One reminder of an event. */
public class ReminderItem extends DetailItem {

    private final Reminder reminder;

    public ReminderItem(Reminder reminder, Activity activity, Object dialogHost, Object listener, boolean allday, CalendarData calendarData, Date start, Date end) {
        // For example, 15 minutes shows as "15 min".
        super(reminder.getMinutes() + " min");
        this.reminder = reminder;
    }

    public Reminder getReminder() {
        return reminder;
    }
}
