/*
 * Declares getters for the zone, date format and calendars; only reminderDefaults has a body.
 */
package sync;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/** The zone and formats that syncs and task views read dates in (the app's CalendarData). */
public interface SyncOptions {
    TimeZone getTimeZone();

    DateFormat getDateFormat();

    java.util.Calendar newJavaCalendar();

    java.util.Calendar toJavaCalendar(Date date);

    /** The zone id that Microsoft Graph dates are sent in. */
    String graphTimeZone();

    /** The reminders a task without reminders of its own gets; the app keeps none. */
    default java.util.List<com.prilelia.android.model.Reminder> reminderDefaults() {
        // Returns null rather than an empty list, so callers must check for null before using the
        // result.
        return null;
    }
}
