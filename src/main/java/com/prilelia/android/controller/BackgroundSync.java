/*
 * Static helpers: one app-wide CalendarData made on first use, and a broadcast that starts a sync.
 */
package com.prilelia.android.controller;

import android.content.Intent;
import android.content.Context;

import com.prilelia.android.persistency.CalendarData;

/** Keeps the app's one CalendarData. */
public class BackgroundSync {
    private static CalendarData calendarData;

    /** The app's CalendarData, made on first use. */
    public static synchronized CalendarData getCalendarData(Context context) {
        // Because the method is synchronized, threads asking at the same time share one instance.
        // The Context of the first caller is the one the instance is built with.
        if (calendarData == null) {
            calendarData = new CalendarData(context);
        }
        return calendarData;
    }

    /** The kinds of widget the app updates after a sync. */
    public enum WidgetType {AGENDA_NARROW21}

    /** Asks the auto-sync receiver for a background sync (reason SYNC_PUSH: a push asked for it). */
    public static void trigger(Context context) {
        // No calendars extra is set, so the receiver syncs every calendar.
        context.sendBroadcast(new Intent(context, AutoSyncHandlerBroadcastReceiver.class)
                .putExtra("reason", AutoSyncHandlerBroadcastReceiver.SyncReason.SYNC_PUSH.name()));
    }
}
