/*
 * Shows the reminders that apply to an event as one comma-separated row. The constructor first
 * filters the list with applying, then builds the text from the filtered list and stores that same
 * list, so getReminders always matches the text. smsHint is a flag set from outside and read back
 * through isSmsHint.
 */
package com.prilelia.android.model.lists;

import android.app.Activity;

import com.prilelia.android.model.CalendarReminder;
import com.prilelia.android.model.Reminder;
import com.prilelia.android.persistency.CalendarData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** All reminders (of the event or of its calendar) in one row. */
public class ReminderListItem extends DetailItem {

    private final List<?> reminders;
    private boolean smsHint;

    public ReminderListItem(List<?> reminders, Activity activity, boolean allday, CalendarData calendarData, Date start, Date end) {
        // The parameter is reassigned inside the super call, the only place code can run before
        // super. This lets the filtered list feed both the text and the field.
        super(text(reminders = applying(reminders, allday)));
        this.reminders = reminders;
    }

    /** A calendar's reminders that apply to an all-day or a timed event; an event's own all do. */
    private static List<?> applying(List<?> reminders, boolean allday) {
        List<Object> list = new ArrayList<>();
        for (Object r : reminders) {
            // Anything that is not a CalendarReminder passes. A CalendarReminder passes only if it
            // is flagged for this kind of event, all-day or timed.
            if (!(r instanceof CalendarReminder) || (allday ? ((CalendarReminder) r).isUseForAlldayEvents() : ((CalendarReminder) r).isUseForTimedEvents())) {
                list.add(r);
            }
        }
        return list;
    }

    private static String text(List<?> reminders) {
        StringBuilder sb = new StringBuilder();
        for (Object r : reminders) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // Elements must be Reminder or CalendarReminder, or the cast fails. Example: an event
            // reminder of 10 and a calendar reminder of 60 give "10 min, 60 min". An empty list
            // gives an empty text.
            sb.append(r instanceof Reminder ? ((Reminder) r).getMinutes() : ((CalendarReminder) r).getMinutes()).append(" min");
        }
        return sb.toString();
    }

    public List<?> getReminders() {
        return reminders;
    }

    /** Shows the hint that SMS reminders need a mobile number. */
    public void setSmsHint(boolean smsHint) {
        this.smsHint = smsHint;
    }

    public boolean isSmsHint() {
        return smsHint;
    }
}
