/*
 * Checks how reminders of stored events become alarms and notifications along three paths: a sync
 * run against a LocalSyncServer, a broadcast sent straight to ReminderHandlerBroadcastReceiver,
 * and a push message handled by MyFirebaseMessagingService. Every test shares the application
 * context and the CalendarData from BackgroundSync. clearStore runs both before and after each
 * test, emptying the reminder-related tables and every tasks account so each test starts empty.
 * The alarms and notifications helpers idle the main looper first, so work that receivers queued
 * has run, and then read the shadow AlarmManager and NotificationManager.
 */
package com.prilelia.android.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.prilelia.android.MyFirebaseMessagingService;
import com.prilelia.android.controller.AutoSyncHandlerBroadcastReceiver.SyncReason;
import com.prilelia.android.model.Account;
import com.prilelia.android.model.Event;
import com.prilelia.android.model.Reminder;
import com.prilelia.android.model.TasksAccount;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.sync.RunSyncTask;
import localsync.LocalSyncServer;

/** Reminders of stored events: the alarm a sync leaves, and the notifications it and a push show. */
@RunWith(RobolectricTestRunner.class)
public class ReminderHandlerBroadcastReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same CalendarData the app code reaches through BackgroundSync, so reloadData is needed
     * after raw SQL to bring its cached view in line with the tables.
     */
    private final CalendarData data = BackgroundSync.getCalendarData(context);
    /**
     * 7,200,000 ms is two hours; JUnit builds a new instance for each test method, so each test
     * gets its own base time.
     */
    private final long inTwoHours = System.currentTimeMillis() + 7200000;

    @Before
    @After
    public void clearStore() {
        // The store outlives a test.
        for (String table : new String[] {"Account", "Calendar", "Event", "Reminder", "ReminderLog"}) {
            DatabaseHelper.getInstance().executeSql("DELETE FROM " + table, null);
        }
        // Reloads right after the raw deletes so the cached calendar data no longer holds deleted
        // rows.
        data.reloadData();
        // Loops over a copy because deleteAccount changes the list the controller returns.
        for (TasksAccount old : new ArrayList<>(data.getTasksController().getAccounts())) {
            data.getTasksController().deleteAccount(old);
        }
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private List<Notification> notifications() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Saves an event of one hour starting at start, with a single reminder given in minutes before
     * the start.
     */
    private void store(String title, long start, int minutes) {
        Event event = new Event();
        event.setTitle(title);
        event.setStartTime(new Date(start));
        event.setEndTime(new Date(start + 3600000));
        Reminder reminder = new Reminder();
        reminder.setMinutes(minutes);
        event.addReminder(reminder, context, data);
        DatabaseHelper.getInstance().saveEvent(event);
    }

    @Test
    public void syncSetsAlarmAtEarliestReminderWhichShowsItAndSetsTheNext() throws Exception {
        LocalSyncServer server = new LocalSyncServer();
        try {
            // A sync run of a calendar account alone, with no tasks account, reschedules the reminders.
            String url = server.start();
            // The account row is written directly with the server's url, and key1 as the password
            // that the user added next is created under.
            DatabaseHelper.getInstance().executeSql("INSERT INTO Account (accountType, url, password, visible) VALUES (?, ?, ?, 1)",
                    Arrays.asList(Account.AccountType.LOCAL_SYNC.ordinal(), url, "key1"));
            server.addUser("key1");
            server.addCalendar("key1", "work", "Work");
            // Dentist has reminders 60 and 15 minutes ahead and Lunch one 30 minutes ahead of an
            // hour later. That puts the earliest at inTwoHours - 3600000, then Dentist's second at
            // inTwoHours - 900000, then Lunch's at inTwoHours + 1800000.
            server.putEvent("key1", "work", "{\"title\":\"Dentist\",\"location\":\"Main St\",\"startTime\":" + inTwoHours + ",\"reminders\":[15,60]}");
            server.putEvent("key1", "work", "{\"title\":\"Lunch\",\"startTime\":" + (inTwoHours + 3600000) + ",\"reminders\":[30]}");
            // Reloads so the sync run sees the inserted account.
            data.reloadData();
            new RunSyncTask(context, new CalendarRemover(), data, false, null, null, null, false,
                    context.getContentResolver(), null, SyncReason.SYNC_MANUAL, null).doInBackground();
        } finally {
            // Stopped in finally so the server ends even if the sync throws; the checks below read
            // only local alarms and notifications.
            server.stop();
        }
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        assertEquals(inTwoHours - 3600000, alarm.triggerAtTime);

        // Firing the alarm's PendingIntent shows the Dentist reminder and schedules the next one.
        // That leaves one alarm, Dentist's 15-minute reminder, which is earlier than Lunch's.
        alarm.operation.send();
        Notification shown = notifications().get(0);
        assertEquals("Dentist", shown.extras.getString(Notification.EXTRA_TITLE));
        // The text ends with the event's location after a comma.
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(", Main St"));
        assertEquals(1, alarms().size());
        assertEquals(inTwoHours - 900000, alarms().get(0).triggerAtTime);
    }

    @Test
    public void reminderShowsTheStartOnceAndOnlyTheDateOfAnAllDayEvent() {
        // Five minutes ahead (300000 ms), so its 15-minute reminder is already due.
        long start = System.currentTimeMillis() + 300000;
        Date tomorrow = data.addDays(1, data.normalizeDate(new Date()));
        store("Call Anna", start, 15);
        // 1440 minutes is one day, so the all-day event's reminder falls a day before tomorrow's
        // date.
        store("Holiday", tomorrow.getTime(), 1440);
        // The all-day flag is set by SQL after saving because store offers no way to set it.
        DatabaseHelper.getInstance().executeSql("UPDATE Event SET allday=1 WHERE title=?", Arrays.asList("Holiday"));
        // An explicit class makes this receiver the only target of the broadcast.
        context.sendBroadcast(new Intent("com.prilelia.androidtrial.PRILELIA_REMINDER").setClass(context, ReminderHandlerBroadcastReceiver.class));
        List<String> texts = new ArrayList<>();
        for (Notification shown : notifications()) {
            texts.add(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        // Compared as sets because the order of the notifications is not fixed here. The timed
        // event shows its start in the app's date format, while the all-day event shows only the
        // short date.
        assertEquals(Set.of(data.getDateFormat().format(new Date(start)), DateFormat.getDateInstance(DateFormat.SHORT).format(tomorrow)), new HashSet<>(texts));
    }

    @Test
    public void eventWithoutRemindersSchedulesNothing() {
        // Has no reminder and no title, only a start two hours ahead.
        Event event = new Event();
        event.setStartTime(new Date(inTwoHours));
        DatabaseHelper.getInstance().saveEvent(event);
        // The schedule action, unlike the reminder action, should only set an alarm, and no
        // reminder exists to set one for.
        context.sendBroadcast(new Intent("com.prilelia.androidtrial.PRILELIA_SCHEDULE_NEXT_REMINDER").setClass(context, ReminderHandlerBroadcastReceiver.class));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void pushReminderShowsDueRemindersOfEventsNotEndedOnce() {
        store("Call Anna", System.currentTimeMillis() + 300000, 15);
        // Started a day ago and lasted an hour, so it has ended and its long-past reminder is not
        // shown.
        store("Yesterday's call", System.currentTimeMillis() - 86400000, 15);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("to").addData("action", "reminder").build());
        assertEquals(1, notifications().size());
        assertEquals("Call Anna", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Even with the first notification cancelled, a second push shows nothing, because the
        // reminder was already shown once.
        service.onMessageReceived(new RemoteMessage.Builder("to").addData("action", "reminder").build());
        assertTrue(notifications().isEmpty());
    }
}
