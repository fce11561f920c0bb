/*
 * Wraps Microsoft Graph REST calls for one signed-in account: calendar groups, calendars, events,
 * attachments, categories, To Do lists, tasks and checklist items. Each public method builds a
 * Graph URL, sends it through one of the private-style helpers get, openStream, delete, post or
 * patch, and maps the JSON text back to a model class with a Jackson mapper from KotlinUtils.
 * Every helper adds the auth header from the account and content resolver given to the
 * constructor. The helpers return the body regardless of HTTP status, so error handling happens
 * per method: some run ResponseChecker.check first, some parse and then test an error field, and
 * the rest parse whatever came back.
 */
package com.prilelia.common.exchange

import android.content.ContentResolver
import android.util.Base64
import auth.AuthAccount
import com.prilelia.android.foundation.DebugLog
import com.prilelia.android.model.Calendar
import com.prilelia.android.model.KotlinUtils
import com.prilelia.android.model.ResponseChecker
import com.prilelia.android.persistency.CalendarData
import com.fasterxml.jackson.annotation.JsonInclude
import graph.GraphApiException
import app.exchange.tasks.addAuthHeader
import app.exchange.tasks.formatGraphDateTime
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.codehaus.jackson.map.SerializationConfig
import org.joda.time.LocalDate

/**
 * Each instance is bound to one account, and every request it sends is authorised for that account
 * only.
 */
class GraphApiClient(private val account: AuthAccount, private val contentResolver: ContentResolver) {

    companion object {
        /**
         * Computed once, when the companion is first loaded: January 1 of the year twenty years
         * ahead of the current year. It is the far end of the window passed to getCalendarDelta.
         */
        val futureDate = LocalDate(LocalDate.now().year + 20, 1, 1);
    }

    /**
     * Only get uses this client and its 30-second connect, read and write timeouts. The other
     * helpers each build a new OkHttpClient with the library's default settings.
     */
    private val httpClient = OkHttpClient().newBuilder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    fun getCategories(): List<GraphExchangeCategory> {
        val resultGraphOutlookCategories = KotlinUtils.getObjectMapper().readValue(
            get("https://graph.microsoft.com/v1.0/me/outlook/masterCategories"),
            ResultGraphExchangeCategories::class.java
        )

        // A response that has no value array, an error object for example, gives an empty list
        // here.
        return resultGraphOutlookCategories.value ?: emptyList()
    }

    /**
     * Requests the calendar's delta view over a window that runs from the fixed start in the query
     * to futureDate. The endDateTime is rendered with a pattern that writes the letter Z as a
     * literal. Later pages are fetched through getDeltaEventsPage.
     */
    fun getCalendarDelta(calendar: Calendar): ResultGraphDeltaEventsList {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
        return KotlinUtils.getObjectMapper().readValue(
            get("https://graph.microsoft.com/v1.0/me/calendars/" + calendar.idurl + "/calendarView/delta" +
                "?startDateTime=2000-01-01T00:00:00Z" +
                "&endDateTime=" + format.format(futureDate.toDate())),
            ResultGraphDeltaEventsList::class.java
        )
    }

    /**
     * The link is used exactly as given, so it must be a complete URL that already carries its own
     * query.
     */
    fun getDeltaEventsPage(link: String): ResultGraphDeltaEventsList {
        return KotlinUtils.getObjectMapper().readValue(
            get(link),
            ResultGraphDeltaEventsList::class.java
        )
    }

    fun getCalendarGroups(): ResultGraphCalendarGroupList {
        // Graph's error object (a refused token) is thrown, not read as no calendars.
        val resultString = get("https://graph.microsoft.com/v1.0/me/calendarGroups")
        ResponseChecker.check(resultString)
        return KotlinUtils.getObjectMapper().readValue(
            resultString,
            ResultGraphCalendarGroupList::class.java
        )
    }

