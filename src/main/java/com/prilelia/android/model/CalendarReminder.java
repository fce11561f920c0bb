/*
 * Stores one calendar-wide default reminder as a row whose fields the public constructor sets once
 * and that are only read afterwards. The two flags choose which kinds of event it covers; with
 * both false it covers neither.
 */
package com.prilelia.android.model;

/**
 * A default reminder of a calendar (fkCalendar): minutes before the start of its events, for
 * all-day and/or timed events.
 */
public class CalendarReminder extends Entity {

    private int fkCalendar;
    private int minutes;
    /**
     * POPUP survives only through the private constructor; the public one stores whatever method
     * it is given, null included.
     */
    private Reminder.Method method = Reminder.Method.POPUP;
    private boolean useForAlldayEvents;
    private boolean useForTimedEvents;

    private CalendarReminder() {
    }

    public CalendarReminder(int fkCalendar, int minutes, Reminder.Method method, boolean useForAlldayEvents, boolean useForTimedEvents) {
        this.fkCalendar = fkCalendar;
        this.minutes = minutes;
        this.method = method;
        this.useForAlldayEvents = useForAlldayEvents;
        this.useForTimedEvents = useForTimedEvents;
    }

    public int getMinutes() { return minutes; }
    public Reminder.Method getMethod() { return method; }
    public boolean isUseForAlldayEvents() { return useForAlldayEvents; }
    public boolean isUseForTimedEvents() { return useForTimedEvents; }
}
