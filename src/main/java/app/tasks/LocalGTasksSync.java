/*
 * Google Tasks manager variant that keeps list and task data on the device instead of exchanging
 * it with the service. Syncing, scheduling and performing uploads, reconnecting and updating the
 * previous-task link are overridden with empty bodies, and restoring an identifier does nothing
 * either. Only clearing completed tasks and moving a task still reach the parent class. A moved
 * task is marked as not needing upload and given a new identifier before the parent moves it.
 */
package app.tasks;

import android.content.ContentResolver;
import android.content.Context;

import com.prilelia.android.controller.SyncListener;
import com.prilelia.android.model.TaskList;
import com.prilelia.android.model.TasksAccount;
import com.prilelia.android.model.googleTasks.GTasksList;
import com.prilelia.android.model.googleTasks.GTasksTask;
import com.prilelia.android.persistency.ExceptionStore;

import sync.SyncContext;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;

public class LocalGTasksSync extends GoogleTasksManager {

    public LocalGTasksSync(SyncContext syncContext, boolean forceDownload, TasksAccount account) {
        super(syncContext, forceDownload, account);
    }

    /**
     * Empty body: calling it changes nothing and reports nothing to the listener.
     */
    @Override
    public void syncTasks(ContentResolver cr, Context context, ExceptionStore exceptionstore, List<TaskListEntry> taskLists, boolean force, SyncListener syncListener) throws Exception {

    }

    @Override
    public boolean clearCompleted(ContentResolver cr, Context context, TaskList taskList) {
        // Delegates unchanged to the parent implementation.
        return super.clearCompleted(cr, context, taskList);
    }

    @Override
    public void scheduleUpload(ContentResolver cr, Context context, TimeZone timezone) {
    }

    @Override
    public void moveTask(GTasksTask task, GTasksList newList) {
        // Clearing the upload flag keeps the moved task out of any later upload pass.
        task.setNeedsUpload(false);
        // The new identifier is the decimal string of the current millisecond clock, set before
        // the parent moves the task so the move sees it.
        task.setIdentifier("" + System.currentTimeMillis());

        super.moveTask(task, newList);
    }

    @Override
    protected void restoreIdentifier(GTasksTask gTasksTask) {
    }

    @Override
    public void uploadChanges(ContentResolver cr, Context context, TasksAccount taskAccount, boolean force, TimeZone timezone, boolean ignoreLastUploadFail) throws Exception, JSONException {
    }

    @Override
    public void updatePrevTaskLink(GTasksTask task, GTasksTask task2, List<GTasksTask> taskList) {
    }

    @Override
    public List<TaskListEntry> downloadLists(ContentResolver cr, Context context) throws Exception {
        return null;
    }

    @Override
    public void reconnect(ContentResolver cr, Context context, TasksAccount taskAccount, boolean force) throws Exception {

    }

}
