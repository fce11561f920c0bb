/*
 * Drives TasksController and TaskSorter for a local tasks account the way the task screens do:
 * adding, moving, copying, clearing, dating, searching and sorting tasks. setUp deletes earlier
 * accounts, makes one account with the lists Home and Work and fetches both lists again from the
 * controller, so each test starts with two empty lists. Tasks are made through the controller and
 * saved again after changes. The sort tests instead build tasks in memory with task() and order
 * them with sorted(); names() turns any result into names for the assertions.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prilelia.android.controller.BackgroundSync;
import com.prilelia.android.model.ParsedRecurrence;
import com.prilelia.android.model.RecurrenceFrequency;
import com.prilelia.android.model.Reminder;
import com.prilelia.android.model.Task;
import com.prilelia.android.model.TasksAccount;
import com.prilelia.android.model.googleTasks.GTasksList;
import com.prilelia.android.model.googleTasks.GTasksTask;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.android.persistency.Settings;

import app.tasks.TaskSorter.SortOption;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The tasks jobs of a local account, as the app's screens start them. */
@RunWith(RobolectricTestRunner.class)
public class TasksControllerTest {

    private CalendarData data;
    private TasksController controller;
    private GTasksList home;
    private GTasksList work;
    /**
     * Start of today from CalendarData; every due date in the tests is counted in days from it.
     */
    private Date today;

    @Before
    public void setUp() {
        data = BackgroundSync.getCalendarData(RuntimeEnvironment.getApplication());
        controller = data.getTasksController();
        // The store outlives a test: the accounts of the one before go, with their lists and tasks.
        for (TasksAccount old : new ArrayList<>(controller.getAccounts())) {
            controller.deleteAccount(old);
        }
        TasksAccount account = new TasksAccount();
        controller.saveAccount(account);
        int homePk = addList(account, "Home"), workPk = addList(account, "Work");
        // Renumbering the lists reloads the accounts: the screens take them anew.
        home = controller.getListByPk(homePk);
        work = controller.getListByPk(workPk);
        today = data.getStartOfToday();
    }

    private int addList(TasksAccount account, String name) {
        // Saved first so it has a pk, then handed to the account's manager; the pk is returned so
        // the caller fetches the list anew.
        GTasksList list = new GTasksList(name, null, null, account.getPk(), null);
        DatabaseHelper.getInstance().save(list);
        controller.getAccountByPk(account.getPk()).get_tasksManager().addList(list);
        return list.getPk();
    }

    private static List<String> names(List<? extends Task> tasks) {
        List<String> names = new ArrayList<>();
        for (Task t : tasks) {
            names.add(t.getName());
        }
        return names;
    }

    private GTasksTask child(String name, GTasksTask parent, GTasksList list) {
        // Adds the task at the list's end, then sets the parent and saves again so the parent link
        // is stored.
        GTasksTask t = controller.addTaskToList(name, null, null, list);
        t.setParentId(parent.getPk());
        DatabaseHelper.getInstance().save(t);
        return t;
    }

    @Test
    public void listsAndTasksAreAddedAndReloadedInOrder() {
        controller.addTaskToList("milk", today, "2 l", home);
        // bread goes to Home, the first list, as the assertion on Home's tasks shows.
        controller.addTaskToDefaultList("bread", null, null);
        controller.addTaskToList("report", null, null, work);
        addList(controller.getAccounts().get(0), "Later");
        // Reloads from the store, so the order checked below is the stored order.
        controller.reloadAccounts();
        List<String> lists = new ArrayList<>();
        controller.getAllLists().forEach(l -> lists.add(l.getDisplayTitle()));
        assertEquals(Arrays.asList("Home", "Work", "Later"), lists);
        assertEquals(Arrays.asList("milk", "bread"), names(controller.getListByPk(home.getPk()).getTasks()));
        assertEquals(Arrays.asList("report"), names(controller.getListByPk(work.getPk()).getTasks()));
    }

