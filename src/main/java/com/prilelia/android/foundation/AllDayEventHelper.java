package com.prilelia.android.foundation;

import java.util.Calendar;
import java.util.Date;

/**
 * Day comparisons of calendar items.
 */
public final class AllDayEventHelper {

    private AllDayEventHelper() {
    }

    /** Whether d falls on the day of day, in day's time zone. */
    public static boolean isSameDay(Calendar day, Date d) {
        Calendar c = (Calendar) day.clone();
        c.setTime(d);
        return c.get(Calendar.YEAR) == day.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }
}
