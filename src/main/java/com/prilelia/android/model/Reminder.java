/*
 * Stores one reminder of an event: how it is delivered, its offset in minutes or its absolute
 * time, and whether it stands for a Google calendar's default reminders. It has only plain getters
 * and setters and no logic of its own.
 */
package com.prilelia.android.model;

import java.util.Date;

/** A reminder of an event (fkEvent): minutes before the start, or an absolute time. */
public class Reminder extends Entity {

    /**
     * SmsReminderHelper acts only on SMS reminders and skips the other methods.
     */
    public enum Method { POPUP, EMAIL, SMS }

    private int fkEvent;
    private int minutes;
    /**
     * A new reminder is a popup until setMethod changes it.
     */
    private Method method = Method.POPUP;
    /**
     * Stays null unless set. Nothing here picks between it and minutes.
     */
    private Date absoluteTime;

    public int getFkEvent() { return fkEvent; }
    public void setFkEvent(int fkEvent) { this.fkEvent = fkEvent; }
    public int getMinutes() { return minutes; }
    public void setMinutes(int minutes) { this.minutes = minutes; }
    public Method getMethod() { return method; }
    public void setMethod(Method method) { this.method = method; }
    public Date getAbsoluteTime() { return absoluteTime; }
    public void setAbsoluteTime(Date absoluteTime) { this.absoluteTime = absoluteTime; }

    /** Set on a Google Calendar event that uses its calendar's default reminders. */
    private boolean googleCalendarDefaultReminder;

    public boolean is_googleCalendarDefaultReminder() { return googleCalendarDefaultReminder; }
    public void set_googleCalendarDefaultReminder(boolean value) { this.googleCalendarDefaultReminder = value; }
}
