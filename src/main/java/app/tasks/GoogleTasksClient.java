/*
 * Talks to the Google Tasks web endpoint by posting JSON action lists, and mirrors the results
 * into the local database. connect must run first. It picks the list and post URLs, gets an
 * Authorization header and loads the tasks page. It then pulls the embedded setup JSON out of the
 * page to read the client version, resets the action counter and reconciles local lists through
 * refreshLists. Each later operation builds an action object stamped with the next actionCounter
 * value and sends it through sendActions and postRequest, which share httpClient, postUrl and
 * authHeader. refreshList fetches a list's tasks and hands them to a background thread that
 * reimports them through importTasks.
 */
package app.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.prilelia.android.foundation.SyncException;
import com.prilelia.android.model.AccountNotFoundException;
import com.prilelia.android.model.TasksAccount;
import com.prilelia.android.model.googleTasks.GTasksList;
import com.prilelia.android.model.googleTasks.GTasksTask;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.android.persistency.PersistenceBase;
import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.http.HttpResponseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.SAXException;

import org.apache.commons.lang3.StringUtils;

public class GoogleTasksClient extends PersistenceBase implements TasksService {

	/**
	 * Passed to every GTasksList that refreshLists creates for a server list.
	 */
	private GoogleTasksManager manager;
	/**
	 * Created in connect on the non-domain path; postRequest uses it, so a request before connect
	 * has no client to run on.
	 */
	protected DefaultHttpClient httpClient;
	/**
	 * Set true right after login and again after the setup JSON is read; set back to false only
	 * when the tasks page lacks the setup script.
	 */
	protected boolean connected;
	protected String listUrl;
	/**
	 * Chosen in connect; postRequest may switch it to the default post address when a response is
	 * not JSON, and keep that address afterwards.
	 */
	protected String postUrl;
	/**
	 * Cleared at the start of every connect; postRequest sends it only when it is non-null.
	 */
	private String authHeader;
	/**
	 * Reset to 0 in connect; each action takes the current value and then increments it, so a
	 * session's actions get action_id 0, 1, 2 and so on.
	 */
	protected int actionCounter;
	/**
	 * The "v" value from the setup JSON, echoed as client_version in every request.
	 */
	protected int clientVersion;
	/**
	 * Overwritten with the current time in milliseconds on every sendActions call and sent as
	 * latest_sync_point.
	 */
	private long lastSyncTime;
	
	public GoogleTasksClient(
			GoogleTasksManager manager) {
		this.manager = manager;
	}
	
