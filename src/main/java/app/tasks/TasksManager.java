/*
 * The contract of a task backend that keeps task lists (GTasksList) and tasks (GTasksTask) in the
 * app's store and syncs them with a server. A sync takes the entries that downloadLists returns
 * and passes them to syncTasks, while uploadChanges sends the changes made on the device. Tasks
 * are found by pk, identifier or list, and are visited per account through a
 * GoogleTasksManager.TaskVisitor. Within a list, tasks are ordered by a link to the previous task;
 * ToodledoTaskSync stores that link as prevTaskPk, with 0 for the first task.
 */
package app.tasks;

import android.content.ContentResolver;
import android.content.Context;

import com.prilelia.android.controller.SyncListener;
import com.prilelia.android.model.TaskList;
import com.prilelia.android.model.TasksAccount;
import com.prilelia.android.model.Task;
import com.prilelia.android.model.googleTasks.GTasksList;
import com.prilelia.android.model.googleTasks.GTasksTask;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.ExceptionStore;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;

/**
 * A service that loads, stores and syncs task lists and tasks.
 */
public interface TasksManager {
	List<Task> getTasksDueAfter(Date date, TimeZone timeZone);
	int countTasksToUpload();
	boolean clearCompleted(ContentResolver contentResolver, Context context, TaskList taskList);
	List<? extends Task> getTasksForDay(Date date, TimeZone tz, CalendarData calendarData);
	boolean isConnected();
	void renumberTasks();
	GTasksList findListOfTask(Task task);
	GTasksTask getTaskByPk(int pk);
	void addList(GTasksList tasksList);
	void forEachAccountTask(TasksAccount a, GoogleTasksManager.TaskVisitor taskVisitor);
	GTasksTask getTaskByIdentifier(String identifier);
	void scheduleUpload(ContentResolver cr, Context context, TimeZone timeZone);
	/**
	 * Declared to throw any Exception, while the single-account form narrows this to IOException.
	 */
	List<TasksManager.TaskListEntry> downloadLists(ContentResolver contentResolver, Context context) throws Exception;
	List<TasksManager.TaskListEntry> downloadListsOfAccount(TasksAccount account, ContentResolver contentResolver, Context context) throws IOException;
	List<GTasksList> getAllTaskLists();
	void deleteList(TaskList taskList);
	void moveTask(GTasksTask child, GTasksList list);
	List<Task> getOverdueTasks(Date d, TimeZone tz);
	void invalidateCache();
	GTasksList getTaskList(int fkTasksList);
	void updatePrevTaskLink(GTasksTask next, GTasksTask prevTask, List<GTasksTask> tasks);

	/**
	 * ToodledoTaskSync calls this after storing downloaded tasks, and after an upload that changed
	 * something.
	 */
	void clearAll();

	/**
	 * Pairs a task list with a title. downloadLists and downloadListsOfAccount return these, and
	 * syncTasks takes them as the lists to sync.
	 */
	public static class TaskListEntry {
		/**
		 * Both fields are public and can be reassigned after construction.
		 */
		public GTasksList taskList;
		public String title;

		public TaskListEntry(final GTasksList taskList, final String title) {
			super();
			this.taskList = taskList;
			this.title = title;
		}
		/**
		 * title stays null with this constructor, so code reading entries must allow a missing
		 * title.
		 */
		public TaskListEntry(final GTasksList taskList) {
			super();
			this.taskList = taskList;
		}
	}

	void reconnect(ContentResolver contentResolver, Context context, final TasksAccount a, boolean updateAccount) throws Exception;
	void uploadChanges(ContentResolver contentResolver, Context context, final TasksAccount a, boolean force, TimeZone timeZone, boolean showToast) throws Exception, JSONException;
	/**
	 * force and syncListener apply to this run only. The taskLists entries choose which
	 * lists are synced.
	 */
	void syncTasks(ContentResolver contentResolver, Context context, ExceptionStore exceptionStore, List<TaskListEntry> taskLists, boolean force, SyncListener syncListener) throws Exception;

}
