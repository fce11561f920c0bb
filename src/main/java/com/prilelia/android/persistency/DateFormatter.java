/*
 * Turns events into iCalendar VEVENT text. appendEventIcal writes the content lines one after
 * another and uses timeProperty to give each start, end and recurrence id either a VALUE=DATE or a
 * TZID parameter, rendered by IcsProperty.serialize. recurrenceId picks the RECURRENCE-ID form
 * from the master's stored DTSTART line, so an exception matches its master as UTC, named-zone or
 * date. Text values go through escapeText, while escape handles carriage returns and folding of
 * whole lines.
 */
package com.prilelia.android.persistency;

import android.content.Context;

import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.Event;
import com.prilelia.android.model.Reminder;
import com.prilelia.android.model.SimpleEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/** iCalendar text of dates and lines. */
public class DateFormatter {

    /**
     * A new SimpleDateFormat is made on each call because that class keeps mutable state.
     * Locale.US keeps the digits ASCII whatever the device locale is, and TimeZone.getTimeZone
     * falls back to GMT for an id it doesn't know.
     */
    private static String format(String pattern, Date date, String tzId) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(tzId));
        return format.format(date);
    }

    /** yyyyMMdd in the zone tzId. */
    public static String formatDate(Date date, String tzId) {
        return format("yyyyMMdd", date, tzId);
    }

    /** yyyyMMdd'T'HHmmss in the zone tzId. */
    public static String formatDateTime(Date date, String tzId) {
        return format("yyyyMMdd'T'HHmmss", date, tzId);
    }

    /**
     * A content line ready to be written: without carriage returns and, when fold is set, folded
     * into lines of at most 75 characters whose continuations start with a space (RFC 5545 3.1).
     */
    public static String escape(String line, boolean fold) {
        // Carriage returns are dropped before measuring, so the length counts only the remaining
        // characters and line breaks stay bare line feeds.
        line = line.replace("\r", "");
        if (!fold || line.length() <= 75) {
            return line;
        }
        // The first physical line holds 75 characters and each continuation holds 74 plus its
        // leading space, so it also stays at 75. For example, a 200-character line gives 75, then
        // 74 (indices 75 to 148), then 51 (149 to 199).
        StringBuilder b = new StringBuilder(line.substring(0, 75));
        for (int i = 75; i < line.length(); i += 74) {
            b.append("\n ").append(line, i, Math.min(i + 74, line.length()));
        }
        return b.toString();
    }

    /**
     * Appends the VEVENT of ev, with uid as its UID, to sb: its times in its own zone (else the
     * calendar's), the RRULE of a series, for an exception of orig its RECURRENCE-ID (and
     * STATUS:CANCELLED when deleted), and its reminders as alarms. Lines end with a line feed.
     */
    public static void appendEventIcal(Calendar calendar, CalendarData data, Context context, GregorianCalendar now, Event ev, Event orig, String uid, StringBuffer sb) throws ParseException {
        // The event's own start zone wins, otherwise the calendar's zone is used. DTEND is written
        // in this same zone, not in a separate end zone.
        String zone = ev.getStartTimeZone() != null ? ev.getStartTimeZone() : data.getCalendarTimeZone(calendar).getID();
        sb.append("BEGIN:VEVENT\nUID:").append(uid).append('\n');
        // DTSTAMP is the given now in UTC, with the Z appended by hand because the pattern has no
        // zone designator.
        sb.append("DTSTAMP:").append(formatDateTime(now.getTime(), "UTC")).append("Z\n");
        appendText(sb, "SUMMARY", ev.getTitle());
        appendText(sb, "LOCATION", ev.getLocation());
        appendText(sb, "DESCRIPTION", ev.getComment());
        // An all-day event gets VALUE=DATE and yyyyMMdd in zone, and a timed event gets TZID=zone
        // with its local time.
        sb.append(timeProperty("DTSTART", ev.getStartTime(), ev.isAllday(), zone).serialize()).append('\n');
        sb.append(timeProperty("DTEND", ev.getEndTime(), ev.isAllday(), zone).serialize()).append('\n');
        // An exception (orig set) gets a RECURRENCE-ID and never an RRULE. Only an event without
        // orig copies its rule.
        if (orig != null) {
            sb.append(recurrenceId(calendar, data, ev, orig).serialize()).append('\n');
            if (ev.isDeleted()) {
                sb.append("STATUS:CANCELLED\n");
            }
        } else if (ev.getRecurrence() != null && ev.getRecurrence().contains("RRULE:")) {
            // Copies one line out of the stored recurrence text, from the first RRULE: up to the
            // next line feed, so lines around it such as DTSTART are left out.
            sb.append(ev.getRecurrence().substring(ev.getRecurrence().indexOf("RRULE:")).split("\n")[0]).append('\n');
        }
        if (ev.getTransparency() == SimpleEvent.Transparency.TRANSPARENT) {
            sb.append("TRANSP:TRANSPARENT\n");
        }
        for (Reminder r : ev.getReminders(context, data)) {
            sb.append("BEGIN:VALARM\nACTION:DISPLAY\n");
            // An absolute reminder becomes a UTC date-time trigger, otherwise the trigger counts
            // minutes before the start; for example, 15 minutes gives TRIGGER:-PT15M.
            sb.append(r.getAbsoluteTime() != null ? "TRIGGER;VALUE=DATE-TIME:" + formatDateTime(r.getAbsoluteTime(), "UTC") + "Z" : "TRIGGER:-PT" + r.getMinutes() + "M");
            // Ends the TRIGGER line, then writes the alarm's DESCRIPTION from the title, or the
            // fixed word Reminder when there is no title.
            appendText(sb.append('\n'), "DESCRIPTION", ev.getTitle() != null ? ev.getTitle() : "Reminder");
            sb.append("END:VALARM\n");
        }
        sb.append("END:VEVENT\n");
    }

    /** The RECURRENCE-ID value of the exception ev of orig, in the form of the master's DTSTART. */
    public static String getRecurrenceId(Calendar calendar, CalendarData data, Event ev, Event orig) {
        return recurrenceId(calendar, data, ev, orig).value;
    }

    private static IcsProperty recurrenceId(Calendar calendar, CalendarData data, Event ev, Event orig) {
        String rule = orig.getRecurrence();
        // A recurrence text is read as the master's start only when its first line is a DTSTART
        // property. Anything else leaves start null and the zone falls back below.
        IcsProperty start = rule != null && rule.startsWith("DTSTART") ? new IcsProperty(rule.split("\n")[0]) : null;
        // A master start ending in Z gives a UTC RECURRENCE-ID with a trailing Z and no TZID
        // parameter.
        if (start != null && start.value.endsWith("Z")) {
            return new IcsProperty("RECURRENCE-ID", formatDateTime(ev.getOrigStartTime(), "UTC") + "Z");
        }
        // The zone is chosen in this order: the TZID of the master DTSTART, then the master's
        // start zone, then the calendar's zone. The all-day flag also comes from the master, so
        // the id takes the master's form.
        String zone = start != null && start.params.containsKey("TZID") ? start.params.get("TZID")
                : orig.getStartTimeZone() != null ? orig.getStartTimeZone() : data.getCalendarTimeZone(calendar).getID();
        return timeProperty("RECURRENCE-ID", ev.getOrigStartTime(), orig.isAllday(), zone);
    }

    private static IcsProperty timeProperty(String name, Date date, boolean allDay, String zone) {
        IcsProperty p = new IcsProperty(name, allDay ? formatDate(date, zone) : formatDateTime(date, zone));
        p.params.put(allDay ? "VALUE" : "TZID", allDay ? "DATE" : zone);
        return p;
    }

    /** A TEXT property (RFC 5545 3.3.11) when value is not empty. */
    private static void appendText(StringBuffer sb, String name, String value) {
        // A null or empty value writes no line at all, so an optional field leaves no empty
        // property behind.
        if (value != null && !value.isEmpty()) {
            sb.append(name).append(':').append(escapeText(value)).append('\n');
        }
    }

    /** value as iCalendar TEXT: backslash, semicolon, comma and line break escaped. */
    public static String escapeText(String value) {
        // Backslash must be escaped first, because escaping it later would double the backslashes
        // just added for semicolons, commas and line breaks.
        return value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
    }
}