	/**
	 * Rebuilds the list's tasks from the JSON array in root, keeping server order, and saves each
	 * one. A task is kept only if its name or note is non-empty and one of its list_id entries
	 * equals this list's identifier. Kept tasks are chained by prev pk and get a parent pk when an
	 * earlier task named them as a child. A parent therefore has to come before its children in
	 * the array for the link to resolve. A null root imports nothing.
	 */
	final void importTasks(GTasksList list, JsonNode root) throws JSONException {
		Log.d("PrileLia", System.currentTimeMillis() + " importTasks");
		List<GTasksTask> imported = new ArrayList<GTasksTask>();
		if (root != null) {

			Iterator<JsonNode> iterator = root.iterator();
			
			while (iterator.hasNext()) {
				JsonNode jsonTask = iterator.next();
				GTasksTask task = new GTasksTask(jsonTask);
				
				// We only import tasks with a title or a note.
				if (((task.getName() != null && task.getName().length() > 0) || (task.getNote() != null && task.getNote().length() > 0))) {
					
					// list_id is walked as an array; the break stops after the first matching
					// entry, so a task is added once even if the identifier repeats.
					JsonNode listGid = jsonTask.get("list_id");
					
					Iterator<JsonNode> listIdIt = listGid.iterator();
					while (listIdIt.hasNext()) {
						JsonNode node = listIdIt.next();
						String txt = node.getTextValue();
						if (list.getIdentifier().equals(txt)) {
							imported.add(task);
							break;
						}
					}
				}
			}
			
		}
		
		// Maps a child's server identifier to the database pk of the parent that listed it, filled
		// as parents are saved.
		Map<String, Integer> identifierToDbPk = new HashMap<String, Integer>();
		int prevPk = 0;
		for (GTasksTask task : imported) {
			task.setFkTasksList(list.getPk(), list);
			// The task's previous prev pk is kept as the old value, then replaced by the pk of the
			// task saved just before it, so the first task gets 0.
			task.setOldPrevTaskPk(task.getPrevTaskPk());
			task.setPrevTaskPk(prevPk);
			// And set the new parentId
			Integer tempParentId = identifierToDbPk.get(task.getIdentifier());
			// A task that no earlier task lists as a child keeps whatever parent id it already
			// had.
			if (tempParentId != null) {
				task.setParentId(tempParentId);
			}
			

			list.addTask(task);
			
			// prevPk and the child map below read getPk after this save, so they use the pk the
			// task has once stored.
			DatabaseHelper.getInstance().save(task);
			
			// Updating the prev.
			prevPk = task.getPk();
			
			// Caching parent ID
			if (task.get_childIds() != null) {
				// For example, if the task saved with pk 7 lists children a and b, then a and b,
				// when they come later, get parent id 7.
				for (String childId : task.get_childIds()) {
					identifierToDbPk.put(childId, task.getPk());
				}
			}
			
		}
		
		Log.d("PrileLia", System.currentTimeMillis() + " Tasks loaded: " + list.get_tasks().size());
		
	}
	