    @Test
    public void taskMovesAfterAnotherAndIntoAnotherListWithItsChildren() {
        GTasksTask a = controller.addTaskToList("a", null, null, home);
        GTasksTask b = controller.addTaskToList("b", null, null, home);
        GTasksTask c = child("c", a, home);
        // Moves a after b; its child c follows it, giving b, a, c.
        controller.moveTaskAfter(home, a, b, 0);
        assertEquals(Arrays.asList("b", "a", "c"), names(home.getTasks()));

        // Completed only in memory; the move carries that state along, as c being completed shows.
        a.setCompleted(true);
        // false moves rather than copies: a and c leave Home for Work.
        controller.moveTaskTo(a, null, 0, home, work, false);
        controller.reloadTasks();
        assertEquals(Arrays.asList("b"), names(controller.getListByPk(home.getPk()).getTasks()));
        List<GTasksTask> moved = controller.getListByPk(work.getPk()).getTasks();
        assertEquals(Arrays.asList("a", "c"), names(moved));
        // c's parent is a's new pk, and c's old pk finds nothing, so the moved tasks are new rows.
        assertEquals(moved.get(0).getPk(), moved.get(1).getParentId());
        assertTrue("an open child of a completed task is completed", moved.get(1).isCompleted());
        assertNull(controller.findTaskByPk(c.getPk()));
    }

    @Test
    public void taskMovesAfterATaskOfAnotherList() {
        GTasksTask a = controller.addTaskToList("a", null, null, home), r = controller.addTaskToList("r", null, null, work);
        // a comes from Home and lands after r in Work.
        controller.moveTaskAfter(work, a, r, 0);
        controller.reloadTasks();
        assertEquals(Arrays.asList("r", "a"), names(controller.getListByPk(work.getPk()).getTasks()));
        assertTrue(controller.getListByPk(home.getPk()).getTasks().isEmpty());
    }

    @Test
    public void clearingCompletedTasksKeepsUnsentEdits() {
        GTasksTask done = controller.addTaskToList("done", null, null, home), edited = controller.addTaskToList("edited", null, null, home);
        done.setCompleted(true);
        // edited names done as its previous task, so clearing done changes edited's place; the
        // test expects edited to be flagged for upload.
        edited.setPrevTaskPk(done.getPk());
        DatabaseHelper.getInstance().save(done);
        DatabaseHelper.getInstance().save(edited);
        // Passes a null content resolver and clears only Home.
        controller.clearCompleted(null, RuntimeEnvironment.getApplication(), home);
        assertEquals(Arrays.asList("edited"), names(controller.getListByPk(home.getPk()).getTasks()));
        assertTrue(DatabaseHelper.getInstance().loadByPk(edited.getPk(), GTasksTask.class).isNeedsUpload());
    }

    @Test
    public void movesAndCopiesToTheTopOutlastAReload() {
        GTasksTask a = controller.addTaskToList("a", null, null, home), b = controller.addTaskToList("b", null, null, home);
        controller.addTaskToList("r", null, null, work);
        // Index 0 puts b at the top of Home, and true copies a to the top of Work while a stays;
        // both orders must hold after reloadTasks.
        controller.moveTaskTo(b, null, 0, home, home, false);
        controller.moveTaskTo(a, null, 0, home, work, true);
        controller.reloadTasks();
        assertEquals(Arrays.asList("b", "a"), names(controller.getListByPk(home.getPk()).getTasks()));
        assertEquals(Arrays.asList("a", "r"), names(controller.getListByPk(work.getPk()).getTasks()));
    }

    @Test
    public void tasksAreCopiedGivenADueDateAndDeleted() {
        GTasksTask a = controller.addTaskToList("a", null, "note", home);
        child("c", a, home);
        // true copies: a and its child c stay in Home and also appear in Work.
        controller.moveTaskTo(a, null, 0, home, work, true);
        assertEquals(Arrays.asList("a", "c"), names(home.getTasks()));
        assertEquals(Arrays.asList("a", "c"), names(controller.getListByPk(work.getPk()).getTasks()));

        Date tomorrow = data.addDays(1, today);
        // The copy is due tomorrow and keeps a's note; a itself is then set to today, so each day
        // holds one a.
        controller.createTaskCopy(a, tomorrow);
        controller.setTaskDueDate((GTasksTask) controller.findTaskByPk(a.getPk()), today);
        assertEquals(Arrays.asList("a"), names(controller.getTasksForDate(today)));
        List<Task> due = controller.getTasksForDate(tomorrow);
        assertEquals(Arrays.asList("a"), names(due));
        assertEquals("note", due.get(0).getNote());

        // Deletes the original a; Home keeps a single a, so c went with its parent and the copy
        // from createTaskCopy stayed.
        controller.deleteTask((GTasksTask) controller.findTaskByPk(a.getPk()));
        assertEquals(Arrays.asList("a"), names(controller.getListByPk(home.getPk()).getTasks()));
        // Today held only the original a, which is gone.
        assertTrue(controller.getTasksForDate(today).isEmpty());
    }

