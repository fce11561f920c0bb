/*
 * A detail row showing an attendee's value with the status in brackets, and keeping the attendee
 * so it can be read back.
 */
package com.prilelia.android.model.lists;

import android.app.Activity;
import android.os.Handler;

import com.prilelia.android.model.Attendee;
import com.prilelia.android.model.Event;
import com.prilelia.android.persistency.CalendarData;

/** An attendee of the event with the answer. */
public class AttendeeItem extends DetailItem {

    private final Attendee attendee;

    public AttendeeItem(Attendee attendee, Activity activity, boolean editMode, DataChangedListener listener, String accountName, Object dialogHost, Handler handler, CalendarData calendarData, Event event) {
        // With status s the text is "value (s)"; without a status it is just the value.
        super(attendee.getValue() + (attendee.getStatus() != null ? " (" + attendee.getStatus() + ")" : ""));
        this.attendee = attendee;
    }

    public Attendee getAttendee() {
        return attendee;
    }
}
