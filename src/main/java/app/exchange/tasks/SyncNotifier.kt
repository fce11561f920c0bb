/*
 * Queues work, with an empty Intent, for the service that broadcasts that tasks were updated.
 */
package app.exchange.tasks

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.prilelia.android.persistency.tasks.SendTasksUpdatedBroadcastIntentService

/** Tells the app's task screens and widgets that a sync changed tasks. */
object SyncNotifier {
    fun tasksChanged(context: Context) {
        // JobIntentService needs the same job id for every enqueue to the same service class.
        JobIntentService.enqueueWork(context, SendTasksUpdatedBroadcastIntentService::class.java, 8, Intent())
    }
}
