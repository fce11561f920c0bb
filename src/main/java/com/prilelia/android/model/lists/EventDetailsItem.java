/*
 * Shows an event's title, time span and location as one multi-line row, and hands edit clicks to a
 * Callback. getText rebuilds the text on every call, so later changes to the event or to the time
 * zone appear on the next draw. A click edits only when editable is true and a callback was given.
 */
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
    /**
     * Null means calendarData's time zone is used.
     */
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
        // An all-day event shows its days: the end is exclusive, so a one-day event shows one date.
        DateFormat df = event.isAllday() ? DateFormat.getDateInstance(DateFormat.SHORT, calendarData.getLocale()) : calendarData.getDateFormat();
        // Timed events use calendarData's date format. All-day events use a short date in its
        // locale.
        df.setTimeZone(timeZone != null ? timeZone : calendarData.getTimeZone());
        String start = df.format(event.getStartTime());
        // Example: an all-day event from day 10 to day 11 (end exclusive) ends one day earlier, on
        // day 10. That equals the start, so a single date is shown. An event from day 10 to day 13
        // shows "day 10 - day 12".
        String end = df.format(event.isAllday() ? calendarData.addDays(-1, event.getEndTime()) : event.getEndTime());
        // A null or empty location adds nothing. Any other location goes on its own line.
        String location = event.getLocation() == null || event.getLocation().isEmpty() ? "" : "\n" + event.getLocation();
        // The display title from the constructor comes first, followed by the span and then the
        // location.
        return super.getText() + "\n" + (event.isAllday() && end.equals(start) ? start : start + " - " + end) + location;
    }

    @Override
    public void onClick(Activity activity, int position) {
        // Clicks are ignored unless editable is true and a callback exists.
        if (editable && callback != null) {
            callback.onEdit(event);
        }
    }
}
