/*
 * Fills a ParsedRecurrence from iCalendar properties one at a time: the caller hands each
 * IcsProperty to applyProperty, which dispatches on the name and converts date values with
 * parseDate. Order matters, because DURATION is computed from the start, so DTSTART must be
 * applied before it. Zone ids go through two maps from TimeZoneMapHolder before TimeZone resolves
 * them.
 */
package com.prilelia.android.persistency;

import com.prilelia.android.model.ParsedRecurrence;
import com.prilelia.android.model.RecurrenceFrequency;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import syncsupport.TimeZoneMapHolder;

/** Reads DTSTART, DTEND, DURATION, RRULE and EXDATE properties into a ParsedRecurrence. */
public class RecurrenceParser {
    /**
     * The groups are 1 sign, 2 weeks, 3 days, 4 hours, 5 minutes and 6 seconds. Every part is
     * optional, so P and PT also match, as a length of zero.
     */
    private static final Pattern DURATION = Pattern.compile("([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");
    /**
     * An optional signed week number followed by a two-letter day code, such as -1SU or MO.
     */
    private static final Pattern BYDAY = Pattern.compile("([+-]?\\d+)?([A-Z]{2})");
    /**
     * Loaded once, when the class is first used, and shared by every parser.
     */
    private static final Map<String, String> WINDOWS_NAMES = TimeZoneMapHolder.INSTANCE.loadTimeZoneMap();

    /**
     * Applies one property to recurrence; other properties and null are left aside. Dates without
     * a zone of their own are read in zone; dateOnly makes the start a date without time.
     */
    public void applyProperty(CalendarData calendarData, ParsedRecurrence recurrence, boolean dateOnly, IcsProperty property, TimeZone zone) throws ParseException {
        if (property == null) {
            return;
        }
        switch (property.name) {
            case "DTSTART":
                recurrence.setStartDateTime(parseDate(property, zone));
                // A value containing T has a time part, but dateOnly makes the start a date even
                // then.
                recurrence.setStartHasTime(!dateOnly && property.value.contains("T"));
                break;
            case "DTEND":
                recurrence.setEndDateTime(parseDate(property, zone));
                break;
            case "DURATION":
                Matcher m = DURATION.matcher(property.value.trim());
                // A duration that doesn't match the pattern, or a DURATION applied before any
                // DTSTART, throws ParseException because there is no start to add it to.
                if (!m.matches() || recurrence.getStartDateTime() == null) {
                    throw new ParseException("DURATION " + property.value, 0);
                }
                // Weeks become days, days become hours, and everything ends as seconds. For
                // example, P1DT2H30M gives ((0*7+1)*24+2)*3600+30*60 = 95400 seconds.
                long seconds = ((num(m, 2) * 7 + num(m, 3)) * 24 + num(m, 4)) * 3600 + num(m, 5) * 60 + num(m, 6);
                // A leading minus puts the end before the start, and the seconds are converted to
                // milliseconds.
                recurrence.setEndDateTime(new Date(recurrence.getStartDateTime().getTime() + ("-".equals(m.group(1)) ? -seconds : seconds) * 1000));
                break;
            case "RRULE":
                for (String part : property.value.split(";")) {
                    // Splits at the first = only. A part without = gets an empty value, which the
                    // numeric keys reject with NumberFormatException.
                    String[] kv = part.split("=", 2);
                    String v = kv.length > 1 ? kv[1] : "";
                    switch (kv[0]) {
                        // valueOf throws IllegalArgumentException for a frequency name the enum
                        // lacks.
                        case "FREQ": recurrence.setFreq(RecurrenceFrequency.valueOf(v)); break;
                        case "INTERVAL": recurrence.setInterval(Integer.parseInt(v)); break;
                        case "COUNT": recurrence.setCount(Integer.parseInt(v)); break;
                        // UNTIL is read like a date without TZID: as UTC when it ends in Z,
                        // otherwise in zone.
                        case "UNTIL": recurrence.setUntilDatetime(parseDate(new IcsProperty("UNTIL", v), zone)); break;
                        case "BYDAY":
                            // Clears earlier days, so only the last BYDAY in the rule counts.
                            recurrence.clearRecDays();
                            for (String day : v.split(",")) {
                                Matcher d = BYDAY.matcher(day);
                                if (!d.matches()) throw new ParseException("BYDAY " + v, 0);
                                recurrence.setActiveOnWeekday(ParsedRecurrence.weekdayOf(d.group(2)), true);
                                // An ordinal prefix such as +2TU or -1FR sets the month week to 2
                                // or -1. When several days carry a prefix, the last one wins.
                                if (d.group(1) != null) recurrence.setMonthWeek(Integer.parseInt(d.group(1).replace("+", "")));
                            }
                            break;
                        default:
                    }
                }
                break;
            case "EXDATE":
                for (String value : property.value.split(",")) {
                    IcsProperty date = new IcsProperty(property.name, value);
                    // Every split date shares the property's parameters, so a TZID on EXDATE
                    // applies to each date in the list.
                    date.params = property.params;
                    recurrence.getExcludedDates().add(parseDate(date, zone));
                }
                break;
            default:
        }
    }

    private static long num(Matcher m, int group) {
        return m.group(group) == null ? 0 : Long.parseLong(m.group(group));
    }

    /**
     * A date or date-time value: UTC when it ends in Z, else in its TZID or, without one, in zone.
     * A TZID that names a Windows zone (its id or display name, as Outlook writes) is its IANA zone.
     */
    public Date parseDate(IcsProperty property, TimeZone zone) throws ParseException {
        if (property == null || property.value == null) {
            throw new ParseException("No date", 0);
        }
        String value = property.value.trim();
        String tzId = property.params.get("TZID");
        // A Windows name is first mapped through WINDOWS_NAMES, then the result through the
        // holder's zone map. A name found in neither map stays as given.
        tzId = TimeZoneMapHolder.INSTANCE.getTimeZoneMap().getOrDefault(WINDOWS_NAMES.getOrDefault(tzId, tzId), tzId);
        // A trailing Z wins over any TZID. TimeZone.getTimeZone gives GMT for an id it doesn't
        // know.
        TimeZone timeZone = value.endsWith("Z") ? TimeZone.getTimeZone("UTC") : tzId != null ? TimeZone.getTimeZone(tzId) : zone;
        // The pattern follows the value: with T it is a date-time, without T a date at midnight in
        // the chosen zone. A trailing Z is left unread, because parse(String) needs only a leading
        // match.
        SimpleDateFormat format = new SimpleDateFormat(value.contains("T") ? "yyyyMMdd'T'HHmmss" : "yyyyMMdd", Locale.US);
        format.setTimeZone(timeZone);
        // Non-lenient, so an out-of-range field such as month 13 throws ParseException instead of
        // rolling over.
        format.setLenient(false);
        return format.parse(value);
    }
}