    fun getCalendarsInGroup(group: GraphCalendarGroup): ResultGraphCalendarList {
        return KotlinUtils.getObjectMapper().readValue(
            get("https://graph.microsoft.com/v1.0/me/calendarGroups/" + group.id + "/calendars"),
            ResultGraphCalendarList::class.java
        )
    }

    fun getEvent(identifier: String, calendar: Calendar): GraphEvent {
        return KotlinUtils.getObjectMapper().readValue(
            get("https://graph.microsoft.com/v1.0/me/calendars/" + calendar.idurl + "/events/" + identifier),
            GraphEvent::class.java
        )
    }

    /**
     * Start and end are the same instant, so Graph is asked only for instances that sit at the
     * original start time. All-day starts are formatted in the calendar's own time zone; timed
     * starts use formatGraphDateTime.
     */
    fun getEventInstance(identifier: String?, calendar: Calendar, origStartTime: Date, allday: Boolean, calendarData: CalendarData): GraphEvent? {
        val dtstartstring = if (allday) {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
            format.timeZone = calendarData.getTimeZone()
            format.format(origStartTime)
        } else {
            origStartTime.formatGraphDateTime()
        }

        val instances = KotlinUtils.getObjectMapper().readValue(
            get("https://graph.microsoft.com/v1.0/me/calendars/" + calendar.idurl + "/events/" + identifier + "/instances" +
                "?startDateTime=" + dtstartstring +
                "&endDateTime=" + dtstartstring),
            ResultGraphEventsList::class.java
        )
        // Returns null when the list is empty or missing, meaning no instance matched that start.
        return instances.value?.firstOrNull()
    }

    /**
     * Sends the same request as getEvent but maps it into the ResultGraphEvent wrapper.
     */
    fun fetchEvent(identifier: String, calendar: Calendar): ResultGraphEvent {
        return KotlinUtils.getObjectMapper().readValue(
            get("https://graph.microsoft.com/v1.0/me/calendars/" + calendar.idurl + "/events/" + identifier),
            ResultGraphEvent::class.java
        )
    }

    fun deleteEvent(identifier: String, calendar: Calendar) {
        // The response body is ignored, so a failed delete does not surface here.
        delete("https://graph.microsoft.com/v1.0/me/calendars/" + calendar.idurl + "/events/" + identifier)
    }

    fun getEventAttachments(eventId: String?): ResultGraphAttachmentsList {
        // Addresses the event directly under /me/events, without the calendar segment the other
        // attachment calls use.
        return KotlinUtils.getObjectMapper().readValue(
            get("https://graph.microsoft.com/v1.0/me/events/" + eventId + "/attachments"),
            ResultGraphAttachmentsList::class.java
        )
    }

    fun downloadAttachment(calendar: Calendar, eventId: String?, attachmentId: String?): InputStream? {
        // The dollar sign is escaped, so the literal path segment $value is sent and the body is
        // the raw attachment bytes. The caller reads and closes the stream.
        return openStream("https://graph.microsoft.com/v1.0/me/calendars/" + calendar.idurl + "/events/" + eventId + "/attachments/" + attachmentId + "/\$value")
    }

    fun deleteAttachment(calendar: Calendar, eventId: String, attachmentId: String) {
        delete("https://graph.microsoft.com/v1.0/me/calendars/" + calendar.idurl + "/events/" + eventId + "/attachments/" + attachmentId)
    }

    fun createEvent(event: GraphEvent, calendar: Calendar): ResultGraphEvent {
        // Nulls are omitted when serialising, so fields left unset in the event are not sent in
        // the body.
        return KotlinUtils.getObjectMapper().readValue(
            post(
                "https://graph.microsoft.com/v1.0/me/calendars/" + calendar.idurl + "/events",
                KotlinUtils.getObjectMapperWithoutNulls().writeValueAsString(event).toRequestBody("application/json".toMediaType())
            ),
            ResultGraphEvent::class.java
        )
    }

    /**
     * Each value corresponds to one Graph action segment, as mapped in respondToEvent.
     */
    enum class ResponseType {
        CANCEL,
        ACCEPT,
        TENTATIVE,
        DECLINE
    }

