package com.prilelia.android.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.documentfile.provider.DocumentFile;

import com.prilelia.android.model.Account;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.DownloadConfig;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.android.persistency.ReminderLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import app.http.HttpClientFactory;
import ics.IcsEventParser;

/** Receives the reminder broadcast ("time": when it was issued) and logs it. */
public class ReminderHandlerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DatabaseHelper.getInstance().save(new ReminderLog(ReminderLog.Type.UNKNOWN, false, "Reminder broadcast", new Date(intent.getLongExtra("time", System.currentTimeMillis()))));
    }

    /**
     * Downloads a webcal account's iCalendar file (webcal: is http:, webcals: https:) into the
     * account's calendar, made on the first update and named as the file (X-WR-CALNAME) or the
     * account is: afterwards the calendar holds the events the file holds (read-only, so none is
     * marked for upload).
     */
    public static void updateWebcal(Context context, CalendarData data, Account account, Calendar.SyncSource source) throws IOException {
        String ics = HttpClientFactory.fetchString(account.getUrl().replaceFirst("^webcal(s?):", "http$1:"), null);
        List<Calendar> calendars = data.getCalendarList(account);
        Calendar calendar;
        if (calendars.isEmpty()) {
            calendar = new Calendar();
            calendar.setIdurl(account.getUrl());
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
