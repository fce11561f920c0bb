/*
 * Behaves like EventDetailsItem and passes every argument on unchanged, so the editable flag and
 * callback work exactly the same way.
 */
package com.prilelia.android.model.lists;

import android.app.Activity;

import com.prilelia.android.model.Event;
import com.prilelia.android.persistency.CalendarData;

/** The event's details drawn as the coloured header of the screen. */
public class EventDetailsHeaderItem extends EventDetailsItem {
    public EventDetailsHeaderItem(Event event, CalendarData calendarData, Activity activity, boolean editable, Callback callback) {
        super(event, calendarData, activity, editable, callback);
    }
}
