/*
 * Calls the Google Tasks REST service over OkHttp to list, create, update, patch, move, undelete
 * and delete tasks and task lists, and turns the JSON replies into Tasks and TaskLists model
 * objects with Jackson. Each public method builds a URL and a JSON or form body. Writes then pass
 * through delete, patch, post, postForm or put into executeRequest, and reads pass through get;
 * both add an Authorization header from whichever credential is set. Credentials are shared state:
 * login fills auth with a ClientLogin result, and refreshAuth stores the account and its OAuth
 * access token. One of them must run before requests if those requests are to carry a header, and
 * a ClientLogin result takes precedence over the OAuth token.
 */
package tasks;

import android.content.ContentResolver;
import android.util.Log;

import com.prilelia.android.foundation.TasksApiException;
import com.prilelia.android.foundation.DebugLog;
import com.prilelia.android.foundation.TimeZones;
import com.prilelia.android.foundation.AuthException;
import com.prilelia.android.model.KotlinUtils;
import com.prilelia.android.model.TasksAccount;
import com.prilelia.android.model.AccountAuthType;
import com.prilelia.android.model.AccountNotFoundException;
import com.prilelia.android.persistency.ClientLoginRequest;
import com.prilelia.android.persistency.gtasks.model.PatchTask;
import com.prilelia.android.persistency.gtasks.model.TaskLists;
import com.prilelia.android.persistency.gtasks.model.Tasks;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.android.persistency.DatabaseHelper;
import com.google.api.client.http.HttpResponseException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import org.apache.commons.lang3.StringUtils;

public class GoogleTasksApi {

    /**
     * ClientLogin result set by login; whenever its auth string is non-null, it is used in every
     * request header instead of the OAuth token.
     */
    private ClientLoginRequest.Result auth;

    /**
     * Account stored by refreshAuth; executeRequest and get read its token type to build the OAuth
     * header, and isAuthenticated reads its expiry.
     */
    private TasksAccount account;

    /**
     * OAuth access token copied from the account at the end of refreshAuth; it stays null until
     * then, and requests made while it is null go out without an OAuth header.
     */
    private String accessToken;

    /**
     * Formats updatedMin for retrieveTasks as a UTC timestamp; the literal 'Z' only matches the
     * printed value because the constructor sets the zone to GMT.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    public GoogleTasksApi() {
        super();
        // Without this zone, the pattern would print local time next to a literal Z: 14:00 in a
        // UTC+2 zone would print as 14:00Z instead of 12:00Z.
        this.format.setTimeZone(TimeZones.getTimeZone("gmt"));
    }


    /**
     * Sends a DELETE and returns the reply body. A 404 is swallowed, and 400 or 503 errors are
     * only logged, so in those cases the method returns null; any other failure still throws
     * IOException.
     */
    private String delete(String url) throws IOException {
        Log.d("PrileLiaTasks", "delete");
        Request.Builder requestBuilder = new Request.Builder()
                .url(url + "?alt=json&key=YOUR_GOOGLE_API_KEY").delete();
        try {
            return executeRequest(requestBuilder, null);
        } catch (TaskNotFoundException ignored) {
            // already gone
        } catch (TasksApiException e) {
            DebugLog.logException(e);
        }
        return null;
    }