    fun respondToEvent(appointment: GraphEvent, sendResponse: Boolean, response: ResponseType) {
        // The when covers every enum constant, so adding a constant will not compile until it is
        // given an action name here.
        val action = when (response) {
            ResponseType.ACCEPT -> "accept"
            ResponseType.DECLINE -> "decline"
            ResponseType.TENTATIVE -> "tentativelyAccept"
            ResponseType.CANCEL -> "cancel"
        }

        // The body is {"sendResponse": true} or {"sendResponse": false}. Whatever the server
        // returns is discarded.
        post(
            "https://graph.microsoft.com/v1.0/me/events/" + appointment.id + "/" + action,
            KotlinUtils.getObjectMapperWithoutNulls().writeValueAsString(mapOf("sendResponse" to sendResponse)).toRequestBody("application/json".toMediaType())
        )
    }

    fun updateEvent(event: GraphEvent, calendar: Calendar): ResultGraphEvent {
        // Patches the event by its own id. Because nulls are omitted, only the fields set on the
        // event appear in the body.
        return KotlinUtils.getObjectMapper().readValue(
            patch(
                "https://graph.microsoft.com/v1.0/me/calendars/" + calendar.idurl + "/events/" + event.id,
                KotlinUtils.getObjectMapperWithoutNulls().writeValueAsString(event).toRequestBody("application/json".toMediaType())
            ),
            ResultGraphEvent::class.java
        )
    }

    fun addAttachment(calendar: Calendar, eventId: String?, name: String?, byteArray: ByteArray): ResultGraphAttachment {
        return KotlinUtils.getObjectMapper().readValue(
            post(
                "https://graph.microsoft.com/v1.0/me/calendars/" + calendar.idurl + "/events/" + eventId + "/attachments",
                KotlinUtils.getObjectMapperWithoutNulls().writeValueAsString(
                    GraphFileAttachment().also {
                        // This type marker tells Graph that the body is a file attachment.
                        it.type = "#microsoft.graph.fileAttachment"
                        it.name = name
                        // NO_WRAP keeps the Base64 text on a single line with no line breaks; for
                        // example, 3 input bytes become 4 characters.
                        it.contentBytes = Base64.encodeToString(byteArray, Base64.NO_WRAP)
                    }
                ).toRequestBody("application/json".toMediaType())
            ),
            ResultGraphAttachment::class.java
        )
    }

    fun getTodoTaskLists(): List<GraphToDoTaskList> {
        // Graph's error object (a refused token) is thrown, not read as no lists.
        val resultString = get("https://graph.microsoft.com/v1.0/me/todo/lists")
        ResponseChecker.check(resultString)
        val resultGraphToDoTaskLists = KotlinUtils.getObjectMapper().readValue(
            resultString,
            ResultGraphToDoTaskList::class.java
        )

        // A response without a value array gives an empty list here.
        return resultGraphToDoTaskLists.value ?: emptyList()
    }

    fun deleteTaskList(listIdentifier: String) {
        delete("https://graph.microsoft.com/v1.0/me/todo/lists/" + listIdentifier)
    }

    fun createTaskList(taskList: GraphToDoTaskList): GraphToDoTaskList {
        // Uses the default mapper without the null-omitting step, so null fields of the list are
        // also written into the body.
        return KotlinUtils.getObjectMapper().readValue(
            post(
                "https://graph.microsoft.com/v1.0/me/todo/lists",
                KotlinUtils.getObjectMapper().writeValueAsString(taskList).toRequestBody("application/json".toMediaType())
            ),
            GraphToDoTaskList::class.java
        )
    }

    /**
     * The result is checked with ResponseChecker before it is parsed. Further pages are fetched
     * with fetchTodoTasksByLink.
     */
    fun getTodoTasks(listIdentifier: String?): ResultGraphToDoTasks {
        val resultString = get("https://graph.microsoft.com/v1.0/me/todo/lists/" + listIdentifier + "/tasks")
        ResponseChecker.check(resultString)
        return KotlinUtils.getObjectMapper().readValue(
            resultString,
            ResultGraphToDoTasks::class.java
        )
    }

