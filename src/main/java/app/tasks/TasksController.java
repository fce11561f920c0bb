/*
 * Gathers, filters, reorders and syncs tasks across every task account stored in the database. The
 * accounts are loaded lazily, each gets a tasks manager, and most queries walk the visible
 * accounts and their lists, then apply preference-driven filters and a sort. Changes are saved
 * through DatabaseHelper and followed by a task or account reload and a listener notification.
 * Syncs run one at a time under a private lock; each downloads an account's lists before syncing
 * its tasks and ends by enqueuing a broadcast job. The accounts list is shared state that
 * reloadAccounts replaces as a whole, and many readers iterate a copy of it.
 */
package app.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.prilelia.android.controller.AutoSyncHandlerBroadcastReceiver;
import com.prilelia.android.controller.AutoSyncHandlerBroadcastReceiver.SyncReason;
import com.prilelia.android.controller.TaskUpdate;
import com.prilelia.android.controller.SyncListener;
import com.prilelia.android.foundation.DateHelper;
import com.prilelia.android.foundation.AuthenticationException;
import com.prilelia.android.foundation.DebugLog;
import com.prilelia.android.model.SnoozedReminder;
import com.prilelia.android.model.TaskList;
import com.prilelia.android.model.TasksAccount;
import com.prilelia.android.model.TasksAccount.AccountType;
import com.prilelia.android.model.CalendarItem;
import com.prilelia.android.model.googleTasks.GTasksList;
import com.prilelia.android.model.googleTasks.GTasksTask;
import com.prilelia.android.model.Task;
import com.prilelia.android.model.AccountNotFoundException;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.android.persistency.tasks.SendTasksUpdatedBroadcastIntentService;
import com.prilelia.android.persistency.DatabaseHelper;

import app.tasks.TaskSorter.SortOption;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import events.ChangeEvent;
import events.EventDispatcher;

import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;

import observer.TasksObserver;

import org.apache.commons.lang3.StringUtils;

import sync.SyncContext;

public class TasksController implements SyncContext, TasksObserver {

	private com.prilelia.android.persistency.CalendarData model;
	/**
	 * Null until the first getAccounts call; reloadAccounts swaps in a fully built list, and
	 * volatile makes the double-checked lazy load in getAccounts see that finished list.
	 */
	private volatile List<com.prilelia.android.model.TasksAccount> accounts;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Held for the whole of syncAllTasks, so only one sync pass runs at a time.
	 */
	private final Object lock = new Object();
	private ContentResolver resolver;
	/**
	 * A plain HashSet; notifyListeners iterates a copy, so a listener can add or remove listeners
	 * while being notified.
	 */
	private Set<com.prilelia.android.persistency.ChangeListener> changeListeners = new HashSet<com.prilelia.android.persistency.ChangeListener>();
	/**
	 * Weak references let registered callbacks be garbage collected; cleared entries are pruned in
	 * notifyWeakListeners. Iterating this synchronized set needs its monitor held, which
	 * notifyWeakListeners does.
	 */
	private final Set<WeakReference<SyncCallback>> weakListeners = Collections.<WeakReference<SyncCallback>>synchronizedSet(new HashSet<WeakReference<SyncCallback>>());
	/**
	 * Written through setSearchText so that change listeners hear about it.
	 */
	public String searchText;

	public TasksController(com.prilelia.android.persistency.CalendarData model, ContentResolver resolver) {
		this.model = model;
		this.resolver = resolver;
	}

	/**
	 * Reads the stored index under "taskssortcalendarviews". When none is stored, the fallback is
	 * 3 (alphabetical in sortModeForIndex) if "taskssortalphabetically" is true, which is also its
	 * default, and otherwise 0 (VIEW).
	 */
	public static int getSortModeIndex() {
		return Preferences.getInt("taskssortcalendarviews", (Preferences.getBoolean("taskssortalphabetically", true) ? 3 : 0));
	}
	
	/**
	 * Same lookup and defaults as getSortModeIndex, mapped to an option; keep the two in step.
	 */
	public static SortOption getSortMode() {
		return sortModeForIndex(Preferences.getInt("taskssortcalendarviews", (Preferences.getBoolean("taskssortalphabetically", true) ? 3 : 0)));
	}
	
	/**
	 * Index 0 and any unknown value, negatives included, fall to VIEW. For example 12 gives
	 * SORT_PRIORITY_DUE and 15 gives VIEW.
	 */
	public static SortOption sortModeForIndex(int sortMode) {
		switch (sortMode) {
		case 1:
			return TaskSorter.SortOption.SORT_DUEDATE;
		case 2:
				return TaskSorter.SortOption.SORT_DUEDATE_REVERSE;
		case 3:
			return TaskSorter.SortOption.SORT_ALPHABETICALLY;
		case 4:
			return TaskSorter.SortOption.SORT_PRIORITY;
		case 5:
			return TaskSorter.SortOption.SORT_COMPLETED;
		case 6:
			return TaskSorter.SortOption.SORT_COMPLETED_DUE;
		case 7:
			return TaskSorter.SortOption.SORT_COMPLETED_DUE_REVERSE;
		case 8:
			return TaskSorter.SortOption.SORT_COMPLETED_DUE_PRIORITY;
		case 9:
			return TaskSorter.SortOption.SORT_COMPLETED_DUE_REVERSE_PRIORITY;
		case 10:
			return TaskSorter.SortOption.SORT_COMPLETED_DUEDATE_REMINDER;
		case 11:
			return TaskSorter.SortOption.SORT_DUEDATE_REMINDER;
		case 12:
			return TaskSorter.SortOption.SORT_PRIORITY_DUE;
		case 13:
			return TaskSorter.SortOption.SORT_DUEDATE_REMINDER_PRIORITY;
		case 14:
			return TaskSorter.SortOption.SORT_COMPLETED_NODUEDATE;
		default:
			return TaskSorter.SortOption.VIEW;
		}
	}