    @Test
    public void dayHoldsOccurrencesOfRecurringTasksAndTodayTheOverdueOnes() {
        // A static setting, so it keeps this value after the test ends.
        Settings.showRecurringTaskOccurrences = true;
        Date yesterday = data.addDays(-1, today);
        // Due yesterday and repeating every 2 days by its note tag: the next occurrence is
        // tomorrow, yesterday + 2, and none falls on today.
        controller.addTaskToList("every 2 days", yesterday, "[rr:2;D;0]", home);
        controller.addTaskToList("late", yesterday, null, home);
        GTasksTask done = controller.addTaskToList("done", yesterday, null, home);
        done.setCompleted(true);
        DatabaseHelper.getInstance().save(done);
        controller.reloadTasks();
        assertEquals(Arrays.asList("every 2 days"), names(controller.getTasksForDate(data.addDays(1, today))));
        assertTrue(controller.getTasksForDate(today).isEmpty());
        // The overdue query for today keeps the recurring task and late but leaves out the
        // completed done.
        List<String> overdue = names(controller.getFilteredTasks(today, false, false, true, SortOption.SORT_DUEDATE));
        assertEquals(Arrays.asList("every 2 days", "late"), overdue);
    }

    @Test
    public void searchMatchesEveryWordAndQuotedPhrase() {
        controller.addTaskToList("buy red wine", null, null, home);
        controller.addTaskToList("buy wine", null, "red label", home);
        controller.addTaskToList("red car wine", null, null, work);
        // buy red needs both words in the name or note: buy wine has red in its note, and red car
        // wine lacks buy.
        assertEquals(Arrays.asList("buy red wine", "buy wine"), names(controller.searchTasks("buy red")));
        // A quoted phrase must appear whole: only buy red wine holds red wine together.
        assertEquals(Arrays.asList("buy red wine"), names(controller.searchTasks("\"red wine\"")));
    }

    /**
     * Builds an unsaved task, used only by the sort tests.
     */
    private GTasksTask task(String name, int priority, Date due, boolean completed) {
        GTasksTask t = new GTasksTask();
        t.setName(name);
        t.setPriority(priority);
        t.setDueDateFromDate(due, false);
        t.setCompleted(completed);
        return t;
    }

    private List<String> sorted(SortOption option, GTasksTask... tasks) {
        List<GTasksTask> list = new ArrayList<>(Arrays.asList(tasks));
        // Sorts the copy in place, and names keep the sorted order.
        TaskSorter.sortTasks(list, option, data, false, false);
        return names(list);
    }

    @Test
    public void dueDateModesSortByDateThenReminder() {
        Date d2 = data.addDays(2, today);
        GTasksTask early = task("early", 0, today, false), late = task("late", 2, d2, false), lateHigh = task("lateHigh", 1, d2, false), none = task("none", 0, null, false);
        // By date first: early (today), then the two on d2 with priority 1 before 2, then none
        // with no date.
        assertEquals(Arrays.asList("early", "lateHigh", "late", "none"), sorted(SortOption.SORT_DUEDATE, none, late, lateHigh, early));
        // Reverse puts d2 before today, keeps priority order within d2 and still puts none last.
        assertEquals(Arrays.asList("lateHigh", "late", "early", "none"), sorted(SortOption.SORT_DUEDATE_REVERSE, none, late, lateHigh, early));
        Reminder reminder = new Reminder();
        reminder.setAbsoluteTime(d2);
        late.addReminder(reminder, data);
        early.setCompleted(true);
        // late has a reminder and comes first, and the completed early goes to the end.
        assertEquals(Arrays.asList("late", "lateHigh", "none", "early"), sorted(SortOption.SORT_DUEDATE_REMINDER, early, none, lateHigh, late));
    }

