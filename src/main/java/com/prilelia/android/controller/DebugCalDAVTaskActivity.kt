/*
 * Debug screen that downloads one CalDAV task and shows the result as a single detail item.
 * updateList starts a background thread while no result is cached. That thread stores the result
 * and posts refreshView to the main thread, which calls updateList again and now displays the
 * result. Failures are posted to the main thread as a dialog or an error message.
 */
package com.prilelia.android.controller

import android.os.Handler
import android.os.Looper
import com.prilelia.android.model.AppUtils
import com.prilelia.android.model.AlertDialogBuilder
import com.prilelia.android.model.googleTasks.GTasksTask
import com.prilelia.android.model.lists.DetailItem
import app.tasks.CalDavTaskSync

class DebugCalDAVTaskActivity : DbAccessListEmailMenuCompatActivity() {

    private val mainHandler = Handler(Looper.getMainLooper())

    private var debugResult: String? = null

    /**
     * The task comes from the "pk" intent extra. Lists are downloaded first when the manager is
     * not yet connected.
     */
    private fun loadCalDavTask(context: DebugCalDAVTaskActivity) {
        try {
            val task = context.calendarData.getTasksController().findTaskByPk(context.intent.extras!!.getInt("pk"))

            val account = context.calendarData.getTasksController().getAccountOfTask(task)!!
            val manager = account.get_tasksManager()
            if (!manager.isConnected) {
                manager.downloadLists(context.contentResolver, context)
            }
            try {
                // The cast fails for managers that are not CalDavTaskSync. The failure is caught
                // here and shown as a load error whose cancel button closes the activity.
                val taskSync = manager as CalDavTaskSync
                debugResult = taskSync.downloadTask(task as GTasksTask)
            } catch (e: Exception) {
                mainHandler.post { showLoadError(context, e) }
                // No refresh then: it would load again, and fail again, without end.
                return
            }

            // debugResult is set by now, so the updateList call made from refreshView shows the
            // result instead of starting another thread.
            mainHandler.post { refreshView(context) }
        } catch (e: Exception) {
            // This catch covers a missing pk extra, a task without an account, and failed list
            // downloads.
            mainHandler.post { showException(context, e) }
        }
    }

    private fun showLoadError(context: DebugCalDAVTaskActivity, e: Exception) {
        val builder = AlertDialogBuilder(context)
        builder.setMessage(e.localizedMessage).setNegativeButton(
            android.R.string.cancel
        ) { _, _ -> finishActivity(context) }.show()
    }

    private fun finishActivity(context: DebugCalDAVTaskActivity) {
        context.finish()
    }

    private fun refreshView(context: DebugCalDAVTaskActivity) {
        context.updateList()
        context.adapter.notifyDataSetChanged()
    }

    private fun showException(context: DebugCalDAVTaskActivity, e: Exception) {
        AppUtils.showError(context, e)
    }

    override fun updateList() {
        setTitle("Debug CalDAV")
        // Items are cleared on each call, so the list stays empty while loading.
        items.clear()

        val debug = debugResult

        // Try to load data in the background.
        if (debug == null) {
            val context = this
            Thread {
                this.loadCalDavTask(context)
            }.start()
        } else {
            items.add(DetailItem(debug))
        }
    }
}
