/*
 * Talks to the Toodledo v3 REST API for one TasksAccount: it reads folders and tasks, creates,
 * renames and deletes folders, pushes or deletes single tasks, and refreshes the OAuth2 tokens.
 * Reads go through fetchBody, a GET on a shared Apache client, and fetchList parses the JSON into
 * typed lists. Writes post multipart forms on a new OkHttp client and pass the access token as a
 * query parameter. The tokens are read from and written to the account through the content
 * resolver, and refreshToken saves the account after a successful refresh. syncTask and
 * fetchAccountInfo refresh first, while fetchList refreshes only when the server reports error
 * code 3.
 */
package app.tasks.toodledo

import android.content.ContentResolver
import app.tasks.TasksAccountHolder
import com.prilelia.android.model.Event
import com.prilelia.android.model.EventAttachmentHelper
import com.prilelia.android.model.TasksAccount
import com.prilelia.android.model.googleTasks.GTasksList
import com.prilelia.android.model.googleTasks.GTasksTask
import com.prilelia.android.persistency.CalendarData
import com.prilelia.android.persistency.DatabaseHelper
import com.prilelia.android.persistency.toodledo.model.ToodledoFolder
import com.prilelia.android.persistency.toodledo.model.ToodledoTask
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Date
import java.util.TimeZone
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.DefaultHttpClient
import org.codehaus.jackson.map.JsonMappingException
import org.codehaus.jackson.map.ObjectMapper
import org.codehaus.jackson.map.type.TypeFactory
import org.codehaus.jackson.type.JavaType
import org.apache.commons.lang3.StringUtils

class ToodledoClient(account: TasksAccount, private val contentResolver: ContentResolver) : TasksAccountHolder(account) {

    /**
     * This one client serves every GET made by this instance, while each POST builds its own
     * OkHttpClient.
     */
    private val httpClient = DefaultHttpClient()

    /**
     * This mapper is shared by fetchList, createFolder and pushTask. refreshToken,
     * fetchAccountInfo and syncTask create their own ObjectMapper.
     */
    val mapper by lazy { ObjectMapper() }

    @Throws(IOException::class)
    private fun fetchBody(url: String): String {
        val request = HttpGet(url)

        val response = httpClient.execute(request)
        val entity = response.entity
        val outstream = ByteArrayOutputStream()
        entity.writeTo(outstream)
        entity.consumeContent()
        return outstream.toString("utf-8")
    }

    private fun <T> fetchList(url: String, listType: JavaType): List<T>? {
        // The access token is appended straight after url, so url must already end with "?" or
        // "&".
        val bodyString = fetchBody("${url}access_token=${account.getOauth2accesstoken(contentResolver)}")

        var body = mapper.readTree(bodyString)
        // Error code 3: the access token has expired, refresh it and retry once
        if (body.get("errorCode")?.intValue == 3) {
            refreshToken(true)
            body = mapper.readTree(fetchBody("${url}access_token=${account.getOauth2accesstoken(contentResolver)}"))
        }

        try {
            // If the body cannot be mapped to the list type, an errorCode of 2 becomes a
            // ToodledoApiException carrying the server's description. Any other mapping failure is
            // rethrown.
            return mapper.readValue<List<T>>(body, listType)
        } catch (e: JsonMappingException) {
            if (body.get("errorCode").intValue == 2) {
                throw ToodledoApiException(body.get("errorDesc")?.textValue)
            }
            throw e
        }
    }

    fun fetchFolders(): List<ToodledoFolder> {
        val listType = TypeFactory
                .collectionType(ArrayList::class.java, ToodledoFolder::class.java)
        // The parsed list is cast to a non-null List, so a null result from fetchList would fail
        // here.
        return fetchList<ToodledoFolder>("https://api.toodledo.com/3/folders/get.php?", listType) as List<ToodledoFolder>
    }

    fun fetchAllTasks(): List<ToodledoTask> {
        // Tasks are fetched in pages of 1000. With a total of 2500, requests start at 0, 1000 and
        // 2000, and the loop stops when start reaches 3000. If no page arrives, total keeps its
        // previous value, so a null first page ends the loop after one request.
        var start = 0
        var total = 0
        val items = mutableListOf<ToodledoTask>()
        do {
            val url = "https://api.toodledo.com/3/tasks/get.php?" +
                    "start=$start&num=1000&fields=folder,duedate,remind,repeat,status,note,parent,order,priority,tag&"
            val listType = TypeFactory
                    .collectionType(ArrayList::class.java, ToodledoTask::class.java)
            val page = fetchList<ToodledoTask>(url, listType) as MutableList<ToodledoTask>?
            if (page != null) {
                // The first entry only carries the total number of tasks
                total = page[0].total
                page.removeAt(0)
                items.addAll(page)
            }
            start += 1000
        } while (start < total)
        return items
    }

