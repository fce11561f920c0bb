package com.prilelia.android.model.lists;

import android.app.Activity;

import com.prilelia.android.model.Event;
import com.prilelia.android.persistency.CalendarData;

import java.text.DateFormat;
import java.util.TimeZone;

/** The title and time of an event at the top of its details; editable when its calendar is. */
public class EventDetailsItem extends DetailItem {

    /** Told when the user edits the event from this row. */
    public interface Callback {
        void onEdit(Event event);
    }

    private final Event event;
    private final CalendarData calendarData;
    private final boolean editable;
    private final Callback callback;
    private TimeZone timeZone;

    public EventDetailsItem(Event event, CalendarData calendarData, Activity activity, boolean editable, Callback callback) {
        super(event.getDisplayTitle(calendarData));
        this.event = event;
        this.calendarData = calendarData;
        this.editable = editable;
        this.callback = callback;
    }

    /** Shows the times in this zone instead of the app's. */
    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    @Override
    public String getText() {
        DateFormat df = calendarData.getDateFormat();
        df.setTimeZone(timeZone != null ? timeZone : calendarData.getTimeZone());
        return super.getText() + "\n" + df.format(event.getStartTime()) + " - " + df.format(event.getEndTime());
    }

    @Override
    public void onClick(Activity activity, int position) {
        if (editable && callback != null) {
            callback.onEdit(event);
        }
    }
}
