/*
 * Runs one background upload of a tasks account's pending changes. It looks the account up by the
 * int extra and does nothing when the account or its tasks manager is missing. Any exception from
 * the upload is logged and not rethrown, so the job always ends normally.
 */
package com.prilelia.android.persistency.tasks;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.prilelia.android.controller.BackgroundSync;
import com.prilelia.android.foundation.DebugLog;
import com.prilelia.android.model.TasksAccount;
import com.prilelia.android.persistency.CalendarData;

/**
 * Uploads the pending changes of the tasks account named by the extra "taskAccontPk", which
 * GoogleTasksManager.scheduleUpload enqueues.
 */
public class GoogleTasksManagerRunUploadThreadJob extends JobIntentService {

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        CalendarData calendarData = BackgroundSync.getCalendarData(this);
        // A missing extra gives -1 as the key.
        TasksAccount account = calendarData.getTasksController().getAccountByPk(intent.getIntExtra("taskAccontPk", -1));
        if (account != null && account.get_tasksManager() != null) {
            try {
                account.get_tasksManager().uploadChanges(getContentResolver(), this, account, false, calendarData.getTimeZone(), false);
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        }
    }
}