    /**
     * With an expiry time T, a refresh happens once now is past T minus 60000 ms. A missing expiry
     * counts as 0, so it always refreshes. A response that is not successful changes nothing and
     * throws nothing.
     */
    fun refreshToken(force: Boolean = false) {
        // Refreshes when the token expires within the next minute or has no expiry, or always when
        // forced.
        if ((account.oauth2expireson?.time ?: 0L) - 60 * 1000 < Date().time || force) {
            val formData = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("grant_type", "refresh_token")
                    .addFormDataPart("refresh_token", account.getOauth2refreshtoken(contentResolver))
                    .build()
            val client = OkHttpClient()
            val request = Request.Builder()
                    .addHeader("Authorization", Credentials.basic(clientId, clientSecret))
                    .post(formData).url("https://api.toodledo.com/3/account/token.php")
                    .build()
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val body = ObjectMapper().readTree(response.body!!.string())
                // expires_in is given in seconds, so a value of 3600 sets the expiry to now plus
                // 3,600,000 ms. The returned refresh token replaces the stored one as well.
                account.oauth2expireson = Date(Date().time + body.get("expires_in").intValue * 1000L)
                account.setOauth2accesstoken(body.get("access_token").textValue, contentResolver)
                account.setOauth2refreshtoken(body.get("refresh_token").textValue, contentResolver)
                // Saving the account persists the new expiry so later checks see it.
                DatabaseHelper.getInstance().save(account)
            }
        }
    }

    /**
     * Returns the id of the first element in the JSON array the server sends back, as text. It
     * returns null if the request fails or the array is empty.
     */
    fun createFolder(name: String, order: Int): String? {
        val formData = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("name", name)
                .build()
        val client = OkHttpClient()
        val request = Request.Builder()
                .post(formData).url("https://api.toodledo.com/3/folders/add.php".toHttpUrlOrNull()!!.newBuilder()
                        .addQueryParameter("access_token", account.getOauth2accesstoken(contentResolver)).build())
                .build()
        val response = client.newCall(request).execute()
        if (response.isSuccessful) {
            val body = mapper.readTree(response.body?.string())
            if (body.size() - 1 >= 0) {
                val id = body.get(0).get("id").valueAsText
                return id
            }
        }

        return null
    }

    /**
     * Sends the list's identifier and name. The result is only the HTTP success flag, and the body
     * is closed without being read.
     */
    fun renameFolder(list: GTasksList): Boolean {
        val formData = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("id", list.identifier)
                .addFormDataPart("name", list.name)
                .build()
        val client = OkHttpClient()
        val request = Request.Builder()
                .post(formData).url("https://api.toodledo.com/3/folders/edit.php".toHttpUrlOrNull()!!.newBuilder()
                        .addQueryParameter("access_token", account.getOauth2accesstoken(contentResolver)).build())
                .build()
        val response = client.newCall(request).execute()
        response.close()
        if (response.isSuccessful) {
            return true
        }

        return false
    }

    /**
     * Deletes by the list's identifier. As with renameFolder, only the HTTP status decides the
     * result.
     */
    fun deleteFolder(list: GTasksList): Boolean {
        val formData = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("id", list.identifier)
                .build()
        val client = OkHttpClient()
        val request = Request.Builder()
                .post(formData).url("https://api.toodledo.com/3/folders/delete.php".toHttpUrlOrNull()!!.newBuilder()
                        .addQueryParameter("access_token", account.getOauth2accesstoken(contentResolver)).build())
                .build()
        val response = client.newCall(request).execute()
        response.close()
        if (response.isSuccessful) {
            return true
        }

        return false
    }

    /**
     * A ToodledoApiException is thrown only when userid is absent and errorCode is 12. Other error
     * bodies produce an AccountInfo whose fields are null.
     */
    fun fetchAccountInfo(): AccountInfo {
        refreshToken()
        val body = fetchBody("https://api.toodledo.com/3/account/get.php?access_token=${account.getOauth2accesstoken(contentResolver)}")
        val bodyTree = ObjectMapper().readTree(body)

        if (bodyTree.get("userid") == null && bodyTree.get("errorCode")?.intValue == 12) {
            throw ToodledoApiException(bodyTree.get("errorDesc")?.textValue)
        }

        return AccountInfo(bodyTree.get("userid")?.textValue,
                bodyTree.get("alias")?.textValue,
                bodyTree.get("email")?.textValue)
    }

    /**
     * A task with an identifier and the deleted flag is removed on the server first, and locally
     * only after a successful response. A task with an identifier that is not deleted is pushed as
     * an edit.
     */
    fun syncTask(task: GTasksTask, taskList: GTasksList, calendarData: CalendarData) {
        refreshToken()
        val mapper = ObjectMapper()
        // When StringUtils.isEmpty holds for the identifier, a deleted task is only removed locally.
        if (StringUtils.isEmpty(task.identifier)) {
            if (!task.isDeleted) {
                pushTask(task, taskList, calendarData)
            } else {
                DatabaseHelper.getInstance().delete(task)
            }
        } else if (task.isDeleted) {
            val node = mapper.createArrayNode()
            // The delete form sends a JSON array with one id, such as ["123"].
            node.add(task.identifier)
            val formData = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("tasks", mapper.writeValueAsString(node))
                    .build()
            val client = OkHttpClient()
            val request = Request.Builder()
                    .post(formData).url("https://api.toodledo.com/3/tasks/delete.php".toHttpUrlOrNull()!!.newBuilder()
                            .addQueryParameter("access_token", account.getOauth2accesstoken(contentResolver)).build())
                    .build()
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                DatabaseHelper.getInstance().delete(task)
            }
        } else {
            pushTask(task, taskList, calendarData)
        }
    }

    /**
     * Builds a one-element JSON array holding the task and posts it to add.php or edit.php. A null
     * or empty identifier selects add, any other identifier selects edit.
     */
    private fun pushTask(task: GTasksTask, list: GTasksList, data: CalendarData) {
        val node = mapper.createArrayNode()
        val child1 = mapper.createObjectNode()
        node.add(child1)
        if (task.identifier != null) {
            child1.put("id", task.identifier)
        }
        child1.put("title", task.getDisplayTitleWithoutPriority(null))
        child1.put("note", EventAttachmentHelper.removeMarker("rr", task.noteWithEmbeddedObjects ?: ""))
        child1.put("folder", list.identifier)
        child1.put("tag", task.labels)
        // Toodledo receives Unix seconds here. A completed task is stamped with the current time,
        // and an open one is sent 0.
        child1.put("completed", if (task.isCompleted) Date().time / 1000L else 0L)
        // Local priority 0 stays 0, and any other value p is sent as 4 - p, so 1 becomes 3 and 3
        // becomes 1.
        child1.put("priority", if (task.priority == 0) 0 else 4 - task.priority)
        // When the task has no parent, "0" is sent.
        child1.put("parent", task.parent?.identifier ?: "0")
        // The due date and time are taken in GMT and sent in seconds, or as 0 when the task has no
        // due date.
        child1.put("duedate", (task.getDueDateAndTimeAsDate(TimeZone.getTimeZone("gmt"))?.time ?: 0L) / 1000L)
        if (task.isRecurring) {
            // The rule is rendered against a temporary zero-length event that starts at the data's
            // current date and uses its time zone.
            val rule = task.parseIntoRecurrenceFromNotes(data)
            val firstEventTemp = Event()
            firstEventTemp.startTime = data.getCurrentDate()
            firstEventTemp.endTime = firstEventTemp.startTime
            firstEventTemp.startTimeZone = data.getTimeZoneId()
            var recurrenceString = StringUtils.stripEnd(rule.createRecurrenceString(firstEventTemp, data), "\n")
            if (rule.is_byCompletionDate()) {
                // FROMCOMP is appended before the RRULE: prefix is cut away. For example,
                // "RRULE:FREQ=WEEKLY" becomes "FREQ=WEEKLY;FROMCOMP".
                recurrenceString = "$recurrenceString;FROMCOMP"
            }
            recurrenceString = StringUtils.substringAfter(recurrenceString, "RRULE:")
            recurrenceString = StringUtils.stripEnd(recurrenceString, "\n")
            child1.put("repeat", recurrenceString)
        }
        val tasksJson = mapper.writeValueAsString(node)
        val formData = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("tasks", tasksJson)
                .addFormDataPart("fields",  "folder,star")
                .build()
        val client = OkHttpClient()
        val url = "https://api.toodledo.com/3/tasks/${if (task.identifier.isNullOrEmpty()) "add" else "edit"}.php".toHttpUrlOrNull()!!
        val request = Request.Builder()
                .post(formData)
                .url(url.newBuilder().addQueryParameter("access_token", account.getOauth2accesstoken(contentResolver)).build())
                .build()
        val response = client.newCall(request).execute()
        if (response.isSuccessful) {
            val body = mapper.readTree(response.body?.string())
            if (body.size() - 1 >= 0) {
                // A task the server refuses keeps needsUpload and fails the sync with the server's
                // error text. Otherwise the server's id is stored at once.
                body[0]["errorCode"]?.let { throw ToodledoApiException(body[0]["errorDesc"]?.textValue) }
                // The returned id replaces the local identifier, so a newly added task is edited
                // rather than added on its next push.
                task.identifier = body[0]["id"]?.valueAsText
                task.needsUpload = false
                DatabaseHelper.getInstance().save(task)
            }
        }
    }

    fun supportsSync(): Boolean {
        return true
    }

    /**
     * Only email can be read from outside.
     */
    class AccountInfo(private val userId: String?, private val alias: String?, val email: String?)

    companion object {
        private var appName = "YOUR_APP_NAME"

        /**
         * refreshToken reads clientId and clientSecret for HTTP Basic authentication of the token
         * request. Only this class can change them.
         */
        var clientId = "YOUR_CLIENT_ID"
            private set

        private var apiKey = "YOUR_API_KEY"

        var clientSecret = "YOUR_CLIENT_SECRET"
            private set
    }

}
