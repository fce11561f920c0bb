/*
 * Syncs one account's task lists and tasks with Microsoft To Do through GraphApiClient, keeping a
 * local copy in DatabaseHelper and in the in-memory lists. downloadLists matches remote lists
 * against stored ones with AttendeeSyncer. loadAllTasks pages through each list's remote tasks,
 * converts them with toLocalTask and replaces the stored tasks in one transaction via
 * importDownloadedTasks. uploadChanges runs under uploadLock in three steps: it creates new lists,
 * pushes tasks flagged needsUpload through pushTask (which also syncs checklist items via
 * CheckListItemSyncCallback), and then deletes lists marked deleted. The needsUpload flag is the
 * state shared by both directions: an upload clears it only if the task was not edited meanwhile,
 * and a download keeps rows that still carry it.
 */
package app.exchange.tasks

import android.content.ContentResolver
import android.content.Context
import android.util.Log
import sync.SyncContext
import com.prilelia.android.controller.SyncListener
import com.prilelia.android.model.EventAttachmentHelper
import com.prilelia.android.model.ExchangeCategory
import com.prilelia.android.model.RecurrenceFrequency
import com.prilelia.android.model.Reminder
import com.prilelia.android.model.TaskList
import com.prilelia.android.model.TasksAccount
import com.prilelia.android.model.googleTasks.GTasksList
import com.prilelia.android.model.googleTasks.GTasksTask
import com.prilelia.android.model.googleTasks.GTasksTaskLink
import com.prilelia.android.persistency.DatabaseHelper
import com.prilelia.android.persistency.Preferences
import com.prilelia.android.persistency.Settings
import com.prilelia.common.exchange.GraphApiClient
import com.prilelia.common.exchange.GraphCategorySync
import com.prilelia.common.exchange.GraphCheckListItem
import com.prilelia.common.exchange.GraphDateTimeTimeZone
import com.prilelia.common.exchange.GraphPattern
import com.prilelia.common.exchange.GraphPatternedRecurrence
import com.prilelia.common.exchange.GraphRange
import com.prilelia.common.exchange.GraphToDoTask
import com.prilelia.common.exchange.GraphToDoTaskBody
import com.prilelia.common.exchange.GraphToDoTaskList
import com.prilelia.common.exchange.ResultGraphToDoTasks
import events.EventDispatcher
import com.prilelia.android.foundation.DebugLog
import logging.SqlValues
import app.tasks.GoogleTasksManager
import app.tasks.TaskSorter
import app.tasks.TasksManager.TaskListEntry
import com.prilelia.android.foundation.NetworkUtils
import graph.GraphApiException
import org.codehaus.jackson.map.ObjectMapper
import sync.AttendeeSyncer
import sync.ExchangeCategoryMapper
import util.OccurrenceGroups
import sync.SyncOptions
import org.apache.commons.lang3.StringUtils
import java.io.IOException
import java.util.ArrayList
import java.util.Date
import java.util.HashSet
import java.util.TimeZone
import kotlin.jvm.internal.Ref

/**
 * Syncs the task lists and tasks of an Exchange account with Microsoft To Do
 * via the Microsoft Graph API.
 */
