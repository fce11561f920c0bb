/*
 * Drives `MainActivity` through Robolectric on a store seeded before each test with a Work
 * calendar. Today it holds a weekly Standup with a location, a reminder and an attendee. Tomorrow
 * it holds a timed Dentist and a one-day all-day Holiday. Tests read what is on screen by walking
 * the view tree (agenda adapter rows, detail list items, `DaysPageView` pages, dialogs) and
 * compare it with strings built from the store's own date and time formats and time zone.
 * Preferences set inside a test choose agenda style, design and day counts. Menu clicks are
 * followed by idling the main looper so posted work finishes before views are read.
 */
package com.prilelia.android.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLngBounds;
import com.prilelia.android.controller.viewcontrollers.AgendaView;
import com.prilelia.android.controller.viewcontrollers.DaysPageView;
import com.prilelia.android.model.Account;
import com.prilelia.android.model.Attendee;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.Event;
import com.prilelia.android.model.Reminder;
import com.prilelia.android.model.lists.DetailItem;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.android.persistency.WeatherData;
import com.prilelia.androidtrial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import localsync.LocalSyncServer;
import weather.ForecastProvider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app as a user starts it: the agenda, an event's details, sync now and the ICS import. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final DatabaseHelper db = DatabaseHelper.getInstance();
    private final CalendarData data = BackgroundSync.getCalendarData(RuntimeEnvironment.getApplication());
    /**
     * `tomorrow` is one day after the store's start of today; every event time below is an hour
     * offset from one of these two.
     */
    private final Date today = data.getStartOfToday(), tomorrow = data.addDays(1, today);

    /**
     * Adds hour × 3,600,000 ms, computed in long; at(today, 9) is today plus 32,400,000 ms.
     */
    private static Date at(Date day, int hour) {
        return new Date(day.getTime() + hour * 3600000L);
    }

    @Before
    public void storeEvents() {
        // `Attendee` and `CalendarReminder` are cleared too, since the Standup adds an attendee
        // and reminders.
        for (String table : new String[]{"Account", "Calendar", "Event", "Reminder", "Attendee", "CalendarReminder"}) {
            db.executeSql("DELETE FROM " + table, null);
        }
        Calendar work = new Calendar();
        work.setName("Work");
        // Saved and reloaded first, so the calendar is known to the store and its pk can be given
        // to the events stored next.
        db.save(work);
        data.reloadData();
        Event standup = store(work, "Standup", at(today, 9), at(today, 10), false);
        standup.setLocation("Room 1");
        standup.setRecurrence("RRULE:FREQ=WEEKLY");
        Reminder reminder = new Reminder();
        reminder.setMinutes(10);
        standup.addReminder(reminder, RuntimeEnvironment.getApplication(), data);
        Attendee ann = new Attendee();
        ann.setValue("ann@a.de");
        standup.addAttendee(ann, RuntimeEnvironment.getApplication(), data);
        // Stored a second time so the recurrence, reminder and attendee set after the first store
        // are kept with the event.
        data.storeEvent(standup, false, false, true, false);
        store(work, "Dentist", at(tomorrow, 14), at(tomorrow, 15), false);
        // The all-day event runs from tomorrow to the day after, exactly one day.
        store(work, "Holiday", tomorrow, data.addDays(1, tomorrow), true);
    }

    /**
     * Stores at once and returns the event, so callers can change it and store it again.
     */
    private Event store(Calendar calendar, String title, Date start, Date end, boolean allday) {
        Event event = new Event();
        event.setFkCalendar(calendar.getPk());
        event.setTitle(title);
        event.setStartTime(start);
        event.setEndTime(end);
        event.setAllday(allday);
        data.storeEvent(event, false, false, true, false);
        return event;
    }

    private static AgendaView agenda(Activity activity) {
        // The agenda is the first child of the activity's content view.
        return (AgendaView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The agenda's rows as shown: a day's header, or an event's title, time and shown location. */
    private static List<String> rows(AgendaView agenda, int count) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // A null convertView makes the adapter build a fresh row for each position.
            View row = agenda.getAdapter().getView(i, null, agenda);
            // Day headers are plain `TextView`s; event rows hold separate title, time and location
            // views.
            TextView title = row instanceof TextView ? (TextView) row : row.findViewById(R.id.title);
            String text = title.getVisibility() == View.VISIBLE ? title.getText().toString() : "";
            if (!(row instanceof TextView)) {
                TextView time = row.findViewById(R.id.time);
                // Only visible parts are joined with " | ", so a style that hides the location
                // yields a shorter string.
                if (time.getVisibility() == View.VISIBLE) text += " | " + time.getText();
                TextView location = row.findViewById(R.id.location);
                if (location.getVisibility() == View.VISIBLE) text += " | " + location.getText();
            }
            rows.add(text);
        }
        return rows;
    }

    private String day(Date date, int style) {
        // The system's date style in the store's time zone, matching how the headers are
        // formatted.
        java.text.DateFormat format = java.text.DateFormat.getDateInstance(style);
        format.setTimeZone(data.getTimeZone());
        return format.format(date);
    }

    private String day(Date date) {
        return day(date, java.text.DateFormat.FULL);
    }

    private String time(Date date) {
        return data.getTimeFormat().format(date);
    }

    @Test
    public void launchShowsTheAgendaInTheChosenStyle() {
        Preferences.setString("agendastyle", "1"); // THREE_LINES, which shows the location
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Seven rows: today's header and Standup, tomorrow's header with the all-day Holiday
        // before Dentist, and the header a week on with Standup again from its weekly rule.
        assertEquals(Arrays.asList(day(today), "Standup | " + time(at(today, 9)) + " - " + time(at(today, 10)) + " | Room 1",
                day(tomorrow), "Holiday | All day", "Dentist | " + time(at(tomorrow, 14)) + " - " + time(at(tomorrow, 15)),
                day(data.addDays(7, today)), "Standup | " + time(at(today, 9)) + " - " + time(at(today, 10)) + " | Room 1"), rows(agenda(activity), 7));
        // The normal style leaves the location out.
        Preferences.setString("agendastyle", "0");
        // The same activity, not restarted, shows the new style once rows are built again.
        assertEquals("Standup | " + time(at(today, 9)) + " - " + time(at(today, 10)), rows(agenda(activity), 2).get(1));
        // The compact style and the colour boxes show the title and the time too.
        for (String style : new String[]{"2", "3"}) {
            Preferences.setString("agendastyle", style);
            // Rows 3 and 4 are tomorrow's two events.
            assertEquals(Arrays.asList("Holiday | All day", "Dentist | " + time(at(tomorrow, 14)) + " - " + time(at(tomorrow, 15))), rows(agenda(activity), 5).subList(3, 5));
        }
    }

    /** The details opened from the agenda's row, in the ANDROID5 design: the rows' texts. */
    private List<String> openDetails(Activity activity, int row) {
        AgendaView agenda = agenda(activity);
        // The row's position is also passed as its id; the intent the agenda starts is caught by
        // the shadow and used to build the detail screen.
        agenda.performItemClick(agenda.getAdapter().getView(row, null, agenda), row, row);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity details = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        ListView list = details.findViewById(R.id.scrollview);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) texts.add(((DetailItem) list.getItemAtPosition(i)).getText());
        return texts;
    }

    @Test
    public void tappingAnEventOpensItsDetails() {
        // The design value that `openDetails` expects.
        Preferences.setString("designstyle", "2");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The next week's occurrence, at its own date.
        String next = data.getDateFormat().format(at(data.addDays(7, today), 9)) + " - " + data.getDateFormat().format(at(data.addDays(7, today), 10));
        // Row 6 is the next week's Standup. Its first detail combines title, date range and
        // location on separate lines, followed by the rule, the reminder and the attendee with the
        // status it was stored with.
        assertEquals(Arrays.asList("Standup\n" + next + "\nRoom 1", "RRULE:FREQ=WEEKLY", "10 min", "ann@a.de (NEEDS_ACTION)"), openDetails(activity, 6));
        // A one-day all-day event shows its one date.
        assertEquals("Holiday\n" + day(tomorrow, java.text.DateFormat.SHORT), openDetails(activity, 3).get(0));
    }

    @Test
    public void syncNowBringsTheServersEventsAndReportsAWrongPassword() throws Exception {
        LocalSyncServer server = new LocalSyncServer();
        // The returned URL becomes the account's URL, and the password column carries the user key
        // given to `addUser`.
        String url = server.start();
        try {
            server.addUser("key1");
            server.addCalendar("key1", "home", "Home");
            // Start and end go as epoch milliseconds in JSON.
            server.putEvent("key1", "home", "{\"title\":\"Yoga\",\"startTime\":" + at(tomorrow, 18).getTime() + ",\"endTime\":" + at(tomorrow, 19).getTime() + "}");
            db.executeSql("INSERT INTO Account (accountType, url, password, visible, name) VALUES (?, ?, ?, 1, 'Home server')",
                    Arrays.asList(Account.AccountType.LOCAL_SYNC.ordinal(), url, "key1"));
            data.reloadData();
            // Running `AsyncTask` work inline on the calling thread, then idling the main looper,
            // lets the sync and its result delivery finish before the agenda is read.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(activity).clickMenuItem(R.id.syncnow);
            shadowOf(Looper.getMainLooper()).idle();
            // Row 5 comes after tomorrow's header, Holiday and Dentist, since Yoga is at 18:00.
            assertEquals("Yoga | " + time(at(tomorrow, 18)) + " - " + time(at(tomorrow, 19)), rows(agenda(activity), 6).get(5));

            // The key is changed with SQL and reloaded, so the next sync is turned away and
            // reported in a dialog naming the account.
            db.executeSql("UPDATE Account SET password='wrong'", null);
            data.reloadData();
            shadowOf(activity).clickMenuItem(R.id.syncnow);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Sign-in failed, please check the account's user name and password (Home server)",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void anIcsFileFromTheMenuLandsInTheChosenCalendar() throws Exception {
        Calendar home = new Calendar();
        home.setName("Home");
        // A LOCAL calendar, which the import chooser lists at position 1.
        home.setCalendarType(Calendar.CalendarType.LOCAL);
        db.save(home);
        data.reloadData();
        // Local times without a zone suffix, formatted in the store's time zone so they read back
        // as at(tomorrow, 20) and at(tomorrow, 22).
        SimpleDateFormat ics = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        ics.setTimeZone(data.getTimeZone());
        File file = File.createTempFile("import", ".ics");
        // The second VEVENT has a DTSTART that cannot be parsed and no DTEND; the import keeps the
        // first and names the second, by summary, as not imported.
        Files.write(file.toPath(), ("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:a1\r\nSUMMARY:Concert\r\nDTSTART:" + ics.format(at(tomorrow, 20))
                + "\r\nDTEND:" + ics.format(at(tomorrow, 22)) + "\r\nEND:VEVENT\r\nBEGIN:VEVENT\r\nUID:a2\r\nSUMMARY:Broken\r\nDTSTART:tomorrow\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n")
                .getBytes(StandardCharsets.UTF_8));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.importics);
        // The menu item starts a document picker for a result; the test answers with a file URI.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AlertDialog calendars = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Home", calendars.getListView().getItemAtPosition(1));
        shadowOf(calendars).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Not imported: Broken", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Concert at 20:00 follows Dentist in row 5.
        assertEquals("Concert | " + time(at(tomorrow, 20)) + " - " + time(at(tomorrow, 22)), rows(agenda(activity), 6).get(5));
        assertEquals(home.getPk(), db.query(Event.class, "title=?", "Concert").get(0).getFkCalendar());
    }

    /** The current page of the calendar view the menu item shows. */
    private static DaysPageView page(Activity activity, int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup pager = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Child 1 of the pager's row is the visible page; the swipe test shows the pager scrolled
        // by exactly one page width.
        return (DaysPageView) ((LinearLayout) pager.getChildAt(0)).getChildAt(1);
    }

    /** Taps the page's day at y dp down its events (below its header) and gives the event opened. */
    private static int tap(Activity activity, DaysPageView page, int day, float y) {
        View hours = page.getTimedview().getChildAt(0);
        // The centre of the day's column: with a width of 700 and 7 days, day 1 gives 1.5 × 100 =
        // 150.
        float x = (day + 0.5f) * page.getWidth() / page.getDays();
        // A down and an up at the same point make a tap.
        hours.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        hours.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // The opened event's pk from the started intent's "event" extra, or 0 when there is none.
        return shadowOf(activity).getNextStartedActivity().getIntExtra("event", 0);
    }

    @Test
    public void calendarViewsShowTheEventsOnTheirDaysAndHours() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DaysPageView week = page(activity, R.id.viewweek);
        assertEquals(7, week.getDays());
        // Below tomorrow's all-day row (24 dp), 48 dp an hour: 9:30 today, 14:30 tomorrow.
        assertEquals(db.query(Event.class, "title=?", "Standup").get(0).getPk(), tap(activity, week, 0, 24 + 9.5f * 48));
        // 24 + 14.5 × 48 = 720 dp, within Dentist in column 1.
        assertEquals(db.query(Event.class, "title=?", "Dentist").get(0).getPk(), tap(activity, week, 1, 24 + 14.5f * 48));

        Preferences.setString("landdays", "3"); // 21 days
        DaysPageView threeWeeks = page(activity, R.id.viewthreeweeks);
        assertEquals(21, threeWeeks.getDays());
        // y 12 falls inside the 24 dp all-day row, and column 1 is tomorrow, where the Holiday is.
        assertEquals(db.query(Event.class, "title=?", "Holiday").get(0).getPk(), tap(activity, threeWeeks, 1, 12));
    }

    @Test
    public void aDaysHeaderShowsItsForecastOnceSubscribed() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first header cell of the week page shows today's short date before any forecast
        // exists.
        TextView today = (TextView) ((ViewGroup) page(activity, R.id.viewweek).getChildAt(0)).getChildAt(0);
        assertEquals(day(this.today, java.text.DateFormat.SHORT), today.getText().toString());
        // The same device id is subscribed and stored as the `fbid` preference, so the refresh can
        // fetch its forecast.
        ForecastProvider.register().subscribe("device-1");
        Preferences.setString("fbid", "device-1");
        WeatherData.getInstance().refresh(activity);
        today = (TextView) ((ViewGroup) page(activity, R.id.viewweek).getChildAt(0)).getChildAt(0);
        // Two possibly negative integers with a degree sign, joined by " / " on a line below the
        // date; the actual text is the failure message.
        assertTrue(today.getText().toString(), today.getText().toString().matches(day(this.today, java.text.DateFormat.SHORT) + "\n-?\\d+° / -?\\d+°"));
    }

    @Test
    public void theWeekPagesFillTheScreenAndASwipeToTheLeftShowsTheNextWeek() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DaysPageView week = page(activity, R.id.viewweek);
        View pager = (View) week.getParent().getParent();
        // Each page is as wide as the pager, which starts scrolled by one width to show the middle
        // page.
        assertEquals(pager.getWidth(), week.getWidth());
        assertEquals(pager.getWidth(), pager.getScrollX());
        Date start = week.getStartDate();
        // A leftward drag of 280 px over five events 10 ms apart: the first is a down, the last an
        // up, the rest moves.
        float[] xs = {300, 250, 150, 50, 20};
        for (int i = 0; i < xs.length; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xs[i], 100, 0));
        }
        // The same `DaysPageView` object now starts seven days later.
        assertEquals(data.addDays(7, start), week.getStartDate());
    }

    /** The device's geocoding service: it knows one place. */
    @Implements(Geocoder.class)
    public static class OnePlaceGeocoder {
        @Implementation
        protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
            Address address = new Address(Locale.US);
            address.setLatitude(52.5);
            address.setLongitude(name.equals("Room 1") ? 13.3 : 13.4);
            listener.onGeocode(name.equals("Nowhere") ? new ArrayList<>() : Arrays.asList(address));
        }
    }

    @Test
    @Config(shadows = OnePlaceGeocoder.class)
    public void theDayMapMarksTheEventsWhoseLocationIsFound() {
        // The Work calendar is found through Standup's calendar pk, since `storeEvents` keeps no
        // reference to it.
        Calendar work = data.getCalendarByPk(db.query(Event.class, "title=?", "Standup").get(0).getFkCalendar());
        // A call without a location, which must get no marker.
        store(work, "Call", at(today, 15), at(today, 16), false);
        for (String location : new String[]{"Cafe Blau", "Nowhere"}) {
            // The title doubles as the location, one place found and one not.
            Event event = store(work, location, at(today, 12), at(today, 13), false);
            event.setLocation(location);
            data.storeEvent(event, false, false, true, false);
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.mapofday);
        Activity map = Robolectric.buildActivity(MapOfDayActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap[] shown = new GoogleMap[1];
        ((MapView) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0)).getMapAsync(m -> shown[0] = m);
        // Standup in Room 1 and Cafe Blau; not the call without a place, nor the place not found.
        assertEquals(2, shown[0].markers.size());
        LatLngBounds camera = shown[0].camera.bounds;
        // The camera spans both markers: west at Room 1's 13.3, east at Cafe Blau's 13.4, within
        // 0.001.
        assertEquals(13.3, camera.west, 0.001);
        assertEquals(13.4, camera.east, 0.001);
    }
}