    @Test
    public void completedModesPutOpenTasksFirst() {
        Date d2 = data.addDays(2, today);
        GTasksTask call = task("!!! call", 0, d2, false), pay = task("pay", 2, d2, false), old = task("old", 0, today, false), done = task("done", 0, d2, true);
        // All three completed modes put done last; the open tasks differ by mode, as each expected
        // list shows.
        assertEquals(Arrays.asList("!!! call", "pay", "old", "done"), sorted(SortOption.SORT_COMPLETED, done, old, pay, call));
        assertEquals(Arrays.asList("old", "!!! call", "pay", "done"), sorted(SortOption.SORT_COMPLETED_DUE, done, pay, call, old));
        assertEquals(Arrays.asList("pay", "!!! call", "old", "done"), sorted(SortOption.SORT_COMPLETED_DUE_REVERSE_PRIORITY, done, old, call, pay));
        // Index 2 of the sort choices maps to SORT_DUEDATE_REVERSE.
        assertEquals(SortOption.SORT_DUEDATE_REVERSE, TasksController.sortModeForIndex(2));
    }

    @Test
    public void titleAndPriorityModes() {
        GTasksTask b = task("b", 0, null, false), a = task("A", 2, null, false), c = task("c", 1, today, true);
        // Alphabetical order ignores case, so A sorts before b.
        assertEquals(Arrays.asList("A", "b", "c"), sorted(SortOption.SORT_ALPHABETICALLY, c, b, a));
        // Priority 1 first, then 2, with 0 last, even though c is completed.
        assertEquals(Arrays.asList("c", "A", "b"), sorted(SortOption.SORT_PRIORITY, b, a, c));
        // c, first by priority alone, comes last in this mode.
        assertEquals(Arrays.asList("A", "b", "c"), sorted(SortOption.SORT_PRIORITY_DUE, c, b, a));
    }

    @Test
    public void viewModesKeepTheListOrderAndDropCompletedLeaves() {
        GTasksTask a = controller.addTaskToList("a", null, null, home), b = controller.addTaskToList("b", null, null, home);
        GTasksTask c = child("c", a, home);
        a.setCompleted(true);
        b.setCompleted(true);
        List<GTasksTask> list = new ArrayList<>(home.getTasks());
        // VIEW keeps the list order here; completed b has no children and is dropped, while
        // completed a stays because its child c is open.
        TaskSorter.sortTasks(list, SortOption.VIEW, data, true, false);
        assertEquals(Arrays.asList("a", "c"), names(list));
    }

    @Test
    public void recurrenceTagsAreReadBack() {
        GTasksTask t = task("t", 0, today, false);
        // The tag yields the values asserted below: weekly, interval 2, by completion date, Monday
        // and Friday.
        t.setNote("[rr:2;W;1;1000100]");
        ParsedRecurrence pr = t.parseIntoRecurrenceFromNotes(data);
        Calendar until = Calendar.getInstance();
        until.set(2031, Calendar.MARCH, 5, 0, 0, 0);
        until.set(Calendar.MILLISECOND, 0);
        // An until date is added before writing, so the round trip must carry it too.
        pr.setUntilDatetime(until.getTime());
        StringBuilder note = new StringBuilder("shop");
        // Appends the recurrence tag after shop; the note is then parsed again.
        TaskSorter.appendRecurrence(pr, data, note);
        t.setNote(note.toString());
        ParsedRecurrence back = t.parseIntoRecurrenceFromNotes(data);
        assertEquals(RecurrenceFrequency.WEEKLY, back.getFreq());
        assertEquals(2, back.getInterval());
        assertTrue(back.is_byCompletionDate() && back.isRecMonday() && back.isRecFriday());
        assertFalse(back.isRecTuesday() || back.isRecSunday());
        // Compared as formatted dates, so only the day has to come back.
        assertEquals(data.getDateFormat().format(until.getTime()), data.getDateFormat().format(back.getUntilDatetime()));
    }

    @Test
    public void sortDialogRowsPickTheirOption() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> picked = new ArrayList<>();
        TaskSorter.showSortDialog(activity, (option, allLists) -> picked.addAll(Arrays.asList(option, allLists)));
        ListView rows = (ListView) Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // 33 rows in all, counted as four groups of 1, 17, 1 and 14.
        assertEquals(1 + 17 + 1 + 14, rows.getAdapter().getCount());
        assertEquals("Reorder (flexible size)", ((TextView) rows.getAdapter().getView(3, null, rows)).getText().toString());
        // Row 11 gives SORT_COMPLETED_DUE_PRIORITY with false and row 20 gives
        // SORT_DUEDATE_REVERSE with true; each click adds its option and flag to picked.
        rows.performItemClick(null, 11, 11);
        rows.performItemClick(null, 20, 20);
        assertEquals(Arrays.asList(SortOption.SORT_COMPLETED_DUE_PRIORITY, false, SortOption.SORT_DUEDATE_REVERSE, true), picked);
    }
}