	/**
	 * Sends one move action giving the task's prior sibling, source and destination list, and
	 * destination parent. If the task names a parent pk that the list does not contain, it returns
	 * true without sending anything, and uploadTask then clears the moved flag.
	 */
	private boolean moveTask(GTasksTask task, GTasksList list) throws JSONException, IOException {
		JSONObject j = new JSONObject();
		
		j.put("action_type", "move");
		j.put("id", task.getIdentifier());
		j.put("action_id", this.actionCounter++);
		
		int index = list.indexOfTaskObjectWithPk(task.getPk());
		// The prior sibling is the nearest task above with the same parent id. For a task at index
		// 3 whose parent id matches only the task at index 1, that task's identifier is sent. At
		// index 0, or when the task is not found (-1), none is sent.
		if (index > 0) {
			for (int i = index - 1; i >= 0; i--) {
				GTasksTask prevTask = list.get_tasks().get(i);
				if (prevTask.getParentId() == task.getParentId()) {
					j.put("prior_sibling_id", prevTask.getIdentifier());
					break;
				}
			}
		}
		
		// source_list falls back to the target list when no source is recorded, and dest_list is
		// added only when the recorded source differs from the target.
		j.put("source_list", task.getSourcelist() != null ? task.getSourcelist() : list.getIdentifier());
		if (task.getSourcelist() != null && !list.getIdentifier().equals(task.getSourcelist())) {
			j.put("dest_list", list.getIdentifier());
		}
		
		// Parent ids are local pks, so a positive one is turned into the parent's server
		// identifier; a task with parent id 0 or less goes directly under the list identifier.
		if (task.getParentId() > 0) {
			GTasksTask parentTask = list.getTaskWithPk(task.getParentId());
			if (parentTask != null) {
				j.put("dest_parent", parentTask.getIdentifier());
			}
			else {
				Log.w("PrileLia", "Task parent not found!");
				return true;
			}
		}
		else {
			j.put("dest_parent", list.getIdentifier());
		}
		
		JSONArray actions = new JSONArray();
		actions.put(j);
		
		JsonNode result = this.sendActions(false, actions, null);
		if (result == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Matches server lists to local ones by identifier. Locally modified lists keep their name.
	 * Unknown server lists are created, and local lists the server no longer has are deleted.
	 * Entries that fail to parse are logged and skipped; a local list with their id is kept.
	 */
	private synchronized void refreshLists(JSONArray jsonLists, List<GTasksList> lists, int fkTasksAccount) {
		Log.d("PrileLia", System.currentTimeMillis() + " refreshLists");

		
		// Starts as a copy of all local lists; each list matched by a server entry is removed, so
		// what is left at the end has no server counterpart.
		List<GTasksList> notUpdatedLists = new ArrayList<GTasksList>(lists);
		
		// Identifying lists.
		int jsonLength = jsonLists.length();
		for (int i = 0; i < jsonLength; i++) {
			try {
				JSONObject listObject = jsonLists.getJSONObject(i);
				for (GTasksList l : lists) {
					// This match runs before getString can throw on the entry, which is what keeps
					// the local list out of the deletion set when the entry is malformed.
					if (StringUtils.equals(l.getIdentifier(), listObject.optString("id", null))) {
						notUpdatedLists.remove(l);
					}
				}
				// getString throws a JSONException when name or id is missing, which jumps to the
				// catch and skips the rest of this entry.
				GTasksList newlist = new GTasksList(listObject.getString("name"), listObject.getString("id"), manager, fkTasksAccount, null);
				boolean found = false;
				for (GTasksList l : lists) {
					if (StringUtils.equals(l.getIdentifier(), newlist.getIdentifier())) {
						if (!l.isModified()) {
							// If the list is modified, then we leave it how it is.
							l.setName(newlist.getName());
							DatabaseHelper.getInstance().save(l);
						}
						notUpdatedLists.remove(l);
						found = true;
						break;
					}
				}
				// New lists are saved and appended to the passed-in collection, so the caller's
				// list reflects them at once.
				if (!found) {
					// create a new one locally
					DatabaseHelper.getInstance().save(newlist);
					lists.add(newlist);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		}
		
		// Delete all other tasklists
		for (GTasksList l : notUpdatedLists) {
			// Lists without an identifier have not been uploaded yet, so we keep them.
			if (!StringUtils.isEmpty(l.getIdentifier())) {
				// Removing from lists inside this loop does not disturb iteration, since the loop
				// walks the separate notUpdatedLists copy.
				lists.remove(l);
				DatabaseHelper.getInstance().delete(l);
			}
		}
		

		Log.d("PrileLia", System.currentTimeMillis() + " end refreshLists");
	}
	
	/**
	 * A key and value pair that sendParams puts into one action object; value can be any type
	 * JSONObject.put accepts, such as the JSONArray in clearCompleted.
	 */
	public static class ActionParameter {
		
		public String key;
		public Object value;
		
		public ActionParameter(String key, Object value) {
			this.key = key;
			this.value = value;
		}
		
	}
	
	/**
	 * Puts every parameter into one action object and sends it as a one-element action list; a
	 * repeated key replaces the earlier value, as JSONObject.put does.
	 */
	private JsonNode sendParams(boolean loadUserInfo, String currentListId, ActionParameter... parameters) throws JSONException, IOException {
		JSONArray actions = new JSONArray();
		JSONObject jsonList = new JSONObject();
		
		for (ActionParameter parameter : parameters) {
			jsonList.put(parameter.key, parameter.value);
		}
		
		actions.put(jsonList);
		
		return this.sendActions(loadUserInfo, actions, currentListId);
	}
	
	
	/**
	 * Wraps the actions in the request envelope with client_version and posts it. Synchronized, so
	 * calls from different threads go out one at a time on the shared client, counter and
	 * timestamp. When loadUserInfo is true, current_list_id and latest_sync_point are left out, so
	 * currentListId has no effect. A null parse result becomes an IOException, so this never
	 * returns null.
	 */
	private synchronized JsonNode sendActions(boolean loadUserInfo, JSONArray actions, String currentListId) throws JSONException, IOException {
		
		this.lastSyncTime = new Date().getTime();
		
		JSONObject parameters = new JSONObject();
		parameters.put("action_list", actions);
		parameters.put("client_version", this.clientVersion);
		
		if (!loadUserInfo) {
			// org.json removes a key when put is given null, so a null currentListId sends no
			// current_list_id at all.
			parameters.put("current_list_id", currentListId);
			parameters.put("latest_sync_point", this.lastSyncTime);
		}
		
		String request = parameters.toString();
		
		JsonNode node = this.postRequest(request);
		if (node == null) {
			Log.w("PrileLia", "Error when running request: " + request);
			throw new IOException("No response from Google Tasks.");
		}
		
		return node;
	}

	/**
	 * Posts the request JSON as form field r, reads the whole body as UTF-8 and parses it with
	 * Jackson. If the body is not JSON and postUrl is not yet the default address, it switches
	 * postUrl to the default and calls itself once. The new URL stays if that call returns and is
	 * restored only if it throws. The nested call cannot retry again, because postUrl already
	 * equals the default. If no tree results and the first body contains both Forbidden and Error
	 * 403, an IOException is thrown; otherwise the result is null.
	 */
	private JsonNode postRequest(String request) throws IOException,
			JSONException {
		
		HttpPost post = new HttpPost(this.postUrl);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("r", request));
		post.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
		
		post.setHeader("At", "1");
		post.setHeader("Content-Type", "application/x-www-form-urlencoded");
		
		if (this.authHeader != null) {
			post.setHeader("Authorization", this.authHeader);
		}

		Log.d("PrileLia", "Request started");

		
		// Sets 15000 ms connect and socket-read timeouts on the shared client's params before
		// every request.
		HttpConnectionParams.setConnectionTimeout(this.httpClient.getParams(), 15000);
		HttpConnectionParams.setSoTimeout(this.httpClient.getParams(), 15000);
		
		HttpResponse response = this.httpClient.execute(post);
		

		Log.d("PrileLia", "Request returned");

		
		// Reading the response body
	    HttpEntity entity = response.getEntity();
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    entity.writeTo(out);
	    // The entity is released only after its bytes have been copied into out.
	    entity.consumeContent();
	    String result = out.toString("utf-8");
	    JsonNode root = null;
	    try {
	    	ObjectMapper objectMapper = new ObjectMapper();
	    	root = objectMapper.readTree(result);
		} catch (JsonParseException e) {
			e.printStackTrace();
			
			Log.w("PrileLia", "Could not parse result: " + result);
			String alternativePostUrl = "https://mail.google.com/tasks/r/ig";
			if (!alternativePostUrl.equals(this.postUrl)) {
				Log.d("PrileLia", "Trying default URL");
				
				String tmpPostUrl = this.postUrl;
				this.postUrl = alternativePostUrl;
				try {
					root = this.postRequest(request);
					Log.d("PrileLia", "No exception.");
				}
				catch (Throwable t) {
					// Only restore the previous URL if the default URL failed as well.
					this.postUrl = tmpPostUrl;
					throw t;
				}
				
			}
			
			if (root == null && result != null && result.contains("Forbidden") && result.contains("Error 403")) {
				throw new IOException("Got error 403 (authentication error) during request.");
			}
			
			
		}
		
		Log.d("PrileLia", "Parse finished");

		return root;
	}
	
	/**
	 * Creates the task on the server when it has no identifier, otherwise sends an update, then
	 * sends a move if the task is flagged as moved. Returns true whether or not the move went
	 * through. With a null list it returns true and sends nothing.
	 */
	@Override
	public boolean uploadTask(GTasksTask task, GTasksList list, Context applicationContext) throws JSONException, IOException {
		if (list == null) {
			return true;
		}
		
		Log.d("PrileLia", "Upload task " + task.getDisplayTitle(null) + " deleted=" + task.isDeleted());
		
		JSONObject j2 = new JSONObject();
		j2.put("name", task.getName());
		if (task.getNote() != null) {
			// Only adding if there is a note.
			j2.put("notes", task.getNote());
		}
		j2.put("completed", task.isCompleted());
		j2.put("deleted", task.isDeleted());
		// A missing due date is sent as an empty string rather than left out.
		j2.put("task_date", task.getDueDate() != null ? task.getDueDate() : "");
		
		JSONObject j = new JSONObject();
		if (task.getIdentifier() != null) {
			j.put("action_type", "update");
			j.put("id", task.getIdentifier());
		}
		else {
			j.put("action_type", "create");
			j.put("parent_id", list.getIdentifier());
			j.put("dest_parent_type", "GROUP");
			// New tasks are created at index 0 under the list; their real position is set by a
			// later move if the task is flagged as moved.
			j.put("index", 0);
			j.put("list_id", list.getIdentifier());
			
			j2.put("entity_type", "TASK");
			j2.put("create_id", (String) null);
		}
		
		j.put("action_id", this.actionCounter++);
		
		j.put("entity_delta", j2);
		
		JSONArray actions = new JSONArray();
		actions.put(j);
		
		JsonNode root = this.sendActions(false, actions, null);
		// results is read only for new tasks; each new_entity entry's new_id is applied, so if
		// there are several, the last one wins.
		JsonNode result = root.get("results");
		
		// Check if we got a new ID here to save.
		if (task.getIdentifier() == null) {
			Iterator<JsonNode> resultIterator = result.iterator();
			while (resultIterator.hasNext()) {
				JsonNode r = resultIterator.next();
				if ("new_entity".equals(r.get("result_type").getTextValue())) {
					String newId = r.get("new_id").getTextValue();
					task.setIdentifier(newId);
					List<String> params = new ArrayList<String>();
					params.add(newId);
					params.add(String.valueOf(task.getPk()));
					// The identifier goes into the row by a direct SQL update keyed on pk, which
					// changes only that column.
					DatabaseHelper.getInstance().executeSql("UPDATE GTasksTask SET identifier=? WHERE pk=?", params);
					
				}
			}
		}
		
		// Moving the task if there is anything to move and it is not deleted
		if (task.isMoved() && !task.isDeleted()) {
			// The moved flag is cleared and the source list updated only when moveTask returns
			// true; otherwise the flag stays set.
			if (this.moveTask(task, list)) {
				task.clearMoved();
				task.setSourcelist(list.getIdentifier());
			}
		}
		else if (task.getSourcelist() == null || !task.getSourcelist().equals(list.getIdentifier())) {
			task.setSourcelist(list.getIdentifier());
		}		
	
		return true;
	}

	/**
	 * Marks the list deleted on the server with an update action whose delta sets deleted; the
	 * local list and its rows are not touched here.
	 */
	@Override
	public boolean deleteList(GTasksList list) throws JSONException, IOException {
		Log.d("PrileLia", "Deleting list " + list.getName());
		JSONObject j = new JSONObject();
		j.put("action_type", "update");
		j.put("id", list.getIdentifier());
		j.put("action_id", this.actionCounter++);
		
		JSONObject j2 = new JSONObject();
		j2.put("deleted", true);
		j.put("entity_delta", j2);
		
		JSONArray actions = new JSONArray();
		actions.put(j);
		
		JsonNode result = this.sendActions(false, actions, null);
		if (result == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Creates a server list at position order + 1, so order 0 is sent as index 1. Returns the
	 * new_id of the first result, or null when results is absent or empty.
	 */
	@Override
	public String createList(String newListName, int order) throws JSONException, IOException {
		Log.d("PrileLia", "Creating list " + newListName);
		
		JSONObject j = new JSONObject();
		j.put("action_type", "create");
		j.put("index", order + 1);
		j.put("action_id", this.actionCounter++);
		
		JSONObject j2 = new JSONObject();
		j2.put("name", newListName);
		j2.put("creator_id", (String) null);
		j2.put("entity_type", "GROUP");
		j.put("entity_delta", j2);
		
		JSONArray actions = new JSONArray();
		actions.put(j);
		
		JsonNode result = this.sendActions(false, actions, null);
		if (result != null) {
			JsonNode rNode = result.get("results");
			if (rNode != null) {
				JsonNode rNodeZero = rNode.get(0);
				if (rNodeZero != null) {
					return rNodeZero.get("new_id").getTextValue();
				}
			}
		}

		return null;
	}


	@Override
	public Thread refreshList(final GTasksList list) throws JSONException, IOException {
		
		Log.d("PrileLia", System.currentTimeMillis() + " Refresh List: " + list.getName() + " runAction");
		
		// loadUserInfo is true here, so current_list_id and latest_sync_point are not sent even
		// though the list identifier is passed.
		JsonNode result = this.sendParams(true, list.getIdentifier(), 
				new ActionParameter("action_type", "get_all"),
				new ActionParameter("action_id", Integer.toString(this.actionCounter++)),
				new ActionParameter("list_id", list.getIdentifier()),
				new ActionParameter("get_deleted", Boolean.FALSE));
		
		Log.d("PrileLia", "Refresh List: " + list.getName() + " import");
		
		// A response without tasks gives a null node, which importTasks treats as no tasks, so the
		// list ends up empty after the import clears it.
		final JsonNode tasks = result.get("tasks");
		
		// The thread is returned already started; callers join it to wait until the list has been
		// reimported.
		Thread thread = new Thread(new TransactionRunnable(this, list, tasks));
		thread.start();

		
		Log.d("PrileLia", System.currentTimeMillis() + " Refresh List: " + list.getName() + " end");
		
		return thread;
	}

	@Override
	public List<TasksManager.TaskListEntry> connectAccount(ContentResolver cr, Context context, TasksAccount tasksAccount,
			boolean force) throws Exception {
		
		boolean googleAppsForDomains = tasksAccount.isGoogleAppsForDomains();
		String email = tasksAccount.getUsername();
		
		String password = tasksAccount.getPassword(cr);
		
		String domain="";
		if (email.contains("@") && googleAppsForDomains) {
			domain = email.substring(email.indexOf("@") + 1);
			email = email.substring(0, email.indexOf("@"));
		}
		
		try {
			connect(googleAppsForDomains, domain, email, password, context, tasksAccount);
		}
		catch (HttpResponseException e) {
			if (e.response.statusCode == 403) {
				throw e;
			}
			e.printStackTrace();
			connect(googleAppsForDomains, domain, email, password, context, tasksAccount);
		}
		catch (IOException e) {
			e.printStackTrace();
			connect(googleAppsForDomains, domain, email, password, context, tasksAccount);
		}
		
		return null;
	}

	/**
	 * Sends the name already set on the local list, so the list must be renamed locally before
	 * this call.
	 */
	@Override
	public boolean renameList(GTasksList list) throws JSONException, IOException {
		Log.d("PrileLia", "Renaming list to " + list.getName());
		JSONObject j = new JSONObject();
		j.put("action_type", "update");
		j.put("id", list.getIdentifier());
		j.put("action_id", this.actionCounter++);
		
		JSONObject j2 = new JSONObject();
		j2.put("name", list.getName());
		j.put("entity_delta", j2);
		
		JSONArray actions = new JSONArray();
		actions.put(j);
		
		JsonNode result = this.sendActions(false, actions, null);
		if (result == null) {
			return false;
		}
		return true;
	}

	/**
	 * Sends one update_user action with the identifiers of all given lists as clear_list_ids. JSON
	 * and IO failures are printed and turned into a false result instead of being thrown.
	 */
	@Override
	public boolean clearCompleted(List<GTasksList> lists) {
		try {
			JSONArray listIds = new JSONArray();
			for (GTasksList l : lists) {
				listIds.put(l.getIdentifier());
			}
			
			JsonNode result = this.sendParams(false, null, 
					new ActionParameter("action_type", "update_user"),
					new ActionParameter("action_id", "" + this.actionCounter++),
					new ActionParameter("clear_list_ids", listIds));
			
			if (result == null) {
				return false;
			}
			
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void updateListSettings(GTasksList tasksList, String taskListId) {
	}

	@Override
	public List<TasksManager.TaskListEntry> fetchAccountLists(TasksAccount acc) {
		return null;
	}

	/**
	 * Must run before any other request. For a regular account it logs in, creates httpClient and
	 * GETs the tasks page. The page must contain the _setup( script, whose argument is parsed as a
	 * JSON object giving the client version v and, under t.lists, the server lists for
	 * refreshLists. When the script is missing, connected is cleared and AccountNotFoundException
	 * is thrown. The domain path goes through connectAppsDomain, which always throws.
	 */
	public synchronized void connect(boolean GoogleAppsForDomains, String domain, String email, String password, Context context, TasksAccount tasksAccount) throws Exception, SyncException {
		Log.d("PrileLia", "Connecting to tasks. Email: " + email + " domain: " + domain + " Google Apps: " + GoogleAppsForDomains);
		

		if (GoogleAppsForDomains) {
			this.listUrl = "https://mail.google.com/tasks/a/" + domain + "/ig";
			this.postUrl = "https://mail.google.com/tasks/a/" + domain + "/r/ig";
		}
		else {
			this.listUrl = "https://mail.google.com/tasks/ig";
			this.postUrl = "https://mail.google.com/tasks/r/ig";
		}
		
		String taskString = null;
		
		this.authHeader = null;

		if (GoogleAppsForDomains) {
			taskString = this.connectAppsDomain(domain, email, password, context);
		}
		else {
			// Only the Authorization value from the login's default headers is kept; it is sent on
			// the page request here and on every later post.
			GoogleHeaders gh = (GoogleHeaders) clientLogin(email, password, null, "goanna_mobile", null, null, true, context).defaultHeaders;
			
			this.authHeader = (String) gh.get("Authorization");
			if (!StringUtils.isEmpty(this.authHeader)) {
				Log.d("PrileLia", "Authorized.");
			}
			
			this.connected = true;
			
			// Try to load the tasks page.
			this.httpClient = new DefaultHttpClient();
			HttpGet get = new HttpGet(this.listUrl);
			
			get.setHeader("Authorization", this.authHeader);
			
			HttpResponse response = this.httpClient.execute(get);
			
			HttpEntity entity = response.getEntity();
			
			// Loading the tasks page
			taskString = EntityUtils.toString(entity, "utf-8");
		}
		
		// Now we find the JSON string with the tasks data that follows the _setup( call.
		String startString = "<script>function _init(){_setup(";
		// For a page containing <script>function _init(){_setup({...})}</script>, the text between
		// the start marker and )}</script> is kept, leaving the object literal; without the end
		// marker, everything after the start marker is parsed.
		int jsonIndex = taskString.indexOf(startString);
		if (jsonIndex < 0) {
			//no tasks
			this.connected = false;
			Log.d("PrileLia", "Tasklist not found: " + taskString);
			throw new AccountNotFoundException(tasksAccount);
		}
		taskString = taskString.substring(jsonIndex + startString.length());
		
		// Cutting off the JavaScript ending of the _init function, if present.
		String endString = ")}</script>";
		int endIndex = taskString.indexOf(endString);
		if (endIndex >= 0) {
			taskString = taskString.substring(0, endIndex);
		}
		
		// nextValue reads only the first complete value, so trailing text is ignored; a value that
		// is not an object fails the cast.
		JSONObject taskJson = (JSONObject) new JSONTokener(taskString).nextValue();
		
		this.clientVersion = taskJson.getInt("v");
		// actionCounter restarts at 0 on every connection, so action ids count up from there
		// within a session.
		this.actionCounter = 0;
		
		this.connected = true;
		
		// Refreshing all the lists
		this.refreshLists(taskJson.getJSONObject("t").getJSONArray("lists"), tasksAccount.get_tasksManager().getAllTaskLists(), tasksAccount.getPk());
		
	}

	@Override
	public boolean isConnected() {
		return this.connected;
	}

	private String connectAppsDomain(String domain, String email, String password, Context applicationContext) throws IOException, SAXException, SyncException {
		// Google Apps for Domains is not supported by this client.
		throw new IOException("Use new API");
	}

}
