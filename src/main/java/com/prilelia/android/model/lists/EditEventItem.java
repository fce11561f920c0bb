/*
 * The row that hands the event to EventDetailsItem.Callback for editing.
 */
package com.prilelia.android.model.lists;

import android.app.Activity;

import com.prilelia.android.model.Event;
import com.prilelia.android.persistency.CalendarData;

/** The row that opens the event in the editor (when its calendar is writable). */
public class EditEventItem extends DetailItem {

    private final Event event;
    private final boolean writable;
    /**
     * May be null, in which case clicks are ignored.
     */
    private final EventDetailsItem.Callback callback;

    public EditEventItem(String title, Event event, boolean writable, EventDetailsItem.Callback callback, CalendarData calendarData) {
        super(title);
        this.event = event;
        this.writable = writable;
        this.callback = callback;
    }

    @Override
    public void onClick(Activity activity, int position) {
        // Both writable and a non-null callback are needed. Otherwise the click does nothing here,
        // and because no intent is set, onEntryClick starts nothing either.
        if (writable && callback != null) {
            callback.onEdit(event);
        }
    }
}
