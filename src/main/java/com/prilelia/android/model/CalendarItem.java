/*
 * Lets a view ask any listed item whether the given calendar data allows editing it.
 */
package com.prilelia.android.model;

import com.prilelia.android.persistency.CalendarData;

/** An item a calendar view lists (an event or a task). */
public interface CalendarItem {
    boolean isEditable(CalendarData calendarData);
}