    /**
     * Adds the Authorization header, runs the call and returns the body as a string, or null when
     * there is no body. Failures map by status: 404 throws TaskNotFoundException, 400 and 503
     * throw TasksApiException with the URL and additionalError (the request body for patch and
     * post), and any other code throws IOException with the code as its message. Unlike get, a 401
     * or 403 here becomes a plain IOException.
     */
    private String executeRequest(Request.Builder requestBuilder, String additionalError) throws IOException, TaskNotFoundException {
        // The ClientLogin credential is checked first, and the OAuth token is used only when there
        // is none; with neither set, the request goes out unauthenticated.
        if (this.auth != null && this.auth.auth != null) {
            requestBuilder.addHeader("Authorization", "GoogleLogin auth=" + this.auth.auth);
        } else if (this.accessToken != null) {
            // The header is the account's token type, a space, then the token, for example "Bearer
            // abc". It reads account, which refreshAuth sets together with accessToken.
            requestBuilder.addHeader("Authorization", this.account.getOauth2tokentype() + " " + this.accessToken);
        }
        Response response = KotlinUtils.INSTANCE.runIO(() -> executeCall(requestBuilder));
        logRequest(response.request().url().toString());
        if (!response.isSuccessful()) {
            System.err.println("Exception received: " + response.code());
            // The body is never read on failure, so it is closed here; only the status code and
            // the request URL are used afterwards.
            response.close();
            if (response.code() == 404) {
                throw new TaskNotFoundException(response.toString());
            } else if (response.code() == 400) {
                throw new TasksApiException("Tasks, bad request: " + response.code() + " URL: " + response.request().url().toString() + " Body: " + additionalError);
            } else if (response.code() == 503) {
                // A 503 also writes the request body to the debug log, then throws the same kind
                // of error as a 400.
                DebugLog.log("Request body: " + additionalError);
                throw new TasksApiException("Tasks, bad request: " + response.code() + " URL: " + response.request().url().toString() + " Body: " + additionalError);
            } else {
                throw new IOException(String.valueOf(response.code()));
            }
        }
        return response.body() != null ? response.body().string() : null;
    }

    /**
     * Reads a URL with GET and returns the body text. Unlike executeRequest, it adds no alt or key
     * parameters, so callers put them in the URL. It maps 401 and 403 to AuthException; any other
     * failure, or a reply with no body, throws IOException naming the code.
     */
    private String get(String url) throws IOException {
        Request.Builder requestBuilder = new Request.Builder().url(url);
        if (this.auth != null && this.auth.auth != null) {
            requestBuilder.addHeader("Authorization", "GoogleLogin auth=" + this.auth.auth);
        } else if (this.accessToken != null) {
            requestBuilder.addHeader("Authorization", this.account.getOauth2tokentype() + " " + this.accessToken);
        }

        Response response = KotlinUtils.INSTANCE.runIO(() -> executeGetCall(requestBuilder));
        // This check comes before isSuccessful, so credential failures never turn into the generic
        // IOException below.
        if (response.code() == 401 || response.code() == 403) {
            response.close();
            throw new AuthException();
        }
        logRequest(url);
        if (!response.isSuccessful() || response.body() == null) {
            response.close();
            throw new IOException("Task get error " + response.code());
        }
        return response.body().string();
    }

    /**
     * Caps notes at 8192 characters. It splits the notes into a body and an extra part, shortens
     * only the body to leave room for the extra part, and joins them again. For example, if
     * lengthOf gives 200 for the extra part, the body keeps at most its first 7992 characters.
     * Null passes through as null.
     */
    private String truncateNotes(String notes) {
        if (notes == null) {
            return null;
        }
        KotlinUtils utils = KotlinUtils.INSTANCE;
        KotlinUtils.NotesSplit split = utils.splitNotes(notes);
        // StringUtils.substring returns the whole body when the body is shorter than the limit, so
        // short notes come back unchanged.
        String body = StringUtils.substring(split.getBody(), 0, 8192 - utils.lengthOf(split.getExtra()));
        notes = utils.joinNotes(split.getExtra(), body);
        return notes;
    }

    /**
     * patch, post and put differ only in HTTP method. Each appends alt=json and the key parameter
     * after a '?', so the uri passed in must not carry a query string of its own.
     */
    private String patch(String uri, String requestBody) throws IOException, TaskNotFoundException {
        Request.Builder requestBuilder = new Request.Builder()
                .url(uri + "?alt=json&key=YOUR_GOOGLE_API_KEY")
                .patch(RequestBody.create(MediaType.get("application/json"), requestBody));
        return executeRequest(requestBuilder, requestBody);
    }

    private String post(String uri, String requestBody) throws IOException, TaskNotFoundException {
        Request.Builder requestBuilder = new Request.Builder()
                .url(uri + "?alt=json&key=YOUR_GOOGLE_API_KEY")
                .post(RequestBody.create(MediaType.get("application/json"), requestBody));
        return executeRequest(requestBuilder, requestBody);
    }