    /**
     * Takes a complete paging URL as it is and checks it the same way getTodoTasks does.
     */
    fun fetchTodoTasksByLink(link: String): ResultGraphToDoTasks {
        val resultString = get(link)
        ResponseChecker.check(resultString)
        return KotlinUtils.getObjectMapper().readValue(
            resultString,
            ResultGraphToDoTasks::class.java
        )
    }

    fun getTodoTask(listIdentifier: String, taskIdentifier: String): GraphToDoTask {
        return KotlinUtils.getObjectMapper().readValue(
            get("https://graph.microsoft.com/v1.0/me/todo/lists/" + listIdentifier + "/tasks/" + taskIdentifier),
            GraphToDoTask::class.java
        )
    }

    fun getChecklistItems(listIdentifier: String, taskIdentifier: String): ResultChecklistItems {
        return KotlinUtils.getObjectMapper().readValue(
            get("https://graph.microsoft.com/v1.0/me/todo/lists/" + listIdentifier + "/tasks/" + taskIdentifier + "/checklistItems"),
            ResultChecklistItems::class.java
        )
    }

    fun deleteTodoTask(listIdentifier: String, taskIdentifier: String) {
        delete("https://graph.microsoft.com/v1.0/me/todo/lists/" + listIdentifier + "/tasks/" + taskIdentifier)
    }

    @Throws(GraphApiException::class)
    fun createTodoTask(listIdentifier: String, task: GraphToDoTask): GraphToDoTask {
        // post returns the body whatever the HTTP status, so a failure comes back as JSON with an
        // error field. That field is checked after parsing.
        val createdTask = KotlinUtils.getObjectMapper().readValue(
            post(
                "https://graph.microsoft.com/v1.0/me/todo/lists/" + listIdentifier + "/tasks",
                KotlinUtils.getObjectMapper().apply {
                    // Disables writing null properties on this mapper, so unset task fields are
                    // left out of the POST body.
                    this.serializationConfig.disable(SerializationConfig.Feature.WRITE_NULL_PROPERTIES)
                }.writeValueAsString(task).toRequestBody("application/json".toMediaType())
            ),
            GraphToDoTask::class.java
        )
        // A non-null error field means Graph rejected the request. It is thrown as
        // GraphApiException instead of returning an empty task.
        if (createdTask.error != null) {
            throw GraphApiException(createdTask.error!!)
        }
        return createdTask
    }

    fun deleteChecklistItem(listIdentifier: String, taskIdentifier: String, checkListItemIdentifier: String) {
        delete("https://graph.microsoft.com/v1.0/me/todo/lists/" + listIdentifier + "/tasks/" + taskIdentifier + "/checklistItems/" + checkListItemIdentifier)
    }

    @Throws(GraphApiException::class)
    fun createChecklistItem(listIdentifier: String, task: GraphToDoTask, checkListItem: GraphCheckListItem): GraphCheckListItem {
        // The item is created under task.id, so the task must already exist on the server and
        // carry its id.
        val createdItem = KotlinUtils.getObjectMapper().readValue(
            post(
                "https://graph.microsoft.com/v1.0/me/todo/lists/" + listIdentifier + "/tasks/" + task.id + "/checklistItems",
                KotlinUtils.getObjectMapper().apply {
                    this.serializationConfig.disable(SerializationConfig.Feature.WRITE_NULL_PROPERTIES)
                }.writeValueAsString(checkListItem).toRequestBody("application/json".toMediaType())
            ),
            GraphCheckListItem::class.java
        )
        // A failed request arrives as parsed JSON with an error field; it is turned into
        // GraphApiException here.
        if (createdItem.error != null) {
            throw GraphApiException(createdItem.error!!)
        }
        return createdItem
    }

