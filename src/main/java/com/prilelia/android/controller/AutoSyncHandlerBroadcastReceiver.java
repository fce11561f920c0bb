/*
 * Reads the reason and the optional calendar pks from the Intent. It then builds a SyncSetupBase
 * whose performSync starts a RunSyncTask with a new CalendarRemover, the setup's database and the
 * reason. initDatabase is called before performSync, which passes that database on.
 */
package com.prilelia.android.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.sync.CalendarPkFilter;
import app.sync.RunSyncTask;

/**
 * Starts a background sync (KotlinUtils.startAutoSync sends it) and holds why a sync runs. The
 * extra "reason" names the SyncReason; the int array "calendars" limits the run to those
 * calendars.
 */
public class AutoSyncHandlerBroadcastReceiver extends BroadcastReceiver {

    public enum SyncReason {
        SYNC_MANUAL, SYNC_ON_STARTUP_OR_EXIT, SYNC_TIMED, SYNC_ON_WIFI, SYNC_PUSH, SYNC_PUSH_INIT
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The reason extra must hold a SyncReason name: valueOf throws on a missing (null) or
        // unknown name.
        final SyncReason reason = SyncReason.valueOf(intent.getStringExtra("reason"));
        final int[] calendars = intent.getIntArrayExtra("calendars");
        SyncSetupBase setup = new SyncSetupBase(context) {
            @Override
            protected void performSync() {
                // Without a calendars extra no filter is passed, so the run covers every calendar;
                // with it, a CalendarPkFilter limits the run to those pks.
                new RunSyncTask(context, new CalendarRemover(), database, false, null, null, null, false, context.getContentResolver(), null, reason,
                        calendars != null ? new CalendarPkFilter(calendars) : null).execute();
            }
        };
        setup.initDatabase();
        setup.performSync();
    }
}
