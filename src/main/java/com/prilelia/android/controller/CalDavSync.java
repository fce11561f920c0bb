/*
 * Syncs one CalDAV account's calendars with the server through CalDavClient and stores the results
 * through CalendarData and DatabaseHelper. sync starts from every stored calendar of the account
 * and strikes off each one the server still lists; whatever is left is removed at the end. A
 * calendar new on the server is saved, then read back after reloadCalendars so that it carries its
 * stored pk. For each calendar the order is fixed: pending events go up before syncCalendar
 * downloads, so local edits reach the server first.
 */
package com.prilelia.android.controller;

import android.content.Context;

import com.prilelia.android.model.Account;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.DownloadConfig;
import com.prilelia.android.model.Event;
import com.prilelia.android.model.TasksAccount;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import app.caldav.CalDavClient;
import sync.SyncProgressView;

/**
 * The calendar sync of a CalDAV account: the server's event calendars are the account's calendars
 * (new ones added, those gone removed); each uploads its pending events, then downloads its changes.
 */
public class CalDavSync {
    private final CalDavClient client;
    private final CalendarData data;
    private final int depth;
    private final Account account;
    private final Context context;

    /** The scope is that of a tasks account; a calendar account passes NONE. */
    public CalDavSync(String username, String password, String url, TasksAccount.Scope scope, boolean trustAll, CalendarData data, int depth, Account account, Context context) {
        // The client is always made for the CALDAV account type.
        this.client = new CalDavClient(username, password, url, TasksAccount.AccountType.CALDAV, trustAll, data, context);
        this.data = data;
        this.depth = depth;
        this.account = account;
        this.context = context;
    }

    public void sync(SyncProgressView progress) throws Exception {
        List<Calendar> gone = new ArrayList<Calendar>(data.getCalendarList(account));
        for (CalDavClient.CalendarInfo info : client.getCalendars(depth)) {
            // Looked up by the server's URL, which is stored as the calendar's idurl.
            Calendar calendar = data.getCalendarWithIdurl(info.url, account);
            if (calendar == null) {
                calendar = new Calendar();
                calendar.setIdurl(info.url);
                calendar.setName(info.displayName);
                calendar.setFkAccount(account.getPk());
                calendar.setCalendarType(Calendar.CalendarType.CALDAV);
                calendar.setAccesslevel(Calendar.AccessLevel.OWNER);
                calendar.setDownloadconfig(DownloadConfig.DOWNLOAD_VISIBLE);
                DatabaseHelper.getInstance().save(calendar);
                data.reloadCalendars();
                calendar = data.getCalendarWithIdurl(info.url, account);
            }
            int pk = calendar.getPk();
            // Matched by pk rather than by object, because the calendar read back may be a
            // different instance from the one in gone.
            gone.removeIf(known -> known.getPk() == pk);
            // Only this calendar's events that wait for upload.
            List<Event> pending = DatabaseHelper.getInstance().query(Event.class, "fkCalendar=? AND needsUpload=?", String.valueOf(calendar.getPk()), "1");
            for (Event event : pending) {
                client.saveEvent(event, calendar);
            }
            calendar._newCalDAVSyncToken = info.syncToken;
            client.syncCalendar(calendar, progress);
        }
        // Calendars the server no longer lists lose their events first, then their row.
        for (Calendar calendar : gone) {
            CalendarRemover.removeCalendar(context, data, calendar, false);
            data.deleteCalendar(calendar);
        }
        // Reloaded so that later readers see the added and removed calendars.
        data.reloadCalendars();
    }
}