	/**
	 * Linear search returning the first task whose intent pk equals the argument, or null. It
	 * locks the collection returned by getTasks so writers that lock the same object wait; every
	 * task needs a non-null intent pk, since equals is called on it.
	 */
	private Task findTaskInList(String intentPk, TaskList taskList) {
		synchronized (taskList.getTasks()) {
			for (Task task: taskList.getTasks()) {
				if (task.getIntentPk().equals(intentPk)) {
					return task;
				}
			}
		}
		return null;
	}

	/**
	 * Scans a snapshot of the list and adds only direct children of task. The parentId > 0 test
	 * keeps top-level tasks, whose parent id is 0, from matching a task with pk 0.
	 */
	private void addChildrenOfTask(GTasksTask task, TaskList taskList, List<Task> l) {
		for (Task t: new ArrayList<Task>(taskList.getTasks())) {
			if (t.getParentId() > 0 && t.getParentId() == task.getPk()) {
				l.add(t);
			}
		}
	}

	/**
	 * True when at least one account has the given type and is visible; it iterates a snapshot of
	 * the accounts.
	 */
	private boolean hasVisibleAccountOfType(AccountType accountType) {
		for (TasksAccount account: new ArrayList<TasksAccount>(getAccounts())) {
			if (account.getAccountType() == accountType && account.isVisible()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the task once when any of its reminders falls on the same day as cDate; completed tasks
	 * count only when showCompleted is set. The cast requires every visited task to be a
	 * GTasksTask.
	 */
	private void addRemindersOnDate(boolean showCompleted, TimeZone tz, Calendar cDate, List<GTasksTask> reminders, TasksAccount account, TaskList taskList, Task task) {
		if (showCompleted || !task.isCompleted()) {
			List<Date> remindersForTask = task.getReminders(tz, model, false, null);
			if (remindersForTask != null && remindersForTask.stream().anyMatch(d -> isOnDate(cDate, d))) {
				reminders.add((GTasksTask) task);
			}
		}
	}

	/**
	 * Tasks without a due date are skipped. A task is kept when its due date equals startOfDay
	 * exactly, or when overdue mode is on, it is open and it is due before nextStripe. Example: an
	 * open task due yesterday is kept only in overdue mode; if it were completed it would be
	 * dropped, since its due date is not startOfDay.
	 */
	private static void addTasksDueInRange(TimeZone tz, boolean overdueTasks, Date nextStripe, Date startOfDay, List<Task> tasksInRange, GTasksTask task) {
		Date dueDate = task.getDueDateAsDate(tz);
		if (dueDate != null) {
            if ((overdueTasks && !task.isCompleted() && dueDate.before(nextStripe)) || dueDate.equals(startOfDay)) {
                tasksInRange.add(task);
            }
        }
	}
	
	/**
	 * Renumbers only when the given order is not strictly increasing by sortpos. Then every list
	 * gets its index 0..n-1, is saved, and the accounts are reloaded so the managers rebuild from
	 * the database. Example: [0,2,2] becomes [0,1,2], while [0,5,9] is left alone.
	 */
	private void renumberLists(List<TaskList> l) {
		boolean needsRenumber = false;
		TaskList lastTasks = null;
		for (TaskList taskList: l) {
			if (lastTasks != null && taskList.getSortpos() <= lastTasks.getSortpos()) {
				needsRenumber = true;
				break;
			}
			lastTasks = taskList;
		}
		if (needsRenumber) {
			for (int i=0; i< l.size(); i++) {
				TaskList taskList = l.get(i);
				taskList.setSortpos(i);
				DatabaseHelper.getInstance().save(taskList);
			}
			reloadAccounts();
		}

	}

	/**
	 * The preferred list pk defaults to -1 when unset. If that pk matches no list, the first list
	 * by sortpos among visible accounts is used; the result is null when there are no lists.
	 */
	public GTasksList getDefaultList() {
		int preferredList = Preferences.getInt("tasksdefaultlist", -1);
		GTasksList retval = getListByPk(preferredList);
		if (retval == null && getAllLists().size()>0) {
			retval = (GTasksList)getAllLists().get(0);
		}
		return retval;
	}

	/**
	 * Concatenates each visible account's tasks for the day as its manager returns them, with no
	 * filtering or sorting.
	 */
	public List<Task> getTasksForDate(Date startStripe) {
		List<Task> tasks = new ArrayList<Task>();
		for (TasksAccount account: new ArrayList<TasksAccount>(getAccounts())) {
			if (account.isVisible()) {
				TimeZone tz = model.getTimeZone();
				tasks.addAll(account.get_tasksManager().getTasksForDay(startStripe, tz, model));
			}
		}
		return tasks;
	}

	/**
	 * Asks every account, visible or not, and returns the first list found, or null.
	 */
	public TaskList getListOfTask(Task task2) {
		GTasksList gTasksList = null;
		for (TasksAccount account: getAccounts()) {
			gTasksList = account.get_tasksManager().findListOfTask(task2);
			if (gTasksList != null) {
				break;
			}
		}
		return gTasksList;
	}

	/**
	 * Only visible accounts that have a manager contribute; the merged result is sorted ascending
	 * by sortpos.
	 */
	public List<TaskList> getAllLists() {
		List<TaskList> l = new ArrayList<TaskList>();
		for (TasksAccount account: new ArrayList<TasksAccount>(getAccounts())) {
			if (account.isVisible() && account.get_tasksManager() != null) {
				l.addAll(account.get_tasksManager().getAllTaskLists());
			}
		}
		
		sortListsByPosition(l);
		return l;
	}
	
	private void sortListsByPosition(List<TaskList> l) {
		Collections.sort(l, new Comparator<TaskList>() {
			@Override
			public int compare(TaskList lhs, TaskList rhs) {
				return Integer.compare(lhs.getSortpos(), rhs.getSortpos());
			}
		});
	}

	/**
	 * Clears TaskSorter's task cache for the given model.
	 */
	public static void initialize(com.prilelia.android.persistency.CalendarData model) {
		TaskSorter.clearTaskCache(model);
	}

	/**
	 * Searches the lists of visible accounts. A ConcurrentModificationException on a list triggers
	 * one retry of that list, and a second one propagates.
	 */
	public Task findTaskByIntentPk(String intentPk) {
		for (TaskList taskList: getAllLists()) {
			try {
				Task t = findTaskInList(intentPk, taskList);
				if (t != null) { 
					return t;
				}
			}
			// Search it again if it's concurrently modified.
			catch (ConcurrentModificationException e) {
				Task t = findTaskInList(intentPk, taskList);
				if (t != null) { 
					return t;
				}
			}
		}
		return null;
	}
	
	/**
	 * Built from getAllLists, so an account that is hidden, or has no manager, yields an empty
	 * list.
	 */
	public List<TaskList> getListsOfAccount(TasksAccount account) {
		List<TaskList> listsOfAccount = new ArrayList<TaskList>();
		for (TaskList list: getAllLists()) {
			if (list.getFkAccount()==account.getPk()) {
				listsOfAccount.add(list);
			}
		}
		return listsOfAccount;
	}

	public CalendarItem getTaskForUri(String uri) {
		if (uri != null && uri.startsWith("t://")) {
			String[] split = uri.substring(4).split("/");
			if (split.length >= 2) {
				return findTaskByPk(Integer.parseInt(split[0]));
			}
		}
		return null;
	}
	
	/**
	 * Checks every account, visible or not; the first hit wins and the result is null when none
	 * has the pk.
	 */
	public Task findTaskByPk(int pk) {
		GTasksTask task = null;
		for (TasksAccount account: new ArrayList<TasksAccount>(getAccounts())) {
			task = account.get_tasksManager().getTaskByPk(pk);
			if (task != null) {
				break;
			}
		}
		return task;
	}

	public List<GTasksTask> getRemindersOnDate(Date date, boolean showCompleted) {
		// cDate holds the day to match; the model's time zone is passed to each task when its
		// reminder dates are computed.
		final Calendar cDate = new GregorianCalendar();
		cDate.setTime(date);
		final TimeZone tz = model.getTimeZone();
		final List<GTasksTask> reminders = new ArrayList<GTasksTask>(); 
		forEachTask((a,l,t) -> addRemindersOnDate(showCompleted,tz, cDate,  reminders, a,l, t));
		return reminders;
	}

	/**
	 * Collects the tasks for one day per visible account, then removes completed, minimized,
	 * hidden-list and calendar-bar-filtered tasks as the flags and preferences say, and sorts.
	 * Today in VIEW or reorder modes is built by scanning every task by due date; any other date
	 * or mode starts from the manager's day list.
	 */
	public List<Task> getFilteredTasks(Date startStripe, boolean tasksOverdueBefore, boolean hiddenFlag, boolean overdueTasks, SortOption sortOption) {
		long time = System.currentTimeMillis();
		List<Task> tasks = new ArrayList<Task>();
		for (TasksAccount account: new ArrayList<TasksAccount>(getAccounts())) {
			if (account.isVisible()) {
				if ((sortOption == TaskSorter.SortOption.VIEW || sortOption == TaskSorter.SortOption.EDIT_REORDER || sortOption == TaskSorter.SortOption.EDIT_REORDER_FLEXIBLE) && model.isToday(startStripe)) {
					// && binds tighter than ||: overdue tasks are included when overdueTasks is
					// set, or when tasksOverdueBefore is set and "tasksoverduetoday" is true.
					final boolean inclOverdue = overdueTasks || tasksOverdueBefore && Preferences.getBoolean("tasksoverduetoday", false);
					TimeZone tz = model.getTimeZone();
					Date startOfDay = model.getStartOfToday();
					Date nextStripe = model.addDays(1,startOfDay);
					// Each task of the account goes through addTasksDueInRange, so only today's
					// tasks and, when wanted, open overdue ones are kept.
					account.get_tasksManager().forEachAccountTask(account, t -> addTasksDueInRange(tz, inclOverdue, nextStripe, startOfDay, tasks, t));
				} else {
					List<Task> dayTasks = (List<Task>) account.get_tasksManager().getTasksForDay(startStripe, model.getTimeZone(), model);
					if (overdueTasks || tasksOverdueBefore && Preferences.getBoolean("tasksoverduetoday", false)) {
						// With "tasksoverdueoriginal" false, open overdue tasks are removed from
						// their original day. The list is copied first so the manager's own list
						// is not changed.
						if (!Preferences.getBoolean("tasksoverdueoriginal", true)) {
							dayTasks = new ArrayList<Task>(dayTasks);
							for (Iterator<Task> iterator = dayTasks.iterator(); iterator.hasNext(); ) {
								Task task2 = iterator.next();
								Date dueDateFrom = task2.getDueDateAsDate(model.getTimeZone());
								if (dueDateFrom != null) {
									if (dueDateFrom.before(model.getStartOfToday()) && !task2.isCompleted()) {
										iterator.remove();
									}
								}
							}
						}
						// Overdue tasks are added only when the stripe is today, so an earlier day
						// does not show them again.
						if (model.isToday(startStripe)) {
							tasks.addAll(account.get_tasksManager().getOverdueTasks(startStripe, model.getTimeZone()));
						}
					}
					tasks.addAll(dayTasks);
				}
			}
		}
		
		// hiddenFlag removes completed tasks from the merged result.
		if (hiddenFlag) {
			for (Iterator<Task> iterator = tasks.iterator(); iterator.hasNext(); ) {
				Task task2 = iterator.next();
				if (task2.isCompleted()) {
					iterator.remove();
				}
			}
		}
		
		TaskSorter.filterByListTag(tasks, this);
		
		// With "tasksshowcollcal" false, tasks of minimized lists are dropped.
		if (!Preferences.getBoolean("tasksshowcollcal", true)) {
			for (Iterator<Task> iterator = tasks.iterator(); iterator.hasNext(); ) {
				Task task2 = iterator.next();
				if (task2 instanceof GTasksTask) {
					if (((GTasksTask)task2).get_thistaskslist().isMinimized()) {
						iterator.remove();
					}
				}
			}
		}
		
		// With "tasksshowalltlis" false, tasks whose list pk appears in the
		// "taskshideselectedtasklistslists" set are dropped.
		if (!Preferences.getBoolean("tasksshowalltlis", true)) {
			Set<Integer> tasksList = Preferences.getIntegerSet("taskshideselectedtasklistslists", "");
			for (Iterator<Task> iterator = tasks.iterator(); iterator.hasNext(); ) {
				Task task2 = iterator.next();
				if (task2 instanceof GTasksTask && tasksList.contains(((GTasksTask)task2).getFkTasksList())) {
					iterator.remove();
				}
			}
		}
		
		// Applies only when the calendar bar is on and its filter is not empty; tasks of lists
		// that the model hides are then dropped.
		if (Preferences.getBoolean("calendarbar", false) && model.getCalendarBarFilter().size() > 0) {
			for (Iterator<Task> iterator = tasks.iterator(); iterator.hasNext(); ) {
				Task task2 = iterator.next();
				if (task2 instanceof GTasksTask) {
					if (model.isHiddenByCalendarBar(model.getTasksController().getListByPk(((GTasksTask)task2).getFkTasksList()))) {
						iterator.remove();
					}
				}
			}
			
		}
		
		// The second sort depends on the stored sort mode, not on sortOption. Collections.sort is
		// stable and tasks in one list compare as 0, so it groups tasks by list sortpos while
		// keeping the order from the first sort within each list; a missing list also compares as
		// 0.
		TaskSorter.sortTasks(tasks, sortOption, model, false, false);
		if (getSortMode() == TaskSorter.SortOption.VIEW) {
			// sort after list and sortpos
			Collections.sort(tasks, new Comparator<Task>() {
				@Override
				public int compare(Task lhs, Task rhs) {
					if (lhs.getFkTasksList() == rhs.getFkTasksList()) {
						return 0;
					}
					TaskList lhsTaskList = getListByPk(lhs.getFkTasksList());
					TaskList rhsTaskList = getListByPk(rhs.getFkTasksList());
					if (lhsTaskList!=null && rhsTaskList != null) {
						return new Integer(lhsTaskList.getSortpos()).compareTo(rhsTaskList.getSortpos());
					} else {
						return 0;
					}
				}
			});
		}
		
		DebugLog.log("Tasks loaded in " + (System.currentTimeMillis()-time) + " ms");
		
		return tasks;
	}

	/**
	 * Gathers the direct children of task from the lists of every visible account, retrying a list
	 * once on ConcurrentModificationException.
	 */
	public List<Task> getChildTasksAcrossLists(GTasksTask task) {
		List<Task> l = new ArrayList<Task>();
		for (TaskList taskList: getAllLists()) {
			try {
				addChildrenOfTask(task, taskList, l);
			}
			// Search it again if it's concurrently modified.
			catch (ConcurrentModificationException e) {
				addChildrenOfTask(task, taskList, l);
			}
		}
		return l;
	}

	/**
	 * Collects undated tasks of visible accounts and applies the same minimized, hidden-list and
	 * calendar-bar filters as getFilteredTasks, but does not remove completed tasks or sort.
	 */
	public List<Task> getTasksWithoutDueDate() {
		long time = System.currentTimeMillis();
		
		final List<Task> tasks = new ArrayList<Task>();

		for (TasksAccount account: new ArrayList<TasksAccount>(getAccounts())) {
			if (account.isVisible()) {
				account.get_tasksManager().forEachAccountTask(account, task -> addIfNoDueDate(tasks, task));
			}
		}

		if (!Preferences.getBoolean("tasksshowcollcal", true)) {
			for (Iterator<Task> iterator = tasks.iterator(); iterator.hasNext(); ) {
				Task task2 = iterator.next();
				if (task2 instanceof GTasksTask) {
					if (((GTasksTask)task2).get_thistaskslist().isMinimized()) {
						iterator.remove();
					}
				}
			}
		}
		
		if (!Preferences.getBoolean("tasksshowalltlis", true)) {
			Set<Integer> tasksList = Preferences.getIntegerSet("taskshideselectedtasklistslists", "");
			for (Iterator<Task> iterator = tasks.iterator(); iterator.hasNext(); ) {
				Task task2 = iterator.next();
				if (task2 instanceof GTasksTask && tasksList.contains(((GTasksTask)task2).getFkTasksList())) {
					iterator.remove();
				}
			}
		}
		
		if (Preferences.getBoolean("calendarbar", false) && model.getCalendarBarFilter().size() > 0) {
			for (Iterator<Task> iterator = tasks.iterator(); iterator.hasNext(); ) {
				Task task2 = iterator.next();
				if (task2 instanceof GTasksTask) {
					if (model.isHiddenByCalendarBar(model.getTasksController().getListByPk(((GTasksTask)task2).getFkTasksList()))) {
						iterator.remove();
					}
				}
			}
			
		}
		
		DebugLog.log("Tasks loaded in " + (System.currentTimeMillis()-time) + " ms");
		
		return tasks;
	}

	public boolean hasCalDavAccount() {
		return hasVisibleAccountOfType(AccountType.CALDAV);
	}

	private static boolean isOnDate(Calendar cDate, Date d) {
		return DateHelper.isSameDay(cDate, d);
	}

	/**
	 * Searches every account, visible or not, and returns the first match or null.
	 */
	@Override
	public GTasksList getListByPk(int fkTasksList) {
		GTasksList l = null;
		for (TasksAccount account: getAccounts()) {
			l = account.get_tasksManager().getTaskList(fkTasksList);
			if (l != null) {
				break;
			}
		}
		return l;
	}

	public boolean hasGoogleTasksAccount() {
		return hasVisibleAccountOfType(AccountType.GOOGLE_TASKS_NEW);
	}
	
	public boolean hasOffice365Account() {
		return hasVisibleAccountOfType(AccountType.OFFICE365_GRAPH_API);
	}

	public boolean hasExchangeAccount() {
		return hasVisibleAccountOfType(AccountType.EXCHANGE);
	}

	/**
	 * Counts hidden accounts too, unlike hasNonLocalVisibleAccount.
	 */
	public boolean hasNonLocalAccount() {
		for (TasksAccount account: new ArrayList<TasksAccount>(getAccounts())) {
			if (account.getAccountType() != AccountType.LOCAL) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With "tasksoutofmemoryworkaround" on, every account's lists and list collection are emptied
	 * and its cache invalidated before a GC request. Then the managers of visible accounts clear
	 * their data.
	 */
	@Override
	public void reloadTasks() {
		List<TasksAccount> accounts = new ArrayList<TasksAccount>(getAccounts());
		if (Preferences.getBoolean("tasksoutofmemoryworkaround", false)) {
			for (TasksAccount account: accounts) {
				if (account.get_tasksManager() != null) {
					for (TaskList list: new ArrayList<TaskList>(account.get_tasksManager().getAllTaskLists())) {
						list.get_tasks().clear();
					}
					account.get_tasksManager().getAllTaskLists().clear();
					account.get_tasksManager().invalidateCache();
				}
			}
			System.gc();
		}
		for (TasksAccount account: accounts) {
			if (account.isVisible() && account.get_tasksManager() != null) {
				account.get_tasksManager().clearAll();
			}
		}
		
	}

	/**
	 * True when any account, visible or not, is flagged for OAuth2 conversion.
	 */
	public boolean needsOAuth2Conversion() {
		for (TasksAccount account: getAccounts()) {
			if (account.isNeedsConvertToOAuth2()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void moveTaskTo(GTasksTask task, GTasksTask task2, int indentation, TaskList fromList, GTasksList toList, boolean copy) {
		if (fromList != null) {
			getAccountByPk(fromList.getFkAccount());
		}
		TasksAccount destAccount = getAccountByPk(toList.getFkAccount());
		
		// A null fromList means a new task is being inserted. Otherwise the tasks are copied when
		// the source and target lists differ or copy is set, and moved within the same list
		// otherwise.
		boolean copyToOtherList = fromList != null && fromList.getPk() != toList.getPk();
		
		List<GTasksTask> children = null;
		if (fromList != null) {
			children = fromList.getArrayWithChildrenOf(task);
		} else {
			children =  new ArrayList<GTasksTask>();
			// new task
		}
		
		// A task cannot be placed after one of its own children.
		if (children.contains(task2)) {
			// in case we are moving the task after one of its children: do nothing
			return;
		}

		// The moved task goes first, and later steps rely on index 0 being the root.
		children.add(0, task);

		if (fromList != null) {
			if (copyToOtherList || copy) {
				List<GTasksTask> newChildren = new ArrayList<GTasksTask>();
				Map<GTasksTask, GTasksTask> newToOldMap = new HashMap<GTasksTask, GTasksTask>();
				Map<Integer, GTasksTask> oldPkToNewMap = new HashMap<Integer, GTasksTask>();  
				for (GTasksTask t: children) {
					// Each copy is saved at once so that it has a pk before the links are
					// remapped.
					GTasksTask newTask = GTasksTask.newTaskWithUserDataOf(t);
					newTask.setFkTasksList(toList.getPk(), toList);
					newTask.setOldfkTasksList(toList.getPk());
					
					DatabaseHelper.getInstance().save(newTask);
					
					newToOldMap.put(newTask, t);
					oldPkToNewMap.put(t.getPk(), newTask);
					newChildren.add(newTask);
				}
				
				synchronized (fromList.get_tasks()) {
					synchronized (toList.get_tasks()) {
						// Prev and parent links that point inside the moved subtree are rewritten
						// to the matching copies. Links to tasks outside the subtree are renewed
						// when the copies are put into the list below.
						for (GTasksTask t: newChildren) {
							GTasksTask oldT = newToOldMap.get(t);
							if (oldT.getPrevTaskPk() != 0) {
								GTasksTask oldPrev = oldPkToNewMap.get(oldT.getPrevTaskPk());
								if (oldPrev != null) {
									t.setPrevTaskPk(oldPrev.getPk());
								}
							}
							if (oldT.getParentId() != 0) {
								GTasksTask oldPrev = oldPkToNewMap.get(oldT.getParentId());
								if (oldPrev != null) {
									t.setParentId(oldPrev.getPk());
								}
							}	
						}
					}
				}
				
				// when moving, the original tasks are deleted from the source list
				if (!copy) {
					// Each original's list link is set back to fromList before the originals are
					// deleted from the source list. Any originals found in toList are then
					// removed, and its prev links are repaired.
					for (GTasksTask child: children) {
						child.setFkTasksList(fromList.getPk(), (GTasksList) fromList);
					}
					fromList.deleteTasks(children,this);
					toList.removeAllTasks(children);
					toList.fixPrevTaskConnections(true, true);
					
					// Snoozed reminders that point to a moved original by intent pk are pointed at
					// its copy and saved.
					List<SnoozedReminder> reminders = DatabaseHelper.getInstance().loadAll(SnoozedReminder.class);
					for (SnoozedReminder reminder: reminders) {
						for (GTasksTask child: children) {
							if (child.getIntentPk().equals(reminder.getEventPk())) {
								reminder.setEventPk(oldPkToNewMap.get(child.getPk()).getIntentPk());
								DatabaseHelper.getInstance().save(reminder);
							}
						}
					}
				}
				// From here on, children and task refer to the copies.
				children = newChildren;
				task = children.get(0);
			} else {
				// A move within one list detaches the subtree here; it is reinserted below.
				fromList.removeAllTasks(children);
			}
		}
		
		// insert after task2 with the requested indentation
		if (task2 != null) {
			GTasksTask newParent;
			// Example: task2 at indent 2 with indentation 1 gives steps 1, so the parent is
			// task2's grandparent and the task lands at indent 1; indentation 0 goes one level
			// further, to a null parent, which puts it at the top level.
			if (indentation > task2.getIndent()) {
				// child of task2
				newParent = task2;
			} else if (indentation == task2.getIndent()) {
				// child of task2 parent
				newParent = task2.getParent();
				// At equal indent the insertion point moves to task2's last child, so the task
				// lands after task2's whole subtree rather than between task2 and its children.
				List<GTasksTask> arrayWithChildrenOf = task2.get_thistaskslist().getArrayWithChildrenOf(task2);
				if (arrayWithChildrenOf.size()>0) {
					task2 = arrayWithChildrenOf.get(arrayWithChildrenOf.size()-1);
				}
			} else {
				// up 
				int steps = task2.getIndent() - indentation;
				newParent = task2.getParent();
				for (int steps2 = 0; steps2 < steps; steps2++) {
					newParent = newParent.getParent();
				}
			}
			
			
			// The previous parent id is kept before the new one is set, and the task is flagged
			// for upload.
			task.setOldparentId(task.getParentId());
			task.setParentId(newParent != null ? newParent.getPk() : 0);
			task.setNeedsUpload(true);
			toList.addTasksAfterTask(task2, children);
		} else {
			task.setParentId(0);
			// For an insert at the top, the subtree is prepended and every link of the list renewed
			// (copies too); the account's manager then marks the link of the task that used to be
			// first, now found at index children.size().
			toList.addTasksToTop(children);
			// Only runs when some task follows the inserted block; it sits at index
			// children.size().
			if (toList.get_tasks().size() > children.size()) {
				synchronized (toList.get_tasks()) {
					GTasksTask taskAfter = toList.get_tasks().get(children.size());
					destAccount.get_tasksManager().updatePrevTaskLink(task, taskAfter, children);
					DatabaseHelper.getInstance().save(taskAfter);
				}
			}
		}

		// Every account's cache is invalidated, since the lists of both source and target may have
		// changed.
		for (TasksAccount account: getAccounts()) {
			account.get_tasksManager().invalidateCache();
		}
		// Each moved task or copy is tied to toList, flagged for upload and handed to the target
		// account's manager.
		for (GTasksTask t: children) {
			t.setFkTasksList(toList.getPk(), toList);
			t.setNeedsUpload(true);
			getAccountByPk(toList.getFkAccount()).get_tasksManager().moveTask(t, toList);
		}
	}

	public boolean hasVisibleAccount() {
		for (TasksAccount account: new ArrayList<TasksAccount>(getAccounts())) {
			if (account.isVisible()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Calls the visitor for every task in the lists of the visible accounts.
	 */
	public void forEachTask(TaskVisitor visitor) {
		// Goes through model.getTasksController() rather than this, and iterates a copy of each
		// list so the visitor may change the list it visits.
		for (TaskList tl :model.getTasksController().getAllLists()) {
			TasksAccount a = model.getTasksController().getAccountByPk(tl.getFkAccount());
			if (a.isVisible()) {
				for (Task tt : new ArrayList<Task>(tl.get_tasks())) {
					visitor.visit(a, tl, tt);
				}
			}
		}
	}

	public void saveAccount(TasksAccount tasksAccount) {
		DatabaseHelper.getInstance().save(tasksAccount);
		reloadAccounts();
	}

	/**
	 * Saves the new due date, flags the task for upload, clears the loaded tasks of visible
	 * accounts and notifies change listeners.
	 */
	public void setTaskDueDate(GTasksTask task2, Date d) {
	    task2.setDueDateFromDate(d, false);
        task2.setNeedsUpload(true);
	    DatabaseHelper.getInstance().save(task2);
	    reloadTasks();
	    notifyListeners();
	}

	/**
	 * Inserts each task's undated children directly after it, in place; completed ones are skipped
	 * when openOnly is set. i advances past each inserted child, so children are not expanded
	 * again. Example: [A] with undated children c1 and c2 becomes [A, c1, c2]. Each task must be a
	 * GTasksTask.
	 */
	public void addUndatedChildren(List<Task> tasks, boolean openOnly) {
		for (int i=0; i< tasks.size(); i++) {
			Task t= tasks.get(i);
			TaskList list = getListByPk(t.getFkTasksList());
			if (list != null) {
				for (GTasksTask st: list.getArrayWithChildrenOf((GTasksTask)t)) {
					if (!st.isHasDueDate() && (!openOnly || !st.isCompleted())) {
						tasks.add(i+1, st);
						i++;
					}
				}
			}
		}
	}

	/**
	 * The list is removed and inserted at index sort, or appended when sort is past the end.
	 * renumberLists then saves new positions only if the order is no longer strictly increasing.
	 */
	public void moveListToPosition(TaskList list,
			int sort) {
		
		List<TaskList> tasklists = getAllLists();
		sortListsByPosition(tasklists);
		tasklists.remove(list);
		if (sort < tasklists.size()) {
			tasklists.add(sort,list);
		} else {
			tasklists.add(list);
		}
		renumberLists(tasklists);
	}

	/**
	 * Always a move, never a copy; the source list is found from the task and the target is looked
	 * up by pk.
	 */
	public void moveTaskAfter(TaskList taskList, GTasksTask task, GTasksTask task2, int indentation) {
		TaskList fromList = getListOfTask(task);
		GTasksList toTasksList = getListByPk(taskList.getPk());
		moveTaskTo(task, task2, indentation, fromList, toTasksList, false);
	}

	/**
	 * Orders lists by display title, trimmed and case-insensitive, with null treated as empty; the
	 * new order is then saved through renumberLists.
	 */
	public void sortListsByTitle() {
		List<TaskList> tasklists = getAllLists();
		Collections.sort(tasklists, new Comparator<TaskList>() {
			@Override
			public int compare(TaskList lhs, TaskList rhs) {
				return StringUtils.trimToEmpty(lhs.getDisplayTitle()).compareToIgnoreCase(StringUtils.trimToEmpty(rhs.getDisplayTitle()));
			}
		});
		renumberLists(tasklists);
	}

	public TasksAccount getAccountOfTask(Task task) {
		GTasksList list = getListByPk(task.getFkTasksList());
		if (list != null) {
			return getAccountByPk(list.getFkAccount());
		} else {
			return null;
		}
	}

	/**
	 * True only if every visible account in scope cleared its completed tasks. A null selectedList
	 * covers all visible accounts, otherwise only the list's account.
	 */
	public boolean clearCompleted(ContentResolver resolver, Context context, TaskList selectedList) {
		// The loop continues after a failure, so the other accounts in scope are still cleared.
		boolean failed = false;
		for (TasksAccount account: new ArrayList<TasksAccount>(getAccounts())) {
			if (account.isVisible()) {
				if (selectedList == null || (selectedList.getFkAccount() == account.getPk())) {
					if (!account.get_tasksManager().clearCompleted(resolver, context, selectedList)) {
						failed = true;
					}
				}
			}
		}
		return failed == false;
	}

	/**
	 * Schedules an upload for each visible account, then enqueues the tasks-updated broadcast.
	 */
	public void syncAllAccounts(ContentResolver resolver, Context context) {
		for (TasksAccount account: new ArrayList<TasksAccount>(getAccounts())) {
			if (account.isVisible()) {
				account.get_tasksManager().scheduleUpload(resolver, context, model.getTimeZone());
			}
		}
		sendTasksUpdated(context);
	}

	/**
	 * The copy takes only the name and note, gets due date d, is placed at the top of the same
	 * list and is flagged for upload.
	 */
	public void createTaskCopy(Task t, Date d) {
		GTasksList taskList = getListByPk(t.getFkTasksList());
		GTasksTask t2 = new GTasksTask();
		t2.setFkTasksList(t.getFkTasksList(), taskList);
		t2.setName(t.getName());
		t2.setDueDateFromDate(d, false);
		t2.setNote(t.getNote());
		t2.setNeedsUpload(true);
		taskList.addTasksToTop(Collections.<GTasksTask>singletonList(t2));
		DatabaseHelper.getInstance().save(t2);
		reloadTasks();
		notifyListeners();
	}

	public void updateAccount(TasksAccount a) {
		DatabaseHelper.getInstance().save(a);
		reloadAccounts();
	}

	/**
	 * Both the current and the old list pk are set to the target list. The task is added in memory
	 * and saved; unlike setTaskDueDate, nothing is reloaded and no listener is notified.
	 */
	public GTasksTask addTaskToList(String name, Date date, String note, GTasksList taskList) {
		GTasksTask task = new GTasksTask();
		task.setName(name);
		task.setDueDateFromDate(date, false);
		task.setNote(note);
		task.setFkTasksList(taskList.getPk(), taskList);
		task.setOldfkTasksList(taskList.getPk());
		taskList.addTask(task);
		task.setNeedsUpload(true);
		DatabaseHelper.getInstance().save(task);
		return task;
	}

	/**
	 * Quoted phrases count as one term and other whitespace-separated words as single terms; every
	 * term must appear, case-sensitively, in the name or the note. Example: buy "green tea" gives
	 * the terms buy and green tea. A blank search gives no terms, so every task matches.
	 */
	public List<Task> searchTasks(CharSequence search) {
		List<Task> retval = new ArrayList<Task>();
		final Pattern regex = Pattern.compile("\"([^\"]*)\"|(\\S+)");
		Matcher regexMatcher = regex.matcher(search);
		List<String> strings = new ArrayList<String>();
		while (regexMatcher.find()) {
			if (regexMatcher.group(1) != null) {
				strings.add(regexMatcher.group(1));
			} else if (regexMatcher.group(2) != null) {
	 			strings.add(regexMatcher.group(2));
			}
		}
		
		// With "searchhidetaskscompleted" on, completed tasks are skipped.
		boolean hideCompletedTasks = Preferences.getBoolean("searchhidetaskscompleted", false);
		
		for (TaskList taskList: getAllLists()) {
			for (Task t: taskList.getTasks()) {
				if (hideCompletedTasks && t.isCompleted()) {
					continue;
				}
				boolean matches = true;
				for (String searchString: strings) {
					if (!StringUtils.contains(t.getName(), searchString) &&
							!StringUtils.contains(t.getNote(), searchString)
							) {
						matches = false;
						break;
					}
				}
				
				if (matches) {
					retval.add(t);
				}
			}
		}
		
		return retval;
	}

	public void addTaskToDefaultList(String name, Date date, String note) {
		// getDefaultList returns null when there are no lists.
		addTaskToList(name, date, note, getDefaultList());
	}

	public interface TaskVisitor {
		public void visit(TasksAccount a, TaskList list, Task task);
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
		notifyListeners();
	}
	
	/**
	 * The order of deletes matters: the account row goes first, then lists whose account no longer
	 * exists, then tasks whose list no longer exists. Any other orphaned lists and tasks are
	 * removed as well. Accounts are then reloaded.
	 */
	public void deleteAccount(TasksAccount account) {
		DatabaseHelper.getInstance().deleteWhere("pk="+account.getPk(), TasksAccount.class);
		DatabaseHelper.getInstance().deleteWhere("fkAccount NOT IN (SELECT pk FROM TasksAccount)", GTasksList.class);
		DatabaseHelper.getInstance().deleteWhere("fkTasksList NOT IN (SELECT pk FROM GTasksList)", GTasksTask.class);
		reloadAccounts(); 
	}

	public Task findTaskInAccount(String identifier, TasksAccount tasksAccount) {
		return tasksAccount.get_tasksManager().getTaskByIdentifier(identifier);
	}

	/**
	 * Runs under lock. For each visible account, lists are downloaded and then tasks are synced.
	 * An exception stops the loop, so the remaining accounts and the final broadcast are skipped.
	 */
	public void syncAllTasks(ContentResolver resolver, boolean fullTasksDownload, Context context, SyncListener l, SyncReason reason) throws Exception {
		synchronized (lock) {
			for (TasksAccount account: new ArrayList<TasksAccount>(getAccounts())) {
				try {
					if (account.isVisible()) {
						if (l != null) {
							l.onAccountSyncStarted(account);
						}
	
						TasksManager manager = account.get_tasksManager();
						DebugLog.log("Tasks: checking lists started");
						
						List<TasksManager.TaskListEntry> updatedLists = null;
						// All lists are downloaded when a full download is asked for or the
						// manager is not connected; otherwise only the account's lists are.
						if (fullTasksDownload || !manager.isConnected()) {
							updatedLists = manager.downloadLists(resolver, context);
						} else {
							updatedLists = manager.downloadListsOfAccount(account, resolver, context);
						}
						
						// For GOOGLE_TASKS_NEW accounts on a manual sync, or on a startup or exit
						// sync with "gtaskssyncallstartup" on, syncTasks receives null instead of
						// the updated lists.
						if (account.getAccountType() == AccountType.GOOGLE_TASKS_NEW) {
							if (reason == SyncReason.SYNC_MANUAL || (reason == SyncReason.SYNC_ON_STARTUP_OR_EXIT && Preferences.getBoolean("gtaskssyncallstartup", false))) {
								updatedLists = null;
							}
						}
						
						DebugLog.log("Tasks: sync");
						manager.syncTasks(resolver, context, model, updatedLists != null ? new ArrayList<TasksManager.TaskListEntry>(updatedLists) : null , true, l);
					}
				} catch (AuthenticationException ex) {
					throw new AccountNotFoundException(account);
				} catch (ServiceRequestException sre) {
					if (l != null) {
						l.onSyncError(sre);
					}
					throw sre;
				}
			}
	
			sendTasksUpdated(context);
			
		}
	}

	public void addWeakListener(SyncCallback l) {
		weakListeners.add(new WeakReference<SyncCallback>(l));
	}

	/**
	 * Callbacks run while the set's monitor is held, and entries whose referent was collected are
	 * removed through the iterator.
	 */
	public void notifyWeakListeners() {
		synchronized (weakListeners) {
			for (Iterator<WeakReference<SyncCallback>> iterator = weakListeners.iterator(); iterator.hasNext();) {
				WeakReference<SyncCallback> setWeak =  iterator.next();
				SyncCallback callback = setWeak.get();
				if (callback != null) {
					callback.execute();
				} else {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * The change events are not used. Each listener's onChange is posted to the UI thread, from a
	 * copy of the set.
	 */
	public void notifyListeners(ChangeEvent... changeEvents) {
		// notify listeners
		for (com.prilelia.android.persistency.ChangeListener changeList : new ArrayList<com.prilelia.android.persistency.ChangeListener>(changeListeners)) {
			EventDispatcher.runOnUiThread(changeList::onChange);
		}
	}

	@Override
	public void sendTasksUpdated(Context ctx, TaskUpdate... taskUpdate) {
		JobIntentService.enqueueWork(ctx, SendTasksUpdatedBroadcastIntentService.class, 8, new Intent());
	}

	public void addChangeListener(com.prilelia.android.persistency.ChangeListener changeListener) {
		changeListeners.add(changeListener);
	}

	public boolean hasNonLocalVisibleAccount() {
		for (TasksAccount account: new ArrayList<TasksAccount>(getAccounts())) {
			if (account.getAccountType() != AccountType.LOCAL && account.isVisible()) {
				return true;
			}
		}
		return false;
	}

	public void removeChangeListener(com.prilelia.android.persistency.ChangeListener changeListener) {
		changeListeners.remove(changeListener);
	}

	/**
	 * The list is looked up across all accounts and the task is deleted through it.
	 */
	public void deleteTask(GTasksTask t) {
		TaskList l = getListOfTask(t);
		l.deleteTasks(Collections.<GTasksTask>singletonList(t), this);
	}

	public List<TasksAccount> getVisibleAccounts() {
		List<TasksAccount> visibleAccounts = new ArrayList<TasksAccount>(getAccounts());
		for (Iterator<TasksAccount> iterator = visibleAccounts.iterator(); iterator.hasNext(); ) {
			TasksAccount tasksAccount = iterator.next();
			if (!tasksAccount.isVisible()) {
				iterator.remove();
			}
		}
		return visibleAccounts;
	}

	/**
	 * Locks the accounts list while scanning; returns null when no account has the pk.
	 */
	public TasksAccount getAccountByPk(int fkAccount) {
		List<TasksAccount> accountList = getAccounts();
		synchronized (accountList) {
			for (TasksAccount a: accountList) {
				if (a.getPk() == fkAccount) {
					return a;
				}
			}
		}
		return null;
	}

	public boolean hasAccounts() {
		return getAccounts().size() > 0;
	}

	/**
	 * Double-checked lazy load: the volatile read avoids locking once the accounts are set, and
	 * the second check under the lock stops two threads from both loading.
	 */
	public List<TasksAccount> getAccounts() {
		if (accounts == null) {
			synchronized (this) {
				if (accounts == null) {
					reloadAccounts();
				}
			}
		}
		return accounts;
	}

	/**
	 * Each account's manager is set up before the list is published, so readers never get accounts
	 * without one; it shares the monitor on this with the lazy load in getAccounts.
	 */
	public synchronized void reloadAccounts() {
		List<TasksAccount> accountsFromDatabaseCopy = DatabaseHelper.getInstance().loadAll(TasksAccount.class);
		for (TasksAccount account: accountsFromDatabaseCopy) {
			account.initTasksManager(this, resolver, model);
		}
		this.accounts = accountsFromDatabaseCopy;
	}

	@Override
	public void sortLists() {
		renumberLists(getAllLists());
	}

	/**
	 * Same as getFilteredTasks, using the stored sort mode.
	 */
	public List<Task> getTasksWithDefaultSort(Date date, boolean loadTasksBefore, boolean hideCompleted, boolean dueTodayTasks) {
		return getFilteredTasks(date, loadTasksBefore, hideCompleted, dueTodayTasks, getSortMode());
	}

	private static void addIfNoDueDate(List<Task> tasks, GTasksTask t) {
		if (!t.isHasDueDate()) {
			tasks.add(t);
		}
	}
	
}
