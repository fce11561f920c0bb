/*
 * Wraps another event for a detail list and hands it back through getEvent.
 */
package com.prilelia.android.model.lists;

import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.SimpleEvent;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.view.SimpleEventListener;

/** Another event (e.g. with the same contact); a click goes to the listener. */
public class SimpleEventItem extends DetailItem {

    private final SimpleEvent event;

    public SimpleEventItem(SimpleEvent event, Calendar calendar, CalendarData calendarData, boolean longClick, SimpleEventListener listener, int displayMode) {
        super("");
        this.event = event;
    }

    public SimpleEvent getEvent() {
        return event;
    }
}
