// PLACEHOLDER (sync branch only): lets app.sync.RunSyncTask compile (it enqueues reminder scheduling
// here and updates webcal accounts through it). The reminder handler is missing from the app's
// sources and no part writes it yet. Delete on merge.
package com.prilelia.android.controller;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.prilelia.android.model.Account;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.persistency.CalendarData;

public class ReminderHandlerBroadcastReceiver extends JobIntentService {
    public static void updateWebcal(Context context, CalendarData data, Account account, Calendar.SyncSource source) {
        throw new UnsupportedOperationException("Webcal update is not in this build");
    }

    @Override
    protected void onHandleWork(Intent intent) {
    }
}
