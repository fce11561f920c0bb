/*
 * A row showing a start time, formatted once when it is constructed.
 */
package com.prilelia.android.model.lists;

import com.prilelia.android.persistency.CalendarData;

import java.util.Date;

/** The start time of an event. */
public class StartTimeItem extends DetailItem {
    public StartTimeItem(Date start, CalendarData calendarData) {
        super(calendarData.getDateFormat().format(start));
    }
}
