/*
 * Task sync for an account whose tasks live in the calendar, built on GoogleTasksManager but
 * sending the actual sync to CalendarSyncer. It overrides the base class's upload, download,
 * reconnect, link and identifier hooks, so only moveTask and clearCompleted still reach the base
 * class's own logic.
 */
package app.tasks

import android.content.ContentResolver
import android.content.Context
import app.sync.calendar.CalendarSyncer
import sync.SyncContext
import app.sync.CalendarSyncListener
import com.prilelia.android.controller.SyncListener
import com.prilelia.android.model.TaskList
import com.prilelia.android.model.TasksAccount
import com.prilelia.android.model.googleTasks.GTasksList
import com.prilelia.android.model.googleTasks.GTasksTask
import com.prilelia.android.persistency.CalendarData
import com.prilelia.android.persistency.ExceptionStore
import java.util.TimeZone

/**
 * This account's tasks sync through CalendarSyncer. The upload, download, reconnect and
 * scheduling hooks below therefore do nothing.
 */
class LocalTasksSync(context: SyncContext, background: Boolean, account: TasksAccount): GoogleTasksManager(context, background, account) {
    /**
     * The data argument must be a CalendarData, because it is cast before use; entries and force
     * are not read, and the caller's listener is wrapped in a CalendarSyncListener.
     */
    override fun syncTasks(contentResolver: ContentResolver, context: Context, data: ExceptionStore?, entries:  List<TasksManager.TaskListEntry>?, force: Boolean, syncListener: SyncListener?) {
        CalendarSyncer(account, data as CalendarData, contentResolver, context).sync(CalendarSyncListener(syncListener))
    }

    override fun clearCompleted(cr: ContentResolver?, c: Context?, list: TaskList?): Boolean {
        return super.clearCompleted(cr, c, list)
    }

    override fun moveTask(task: GTasksTask, newList: GTasksList?) {
        task.needsUpload = true
        // A moved task gets a fresh identifier taken from the current time in milliseconds and is
        // marked for upload before the base class performs the move.
        task.identifier = System.currentTimeMillis().toString() + ""
        super.moveTask(task, newList)
    }

    override fun updatePrevTaskLink(task: GTasksTask?, prevTask: GTasksTask?, allTasks: List<GTasksTask>?) {}

    override fun restoreIdentifier(task: GTasksTask?) {}

    override fun uploadChanges(cr: ContentResolver?, c: Context?, account: TasksAccount?, force: Boolean, tz: TimeZone?, retry: Boolean) {}

    override fun reconnect(cr: ContentResolver?, c: Context?, account: TasksAccount?, greedy: Boolean) {}

    /**
     * Returning null means this account supplies no remotely downloaded task lists.
     */
    override fun downloadLists(cr: ContentResolver?, c: Context?): MutableList<TasksManager.TaskListEntry>? {
        return null
    }

    override fun scheduleUpload(contentResolver: ContentResolver, context: Context, tz: TimeZone?) {}

}
