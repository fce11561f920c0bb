/*
 * Static helpers for task lists: they render and serialize recurrences, clear the cached task
 * tables, filter lists and sort them. showSortDialog turns a tapped dialog row into a SortOption
 * and an all-lists flag and hands both to a SortListener. sortTasks takes such an option and sorts
 * the list in place, then removes tasks as asked, and always ends by filtering on the controller's
 * search text. Sorting relies on comparators, including the nested DueDateComparator, which caches
 * each task's reminders for the life of one comparator.
 */
package app.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.prilelia.android.foundation.MultiValueMap;
import com.prilelia.android.model.Event;
import com.prilelia.android.model.ParsedRecurrence;
import com.prilelia.android.model.RecurrenceFrequency;
import com.prilelia.android.model.Task;
import com.prilelia.android.model.googleTasks.GTasksTask;
import com.prilelia.android.model.lists.DetailItem;
import com.prilelia.android.model.lists.ListEntryAdapter;
import com.prilelia.android.model.lists.PlainHeaderItem;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.androidtrial.R;

import sync.SyncOptions;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class TaskSorter {

	/**
	 * Wraps startDate in a temporary Event whose start and end are both startDate, using the
	 * calendar's zone for both, so the recurrence text is built against that start. A null pr
	 * gives null.
	 */
	public static String buildRecurrenceText(final ParsedRecurrence pr, final CalendarData calendarData, final Date startDate, final boolean allDay) {
		if (pr != null){
			final Event event = new Event();
			event.setStartTime(startDate);
			event.setEndTime(startDate);
			event.setAllday(allDay);
			event.setStartTimeZone(calendarData.getTimeZoneId());
			event.setEndTimeZone(calendarData.getTimeZoneId());
			return pr.createRecurrenceString(event, calendarData);
		}
		return null;
	}

	/**
	 * Serializes the recurrence as a bracket tag. For example, every 2 weeks on Monday and Friday,
	 * not by completion date, gives "[rr:2;W;0;1000100]". A monthly rule writes its month-week
	 * field after the third field.
	 */
	public static void appendRecurrence(final ParsedRecurrence prec,
			final SyncOptions options, final StringBuilder builder) {
		// Puts the tag on its own line unless the builder is empty or already ends with a newline.
		if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '\n'){
			builder.append("\n");
		}
		builder.append("[rr:");
		// A frequency outside these four cases leaves the field empty, e.g. "[rr:3;;0]".
		String freq = "";
		switch (prec.getFreq()) {
			case MONTHLY: freq = "M"; break;
			case WEEKLY: freq = "W"; break;
			case YEARLY: freq = "Y"; break;
			case DAILY: freq = "D"; break;
		default:
			break;
		}
		builder.append(prec.getInterval());
		builder.append(";");
		builder.append(freq);
		builder.append(";");
		builder.append(prec.is_byCompletionDate() ? "1" : "0");
		if (prec.getFreq() == RecurrenceFrequency.WEEKLY){
			// The seven flags run Monday to Sunday as 0/1 characters and are written only when a
			// weekday is selected.
			if (prec.isWeekdaySelected()){
				builder.append(";");
				builder.append(prec.isRecMonday() ? "1" : "0");
				builder.append(prec.isRecTuesday() ? "1" : "0");
				builder.append(prec.isRecWednesday() ? "1" : "0");
				builder.append(prec.isRecThursday() ? "1" : "0");
				builder.append(prec.isRecFriday() ? "1" : "0");
				builder.append(prec.isRecSaturday() ? "1" : "0");
				builder.append(prec.isRecSunday() ? "1" : "0");
			}
		}
		else if (prec.getFreq() == RecurrenceFrequency.MONTHLY){
			// The monthly branch always writes the month-week value, even when no weekday flags
			// follow.
			builder.append(";");
			builder.append(prec.getMonthWeek());

			if (prec.isWeekdaySelected()) {
				builder.append(";");
				builder.append(prec.isRecMonday() ? "1" : "0");
				builder.append(prec.isRecTuesday() ? "1" : "0");
				builder.append(prec.isRecWednesday() ? "1" : "0");
				builder.append(prec.isRecThursday() ? "1" : "0");
				builder.append(prec.isRecFriday() ? "1" : "0");
				builder.append(prec.isRecSaturday() ? "1" : "0");
				builder.append(prec.isRecSunday() ? "1" : "0");
			}
		}
		builder.append("]");
		// The end date goes in a separate "[runtil:...]" tag after the closing bracket, formatted
		// with the options' DateFormat.
		if (prec.getUntilDatetime() != null) {
			final DateFormat format = options.getDateFormat();
			builder.append("[runtil:");
			builder.append(format.format(prec.getUntilDatetime()));
			builder.append("]");
		}
	}

	/**
	 * Empties both task tables, then asks the controller to reload tasks. With a null calendarData
	 * only the tables are cleared.
	 */
	public static void clearTaskCache(final CalendarData calendarData) {
		DatabaseHelper.getInstance().executeSql("DELETE FROM GTasksList", null);
		DatabaseHelper.getInstance().executeSql("DELETE FROM GTasksTask", null);
		if (calendarData != null) {
			calendarData.getTasksController().reloadTasks();
		}
	}

	/**
	 * Removes in place each task whose name lacks "#" followed by the search text. A null search
	 * text leaves the list unchanged. The list must support iterator removal.
	 */
	public static void filterByListTag(List<? extends Task> tasks, TasksController tasksController) {
		if (tasksController.searchText != null){
			final Iterator<? extends Task> it = tasks.iterator();
			while (it.hasNext()){
				if (!it.next().getName().contains("#"+tasksController.searchText)){
					it.remove();
				}
			}
		}
	}

	/**
	 * The preference holds a set of list keys. Only GTasksTask items whose list key is in that set
	 * are dropped; objects of any other type are kept.
	 */
	public static void removeTasksOfList(Integer settingId, List<?> items, String key) {
		final Set<Integer> lists = Preferences.getIntegerSet(settingId, key, "");
		final Iterator<?> it = items.iterator();
		while (it.hasNext()){
			final Object o = it.next();
			if ((o instanceof GTasksTask) && lists.contains(((GTasksTask)o).getFkTasksList())){
				it.remove();
			}
		}
	}

	/**
	 * The order built here fixes the positions that showSortDialog maps to SortOption cases 0 to
	 * 16. The resource array comes first and five pending entries are appended. Inserting the
	 * flexible-size label at index 2 then shifts every later entry up by one before the rest are
	 * appended.
	 */
	public static List<String> getSortOptions(Activity activity) {
		final List<String> sortOptions = new ArrayList<>(Arrays.asList(activity.getResources().getStringArray(R.array.taskSortOptions)));
		final String flexibleSize = " (" + activity.getString(R.string.flexiblesize) + ")";
		sortOptions.add(activity.getString(R.string.sortbypending));
		sortOptions.add(activity.getString(R.string.sortbypendingdue));
		sortOptions.add(activity.getString(R.string.sortbypendingduereverse));
		sortOptions.add(activity.getString(R.string.sortbypendingduepriority));
		sortOptions.add(activity.getString(R.string.sortbypendingduereversepriority));
		sortOptions.add(2, activity.getString(R.string.taskSortOptions1) + flexibleSize);
		sortOptions.add(activity.getString(R.string.sortbypendingduereminder));
		sortOptions.add(activity.getString(R.string.sortbyduereminder));
		sortOptions.add(activity.getString(R.string.sortbycompletedpriorityduedate));
		sortOptions.add(activity.getString(R.string.sortbyduereminderprio));
		sortOptions.add(activity.getString(R.string.sortbypendingnoduedate));
		return sortOptions;
	}

	/**
	 * Removes completed tasks in place and keeps the order of the rest.
	 */
	private static void removeCompleted(final List<? extends Task> tasks) {
		final Iterator<? extends Task> it = tasks.iterator();
		while (it.hasNext()){
			if (it.next().isCompleted()){
				it.remove();
			}
		}
	}

	/**
	 * Only tasks with a due date strictly after the calendar's current date are removed. Undated
	 * tasks stay, and their due date is never read.
	 */
	private static void removeDueAfterNow(final List<? extends Task> tasks, final CalendarData calendarData) {
		final Date now = calendarData.getCurrentDate();
		final Iterator<? extends Task> it = tasks.iterator();
		while (it.hasNext()){
			final Task task = it.next();
			if (task.isHasDueDate() && task.getDueDateAsDate(calendarData.getTimeZone()).after(now)){
				it.remove();
			}
		}
	}

	/**
	 * Group the tasks by the GTasksList.
	 * @return A map from the PK of the GTasksList to the list of tasks belonging to this list.
	 */
	public static MultiValueMap<Integer, Task> groupByTasksList(List<Task> tasks) {
		// Each task is put once under its tasks-list key, so tasks that share a list share a key.
		final MultiValueMap<Integer, Task> map = new MultiValueMap<>();
		for (final Task task : tasks){
			map.put(task.getFkTasksList(), task);
		}
		return map;
	}

	/**
	 * The dialog has two sections. A header and every option come first. A second header and the
	 * options from index 3 onward follow, which skips the first three entries.
	 */
	public static void showSortDialog(final Activity activity, final SortListener listener){
		final AlertDialog.Builder builder;
		if (Preferences.useAppCompatDialogStyle()){
			builder = new AlertDialog.Builder(activity, R.style.PrileLiaAppCompatDialogStyle);
		}
		else {
			builder = new AlertDialog.Builder(activity);
		}
		builder.setTitle(R.string.tasks);
		final List<String> sortOptions = getSortOptions(activity);
		final ListView listView = new ListView(activity);
		builder.setView(listView);
		final AlertDialog dialog = builder.create();
		final List items = new ArrayList<>();
		items.add(new PlainHeaderItem(activity.getString(R.string.separatebytasklists)));
		for (String s : sortOptions) {
			items.add(new DetailItem(s));
		}
		items.add(new PlainHeaderItem(activity.getString(R.string.showalltasklists)));
		for (int i = 3; i < sortOptions.size(); i++) {
			final String s = sortOptions.get(i);
			items.add(new DetailItem(s));
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Both header rows are ignored, and the dialog stays open.
				if (position == 0 || position == sortOptions.size() + 1) {
					return;
				}
				// Rows after the second header belong to the all-lists section. For example, with
				// 17 options, row 5 gives index 4 (SORT_DUEDATE_REVERSE). Row 19 gives 19 % 18 - 1
				// = 0, plus 3, which is 3 (SORT_DUEDATE) for all lists.
				final boolean allLists = position > sortOptions.size() + 1;
				int index = (position % (sortOptions.size() + 1)) - 1;
				if (allLists){
					index += 3;
				}
				// An index outside 0 to 16 falls back to VIEW.
				SortOption sortOption = SortOption.VIEW;
				switch (index) {
					case 0: sortOption = SortOption.VIEW; break;
					case 1: sortOption = SortOption.EDIT_REORDER; break;
					case 2: sortOption = SortOption.EDIT_REORDER_FLEXIBLE; break;
					case 3: sortOption = SortOption.SORT_DUEDATE; break;
					case 4: sortOption = SortOption.SORT_DUEDATE_REVERSE; break;
					case 5: sortOption = SortOption.SORT_ALPHABETICALLY; break;
					case 6: sortOption = SortOption.SORT_PRIORITY; break;
					case 7: sortOption = SortOption.SORT_COMPLETED; break;
					case 8: sortOption = SortOption.SORT_COMPLETED_DUE; break;
					case 9: sortOption = SortOption.SORT_COMPLETED_DUE_REVERSE; break;
					case 10: sortOption = SortOption.SORT_COMPLETED_DUE_PRIORITY; break;
					case 11: sortOption = SortOption.SORT_COMPLETED_DUE_REVERSE_PRIORITY; break;
					case 12: sortOption = SortOption.SORT_COMPLETED_DUEDATE_REMINDER; break;
					case 13: sortOption = SortOption.SORT_DUEDATE_REMINDER; break;
					case 14: sortOption = SortOption.SORT_PRIORITY_DUE; break;
					case 15: sortOption = SortOption.SORT_DUEDATE_REMINDER_PRIORITY; break;
					case 16: sortOption = SortOption.SORT_COMPLETED_NODUEDATE; break;
				}
				// The listener runs before the dialog is dismissed.
				listener.onSortSelected(sortOption, allLists);
				dialog.dismiss();
			}
		});
		listView.setAdapter(new ListEntryAdapter(items, activity));
		dialog.show();
	}

	/**
	 * Sorts the tasks by the given option, optionally removes completed tasks and tasks due
	 * after now, and finally applies the list tag filter.
	 */
	public static void sortTasks(List<? extends Task> tasks, SortOption option, final CalendarData calendarData, boolean removeCompleted, boolean removeDueAfterNow) {
		// These four options sort by due date. Only the reverse option is descending. Priority is
		// added only for the reminder-priority option, and reminders are used by both reminder
		// options.
		if (option == SortOption.SORT_DUEDATE || option == SortOption.SORT_DUEDATE_REVERSE || option == SortOption.SORT_DUEDATE_REMINDER || option == SortOption.SORT_DUEDATE_REMINDER_PRIORITY){
			final boolean ascending = option != SortOption.SORT_DUEDATE_REVERSE;
			final boolean priority = option == SortOption.SORT_DUEDATE_REMINDER_PRIORITY;
			final boolean reminders = option == SortOption.SORT_DUEDATE_REMINDER || option == SortOption.SORT_DUEDATE_REMINDER_PRIORITY;
			Comparator<Task> comp = new DueDateComparator(calendarData, ascending, false, reminders, option == SortOption.SORT_COMPLETED_NODUEDATE);
			if (priority){
				comp = new DueDatePriorityComparator(comp);
			}
			// For this option, completed tasks go after uncompleted ones, and the due-date
			// comparator decides within each group.
			if (option == SortOption.SORT_DUEDATE_REMINDER){
				final Comparator<? super Task> comp2 = comp;
				Collections.sort(tasks, new Comparator<Task>() {
					public int compare(Task task1, Task task2) {
						if (task1.isCompleted() == task2.isCompleted()) {
							return comp2.compare(task1, task2);
						}
						else {
							return task1.isCompleted() ? 1 : -1;
						}
					}
				});
			}
			else {
				Collections.sort(tasks, comp);
			}
			// Removal happens after sorting. It only drops entries, so the sorted order of the
			// rest holds.
			if (removeCompleted){
				removeCompleted(tasks);
			}
			if (removeDueAfterNow){
				removeDueAfterNow(tasks, calendarData);
			}
		}
		else if (option == SortOption.SORT_ALPHABETICALLY){
			// A case-insensitive title sort without the priority part, with null titles treated as
			// "".
			Collections.sort(tasks, new Comparator<Task>() {
				public int compare(Task task1, Task task2) {
					return StringUtils.defaultString(task1.getDisplayTitleWithoutPriority(calendarData)).compareToIgnoreCase(StringUtils.defaultString(task2.getDisplayTitleWithoutPriority(calendarData)));
				}
			});
			if (removeCompleted){
				removeCompleted(tasks);
			}
			if (removeDueAfterNow){
				removeDueAfterNow(tasks, calendarData);
			}
		}
		else if (option == SortOption.SORT_PRIORITY){
			Collections.sort(tasks, new Comparator<Task>() {
				public int compare(Task task1, Task task2) {
					int task1Pri = task1.getPriority();
					int task2Pri = task2.getPriority();
					if (task1Pri == task2Pri) {
						return StringUtils.defaultString(task1.getDisplayTitle(calendarData)).compareToIgnoreCase(StringUtils.defaultString(task2.getDisplayTitle(calendarData)));
					}
					// Priority 0 counts as 6, so tasks without a priority come after priorities 1
					// to 5. For example, 0 against 3 becomes 6 against 3, and the priority-3 task
					// goes first. Equal priorities fall back to the display title.
					if (task1Pri == 0) {
						task1Pri = 6;
					}
					if (task2Pri == 0) {
						task2Pri = 6;
					}
					return (task1Pri < task2Pri) ? -1 : 1;
				}
			});
			if (removeCompleted){
				removeCompleted(tasks);
			}
			if (removeDueAfterNow){
				removeDueAfterNow(tasks, calendarData);
			}
		}
		else if (option == SortOption.SORT_PRIORITY_DUE){
			// The fully qualified app.tasks.DueDateComparator is the top-level class with a
			// two-argument constructor, not the private nested one below. The comparators are
			// nested from CompletedLastComparator inward to TitleComparator.
			Collections.sort(tasks, new CompletedLastComparator(new PriorityComparator(new app.tasks.DueDateComparator(calendarData, new TitleComparator(calendarData)).setAscending(true))));
			if (removeCompleted){
				removeCompleted(tasks);
			}
			if (removeDueAfterNow){
				removeDueAfterNow(tasks, calendarData);
			}
		}
		else if (option == SortOption.SORT_COMPLETED){
			// Uncompleted tasks come before completed ones, and titles break the tie within each
			// group case-insensitively.
			Collections.sort(tasks, new Comparator<Task>() {
				public int compare(Task task1, Task task2) {
					final boolean completed = task1.isCompleted();
					if (completed == task2.isCompleted()) {
						return StringUtils.defaultString(task1.getDisplayTitle(calendarData)).compareToIgnoreCase(StringUtils.defaultString(task2.getDisplayTitle(calendarData)));
					}
					return completed ? 1 : -1;
				}
			});
			if (removeCompleted){
				removeCompleted(tasks);
			}
			if (removeDueAfterNow){
				removeDueAfterNow(tasks, calendarData);
			}
		}
		else if (option == SortOption.SORT_COMPLETED_DUE || option == SortOption.SORT_COMPLETED_NODUEDATE || option == SortOption.SORT_COMPLETED_DUE_REVERSE || option == SortOption.SORT_COMPLETED_DUE_PRIORITY || option == SortOption.SORT_COMPLETED_DUE_REVERSE_PRIORITY || option == SortOption.SORT_COMPLETED_DUEDATE_REMINDER){
			// Ascending unless a reverse option is chosen. Priority applies only to the two
			// priority options, reminders only to the reminder option, and nullDueLast only to the
			// no-due-date option. The outer comparator still puts completed tasks last.
			final Comparator<? super Task> dueComparator = new DueDateComparator(calendarData,
					option != TaskSorter.SortOption.SORT_COMPLETED_DUE_REVERSE && option != SortOption.SORT_COMPLETED_DUE_REVERSE_PRIORITY, // ascending
					option == SortOption.SORT_COMPLETED_DUE_PRIORITY || option == SortOption.SORT_COMPLETED_DUE_REVERSE_PRIORITY, option == SortOption.SORT_COMPLETED_DUEDATE_REMINDER, option == SortOption.SORT_COMPLETED_NODUEDATE);
			Collections.sort(tasks, new Comparator<Task>() {
				public int compare(Task task1, Task task2) {
					if (task1.isCompleted() == task2.isCompleted()) {
						return dueComparator.compare(task1, task2);
					}
					else {
						return task1.isCompleted() ? 1 : -1;
					}
				}
			});
			if (removeCompleted){
				removeCompleted(tasks);
			}
			if (removeDueAfterNow){
				removeDueAfterNow(tasks, calendarData);
			}
		}
		else if (option == SortOption.EDIT_REORDER || option == SortOption.EDIT_REORDER_FLEXIBLE || option == SortOption.VIEW){
			if (removeCompleted){
				final ListIterator<? extends Task> it = tasks.listIterator();
				while (it.hasNext()){
					final Task t = it.next();
					if (t.isCompleted() && !t.isHasUncompletedChildren()){
						it.remove();
					}
				}
			}
			if (removeDueAfterNow){
				removeDueAfterNow(tasks, calendarData);
			}
		}

		// Runs after every branch, and also when no branch matched.
		filterByListTag(tasks, calendarData.getTasksController());
	}

	/**
	 * Each constant carries a dueDateBased flag, read through getDueDateBased. The dialog picks
	 * constants through its own switch, not by their declaration order.
	 */
	public enum SortOption {
		VIEW(false), EDIT_REORDER(false), EDIT_REORDER_FLEXIBLE(false), SORT_DUEDATE(true), SORT_DUEDATE_REVERSE(false),
		SORT_ALPHABETICALLY(false), SORT_PRIORITY(false), SORT_COMPLETED(false), SORT_COMPLETED_DUE(true),
		SORT_COMPLETED_DUE_REVERSE(false), SORT_COMPLETED_DUE_PRIORITY(true), SORT_COMPLETED_DUE_REVERSE_PRIORITY(false),
		SORT_DUEDATE_REMINDER(true), SORT_COMPLETED_DUEDATE_REMINDER(true), SORT_PRIORITY_DUE(false),
		SORT_DUEDATE_REMINDER_PRIORITY(true), SORT_COMPLETED_NODUEDATE(false);

		private boolean dueDateBased;

		private SortOption(final boolean dueDateBased) {
			this.dueDateBased = dueDateBased;
		}

		public boolean getDueDateBased() { return dueDateBased; }
	}

	/**
	 * allLists is true when the row was picked in the dialog's second section.
	 */
	public interface SortListener {
		void onSortSelected(SortOption sortOption, boolean allLists);
	}

	/**
	 * Orders tasks by due date first. Ties go to priority when enabled, then to the earliest
	 * reminder when enabled, then to the title with priority.
	 */
	private static class DueDateComparator implements Comparator<Task> {

		private boolean ascending;

		private boolean sortByPriority;
		private boolean sortByReminders;
		private boolean nullDueLast;

		private final CalendarData preferences;
		/**
		 * Created only when reminders are used. A null reminder list is stored as an empty list,
		 * because Hashtable rejects null values, and a stored empty list is not recomputed.
		 */
		private Map<Task, List<Date>> reminderCache;

		public DueDateComparator(final CalendarData preferences, final boolean ascending, final boolean sortByPriority, final boolean sortByReminders, final boolean nullDueLast) {
			super();
			this.preferences = preferences;
			this.ascending = ascending;
			this.sortByPriority = sortByPriority;
			this.sortByReminders = sortByReminders;
			this.nullDueLast = nullDueLast;
			if (sortByReminders){
				reminderCache = new Hashtable<>();
			}
		}

		public int compare(final Task task1, final Task task2) {
			final Date date1 = task1.getDueDateAsDate(preferences.getTimeZone());
			final Date date2 = task2.getDueDateAsDate(preferences.getTimeZone());
			int ret = 0;
			// If either date is null, ret stays 0 and the null cases below decide.
			if (date1 != null && date2 != null){
				if (ascending){
					ret = date1.compareTo(date2);
				}
				else {
					ret = date2.compareTo(date1);
				}
			}
			// With nullDueLast set, an undated task is returned as before a dated one, ahead of
			// the later rule.
			if (nullDueLast){
				if (date1 == null && date2 != null){
					return -1;
				}
				if (date1 != null && date2 == null){
					return 1;
				}
			}
			// Otherwise, on a tie, dated tasks go before undated ones. Two undated tasks go on to
			// the tie-breakers.
			if (ret == 0) {
				if (date1 == null && date2 != null) {
					return 1;
				}
				if (date1 != null && date2 == null) {
					return -1;
				}
				if (sortByPriority){
					final int pri1 = task1.getPriority();
					final int pri2 = task2.getPriority();
					if (pri1 != pri2){
						// As in the priority sort, 0 counts as 6, so unprioritized tasks come
						// after prioritized ones.
						return ((pri1 == 0 ? 6 : pri1) < (pri2 == 0 ? 6 : pri2)) ? -1 : 1;
					}
				}
				if (sortByReminders){
					List<Date> reminders = reminderCache.get(task1);
					if (reminders == null){
						reminders = task1.getReminders(preferences.getTimeZone(), preferences, false, null);
						reminderCache.put(task1, reminders != null ? reminders : Collections.<Date>emptyList());
					}
					List<Date> reminders2 = reminderCache.get(task2);
					if (reminders2 == null){
						reminders2 = task2.getReminders(preferences.getTimeZone(), preferences, false, null);
						reminderCache.put(task2, reminders2 != null ? reminders2 : Collections.<Date>emptyList());
					}
					// A task with reminders goes before one without. If neither has any, the
					// comparison falls through to the title.
					if (reminders == null || reminders.size() == 0){
						if (reminders2 != null && reminders2.size() > 0){
							return 1;
						}
					}
					else if (reminders2 == null || reminders2.size() == 0){
						return -1;
					}
					else {
						// Compares each task's earliest reminder. For example, earliest reminders
						// at 09:00 and 08:00 put the second task first. Equal earliest reminders
						// return 0 without reaching the title.
						Date minReminder = null;
						for (Date date : reminders){
							if (minReminder == null || date.before(minReminder)){
								minReminder = date;
							}
						}
						Date minReminder2 = null;
						for (Date date : reminders2){
							if (minReminder2 == null || date.before(minReminder2)){
								minReminder2 = date;
							}
						}
						return minReminder.compareTo(minReminder2);
					}
				}
				// The last tie-breaker is a case-sensitive title comparison including priority,
				// with null titles treated as "".
				final String title1 = task1.getDisplayTitleWithPriority(preferences);
				final String title2 = task2.getDisplayTitleWithPriority(preferences);
				return (title1 != null ? title1 : "").compareTo((title2 != null ? title2 : ""));
			}
			return ret;
		}
	}

}
