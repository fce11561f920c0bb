/*
 * Gives the reminders stored for an event's calendar through one shared instance.
 */
package com.prilelia.android.controller;

import com.prilelia.android.model.CalendarReminder;
import com.prilelia.android.model.Event;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;

import java.util.List;

/** The reminders that apply to events. */
public class ReminderController {

    public static final ReminderController INSTANCE = new ReminderController();

    /** The default reminders of the event's calendar. */
    public List<CalendarReminder> getCalendarReminders(Event event, CalendarData calendarData) {
        // Matched by the event's calendar key as text, so fkCalendar 3 queries "3"; the list is
        // empty when that calendar has none.
        return DatabaseHelper.getInstance().query(CalendarReminder.class, "fkCalendar=?", String.valueOf(event.getFkCalendar()));
    }
}
