package com.prilelia.android.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.android.persistency.ReminderLog;

import java.util.Date;

/** Receives the reminder broadcast ("time": when it was issued) and logs it. */
public class ReminderHandlerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DatabaseHelper.getInstance().save(new ReminderLog(ReminderLog.Type.UNKNOWN, false, "Reminder broadcast", new Date(intent.getLongExtra("time", System.currentTimeMillis()))));
    }
}
