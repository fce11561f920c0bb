/*
 * Connects a Toodledo account to the app's Google Tasks store by extending GoogleTasksManager and
 * overriding its list download, task load and upload steps. Folder and task data come from
 * ToodledoClient, and lists and tasks are stored as GTasksList and GTasksTask rows through
 * DatabaseHelper. Identifiers tie the two sides together: a list's identifier is its folder id,
 * and a task's identifier is its Toodledo id. Rows flagged needsUpload or deleted hold the
 * device's changes, and the download steps leave them alone so that uploadChanges can send them.
 */
package app.tasks.toodledo

import android.content.ContentResolver
import android.content.Context
import app.tasks.GoogleTasksManager
import app.tasks.TasksManager.TaskListEntry
import com.prilelia.android.controller.SyncListener
import com.prilelia.android.foundation.ListMerger
import com.prilelia.android.foundation.NetworkUtils
import com.prilelia.android.model.TasksAccount
import com.prilelia.android.model.googleTasks.GTasksList
import com.prilelia.android.model.googleTasks.GTasksTask
import com.prilelia.android.persistency.CalendarData
import com.prilelia.android.persistency.DatabaseHelper
import com.prilelia.android.persistency.Preferences
import com.prilelia.android.persistency.toodledo.model.ToodledoFolder
import com.prilelia.android.persistency.toodledo.model.ToodledoTask
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import sync.SyncContext
import sync.SyncOptions

/**
 * Syncs a Toodledo account through ToodledoClient: its folders are the task lists, its tasks come
 * down all at once (fetchAllTasks) and go up one by one (syncTask).
 */