    /**
     * Posts params as a URL-encoded form. With no params it sends an empty body, because OkHttp
     * rejects a POST without a body; moveTask depends on this when parent and previous are both
     * null.
     */
    private String postForm(String uri, Map<String, String> params) throws IOException, TaskNotFoundException {
        Log.d("PrileLia", "POST " + uri);
        RequestBody requestBody;
        if (params.size() > 0) {
            FormBody.Builder formBodyBuilder = new FormBody.Builder();
            for (String key: params.keySet()) {
                formBodyBuilder.add(key, params.get(key));
            }
            requestBody = formBodyBuilder.build();
        } else {
            requestBody = RequestBody.create(null, new byte[] {});
        }
        Request.Builder requestBuilder = new Request.Builder()
                .url(uri + "?alt=json&key=YOUR_GOOGLE_API_KEY")
                .method("POST", requestBody);
        return executeRequest(requestBuilder, null);
    }

    /**
     * Works like patch but uses PUT. It passes null instead of the body as additionalError, so 400
     * and 503 errors from put report Body: null.
     */
    private String put(String uri, String requestBody) throws IOException, TaskNotFoundException {
        Request.Builder requestBuilder = new Request.Builder()
                .url(uri + "?alt=json&key=YOUR_GOOGLE_API_KEY")
                .put(RequestBody.create(MediaType.get("application/json"), requestBody));
        return executeRequest(requestBuilder, null);
    }

    // JSON keys are the task resource's "id" and "deleted"
    private class UndeleteBody {
        @JsonProperty("id")
        public String taskId;
        @JsonProperty("deleted")
        public boolean deleted;

    }

    /**
     * Restores a deleted task: it PATCHes only the id and deleted=false, then parses the task the
     * server returns, ignoring unknown JSON properties.
     */
    public Tasks.Task undeleteTask(String taskListId, String taskId) throws IOException, TaskNotFoundException {
        Log.d("PrileLiaTasks", "updateTask patch undelete");
        UndeleteBody body = new UndeleteBody();
        body.taskId = taskId;
        body.deleted = false;

        ObjectMapper mapper = new ObjectMapper();
        mapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.ALWAYS);
        String requestBody = mapper.writeValueAsString(body);

        String uri = "https://www.googleapis.com/tasks/v1/lists/" + taskListId + "/tasks/" + taskId;
        String json = patch(uri, requestBody);

