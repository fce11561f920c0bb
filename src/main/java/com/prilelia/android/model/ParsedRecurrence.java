/*
 * Holds one event's recurrence rule and turns it back into the DTSTART, DTEND and RRULE text that
 * events store. Weekdays live in a bit mask. setActiveOnWeekday and clearRecDays write the mask,
 * and every weekday query reads it. createRecurrenceString reads the mask, the frequency,
 * interval, count, until date and month week to build the BYDAY and other RRULE parts. The DTSTART
 * and DTEND lines come from the Event passed in, not from this object's own start and end fields.
 * weekdayOf maps an RRULE day name back to the same 1-to-7 numbering, so parsed names and the mask
 * agree.
 */
package com.prilelia.android.model;

import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DateFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An event's recurrence rule as read from its DTSTART/DTEND/RRULE text, stored per event (fkEvent).
 * Weekdays use java.util.Calendar's numbers, 1 (Sunday) to 7 (Saturday).
 */
public class ParsedRecurrence extends Entity {
    /**
     * Indexed by weekday minus one, so DAYS[0] is Sunday (1) and DAYS[6] is Saturday (7).
     * createRecurrenceString and weekdayOf both rely on this order.
     */
    private static final String[] DAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    private int fkEvent;
    private Date startDateTime;
    private Date endDateTime;
    private boolean startHasTime;
    private RecurrenceFrequency freq;
    /**
     * Starts at 1, and createRecurrenceString writes INTERVAL only when it is above 1, so a new
     * rule carries no INTERVAL part.
     */
    private int interval = 1;
    /**
     * Zero or less means no COUNT part is written.
     */
    private int count;
    private Date untilDatetime;
    /** The week of the month for monthly rules by weekday: 1 to 5, or -1 for the last. */
    private int monthWeek;
    /** Bit n set: weekday n (1 to 7) selected. */
    private int weekdays;
    private boolean _byCompletionDate;
    /** The dates the rule leaves out (EXDATE). */
    private final List<Date> excludedDates = new ArrayList<>();

    /**
     * Day 3 (Tuesday) tests bit 1 << 3 = 8. Bit 0 is never used for a real weekday.
     */
    public boolean isActiveOnWeekday(int day) { return (weekdays & (1 << day)) != 0; }

    public void setActiveOnWeekday(int day, boolean active) {
        // A day outside 1 to 7 sets or clears a bit that no weekday query maps to, but
        // isWeekdaySelected and isAllWeekdaysSelected still see it.
        weekdays = active ? weekdays | (1 << day) : weekdays & ~(1 << day);
    }

    public void clearRecDays() { weekdays = 0; }
    public boolean isWeekdaySelected() { return weekdays != 0; }
    /**
     * 0xFE is bits 1 through 7 set and bit 0 clear, so it means all seven days and nothing else.
     */
    public boolean isAllWeekdaysSelected() { return weekdays == 0xFE; }

    /** The first selected weekday (1 to 7), or 0 when none is. */
    public int getFirstSelectedWeekday() {
        // The scan starts at Sunday. With Monday and Friday selected, it returns 2.
        for (int d = 1; d <= 7; d++) {
            if (isActiveOnWeekday(d)) return d;
        }
        return 0;
    }

    public boolean isRecSunday() { return isActiveOnWeekday(java.util.Calendar.SUNDAY); }
    public boolean isRecMonday() { return isActiveOnWeekday(java.util.Calendar.MONDAY); }
    public boolean isRecTuesday() { return isActiveOnWeekday(java.util.Calendar.TUESDAY); }
    public boolean isRecWednesday() { return isActiveOnWeekday(java.util.Calendar.WEDNESDAY); }
    public boolean isRecThursday() { return isActiveOnWeekday(java.util.Calendar.THURSDAY); }
    public boolean isRecFriday() { return isActiveOnWeekday(java.util.Calendar.FRIDAY); }
    public boolean isRecSaturday() { return isActiveOnWeekday(java.util.Calendar.SATURDAY); }

