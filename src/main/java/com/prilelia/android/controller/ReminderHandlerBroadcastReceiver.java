/*
 * One receiver both plans and fires reminders. Each run walks every stored Reminder and expands
 * its event into occurrence starts through occurrenceStarts, turning each start into a reminder
 * time. Future times feed the earliest next; on the reminder action, due times of occurrences that
 * have not ended go to show. The run ends by setting or cancelling one alarm that fires this
 * receiver again at next, carrying that time. show records each notification in ReminderLog, which
 * keeps later runs from repeating it.
 */
package com.prilelia.android.controller;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import com.prilelia.android.foundation.ChannelUtils;
import com.prilelia.android.model.Account;
import com.prilelia.android.model.AppUtils;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.DownloadConfig;
import com.prilelia.android.model.Event;
import com.prilelia.android.model.ParsedRecurrence;
import com.prilelia.android.model.Reminder;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.android.persistency.ReminderLog;
import com.prilelia.androidtrial.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.http.HttpClientFactory;
import ics.IcsEventParser;

/**
 * The reminders of the stored events. PRILELIA_SCHEDULE_NEXT_REMINDER sets one alarm at the next
 * reminder time; PRILELIA_REMINDER ("time": when it was issued) shows each reminder due by then
 * whose event has not ended and that was not shown before, logs it, and schedules the next.
 */
public class ReminderHandlerBroadcastReceiver extends BroadcastReceiver {
    private static final String ACTION_REMINDER = "com.prilelia.androidtrial.PRILELIA_REMINDER";

    @Override
    public void onReceive(Context context, Intent intent) {
        CalendarData data = BackgroundSync.getCalendarData(context);
        // In an alarm run this is the time the alarm was set for, so reminders after it count as
        // future even when the alarm arrives late, and they set the next alarm.
        long now = intent.getLongExtra("time", System.currentTimeMillis());
        // Stays Long.MAX_VALUE when no reminder lies ahead, which cancels the alarm below.
        long next = Long.MAX_VALUE;
        for (Reminder reminder : DatabaseHelper.getInstance().query(Reminder.class, null)) {
            Event event = data.getEventByPk(reminder.getFkEvent());
            if (event == null || event.isDeleted() || event.getStartTime() == null) {
                continue;
            }
            // Without an end time the length is 0, so an occurrence counts as running only up to
            // its start.
            long length = event.getEndTime() == null ? 0 : event.getEndTime().getTime() - event.getStartTime().getTime();
            for (long start : occurrenceStarts(event, data, now)) {
                // An absolute time is the same for every occurrence; otherwise it lies minutes
                // before the start: 15 minutes before 10:00 gives 9:45, the start minus 900000 ms.
                long time = reminder.getAbsoluteTime() != null ? reminder.getAbsoluteTime().getTime() : start - reminder.getMinutes() * 60000L;
                if (time > now) {
                    next = Math.min(next, time);
                } else if (ACTION_REMINDER.equals(intent.getAction()) && start + length >= now) {
                    show(context, data, event, start, time);
                }
            }
        }
        Intent alarm = new Intent(ACTION_REMINDER).setClass(context, ReminderHandlerBroadcastReceiver.class).putExtra("time", next);
        // The same request code and intent give the same PendingIntent each run, and
        // FLAG_UPDATE_CURRENT replaces its "time" extra, so at most one alarm is pending and
        // cancel finds it.
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (next == Long.MAX_VALUE) {
            alarmManager.cancel(operation);
        } else {
            // set lets the system deliver the alarm later than next; the run still judges what is
            // due by next, carried in the extra.
            alarmManager.set(AlarmManager.RTC_WAKEUP, next, operation);
        }
    }