        JsonNode jsonNode = mapper.readTree(json);
        // The disable comes after readTree but before readValue, which is the only step that maps
        // JSON to a class, so the setting still takes effect.
        mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
        Tasks.Task updatedTask = mapper.readValue(jsonNode, Tasks.Task.class);
        return updatedTask;
    }

    /**
     * PATCHes a partial task to the task named by task.id and returns the server's updated task.
     * The notes are shortened first and written back into the caller's object.
     */
    public Tasks.Task patchTask(String taskListId, PatchTask task) throws IOException, TaskNotFoundException {
        Log.d("PrileLiaTasks", "updateTask patch");
        task.notes = this.truncateNotes(task.notes);
        ObjectMapper mapper = new ObjectMapper();
        // ALWAYS writes null fields as JSON null, so they appear in the PATCH body; updateTask and
        // the create methods use NON_NULL and leave them out.
        mapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.ALWAYS);
        String requestBody = mapper.writeValueAsString(task);

        String uri = "https://www.googleapis.com/tasks/v1/lists/" + taskListId + "/tasks/" + task.id;
        String json = patch(uri, requestBody);

        JsonNode jsonNode = mapper.readTree(json);
        mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
        Tasks.Task updatedTask = mapper.readValue(jsonNode, Tasks.Task.class);
        return updatedTask;
    }

    /**
     * Replaces the whole task with PUT, sending only non-null fields, and returns the task from
     * the reply. Like patchTask, it writes the shortened notes into the caller's object.
     */
    public Tasks.Task updateTask(String taskListId, Tasks.Task task) throws IOException, TaskNotFoundException {
        Log.d("PrileLiaTasks", "updateTask");
        task.notes = this.truncateNotes(task.notes);
        ObjectMapper mapper = new ObjectMapper();
        mapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        String requestBody = mapper.writeValueAsString(task);

        String uri = "https://www.googleapis.com/tasks/v1/lists/" + taskListId + "/tasks/" + task.id;
        String json = put(uri, requestBody);

        JsonNode jsonNode = mapper.readTree(json);
        mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
        Tasks.Task createdTask = mapper.readValue(jsonNode, Tasks.Task.class);
        return createdTask;
    }

    /**
     * PATCHes the list named by taskList.id with its non-null fields and returns the list the
     * server sends back.
     */
    public TaskLists.TaskList updateTaskList(TaskLists.TaskList taskList) throws IOException, TaskNotFoundException {
        Log.d("PrileLiaTasks", "updateTasklist");
        ObjectMapper mapper = new ObjectMapper();
        mapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        String requestBody = mapper.writeValueAsString(taskList);

        String uri = "https://www.googleapis.com/tasks/v1/users/@me/lists/" + taskList.id;
        String json = patch(uri, requestBody);

        JsonNode jsonNode = mapper.readTree(json);
        mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
        TaskLists.TaskList updatedTaskList = mapper.readValue(jsonNode, TaskLists.TaskList.class);
        return updatedTaskList;
    }

    /**
     * Stores the account, then renews its OAuth token when force is set or the stored expiry has
     * been reached, and saves the new token, type and expiry. It always ends by loading the token
     * into accessToken. A null refresh response throws AccountNotFoundException. It must run
     * before OAuth requests so that executeRequest and get can build the header.
     */
    public void refreshAuth(TasksAccount account, ContentResolver contentResolver, boolean force) throws Exception {
        this.account = account;
        // !now.before(expiry) is true at the exact expiry instant as well as after it, so a token
        // is renewed from that moment on.
        if (!new java.util.Date().before(account.getOauth2expireson()) || force) {
            // refreshAccessToken throws a RuntimeException unless the account uses the new client
            // id, so accounts with any other type fail here.
            OAuthHelper.TokenResponse response = OAuthHelper.refreshAccessToken(null, account.getOauth2refreshtoken(contentResolver), account.getAccountAuthType() ==  AccountAuthType.GOOGLE_NEW_CLIENT_ID);
            if (response != null) {
                // Worked example: with expiresIn 3600, the stored expiry becomes now plus
                // 3,590,000 ms.
                account.setOauth2accesstoken(response.accessToken, contentResolver);
                account.setOauth2tokentype(response.tokenType);
                // Expire 10 seconds early
                account.setOauth2expireson(new Date(new java.util.Date().getTime() + (response.expiresIn - 10) * 1000L));
                // The save happens after token, type and expiry are all set, so the three are
                // stored together.
                DatabaseHelper.getInstance().save(account);
            } else {
                throw new AccountNotFoundException(account);
            }
        }
        // This runs whether or not a refresh happened, so a stored token that is still valid is
        // used as well.
        this.accessToken = account.getOauth2accesstoken(contentResolver);
    }

    /**
     * Signs in with ClientLogin for the service named cl and keeps the result in auth, which then
     * takes precedence in request headers. A 403 becomes TaskForbiddenException; other HTTP errors
     * are rethrown unchanged.
     */
    public void login(String username, String password) throws IOException, TaskForbiddenException {
        ClientLoginRequest auth = new ClientLoginRequest();
        auth.email = username;
        auth.password = password;
        auth.accountType = "HOSTED_OR_GOOGLE";
        auth.service = "cl";
        try {
            this.auth = auth.login();
        } catch (HttpResponseException e) {
            e.printStackTrace();
            if (e.response.statusCode == 403) {
                throw new TaskForbiddenException();
            }
            throw e;
        }
    }

    /**
     * POSTs an empty JSON body to the list's clear endpoint and discards the reply; a 404 is only
     * printed, not thrown.
     */
    public void clearCompleted(String taskListId) throws IOException {
        Log.d("PrileLiaTasks", "clearCompleted");
        String uri = "https://www.googleapis.com/tasks/v1/lists/" + taskListId + "/clear";
        try {
            post(uri, "");
        } catch (TaskNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * POSTs the task's non-null fields, with notes shortened, and returns the created task parsed
     * from the reply. It returns null when the service answers 404.
     */
    public Tasks.Task createTask(String taskListId, Tasks.Task task) throws IOException {
        Log.d("PrileLiaTasks", "createTask");
        task.notes = this.truncateNotes(task.notes);
        ObjectMapper mapper = new ObjectMapper();
        mapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        String requestBody = mapper.writeValueAsString(task);

        try {
            String uri = "https://www.googleapis.com/tasks/v1/lists/" + taskListId + "/tasks";
            String json = post(uri, requestBody);

            JsonNode jsonNode = mapper.readTree(json);
            mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
            Tasks.Task createdTask = mapper.readValue(jsonNode, Tasks.Task.class);
            return createdTask;

        } catch (TaskNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Follows the same flow as createTask for a list: it posts the non-null fields and returns the
     * created list, or null on a 404.
     */
    public TaskLists.TaskList createTaskList(TaskLists.TaskList taskList) throws IOException {
        Log.d("PrileLiaTasks", "createTasklist");
        ObjectMapper mapper = new ObjectMapper();
        mapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        String requestBody = mapper.writeValueAsString(taskList);

        try {
            String uri = "https://www.googleapis.com/tasks/v1/users/@me/lists";
            String json = post(uri, requestBody);

            JsonNode jsonNode = mapper.readTree(json);
            mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
            TaskLists.TaskList createdTaskList = mapper.readValue(jsonNode, TaskLists.TaskList.class);
            return createdTaskList;

        } catch (TaskNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes through delete(), so a missing task or a 400 or 503 error does not throw.
     */
    public void deleteTask(String taskListId, String taskId) throws IOException {
        Log.d("PrileLiaTasks", "deleteTask");
        ObjectMapper mapper = new ObjectMapper();
        mapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);

        String uri = "https://www.googleapis.com/tasks/v1/lists/" + taskListId + "/tasks/" + taskId;
        delete(uri);
    }

    /**
     * Moves a task through the move endpoint. parent and previous are sent as form fields only
     * when non-null, so passing both as null posts an empty body. It returns the task as the
     * server reports it after the move.
     */
    public Tasks.Task moveTask(String taskListId, String taskId, String parent, String previous) throws IOException, TaskNotFoundException {
        Log.d("PrileLiaTasks", "moveTask");
        // TreeMap keeps the form fields in alphabetical order, so parent always comes before
        // previous.
        Map<String, String> queryParams = new TreeMap<String, String>();
        if (parent != null) {
            queryParams.put("parent", parent);
        }
        if (previous != null) {
            queryParams.put("previous", previous);
        }
        String uri = "https://www.googleapis.com/tasks/v1/lists/" + taskListId + "/tasks/" + taskId + "/move";
        String json = postForm(uri, queryParams);
        ObjectMapper mapper = new ObjectMapper();

        JsonNode jsonNode = mapper.readTree(json);
        mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
        Tasks.Task createdTask = mapper.readValue(jsonNode, Tasks.Task.class);
        return createdTask;
    }

    /**
     * Collects every task list across pages. Each GET reads one page, appends its items and
     * follows nextPageToken until the token is null or empty. A page without items is logged with
     * its raw JSON, and the loop still moves on. An AuthException from get ends the loop.
     */
    public List<TaskLists.TaskList> retrieveTaskLists() throws IOException {
        Log.d("PrileLiaTasks", "retrieveTaskLists");
        List<TaskLists.TaskList> taskLists = new ArrayList<TaskLists.TaskList>();

        String nextPageToken = null;
        do {
            String uri;
            if (StringUtils.isEmpty(nextPageToken)) {
                uri = "https://www.googleapis.com/tasks/v1/users/@me/lists?key=YOUR_GOOGLE_API_KEY";
            } else {
                uri = "https://www.googleapis.com/tasks/v1/users/@me/lists?key=YOUR_GOOGLE_API_KEY&pageToken=" + nextPageToken;
            }
            String json = get(uri);
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonNode = mapper.readTree(json);
            mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
            TaskLists taskListsObject = mapper.readValue(jsonNode, TaskLists.class);
            if (taskListsObject.items != null) {
                taskLists.addAll(taskListsObject.items);
            } else {
                Log.d("PrileLia", "Could not load task lists: " + json);
                DebugLog.log("Could not load task lists: " + json);
            }
            nextPageToken = taskListsObject.nextPageToken;
        } while (!StringUtils.isEmpty(nextPageToken));
        return taskLists;
    }

    /**
     * executeCall and executeGetCall build and execute the request the same way, on OAuthHelper's
     * shared client with its 19-second timeouts.
     */
    private static Response executeCall(Request.Builder requestBuilder) throws IOException {
        return OAuthHelper.client.newCall(requestBuilder.build()).execute();
    }

    private static Response executeGetCall(Request.Builder requestBuilder) throws IOException {
        return OAuthHelper.client.newCall(requestBuilder.build()).execute();
    }

    /**
     * Loads every task of a list at up to 100 per page, following nextPageToken until it is null
     * or empty. updatedMin limits the result to tasks changed since that time. showDeleted adds
     * deleted tasks and hidden ones, while the tasksloadhidden preference adds hidden ones alone.
     * Example: updatedMin set and showDeleted true append
     * &updatedMin=…&showDeleted=true&showHidden=true&maxResults=100 after the key.
     */
    public List<Tasks.Task> retrieveTasks(String taskListId, Date updatedMin, boolean showDeleted) throws IOException {
        Log.d("PrileLiaTasks", "retrieveTasks");
        String query = "";
        if (updatedMin != null) {
            query += "&updatedMin=" + this.format.format(updatedMin);
        }

        if (showDeleted) {
            query += "&showDeleted=true";
        }

        if (showDeleted || Preferences.getBoolean("tasksloadhidden", false)) {
            query += "&showHidden=true";
        }

        // Up to 100 tasks per page
        query += "&maxResults=100";

        List<Tasks.Task> tasks = new ArrayList<Tasks.Task>();
        String nextPageToken = null;
        // One mapper serves all pages; unknown properties are turned off before the loop, so each
        // readValue accepts extra fields.
        ObjectMapper mapper = new ObjectMapper();
        mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
        do {
            String uri = "https://www.googleapis.com/tasks/v1/lists/" + taskListId + "/tasks?key=YOUR_GOOGLE_API_KEY" + query;
            if (!StringUtils.isEmpty(nextPageToken)) {
                uri += "&pageToken=" + nextPageToken;
            }
            // This copy is effectively final, so the lambda can capture it; uri itself is
            // reassigned above and could not be captured.
            String pageUri = uri;
            // fetchPage goes through get, which makes its own runIO call for the network request
            // inside this one.
            String json = KotlinUtils.INSTANCE.runIO(() -> fetchPage(pageUri));
            JsonNode jsonNode = mapper.readTree(json);
            Tasks tasksObject = mapper.readValue(jsonNode, Tasks.class);
            // A page without items adds nothing, but its nextPageToken is still followed.
            if (tasksObject.items != null) {
                tasks.addAll(tasksObject.items);
            }
            nextPageToken = tasksObject.nextPageToken;
            DebugLog.log("Loaded " + (tasksObject.items != null ? tasksObject.items.size() : 0) + " tasks: " + nextPageToken);
        } while (!StringUtils.isEmpty(nextPageToken));
        return tasks;
    }

    private String fetchPage(String uri) throws IOException {
        return get(uri);
    }

    private void logRequest(String s) {
        Log.d("PrileLiaTasks", "Task request: " + s);
    }

    /**
     * Deletes a whole list through delete(), with the same quiet handling of 404, 400 and 503.
     */
    public void deleteTaskList(String taskListId) throws IOException {
        this.delete("https://www.googleapis.com/tasks/v1/users/@me/lists/" + taskListId);
    }

    /**
     * Returns true whenever a ClientLogin result is set, whatever it holds. Otherwise it returns
     * true only when refreshAuth has stored an account whose expiry is still in the future. It
     * checks the stored expiry only and sends no request.
     */
    public boolean isAuthenticated() {
        if (this.auth == null) {
            if (this.account == null) {
                return false;
            }
            if (this.account.getOauth2expireson() == null || !new Date().before(this.account.getOauth2expireson())) {
                return false;
            }
        }
        return true;
    }
}