    @Throws(GraphApiException::class)
    fun updateTodoTask(listIdentifier: String, task: GraphToDoTask): GraphToDoTask {
        // Uses the fasterxml mapper with NON_NULL inclusion. The string is kept in taskString so
        // that the exact body sent can be logged if the request fails.
        val taskString = KotlinUtils.getFasterxmlObjectMapper().apply {
            setSerializationInclusion(JsonInclude.Include.NON_NULL)
        }.writeValueAsString(task)
        // The PATCH URL is built from task.id, and the same mapper family parses the reply.
        val updatedTask = KotlinUtils.getFasterxmlObjectMapper().readValue(patch(
            "https://graph.microsoft.com/v1.0/me/todo/lists/" + listIdentifier + "/tasks/" + task.id,
            taskString.toRequestBody("application/json".toMediaType())
        ), GraphToDoTask::class.java)

        if (updatedTask.error != null) {
            // Logs the error together with the full request body before throwing.
            DebugLog.log("updateTodoTask error: " + updatedTask.error + " for data " + taskString)
            throw GraphApiException(updatedTask.error!!)
        }
        return updatedTask
    }

    @Throws(GraphApiException::class)
    fun updateChecklistItem(listIdentifier: String, task: GraphToDoTask, checkListItem: GraphCheckListItem): GraphCheckListItem {
        // Clears the caller's createdDateTime on the object passed in. Since nulls are left out
        // when serialising, that field is then absent from the PATCH body.
        checkListItem.createdDateTime = null

        val updatedItem = KotlinUtils.getObjectMapper().readValue(
            patch(
                "https://graph.microsoft.com/v1.0/me/todo/lists/" + listIdentifier + "/tasks/" + task.id + "/checklistItems/" + checkListItem.id,
                KotlinUtils.getObjectMapper().apply {
                    this.serializationConfig.disable(SerializationConfig.Feature.WRITE_NULL_PROPERTIES)
                }.writeValueAsString(checkListItem).toRequestBody("application/json".toMediaType())
            ),
            GraphCheckListItem::class.java
        )
        // A non-null error field from the server becomes GraphApiException, as in the create
        // methods.
        if (updatedItem.error != null) {
            throw GraphApiException(updatedItem.error!!)
        }
        return updatedItem
    }

    // HTTP request helpers

    fun get(url: String): String? {
        // Only this helper uses the shared httpClient with its configured timeouts.
        val request = Request.Builder()
            .url(url)
            .addAuthHeader(account, contentResolver)
        val response = httpClient.newCall(request.build()).execute()
        // The body text is returned for any status code, error statuses included. It is null only
        // when the response has no body.
        return response.body?.string()
    }

    /**
     * Returns the body as a byte stream without reading it. The caller must consume and close it
     * to release the connection.
     */
    fun openStream(url: String): InputStream? {
        val request = Request.Builder()
            .url(url)
            .addAuthHeader(account, contentResolver)
        val response = OkHttpClient().newCall(request.build()).execute()
        return response.body?.byteStream()
    }

    fun delete(url: String): String? {
        val request = Request.Builder()
            .url(url)
            .addAuthHeader(account, contentResolver)
        // Sends an HTTP DELETE and returns any body text. None of the delete methods above look at
        // that result.
        val response = OkHttpClient().newCall(request.delete().build()).execute()
        return response.body?.string()
    }

    fun post(url: String, body: RequestBody): String? {
        val request = Request.Builder()
            .url(url)
            .addAuthHeader(account, contentResolver)
        // Sends the request body as a POST and returns the reply body text, successful or not, for
        // the caller to parse.
        val response = OkHttpClient().newCall(request.post(body).build()).execute()
        return response.body?.string()
    }

    fun patch(url: String, body: RequestBody): String? {
        val request = Request.Builder()
            .url(url)
            .addAuthHeader(account, contentResolver)
        // Same as post but uses PATCH. Callers send only the fields to change and check the reply
        // for an error field.
        val response = OkHttpClient().newCall(request.patch(body).build()).execute()
        return response.body?.string()
    }
}
