package com.prilelia.android.persistency;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** iCalendar text of dates and lines. */
public class DateFormatter {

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
        line = line.replace("\r", "");
        if (!fold || line.length() <= 75) {
            return line;
        }
        StringBuilder b = new StringBuilder(line.substring(0, 75));
        for (int i = 75; i < line.length(); i += 74) {
            b.append("\n ").append(line, i, Math.min(i + 74, line.length()));
        }
        return b.toString();
    }
}
