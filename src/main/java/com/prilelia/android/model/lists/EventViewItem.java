/*
 * A read-only event row: it passes editable false and a null callback, so its onClick never edits.
 */
package com.prilelia.android.model.lists;

import android.app.Activity;

import com.prilelia.android.model.Event;
import com.prilelia.android.persistency.CalendarData;

/** The event's title and time in the classic layout (not editable from here). */
public class EventViewItem extends EventDetailsItem {
    public EventViewItem(Event event, CalendarData calendarData, Activity activity) {
        super(event, calendarData, activity, false, null);
    }
}
