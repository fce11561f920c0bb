/*
 * Fetches one task list's tasks from the server through the sync's api and hands them to
 * ImportListRunnable, which stores them inside a single database transaction. Deleted tasks are
 * included only when the "tasksshowdeleted" preference is on. An IOException is only logged, and
 * nothing is imported.
 */
package tasks;

import android.util.Log;

import com.prilelia.android.foundation.AppLog;
import com.prilelia.android.model.googleTasks.GTasksList;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.android.persistency.gtasks.model.Tasks.Task;

import java.io.IOException;
import java.util.List;

/**
 * Background task to import tasks.
 */
class DownloadListRunnable implements Runnable {
    final GoogleTasksSync sync;
    final GTasksList list;

    DownloadListRunnable(GoogleTasksSync sync, GTasksList list) {
        this.sync = sync;
        this.list = list;
    }

    @Override
    public void run() {
        try {
            Log.d("PrileLia", "Download tasklist " + list.getDisplayTitle());

            // Import data into phone's database.
            List<Task> tasks = sync.api.retrieveTasks(list.getIdentifier(), null,
                    Preferences.getBoolean("tasksshowdeleted", false));

            // ImportListRunnable reads this runnable's sync and list fields, so both must be set
            // before run is called.
            DatabaseHelper.getInstance().runInTransaction(new ImportListRunnable(this, tasks));
        } catch (IOException e) {
            // On a failed download the stored tasks stay untouched, because tasks are deleted only
            // in the import step.
            e.printStackTrace();
            AppLog.logError(e);
        }
    }
}