    /**
     * The recurrence text stored on events (Event.recurrence): DTSTART and DTEND lines for the
     * event's start and end in its zone, then this rule's RRULE line.
     */
    public String createRecurrenceString(Event event, CalendarData calendarData) {
        // The event's own start zone wins. The calendar's zone is used only when the event has
        // none.
        String zone = event.getStartTimeZone() != null ? event.getStartTimeZone() : calendarData.getTimeZoneId();
        StringBuilder b = new StringBuilder();
        // DTSTART takes the event's start time and DTEND its end time. Each line ends with a
        // newline, while the RRULE line after them does not.
        for (String name : new String[]{"DTSTART", "DTEND"}) {
            Date date = name.equals("DTSTART") ? event.getStartTime() : event.getEndTime();
            b.append(name);
            if (event.isAllday()) {
                // All-day events write a date only, as "DTSTART;VALUE=DATE:" followed by the date
                // formatted in the zone.
                b.append(";VALUE=DATE:").append(DateFormatter.formatDate(date, zone));
            } else {
                // Timed events name the zone, as "DTSTART;TZID=" followed by the zone, a colon and
                // the local date-time in that zone.
                b.append(";TZID=").append(zone).append(':').append(DateFormatter.formatDateTime(date, zone));
            }
            b.append('\n');
        }
        // A rule with no frequency is written as DAILY. The enum's name is the RRULE value, for
        // example FREQ=WEEKLY.
        b.append("RRULE:FREQ=").append(freq == null ? RecurrenceFrequency.DAILY : freq);
        if (interval > 1) b.append(";INTERVAL=").append(interval);
        if (count > 0) b.append(";COUNT=").append(count);
        // UNTIL is always written in UTC with a trailing Z, whatever zone the DTSTART line uses.
        if (untilDatetime != null) b.append(";UNTIL=").append(DateFormatter.formatDateTime(untilDatetime, "UTC")).append('Z');
        if (isWeekdaySelected()) {
            b.append(";BYDAY=");
            String sep = "";
            for (int d = 1; d <= 7; d++) {
                if (isActiveOnWeekday(d)) {
                    // Only monthly rules with a month week get a numeric prefix. With monthWeek -1
                    // and Friday selected the part is BYDAY=-1FR. A weekly rule with Monday and
                    // Wednesday gives BYDAY=MO,WE.
                    b.append(sep).append(freq == RecurrenceFrequency.MONTHLY && monthWeek != 0 ? String.valueOf(monthWeek) : "").append(DAYS[d - 1]);
                    sep = ",";
                }
            }
        }
        return b.toString();
    }

    /** The weekday number (1 to 7) of an RRULE day name such as MO, or 0. */
    public static int weekdayOf(String day) {
        // Matching is exact and case-sensitive. "MO" gives 2, the same as Calendar.MONDAY, while
        // "mo", null or an unknown name gives 0.
        for (int i = 0; i < DAYS.length; i++) {
            if (DAYS[i].equals(day)) return i + 1;
        }
        return 0;
    }

    public int getFkEvent() { return fkEvent; }
    public void setFkEvent(int fkEvent) { this.fkEvent = fkEvent; }
    public Date getStartDateTime() { return startDateTime; }
    public void setStartDateTime(Date startDateTime) { this.startDateTime = startDateTime; }
    public Date getEndDateTime() { return endDateTime; }
    public void setEndDateTime(Date endDateTime) { this.endDateTime = endDateTime; }
    public boolean isStartHasTime() { return startHasTime; }
    public void setStartHasTime(boolean startHasTime) { this.startHasTime = startHasTime; }
    public RecurrenceFrequency getFreq() { return freq; }
    public void setFreq(RecurrenceFrequency freq) { this.freq = freq; }
    public int getInterval() { return interval; }
    public void setInterval(int interval) { this.interval = interval; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public Date getUntilDatetime() { return untilDatetime; }
    public void setUntilDatetime(Date untilDatetime) { this.untilDatetime = untilDatetime; }
    public int getMonthWeek() { return monthWeek; }
    public void setMonthWeek(int monthWeek) { this.monthWeek = monthWeek; }
    public List<Date> getExcludedDates() { return excludedDates; }
    public boolean is_byCompletionDate() { return _byCompletionDate; }
    public void set_byCompletionDate(boolean byCompletionDate) { this._byCompletionDate = byCompletionDate; }
}
