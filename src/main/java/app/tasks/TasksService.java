/*
 * Declares the operations a tasks backend must provide: connecting an account, fetching,
 * refreshing, creating, renaming and deleting lists, uploading tasks and clearing completed ones.
 * Failures are reported through each method's declared checked exceptions.
 */
package app.tasks;

import android.content.ContentResolver;
import android.content.Context;

import com.prilelia.android.model.TasksAccount;
import com.prilelia.android.model.googleTasks.GTasksList;
import com.prilelia.android.model.googleTasks.GTasksTask;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

import tasks.TaskNotFoundException;

public interface TasksService {
	boolean uploadTask(GTasksTask task, GTasksList list, Context applicationContext) throws JSONException, IOException, TaskNotFoundException;
	boolean deleteList(GTasksList list) throws JSONException, IOException;
	String createList(String newListName, int order) throws JSONException, IOException;
	/**
	 * Returns a Thread; GoogleTasksClient returns it already started and running the import, so
	 * callers join it to wait for the refreshed list.
	 */
	Thread refreshList(final GTasksList list) throws JSONException, IOException;
	void updateListSettings(GTasksList tasksList, String taskListId) throws IOException, TaskNotFoundException;

	List<TasksManager.TaskListEntry> connectAccount(ContentResolver cr, Context context, TasksAccount tasksAccount, boolean reset) throws Exception;
	boolean isConnected();
	boolean renameList(GTasksList list) throws JSONException, IOException, TaskNotFoundException;
	boolean clearCompleted(List<GTasksList> lists) throws IOException;

	List<TasksManager.TaskListEntry> fetchAccountLists(TasksAccount tasksAccount) throws IOException;
	
}