class ToodledoTaskSync(context: SyncContext, account: TasksAccount, resolver: ContentResolver,
                       private val calendarData: CalendarData) : GoogleTasksManager(context, false, account) {

    /**
     * One client, made with the account and resolver, serves the download, load and upload steps.
     */
    private val client = ToodledoClient(account, resolver)

    /** Folders are paired with lists by id. Every list is returned, as all tasks come down together. */
    override fun downloadLists(contentResolver: ContentResolver, context: Context): List<TaskListEntry> {
        // Asked first on each sync; it refreshes an expired token.
        client.fetchAccountInfo()
        // Folders and stored lists are paired by the id test in matches, and the callbacks below
        // handle a folder without a list, a pair, and a list without a folder.
        ListMerger.mergeLists(client.fetchFolders(), getAllTaskLists(), object : ListMerger.MergeCallback<ToodledoFolder, GTasksList> {
            override fun matches(folder: ToodledoFolder, list: GTasksList) = folder.id == list.identifier

            override fun onMissing(folder: ToodledoFolder) {
                // A folder deleted here waits for uploadChanges to delete it on the server.
                if (DatabaseHelper.getInstance().query(GTasksList::class.java, "deleted=1 AND fkAccount=? AND identifier=?", "" + account.pk, folder.id).isEmpty()) {
                    addList(GTasksList(folder.name, folder.id, this@ToodledoTaskSync, account.pk, null))
                }
            }

            override fun onMatched(folder: ToodledoFolder, list: GTasksList) {
                // A list renamed here keeps its name until the rename is sent.
                if (!list.isModified && list.name != folder.name) {
                    list.name = folder.name
                    DatabaseHelper.getInstance().save(list)
                }
            }

            override fun onExtra(list: GTasksList) {
                // A list not yet uploaded (no identifier) stays.
                if (!list.identifier.isNullOrEmpty()) {
                    // Dropped from the in-memory lists as well as from the store, so the two
                    // agree.
                    lists.remove(list)
                    DatabaseHelper.getInstance().delete(list)
                }
            }
        })
        // Tasks whose list row no longer exists are deleted, including the tasks of lists removed
        // just above.
        DatabaseHelper.getInstance().deleteWhere("fkTasksList NOT IN (SELECT pk FROM GTasksList)", GTasksTask::class.java)
        return getAllTaskLists().map { TaskListEntry(it) }
    }

    /**
     * Each list's stored tasks are replaced by the tasks of its folder, every task followed by its
     * subtasks at any depth. Tasks still waiting for upload stay as they are.
     */
    override fun loadAllTasks(options: SyncOptions, contentResolver: ContentResolver, context: Context, taskLists: List<TaskListEntry>?, syncListener: SyncListener?) {
        // Every task of the account arrives in one call and is split by folder below.
        val tasks = client.fetchAllTasks()
        // Toodledo's due dates are days in GMT.
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
        DatabaseHelper.getInstance().runInTransaction(Runnable {
            for (list in getAllTaskLists()) {
                // These are the identifiers of tasks changed on the device. Their rows survive the
                // delete below, and the server's copies are skipped, so a local edit is not
                // overwritten.
                val pending = DatabaseHelper.getInstance().query(GTasksTask::class.java, "fkTasksList=? AND needsUpload=1", "" + list.pk).map { it.identifier }
                DatabaseHelper.getInstance().deleteWhere("fkTasksList=? AND needsUpload=0", GTasksTask::class.java, listOf(list.pk))
                val inFolder = tasks.filter { it.folder == list.identifier && it.id !in pending }
                val ids = inFolder.map { it.id }.toSet()
                val saved = HashMap<String, GTasksTask>()
                var prevPk = 0
                // Depth first: a task, then each child followed by that child's own subtasks.
                // Worked: A with children B and C, where B has child D, gives A, B, D, C.
                fun withSubtasks(t: ToodledoTask): List<ToodledoTask> = listOf(t) + inFolder.filter { it.parent == t.id }.flatMap(::withSubtasks)
                // A task is a root when its parent is not among this folder's kept ids: it has no
                // parent, a parent in another folder, or a pending parent. Such a task gets
                // parentId 0.
                for (t in inFolder.filter { it.parent !in ids }.flatMap(::withSubtasks)) {
                    val task = GTasksTask()
                    task.identifier = t.id
                    task.setFkTasksList(list.pk, list)
                    task.name = t.title
                    task.note = t.note
                    task.isCompleted = t.completed > 0
                    // Toodledo's priority 3 (top) is 1 here, 1 (medium) is 3; low and negative are none.
                    task.priority = if (t.priority > 0) 4 - t.priority else 0
                    // duedate is in seconds, and multiplying by 1000 gives milliseconds. Worked:
                    // 86400 becomes 86400000 ms, midnight GMT one day after the epoch; 0 or less
                    // stores no due date.
                    task.dueDate = if (t.duedate > 0) day.format(Date(t.duedate * 1000L)) else null
                    task.labels = t.tag
                    // The parent comes earlier in this order, so its new pk is already known.
                    task.parentId = saved[t.parent]?.pk ?: 0
                    // prevTaskPk chains every saved task of the list in this order, whatever its
                    // depth; the first task of each list gets 0.
                    task.prevTaskPk = prevPk
                    DatabaseHelper.getInstance().save(task)
                    // Keyed by Toodledo id so that children can look up their parent's pk.
                    saved[t.id] = task
                    prevPk = task.pk
                }
            }
        })
        clearAll()
    }

    /** New lists become folders and renamed ones are renamed, then tasks are sent and deleted folders deleted. */
    override fun uploadChanges(contentResolver: ContentResolver, context: Context, account: TasksAccount, button: Boolean, timeZone: TimeZone, cover: Boolean) {
        // uploadLock keeps two uploads of this object from running at the same time.
        synchronized(uploadLock) {
            // With button true the Wi-Fi-only preference does not apply. Otherwise, when
            // synconlywifi is set and there is no Wi-Fi, nothing is sent.
            if (!button && Preferences.getBoolean("synconlywifi", false) && !NetworkUtils.isWifiConnected(context)) {
                return
            }
            // The token is refreshed once, before any of the calls below.
            client.refreshToken()
            var changed = false
            // The loop runs over a copy, so changes to lists during the server calls do not
            // disturb it.
            for (list in ArrayList(lists)) {
                // A list without an identifier is new: it becomes a folder, and the folder's id is
                // stored on the list.
                if (list.identifier.isNullOrEmpty()) {
                    list.identifier = client.createFolder(list.name, lists.size)
                } else if (!list.isModified || !client.renameFolder(list)) {
                    continue
                }
                list.isModified = false
                DatabaseHelper.getInstance().save(list)
                changed = true
            }
            val tasks = ArrayList<GTasksTask>()
            forEachAccountTask(account) { if (it.isNeedsUpload) tasks.add(it) }
            // Tasks flagged deleted and waiting for upload are found by a query on the account's
            // lists, next to those forEachAccountTask visits.
            tasks.addAll(DatabaseHelper.getInstance().query(GTasksTask::class.java,
                    "deleted=1 AND needsUpload=1 AND fkTasksList IN (SELECT pk FROM GTasksList WHERE fkAccount=?)", "" + account.pk))
            for (task in tasks) {
                // syncTask stores the task's new state itself.
                client.syncTask(task, getTaskList(task.fkTasksList) ?: continue, calendarData)
            }
            for (list in DatabaseHelper.getInstance().query(GTasksList::class.java, "deleted=1 AND fkAccount=?", "" + account.pk)) {
                // A list that never reached the server (no identifier) is only deleted here. A
                // list the server would not delete stays flagged for the next upload.
                if (list.identifier == null || client.deleteFolder(list)) {
                    DatabaseHelper.getInstance().delete(list)
                    DatabaseHelper.getInstance().deleteWhere("fkTasksList=?", GTasksTask::class.java, listOf(list.pk))
                }
                changed = true
            }
            // Listeners are told only when lists were handled or tasks were sent.
            if (changed || tasks.isNotEmpty()) {
                clearAll()
                notifier.notifyChanged(context)
            }
        }
    }
}
