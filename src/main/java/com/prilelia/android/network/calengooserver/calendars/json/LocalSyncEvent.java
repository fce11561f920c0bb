/*
 * Carries one event between the local Event model and the sync server's JSON form, with dates as
 * epoch milliseconds and reminders as a list of minutes. The Event constructor builds the outgoing
 * form. A received object is applied with copyIntoEvent, then the event is saved so that it gets
 * its pk, and only after that does copyReminderIntoEvent store the reminders against that pk. The
 * two JsonIgnore methods are derived checks and stay out of the serialized form.
 */
package com.prilelia.android.network.calengooserver.calendars.json;

import android.content.Context;

import com.prilelia.android.model.Event;
import com.prilelia.android.model.Reminder;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;

import org.codehaus.jackson.annotate.JsonIgnore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An event as the sync server keeps it: sent (one per upload) and received (in EventsSyncResult).
 * Times are milliseconds since the epoch; reminders are minutes before the start.
 */
public class LocalSyncEvent {

    public String identifier;
    public String title;
    public String location;
    public String comment;
    public Long startTime;
    public Long endTime;
    public boolean allday;
    public String startTimeZone;
    public String endTimeZone;
    public String recurrence;
    public String origEventId;
    public Long origStartTime;
    public boolean deleted;
    public List<Integer> reminders = new ArrayList<>();

    public LocalSyncEvent() {
    }

    /**
     * Reads reminders through event.getReminders with the context and CalendarData, so an upload
     * sends the stored reminders as bare minute counts.
     */
    public LocalSyncEvent(Event event, Context context, CalendarData calendarData) {
        identifier = event.getIdentifier();
        title = event.getTitle();
        location = event.getLocation();
        comment = event.getComment();
        startTime = millis(event.getStartTime());
        endTime = millis(event.getEndTime());
        allday = event.isAllday();
        startTimeZone = event.getStartTimeZone();
        endTimeZone = event.getEndTimeZone();
        recurrence = event.getRecurrence();
        origEventId = event.getFkOrigEventID();
        origStartTime = millis(event.getOrigStartTime());
        deleted = event.isDeleted();
        for (Reminder reminder : event.getReminders(context, calendarData)) {
            reminders.add(reminder.getMinutes());
        }
    }

    /**
     * Keeps null as null, so an event without an end or original start sends no time instead of
     * zero.
     */
    private static Long millis(Date date) {
        return date == null ? null : date.getTime();
    }

    private static Date date(Long millis) {
        return millis == null ? null : new Date(millis);
    }

    /**
     * Copies every field except deleted and the reminder list. Reminders become only the
     * hasReminders flag here, because storing them needs the event's pk.
     */
    public void copyIntoEvent(Event event) {
        event.setIdentifier(identifier);
        event.setTitle(title);
        event.setLocation(location);
        event.setComment(comment);
        event.setStartTime(date(startTime));
        event.setEndTime(date(endTime));
        event.setAllday(allday);
        event.setStartTimeZone(startTimeZone);
        event.setEndTimeZone(endTimeZone);
        event.setRecurrence(recurrence);
        event.setFkOrigEventID(origEventId);
        event.setOrigStartTime(date(origStartTime));
        event.setHasReminders(!reminders.isEmpty());
    }

    /** Stores the reminders for the saved event. */
    public void copyReminderIntoEvent(Event event) {
        for (Integer minutes : reminders) {
            Reminder reminder = new Reminder();
            // Uses event.getPk(), so the event must already be saved; an unsaved pk of 0 would
            // attach the reminders to no event.
            reminder.setFkEvent(event.getPk());
            reminder.setMinutes(minutes);
            // Every received reminder is stored as a popup, because the server sends only the
            // minutes.
            reminder.setMethod(Reminder.Method.POPUP);
            DatabaseHelper.getInstance().save(reminder);
        }
    }

    @JsonIgnore
    public boolean isRecurring() {
        // Looks for "RRULE" anywhere in the text, so a recurrence that holds only other lines
        // counts as not recurring.
        return recurrence != null && recurrence.contains("RRULE");
    }

    @JsonIgnore
    public boolean isRecurrenceException() {
        // An exception is marked by the server id of its master, and not by a local pk.
        return origEventId != null;
    }
}
