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
}