class ExchangeTaskSync(
    tasksMustBeUpdatedListener: SyncContext,
    private val tasksAccount: TasksAccount,
    private val contentResolver: ContentResolver,
    private val calendarData: SyncOptions
) : GoogleTasksManager(tasksMustBeUpdatedListener, false, tasksAccount) {

    /**
     * downloadLists and uploadChanges each build a fresh client from the account and the resolver
     * passed to them.
     */
    private fun createGraphClient(resolver: ContentResolver): GraphApiClient = GraphApiClient(tasksAccount, resolver)

    /**
     * Fetches the remote lists, reconciles them with the stored lists, purges tasks whose list row
     * no longer exists, and returns entries for every stored list.
     */
    override fun downloadLists(contentResolver: ContentResolver, context: Context): List<TaskListEntry> {
        DebugLog.log("Exchange graphapi connect")

        val graphToDoTaskLists = createGraphClient(contentResolver).getTodoTaskLists()
        // Getting lists from microsoft.graph.todoTaskList

        val receivedLists = ArrayList<GTasksList>()
        // Each remote list becomes a transient GTasksList used only for matching; an empty or null
        // display name becomes "List".
        for (todoTaskList in graphToDoTaskLists) {
            val receivedList = GTasksList(
                StringUtils.defaultIfEmpty(todoTaskList.displayName, "List"),
                todoTaskList.id, this, account.pk, null
            )

            receivedLists.add(receivedList)
        }


        // Remote lists are passed as the received side and stored lists as the inDb side; pairs
        // are matched by identifier through isSame below.
        AttendeeSyncer.sync(receivedLists, getAllTaskLists(), object : AttendeeSyncer.AttendeeSyncCallback<GTasksList, GTasksList> {
            override fun add(received: GTasksList) {
                // Unlike the transient copies built above, the stored list also gets the
                // identifier as its last constructor argument; it is saved and then added to the
                // in-memory lists.
                val gTasks = GTasksList(received.name, received.identifier, this@ExchangeTaskSync, account.pk, received.identifier)
                DatabaseHelper.getInstance().save(gTasks)
                addList(gTasks)
            }

            override fun remove(inDb: GTasksList) {
                // A list not yet uploaded (no identifier) stays. The list is dropped from the
                // in-memory cache before its row is deleted.
                if (StringUtils.isEmpty(inDb.identifier)) return
                lists.remove(inDb)
                DatabaseHelper.getInstance().delete(inDb)
            }

            override fun isSame(received: GTasksList, inDb: GTasksList): Boolean {
                // StringUtils.equals is null-safe, so two lists that both have a null identifier
                // also count as the same.
                return StringUtils.equals(received.identifier, inDb.identifier)
            }

            override fun update(received: GTasksList, inDb: GTasksList) {
                // Only a changed name causes a database write, so unchanged lists are not saved
                // again.
                if (!StringUtils.equals(inDb.name, received.name)) {
                    inDb.name = received.name
                    DatabaseHelper.getInstance().save(inDb)
                }
            }
        })

        // Runs after the list sync, so the tasks of lists removed above go too: every task whose
        // fkTasksList has no GTasksList row is deleted.
        DatabaseHelper.getInstance().deleteWhere("fkTasksList NOT IN (SELECT pk FROM GTasksList)", GTasksTask::class.java)

        // Built from the stored lists, so it also contains local lists without an identifier that
        // remove() kept.
        return getAllTaskLists().map { TaskListEntry(it) }
    }

    /**
     * Nothing is sent to the server here; tasks are only flagged, and the next uploadChanges
     * deletes them remotely. A null taskList applies this to every list. The result is always
     * true.
     */
    override fun clearCompleted(
        contentResolver: ContentResolver,
        context: Context,
        taskList: TaskList?
    ): Boolean {
        // Marks the completed tasks of the list as deleted.
        forEachTask { gTasksTask: GTasksTask -> deleteCompletedTasks(taskList, gTasksTask) }

        return true
    }

    private fun deleteCompletedTasks(taskList: TaskList?, gTasksTask: GTasksTask) {
        // With a null taskList, no task is skipped, so completed tasks of all lists are handled.
        if (taskList != null && gTasksTask.fkTasksList != taskList.pk) return

        if (gTasksTask.isCompleted) {
            // A completed parent stays as long as any of its children is still open; for example,
            // a done task with one open subtask is left untouched.
            val children =
                gTasksTask.get_thistaskslist().getArrayWithChildrenOf(gTasksTask)

            // Not doing anything if there are some non-completed children tasks.
            var allCompleted = true
            for (child in children) {
                if (!child.isCompleted) {
                    allCompleted = false
                    break
                }
            }

            if (allCompleted) {
                // Marking the task instead of deleting its row lets the query of deleted tasks in
                // uploadChanges find it and delete it on the server.
                gTasksTask.isDeleted = true
                gTasksTask.isNeedsUpload = true
                DatabaseHelper.getInstance().save(gTasksTask)
            }
        }
    }

    /**
     * Deletes the given list on the server. Always reports success.
     */
    private fun deleteRemoteList(
        client: GraphApiClient,
        taskList: GTasksList
    ): Boolean {
        // A list with a null identifier was never created remotely, so no remote call is made; any
        // exception from deleteTaskList is passed on to the caller.
        val listId = taskList.identifier
        if (listId != null) {
            client.deleteTaskList(listId)
        }
        return true
    }

    /**
     * The order of steps matters: new lists get their server id first, because pushTask reads
     * taskList.identifier as the list id for the tasks of those lists.
     */
    override fun uploadChanges(
        contentResolver: ContentResolver,
        context: Context,
        account: TasksAccount,
        synconlywifi: Boolean,
        userTimeZone: TimeZone,
        silent: Boolean
    ) {
        // uploadLock keeps two uploads from running at once; the inner synchronized(this) blocks
        // guard the in-memory lists while they are read.
        synchronized(uploadLock) {
            // Set when anything was sent to the server; at the end it triggers clearAll and the
            // change notification.
            var updateMustBeCalledOnTaskListener = false
            val client = createGraphClient(contentResolver)

            // Uploading runs if the caller passed synconlywifi, if the "synconlywifi" preference
            // is off, or on wifi.
            if (synconlywifi || !Preferences.getBoolean("synconlywifi", false) ||
                NetworkUtils.isWifiConnected(context)
            ) {
                synchronized(this) {
                    for (taskList in lists) {
                        if (taskList.fkAccount == account.pk) {
                            // A list with an empty identifier has never been created on the
                            // server.
                            if (StringUtils.isEmpty(taskList.identifier)) {
                                // Creating a list remotely.
                                taskList.isModified = false
                                // The cleared modified flag is saved before the remote call; if
                                // createTaskList throws, the identifier stays empty and the list
                                // is created again on the next upload.
                                DatabaseHelper.getInstance().save(taskList)

                                val newList = GraphToDoTaskList()
                                newList.displayName = taskList.name

                                val createResult = client.createTaskList(newList)
                                // The server id is saved as the identifier, so tasks of this list
                                // pushed below already have a list id.
                                taskList.identifier = createResult.id

                                DatabaseHelper.getInstance().save(taskList)

                                updateMustBeCalledOnTaskListener = true
                            } else if (taskList.isModified) {
                                // Renamed lists are not uploaded.
                            }
                        }
                    }
                }

                // Collects the in-memory tasks of this account that still need uploading.
                val tasksToUpload = ArrayList<GTasksTask>()
                forEachAccountTask(account) { task -> addIfNeedsUpload(tasksToUpload, task) }

                Log.d("PrileLiaTest", "modified tasks: ${tasksToUpload.size}")

                // Tasks flagged deleted are read from the database as well, so they are uploaded
                // even when they are not in the in-memory lists. The account pk is bound as a
                // string parameter.
                tasksToUpload.addAll(
                    DatabaseHelper.getInstance().query(
                        GTasksTask::class.java,
                        "deleted=" + SqlValues.TRUE + " AND needsUpload=" + SqlValues.TRUE + " AND fkTasksList IN (SELECT pk FROM GTasksList WHERE fkAccount=?)",
                        *arrayOf("" + account.pk)
                    ) as List<GTasksTask>
                )

                // Any task queued for upload counts as a change, even if its upload later fails.
                updateMustBeCalledOnTaskListener =
                    updateMustBeCalledOnTaskListener or tasksToUpload.isNotEmpty()

                var lastmodified: String?
                for (task in tasksToUpload) {
                    try {
                        // Captured before any network call and compared with the stored row
                        // afterwards, to detect edits made during the upload.
                        lastmodified = task.lastmodified

                        // If the task's list is not found, nothing is sent, but the flag is still
                        // cleared below when lastmodified is unchanged.
                        val taskList = getTaskList(task.fkTasksList)
                        if (taskList != null) {
                            val listId = taskList.identifier

                            // A shared holder lets pushTask swap in the task returned by
                            // createTodoTask, and lets CheckListItemSyncCallback read that same
                            // task.
                            val graphToDoTaskHolder = Ref.ObjectRef<GraphToDoTask>()
                            // If the task has no identifier or is not found, a fresh task without
                            // an id is used. pushTask then creates it as a new remote task. Any other
                            // error of the lookup fails this task's upload, so it is retried.
                            try {
                                if (task.identifier != null) {
                                    graphToDoTaskHolder.element =
                                        client.getTodoTask(listId, task.identifier) ?: GraphToDoTask()
                                    // A task gone remotely is answered with a not-found error object.
                                    val error = graphToDoTaskHolder.element.error
                                    // The match on "NotFound" ignores case; any other error code
                                    // fails this task's upload.
                                    if (error?.code?.contains("NotFound", true) == true) {
                                        graphToDoTaskHolder.element = GraphToDoTask()
                                    } else if (error != null) {
                                        throw GraphApiException(error)
                                    }
                                } else {
                                    graphToDoTaskHolder.element = GraphToDoTask()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // Non-IO exceptions are wrapped, so the per-task catch below
                                // handles them: the failing task keeps needsUpload and the loop
                                // goes on with the next task.
                                throw e as? IOException ?: IOException(e)
                            }

                            if (task.isDeleted) {
                                // A delete call is made only when the task still exists remotely;
                                // a task that was never created or is already gone is just marked
                                // as uploaded.
                                if (graphToDoTaskHolder.element.getId() != null) {
                                    client.deleteTodoTask(listId, task.identifier)
                                }
                            } else {
                                pushTask(client, taskList, task, graphToDoTaskHolder)
                            }
                        }

                        // Reloads the row to get the lastmodified value as it is now in the
                        // database.
                        val storedTask = DatabaseHelper.getInstance()
                            .loadByPk(task.pk, GTasksTask::class.java)

                        // Only marking the task as uploaded if it was not changed meanwhile.
                        if (StringUtils.equals(storedTask!!.lastmodified, lastmodified)) {
                            // For example, if the user edits the task while its request is
                            // running, the stored lastmodified no longer matches, so needsUpload
                            // stays true and the edit is sent on the next upload.
                            task.isNeedsUpload = false
                            DatabaseHelper.getInstance().save(task)
                        }
                    } catch (e: IOException) {
                        // A failure is logged and reported, but it does not stop the remaining
                        // tasks or the list deletions.
                        e.printStackTrace()
                        DebugLog.logException(e)

                        EventDispatcher.reportError(context, e)
                    }
                }

                // Deleting the lists that were deleted locally.
                synchronized(this) {
                    // Lists flagged deleted for this account, read from the database rather than
                    // from the in-memory lists.
                    val deletedLists = DatabaseHelper.getInstance().query(
                        GTasksList::class.java,
                        "deleted=" + SqlValues.TRUE + " AND fkAccount=?",
                        *arrayOf("" + account.pk)
                    ) as List<GTasksList>

                    // Pending list deletions also count as a change.
                    updateMustBeCalledOnTaskListener =
                        updateMustBeCalledOnTaskListener or deletedLists.isNotEmpty()

                    // Each list is deleted remotely first, and only then are its row and its task
                    // rows removed locally.
                    for (todoList in deletedLists) {
                        // If an identifier exists and the deletion fails, the list
                        // stays in the local database to be retried on a later sync.
                        if (todoList.identifier != null &&
                            !deleteRemoteList(client, todoList)
                        ) {
                            continue
                        }

                        DatabaseHelper.getInstance().delete(todoList)
                        // Task rows are removed by their fkTasksList value.
                        DatabaseHelper.getInstance().deleteWhere(
                            "fkTasksList=" + todoList.pk,
                            GTasksTask::class.java
                        )
                    }
                }

                // Only when something was uploaded are the caches cleared and listeners told that
                // tasks changed.
                if (updateMustBeCalledOnTaskListener) {
                    clearAll()
                    SyncNotifier.tasksChanged(context)
                }
            }
        }
    }

    /**
     * Fills the Graph task with the data of the local task and uploads it,
     * including its checklist items.
     */
    private fun pushTask(
        client: GraphApiClient,
        taskList: GTasksList,
        task: GTasksTask,
        graphTaskHolder: Ref.ObjectRef<GraphToDoTask>
    ) {
        // Created lists got this identifier in uploadChanges before their tasks are pushed.
        val listId = taskList.identifier

        val graphTask = graphTaskHolder.element
        // The title is sent without the priority part of the local name.
        graphTask.title = task.nameWithoutPriority

        // The note is trimmed and the "r" and "rm" markers are stripped before it becomes the
        // remote body.
        var taskNotes = StringUtils.trim(task.note)
        taskNotes = EventAttachmentHelper.removeMarker("r", taskNotes)
        taskNotes = EventAttachmentHelper.removeMarker("rm", taskNotes)

        val itemBody = GraphToDoTaskBody()
        // The content type follows the local isHtml flag; a null note is sent as empty content.
        itemBody.contentType = if (task.isHtml) "html" else "text"
        itemBody.content = taskNotes ?: ""
        graphTask.body = itemBody


        // The due date is read in the sync options' time zone; without one, the remote due date is
        // cleared.
        val dueDate = task.getDueDateAsDate(calendarData.getTimeZone())
        if (dueDate == null) {
            graphTask.dueDateTime = null
        } else {
            val cal = calendarData.newJavaCalendar()
            cal.time = dueDate

            val graphDateTime = GraphDateTimeTimeZone()
            graphTask.dueDateTime = graphDateTime.fromCalendar(cal)
        }

        // Only two states are sent, so any other remote status is replaced by "notStarted" or
        // "completed".
        graphTask.status = if (task.isCompleted) "completed" else "notStarted"
        graphTask.importance = priorityToImportance(task.priority)
        // Null local categories are sent as an empty list, which clears the remote categories.
        if (task.exchangeCategories == null) {
            graphTask.categories = emptyList()
        } else {
            graphTask.categories = ExchangeCategoryMapper.toCategoryList(StringUtils.defaultString(task.exchangeCategories))
        }


        // Only the first reminder is uploaded; further local reminders are not sent.
        val reminders = task.getRawReminders(calendarData.getTimeZone(), calendarData, false, calendarData.reminderDefaults())
        // The reminder flag is on whenever at least one reminder exists; the relative branch below
        // may turn it off again.
        graphTask.isReminderOn = if (reminders == null) false else (!reminders.isEmpty())
        if (!reminders.isNullOrEmpty()) {
            val reminder = reminders.get(0)
            // A reminder without an absolute time is relative and counts back from the due date.
            if (reminder.absoluteTime == null) {
                // A relative reminder counts back from the due time. For example, 15 minutes gives
                // a time 900000 ms before the due date. Without a due date it has no time, so the
                // remote reminder is off.
                if (dueDate == null) {
                    graphTask.isReminderOn = false
                } else {
                    val reminderTime: Long = dueDate.time - reminder.minutes * 60 * 1000L
                    val date = Date(reminderTime)
                    graphTask.reminderDateTime = GraphDateTimeTimeZone().fromDate(date, calendarData.graphTimeZone())
                }
            } else {
                // An absolute reminder is sent as is, converted into the Graph time zone of the
                // sync options.
                val reminderDateTime = GraphDateTimeTimeZone().fromDate(
                    reminder.absoluteTime, calendarData.graphTimeZone()
                )

                graphTask.reminderDateTime = reminderDateTime
            }
        }

        // The recurrence is rebuilt from the notes, where toLocalTask appends a description of the
        // recurrence.
        if (task.isRecurring) {
            val recurrence = task.parseIntoRecurrenceFromNotes(calendarData)

            val patternedRecurrence = GraphPatternedRecurrence()
            val pattern = GraphPattern()
            // Converting returned recurrence to a pattern object
            when (recurrence.freq) {
                // The interval is clamped to at least 1, so an interval of 0 is sent as 1.
                RecurrenceFrequency.DAILY -> {
                    pattern.type = "daily"
                    pattern.interval = Math.max(1, recurrence.interval)
                }

                RecurrenceFrequency.WEEKLY -> {
                    // The list has eight entries with sunday at both ends, so both index 0 and
                    // index 7 map to "sunday".
                    val allDays = listOf(
                        "sunday", "monday", "tuesday", "wednesday", "thursday", "friday",
                        "saturday", "sunday"
                    )

                    pattern.type = "weekly"
                    val days = ArrayList<String>()
                    for (day in 0..6) {
                        // isActiveOnWeekday takes 1 to 7, while the list index is 0 to 6; for
                        // example, day 0 checks weekday 1 and adds "sunday".
                        if (recurrence.isActiveOnWeekday(day + 1)) { // 1-7-range
                            days.add(allDays[day])
                        }
                    }
                    // If the recurrence names no weekday, the weekday of the due date is used, so
                    // the pattern always has at least one day.
                    if (days.isEmpty()) {
                        val dayOfWeek = task.dueDateAsLocalDate.dayOfWeek
                        days.add(allDays[dayOfWeek])
                    }
                    pattern.interval = Math.max(1, recurrence.interval)
                    pattern.daysOfWeek = days
                    // Weekly patterns get fixed values for the fields they do not use, and the
                    // week starts on sunday.
                    pattern.dayOfMonth = 0
                    pattern.index = "first"
                    pattern.month = 0
                    pattern.firstDayOfWeek = "sunday"
                }

                RecurrenceFrequency.MONTHLY -> {
                    // Monthly and yearly patterns set only their type; all other pattern fields
                    // keep the defaults of GraphPattern.
                    pattern.type = "absoluteMonthly"
                }

                RecurrenceFrequency.YEARLY -> {
                    pattern.type = "absoluteYearly"
                }

                else -> {}
            }

            patternedRecurrence.pattern = pattern
            val range =
                GraphRange()
            // Every recurrence is sent without an end date.
            range.type = "noEnd"
            patternedRecurrence.range = range

            graphTask.recurrence = patternedRecurrence
        } else {
            graphTask.recurrence = null
        }

        // Checklist items are left out of the task payload; they are synced separately below.
        graphTask.checklistItems = null
        // A task that has a server id is updated; one without an id, such as a fresh task from
        // uploadChanges, is created.
        if (graphTask.getId() != null) {
            client.updateTodoTask(listId, graphTask)
        } else {
            // The created task (with its server id) replaces the holder's, so its checklist items
            // go to it. The id is persisted by the save in uploadChanges.
            graphTaskHolder.element = client.createTodoTask(listId, graphTask)
            task.identifier = graphTaskHolder.element.getId()
        }

        // Upload checklist
        if (task.exchangeChecklistItems != null) {
            // The stored JSON is the format written by toLocalTask with ObjectMapper, parsed back
            // into an array of items.
            var localItems = ObjectMapper().readValue(
                task.exchangeChecklistItems, Array<GraphCheckListItem>::class.java
            )
            // The id is always set at this point, because a created task got its id from the
            // server above.
            val items = client.getChecklistItems(
                listId, graphTaskHolder.element.getId()!!
            )

            // Local items are the received side and remote items the inDb side, so items missing
            // locally are deleted on the server and new local items are created there.
            AttendeeSyncer.sync(
                localItems.toList(), items.getValue(),
                CheckListItemSyncCallback(
                    client, taskList, graphTaskHolder
                )
            )
        }
    }

    /**
     * Downloads tasks for the given lists, or for all stored lists when taskListsParam is null,
     * and then imports each list on its own.
     */
    override fun loadAllTasks(
        calendarData: SyncOptions,
        contentResolver: ContentResolver,
        context: Context,
        taskListsParam: List<TaskListEntry>?,
        syncListener: SyncListener?
    ) {
        // Unlike the other entry points, this method constructs the client directly.
        val client = GraphApiClient(tasksAccount, contentResolver)
        // Synchronizing the task categories.
        try {
            // A failed category sync is logged, and the task download still goes ahead.
            GraphCategorySync(
                client, account.pk,
                ExchangeCategory.AccountType.TASKS
            ).sync()
        } catch (e: Exception) {
            e.printStackTrace()
            DebugLog.logException(e)
        }
        val selectedTaskLists = taskListsParam ?: getAllTaskLists().map { TaskListEntry(it) }
        for (entry in selectedTaskLists) {
            val list = entry.taskList
            // Filled by importDownloadedTasks with the identifier of each imported task.
            val taskIds = HashSet<String?>()
            syncListener?.onListSyncStarted(list)
            val tasks = ArrayList<GTasksTask>()

            // The first page comes from the list identifier; later pages are fetched through the
            // next link.
            var page: ResultGraphToDoTasks = client.getTodoTasks(list.getIdentifier())

            while (true) {
                // An exception while converting stops the rest of that page; tasks already
                // converted stay, and paging continues.
                try {
                    val items = page.getValue()

                    if (items != null) {
                        for (graphToDo in items) {
                            val newTask = toLocalTask(graphToDo, list)
                            tasks.add(newTask)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // The loop ends on the first page without a next link; errors from fetching a page
                // are passed on to the caller.
                if (page.getNextLink() != null) {
                    page = client.fetchTodoTasksByLink(page.getNextLink()!!)
                } else {
                    break
                }
            }

            // Uses GTasksTask's own ordering, so tasks are imported and chained in sorted order.
            tasks.sort()

            // Runs the deletions and inserts of one list together in a transaction.
            DatabaseHelper.getInstance().runInTransaction(object : Runnable {
                override fun run() {
                    importDownloadedTasks(list, tasks, taskIds)
                }
            })
        }

        // Runs once after all the selected lists have been imported.
        clearAll()
    }

    private fun importDownloadedTasks(
        tasklist: GTasksList,
        tasks: ArrayList<GTasksTask>,
        taskIds: HashSet<String?>
    ) {
        // The stored tasks of the list are replaced by the download, except those still waiting
        // for upload: they stay, and their downloaded copies are skipped. Links that point to
        // removed tasks are deleted next.
        val pending = DatabaseHelper.getInstance().query(GTasksTask::class.java, "fkTasksList=? AND needsUpload=" + SqlValues.TRUE, "" + tasklist.pk).map { it.identifier }
        // Only rows with needsUpload=0 are deleted; rows still waiting for upload survive the
        // download.
        DatabaseHelper.getInstance()
            .deleteWhere("fkTasksList=" + tasklist.pk + " AND needsUpload=0", GTasksTask::class.java)
        // Links left pointing at deleted task rows are removed.
        DatabaseHelper.getInstance()
            .deleteWhere(
                "fkTask NOT IN (SELECT pk FROM GTasksTask)",
                GTasksTaskLink::class.java
            )

        // The in-memory list is rebuilt from scratch out of the downloaded tasks.
        tasklist.tasks.clear()
        Log.d("PrileLia", "Downloaded tasklist import " + tasklist.name)

        // Each saved task points to the pk of the task saved before it; for example, pks 10, 11
        // and 12 get prevTaskPk 0, 10 and 11.
        var previousPk = 0
        for (gTasksTask in tasks) {
            // A task still pending upload keeps its local version, and its downloaded copy is
            // ignored.
            if (gTasksTask.identifier in pending) continue
            // A new object is filled and saved, so the downloaded instance itself is never stored.
            val gTasksTask2 = GTasksTask()
            gTasksTask2.identifier = gTasksTask.identifier
            gTasksTask2.setFkTasksList(tasklist.pk, tasklist)
            gTasksTask2.name = gTasksTask.name
            gTasksTask2.note = gTasksTask.note
            gTasksTask2.isCompleted = gTasksTask.isCompleted
            gTasksTask2.isHtml = gTasksTask.isHtml
            gTasksTask2.priority = gTasksTask.priority
            gTasksTask2.dueDate = gTasksTask.dueDate
            gTasksTask2.dtstart = gTasksTask.dtstart
            gTasksTask2.isHasDueTime = gTasksTask.isHasDueTime
            gTasksTask2.dueHour = gTasksTask.dueHour
            gTasksTask2.dueMinute = gTasksTask.dueMinute
            gTasksTask2.set_relatedTo(gTasksTask.get_relatedTo())
            gTasksTask2.title = gTasksTask.title
            gTasksTask2.url = gTasksTask.url

            gTasksTask2.setExchangeCategories(gTasksTask.exchangeCategories)
            gTasksTask2.setExchangeChecklistItems(gTasksTask.exchangeChecklistItems)
            // Reminders are read without a time zone or defaults and then added to the new task.
            gTasksTask.getRawReminders(null, calendarData, false, null)?.forEach { gTasksTask2.addReminder(it, calendarData) }
            gTasksTask2.prevTaskPk = previousPk

            DatabaseHelper.getInstance().save(gTasksTask2)
            previousPk = gTasksTask2.pk
            tasklist.addTask(gTasksTask2)

            // Records the ids imported for this list, used below to decide which tasks to keep.
            taskIds.add(gTasksTask.identifier)
        }

        // Connecting subtasks with parent tasks.
        val allTasks = ArrayList(tasklist.get_tasks())
        for (gTasksTask in allTasks) {
            if (!StringUtils.isEmpty(gTasksTask.get_relatedTo())) {
                var gTasksTaskParent: GTasksTask? = null

                // Searching for the parent task in the downloaded list.
                val iterator: Iterator<GTasksTask> = allTasks.iterator()
                // Linear search over the copy; the first task whose identifier equals relatedTo
                // becomes the parent.
                while (true) {
                    if (!(iterator.hasNext())) break
                    val candidate: GTasksTask =
                        iterator.next()
                    if (StringUtils.equals(
                            candidate.identifier, gTasksTask.get_relatedTo()
                        )
                    ) {
                        gTasksTaskParent = candidate
                        break
                    }
                }

                if (gTasksTaskParent != null) {
                    // Parent found -> connecting both tasks in the database and making sure that the
                    // subtask is directly below the parent task in the list.
                    gTasksTask.parentId = gTasksTaskParent.pk
                    DatabaseHelper.getInstance().save(gTasksTask)

                    // Just a simple rearrangement by deleting it and adding it at the new position.
                    tasklist.get_tasks().remove(gTasksTask)
                    // The index is taken after the removal; for example, a child at 1 and a parent
                    // at 4 leave the parent at 3, so the child is inserted at 4.
                    tasklist.get_tasks().add(
                        tasklist.get_tasks().indexOf(gTasksTaskParent) + 1,
                        gTasksTask
                    )
                }
            }
        }

        // Deleting local tasks that are not returned from the server anymore (only if there is an identifier),
        // and tasks without an identifier that don't need an upload.
        for (task in ArrayList(tasklist.get_tasks())) {
            // A task is kept if its identifier is empty but not null, if its identifier was
            // imported, or if it has a null identifier and still needs upload; a non-empty
            // identifier that was not imported is always deleted.
            if ((
                        StringUtils.isEmpty(task.identifier) ||
                                taskIds.contains(task.identifier)
                        ) &&
                (
                        task.identifier != null ||
                                task.isNeedsUpload
                        )
            ) {
                continue
            }

            // deleteTask removes only the database row; the task stays in tasklist.get_tasks().
            deleteTask(task)
        }

        val sortedList = java.util.ArrayList<GTasksTask>()
        // relatedTo -> subtasks
        val subTasks = OccurrenceGroups<String, GTasksTask>()

        // Tasks without relatedTo go into sortedList, and the others are grouped under their
        // relatedTo value.
        for (task in tasklist.get_tasks()) {
            if (task.get_relatedTo() == null) {
                sortedList.add(task)
            } else {
                subTasks.add(task.get_relatedTo(), task)
            }
        }

        for (i in sortedList.indices) {
            val task = sortedList[i]

            if (task.get_relatedTo() != null &&
                subTasks.containsKey(task.get_relatedTo())
            ) {
                val subTasksElem = subTasks.get(task.get_relatedTo())
                var index = 1
                for (subTask in subTasksElem!!) {
                    sortedList.add(i + index++, subTask)
                }
            }
        }

        // Making sure the prevTask connections are correct.
        run {
            tasklist.fixPrevTaskConnections(false, true)
        }

        Log.d("PrileLia", "Downloaded tasklist " + tasklist.getName())
    }

    /**
     * Converts a task loaded from the Microsoft Graph into a local task of the given list.
     */
    private fun toLocalTask(
        graphToDoTask: GraphToDoTask,
        taskList: GTasksList
    ): GTasksTask {
        // Builds an unsaved task; importDownloadedTasks copies its fields into the row that is
        // actually stored.
        val newTask = GTasksTask()

        newTask.identifier = graphToDoTask.id
        newTask.setFkTasksList(taskList.pk, taskList)

        newTask.name = graphToDoTask.title

        newTask.note = graphToDoTask.body?.content
        // Only the exact content type "html" marks a task as HTML; a missing body gives a null
        // note and plain text.
        newTask.isHtml = graphToDoTask.body?.contentType == "html"

        // Due date
        val due = graphToDoTask.dueDateTime?.toDate()
        // A null due date is passed on, so a task without a remote due date has none locally.
        newTask.setDueDateFromDate(due, false)

        // Completed?
        newTask.isCompleted = graphToDoTask.status == "completed"

        // Importance -> priority
        when (graphToDoTask.importance) {
            "low" -> newTask.priority = 5
            "normal" -> newTask.priority = if (Settings.useMediumPriorityForNormal) 3 else 0
            "high" -> newTask.priority = 1
            else -> newTask.priority = 0
        }

        // Categories and checklist items (the checklist items are stored as JSON).
        val categories = graphToDoTask.categories
        // Null categories stay null, which pushTask turns into an empty category list on upload.
        newTask.setExchangeCategories(
            if (categories == null)
                null
            else
                ExchangeCategoryMapper.toStoredString(categories)
        )


        // Checklist items are stored as Jackson JSON, which pushTask parses back into
        // GraphCheckListItem objects.
        newTask.setExchangeChecklistItems(
            if (graphToDoTask.getChecklistItems() == null) null
            else ObjectMapper().writeValueAsString(
                graphToDoTask.getChecklistItems()
            )
        )


        // Appending a description of the recurrence to the note.
        if (graphToDoTask.recurrence != null) {
            // The recurrence is kept only as text appended to the note, which pushTask parses
            // again through parseIntoRecurrenceFromNotes.
            val recurrence = graphToDoTask.recurrence!!.toParsedRecurrence()
            val recInfo = StringBuilder()

            TaskSorter.appendRecurrence(
                recurrence, calendarData,
                recInfo
            )
            newTask.note = (newTask.note ?: "") + recInfo.toString()
        }

        DebugLog.log("Loaded Exchange task " + newTask.identifier)

        // A reminder is added if the flag is on or a time is given; with the flag on but no time,
        // the reminder has a null absolute time.
        if (graphToDoTask.isReminderOn == true || graphToDoTask.reminderDateTime != null) {
            val reminder = Reminder()
            var absoluteTime: Date? = null
            if (graphToDoTask.reminderDateTime != null) {
                absoluteTime = graphToDoTask.reminderDateTime?.toDate()
            }

            reminder.setAbsoluteTime(absoluteTime)

            newTask.addReminder(reminder, calendarData)
        }


        return newTask
    }

    /**
     * Removes only the database row.
     */
    private fun deleteTask(task: GTasksTask) {
        DatabaseHelper.getInstance().delete(task)
    }

    /**
     * Translates [priority] into the importance value of Graph API To-Do tasks.
     */
    private fun priorityToImportance(priority: Int): String {
        // Priority 1 maps to high, 2 to 3 to normal, 4 to 5 to low, and 0 or less or above 5 to
        // normal. Together with toLocalTask this gives a stable round trip: low becomes 5 and back
        // low, high becomes 1 and back high.
        return when {
            priority <= 0 -> "normal"
            priority <= 1 -> "high"
            priority <= 3 -> "normal"
            priority <= 5 -> "low"
            else -> "normal"
        }
    }

    companion object {
        /**
         * Used as the per-task callback of forEachAccountTask to collect tasks with needsUpload
         * set.
         */
        private fun addIfNeedsUpload(array: ArrayList<GTasksTask>, task: GTasksTask) {
            if (task.isNeedsUpload) {
                array.add(task)
            }
        }
    }
}