    /**
     * The event's start; for a recurring one, the starts of its occurrences from yesterday for a
     * year, less those that an exception replaces.
     */
    private static List<Long> occurrenceStarts(Event event, CalendarData data, long now) {
        List<Long> starts = new ArrayList<>();
        if (!event.isRecurring()) {
            starts.add(event.getStartTime().getTime());
            return starts;
        }
        ParsedRecurrence rule;
        try {
            rule = data.parseRecurrence(event);
        } catch (ParseException e) {
            // An unparsable rule yields no starts, so the event gets no reminders.
            return starts;
        }
        Set<Date> replaced = new HashSet<>();
        for (Event exception : DatabaseHelper.getInstance().query(Event.class, "fkOrigEvent=?", String.valueOf(event.getPk()))) {
            replaced.add(exception.getOrigStartTime());
        }
        // Starting a day back keeps an occurrence from yesterday that is still running within
        // reach.
        java.util.Calendar day = data.toJavaCalendar(data.addDays(-1, new Date(now)));
        java.util.Calendar occurrence = data.toJavaCalendar(event.getStartTime());
        // 367 days: yesterday, today and the 365 after them.
        for (int i = 0; i < 367; i++, day.add(java.util.Calendar.DAY_OF_MONTH, 1)) {
            if (data.matchesRecurrence(day.getTime(), event.getStartTime(), rule)) {
                // Only the date is replaced, so every occurrence keeps the event's time of day: a
                // series at 09:30 gives 09:30 on each matching day.
                occurrence.set(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
                // Date equality compares milliseconds, so an exception hides an occurrence only
                // when its original start is exactly that instant.
                if (!replaced.contains(occurrence.getTime())) {
                    starts.add(occurrence.getTimeInMillis());
                }
            }
        }
        return starts;
    }

    /** Shows the event's reminder of time for its occurrence at start, unless the log has it. */
    private static void show(Context context, CalendarData data, Event event, long start, long time) {
        // The message and the reminder time together form the log key, so each reminder time of an
        // event is shown once.
        String message = "Reminder of event " + event.getPk();
        Date date = new Date(time);
        if (!DatabaseHelper.getInstance().query(ReminderLog.class, "message=? AND date=?", message, DatabaseHelper.formatDate(date)).isEmpty()) {
            return;
        }
        DateFormat format = event.isAllday() ? DateFormat.getDateInstance(DateFormat.SHORT, data.getLocale()) : data.getDateFormat();
        format.setTimeZone(data.getTimeZone());
        String when = format.format(new Date(start));
        // The notification id is the event's pk, so a later reminder of the same event replaces
        // one still shown.
        NotificationCompat.Builder builder = ChannelUtils.createNotificationBuilder(context, ChannelUtils.Channel.GENERAL)
                .setSmallIcon(AppUtils.getIconType(context.getPackageManager(), context) == 1 ? R.drawable.icon : R.drawable.icon2)
                .setContentTitle(event.getDisplayTitle(data))
                .setContentText(event.getLocation() == null || event.getLocation().isEmpty() ? when : when + ", " + event.getLocation());
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(event.getPk(), builder.build());
        DatabaseHelper.getInstance().save(new ReminderLog(ReminderLog.Type.EVENT, true, message, date));
    }

    /**
     * Downloads a webcal account's iCalendar file (webcal: is http:, webcals: https:) into the
     * account's calendar, made on the first update and named as the file (X-WR-CALNAME) or the
     * account is: afterwards the calendar holds the events the file holds (read-only, so none is
     * marked for upload).
     */
    public static void updateWebcal(Context context, CalendarData data, Account account, Calendar.SyncSource source) throws IOException {
        // The download comes first, so a failed download leaves the stored events as they were.
        String ics = HttpClientFactory.fetchString(account.getUrl().replaceFirst("^webcal(s?):", "http$1:"), null);
        List<Calendar> calendars = data.getCalendarList(account);
        Calendar calendar;
        if (calendars.isEmpty()) {
            calendar = new Calendar();
            calendar.setIdurl(account.getUrl());
            // Multiline mode finds the property at the start of any line, whether parameters or
            // the value follow its name.
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("(?m)^X-WR-CALNAME[;:].*").matcher(ics);
            calendar.setName(name.find() ? new com.prilelia.android.persistency.IcsProperty(name.group()).getValueText() : account.getDisplayName());
            calendar.setFkAccount(account.getPk());
            calendar.setCalendarType(Calendar.CalendarType.WEBCAL);
            calendar.setAccesslevel(Calendar.AccessLevel.READ);
            calendar.setDownloadconfig(DownloadConfig.DOWNLOAD_VISIBLE);
            DatabaseHelper.getInstance().save(calendar);
            data.reloadCalendars();
        } else {
            calendar = calendars.get(0);
        }
        // The parser reads a DocumentFile, so the text goes through a temporary file in the cache,
        // which finally removes even when parsing fails.
        File file = File.createTempFile("webcal", ".ics", context.getCacheDir());
        try {
            Files.write(file.toPath(), ics.getBytes(StandardCharsets.UTF_8));
            data.deleteEventsOfCalendar(calendar);
            new IcsEventParser(DocumentFile.fromFile(file), calendar, data, context, null, false, false).parse(null);
        } finally {
            file.delete();
        }
    }
}
