/*
 * Builds widgets through Robolectric's app widget manager and reads back the rows they render for
 * three events stored for tomorrow in one calendar. Every test starts from emptied Account,
 * Calendar and Event tables, so the rows hold only what storeEvents writes. Expected times are
 * formatted with the calendar data's own date format. The list widget is checked through its
 * RemoteViewsFactory, which loads its rows on a data change, and through the refresh job it leaves
 * in the JobScheduler.
 */
package com.prilelia.android.controller.widget;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.prilelia.android.controller.BackgroundSync;
import com.prilelia.android.controller.EventDetailActivity;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.Event;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.android.simplelistviewwidget.SimpleListWidgetProvider;
import com.prilelia.android.simplelistviewwidget.SimpleListWidgetService;
import com.prilelia.androidtrial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widgets as Android updates them: the narrow agenda and the list widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = DatabaseHelper.getInstance();
    private final CalendarData data = BackgroundSync.getCalendarData(app);
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Computed once when the test instance is built, from the calendar data's start of today;
     * every event time is an offset from it.
     */
    private final Date tomorrow = data.addDays(1, data.getStartOfToday());
    private Calendar work;
    private Event standup;

    @Before
    public void storeEvents() {
        // Clears the tables first so that events from earlier tests add no rows.
        for (String table : new String[]{"Account", "Calendar", "Event"}) db.executeSql("DELETE FROM " + table, null);
        work = new Calendar();
        work.setName("Work");
        // A red component of 200 gives the calendar the colour that the narrow widget's title
        // check compares against.
        work.setColorR(200);
        db.save(work);
        // Reloads after saving so that the calendar data knows the new calendar before events are
        // stored in it.
        data.reloadData();
        // Stored out of time order, Dentist before Standup, so the row order asserted below comes
        // from the widget's sorting and not from insertion.
        store(data, "Dentist", 14, false);
        standup = store(data, "Standup", 9, false);
        store(data, "Holiday", 0, true);
    }

    private Date at(int hour) {
        // Hours are added as milliseconds: at(9) is tomorrow plus 32400000 ms.
        return new Date(tomorrow.getTime() + hour * 3600000L);
    }

    private Event store(CalendarData data, String title, int hour, boolean allday) {
        Event event = new Event();
        event.setFkCalendar(work.getPk());
        event.setTitle(title);
        event.setStartTime(at(hour));
        // Timed events last one hour; the all-day one ends a full day after tomorrow's start.
        event.setEndTime(allday ? data.addDays(1, tomorrow) : at(hour + 1));
        event.setAllday(allday);
        data.storeEvent(event, true, false, true, false);
        return event;
    }

    private static String row(View row) {
        // Joins a rendered row's time and title texts as "time | title", the form the assertions
        // compare.
        return ((TextView) row.findViewById(R.id.time)).getText() + " | " + ((TextView) row.findViewById(R.id.title)).getText();
    }

    private List<String> rows(int widgetId) {
        // Reads the view Robolectric inflated for the widget; each child of the column is one row.
        ViewGroup column = (ViewGroup) widgets.getViewFor(widgetId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < column.getChildCount(); i++) rows.add(row(column.getChildAt(i)));
        return rows;
    }

    private String time(int hour) {
        return data.getDateFormat().format(at(hour));
    }

    @Test
    public void theNarrowAgendaShowsTheUpcomingEventsAndATapOpensTheDetails() {
        int id = widgets.createWidget(PrileLiaAgendaNarrow21AppWidgetProvider.class, R.layout.widget_agenda_narrow);
        DateFormat day = DateFormat.getDateInstance(DateFormat.SHORT);
        day.setTimeZone(data.getTimeZone());
        // The all-day row comes first and shows the short date plus "All day". Timed rows follow
        // by start time, Standup at 9 before Dentist at 14.
        assertEquals(Arrays.asList(day.format(tomorrow) + " All day | Holiday", time(9) + " | Standup", time(14) + " | Dentist"), rows(id));
        // Child 1 is the Standup row, the first timed one.
        View row = ((ViewGroup) widgets.getViewFor(id)).getChildAt(1);
        assertEquals(work.getColorInt(), ((TextView) row.findViewById(R.id.title)).getCurrentTextColor());
        row.performClick();
        // The tap is checked through the next activity started on the application.
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), details.getComponent().getClassName());
        // The extra carries the event's primary key; 0 is the default returned when the extra is
        // absent.
        assertEquals(standup.getPk(), details.getIntExtra("event", 0));
    }

    @Test
    public void aNewEventIsShownAfterTheDataChange() {
        int id = widgets.createWidget(PrileLiaAgendaNarrow21AppWidgetProvider.class, R.layout.widget_agenda_narrow);
        // Stored through a CalendarData of this test's application: BackgroundSync's keeps the first test's.
        store(new CalendarData(app), "Lunch", 12, false);
        // Drains the main looper so the queued widget update runs before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        // subList(1, 4) skips the all-day Holiday row at index 0, leaving the three timed rows
        // with Lunch at 12 between the other two.
        assertEquals(Arrays.asList(time(9) + " | Standup", time(12) + " | Lunch", time(14) + " | Dentist"), rows(id).subList(1, 4));
    }

    @Test
    public void theListWidgetsFactoryGivesARowPerEventAndSchedulesItsRefresh() {
        int id = widgets.createWidget(SimpleListWidgetProvider.class, R.layout.widget_list);
        // The intent carries the widget id and the id of the list view the factory fills.
        Intent intent = new Intent(app, SimpleListWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("viewId", R.id.list);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(SimpleListWidgetService.class).onGetViewFactory(intent);
        // Loads the rows, as the widget host would, before they are counted.
        factory.onDataSetChanged();
        assertEquals(3, factory.getCount());
        // Index 2 is the last of the three rows; its view is inflated so that row can read its
        // texts.
        assertEquals(time(14) + " | Dentist", row(factory.getViewAt(2).apply(app, null)));
        // The refresh job runs when the first event ends: Standup, at 10.
        JobInfo job = shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(id);
        assertEquals(R.id.list, job.getExtras().getInt("viewId"));
        // A tolerance of 60000 ms absorbs the time that passes between scheduling and this check.
        assertEquals(at(10).getTime() - System.currentTimeMillis(), job.getMinLatencyMillis(), 60000);
    }
}
