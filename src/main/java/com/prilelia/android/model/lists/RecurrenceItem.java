/*
 * A row showing the event's recurrence value exactly as stored.
 */
package com.prilelia.android.model.lists;

import android.app.Activity;

import com.prilelia.android.model.Event;
import com.prilelia.android.persistency.CalendarData;

/** The recurrence rule of a series. */
public class RecurrenceItem extends DetailItem {
    public RecurrenceItem(Event event, CalendarData calendarData, Activity activity) {
        super(event.getRecurrence());
    }
}
