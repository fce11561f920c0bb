package com.prilelia.android.controller;

import android.content.Context;

import com.prilelia.android.persistency.CalendarData;

/** Keeps the app's one CalendarData. */
public class BackgroundSync {
    private static CalendarData calendarData;

    /** The app's CalendarData, made on first use. */
    public static synchronized CalendarData getCalendarData(Context context) {
        if (calendarData == null) {
            calendarData = new CalendarData(context);
        }
        return calendarData;
    }
}
