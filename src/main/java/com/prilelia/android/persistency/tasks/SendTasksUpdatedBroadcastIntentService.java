/*
 * Sends one ACTION_TASKS_UPDATED broadcast each time work is enqueued; the enqueued intent's
 * content is not read.
 */
package com.prilelia.android.persistency.tasks;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

/**
 * Tells the app's components, by a broadcast within the app, that tasks changed.
 */
public class SendTasksUpdatedBroadcastIntentService extends JobIntentService {

    public static final String ACTION_TASKS_UPDATED = "com.prilelia.androidtrial.TASKS_UPDATED";

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // setPackage limits delivery to receivers in this app's own package.
        sendBroadcast(new Intent(ACTION_TASKS_UPDATED).setPackage(getPackageName()));
    }
}
