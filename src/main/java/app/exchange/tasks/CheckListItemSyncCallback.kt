package app.exchange.tasks

import com.prilelia.android.model.googleTasks.GTasksList
import com.prilelia.common.exchange.GraphApiClient
import com.prilelia.common.exchange.GraphCheckListItem
import com.prilelia.common.exchange.GraphToDoTask
import kotlin.jvm.internal.Ref
import sync.AttendeeSyncer

/**
 * Callback for AttendeeSyncer that syncs the locally stored checklist items
 * of a task with the checklist items on the Microsoft Graph API.
 */
class CheckListItemSyncCallback(
    private val client: GraphApiClient,
    private val taskList: GTasksList,
    private val taskHolder: Ref.ObjectRef<GraphToDoTask>
) : AttendeeSyncer.AttendeeSyncCallback<GraphCheckListItem, GraphCheckListItem> {

    /** Creates the given list item remotely.  */
    override fun add(received: GraphCheckListItem) {
        // The item is created under the task held in taskHolder, which must already exist on the
        // server.
        val listId = taskList.identifier
        // Creation
        client.createChecklistItem(listId, taskHolder.element, received)
    }

    /** Deletes the given list item from the Graph API.  */
    override fun remove(inDb: GraphCheckListItem) {
        // Deletion
        val listId = taskList.identifier
        // Both the task and the item must already carry server ids, otherwise the non-null
        // assertions throw.
        client.deleteChecklistItem(listId, taskHolder.element.id!!, inDb.id!!)
    }


    override fun isSame(received: GraphCheckListItem, inDb: GraphCheckListItem): Boolean {
        // Items are matched only by id, so text or state changes of an existing item go through
        // onUpdated.
        return received.id == inDb.id
    }

    /** Updates the given list item (remotely).  */
    override fun update(received: GraphCheckListItem, inDb: GraphCheckListItem) {
        // Updating the list item
        client.updateChecklistItem(taskList.identifier, taskHolder.element, received)
    }
}
