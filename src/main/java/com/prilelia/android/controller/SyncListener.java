/*
 * Callbacks that a sync calls as it goes: progress texts, account and calendar steps, event
 * changes and errors, and finally onFinished. onListSyncStarted has an empty default, so
 * implementers may ignore it.
 */
package com.prilelia.android.controller;

import com.prilelia.android.model.Account;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.Event;
import com.prilelia.android.model.EventChange;
import com.prilelia.android.model.TasksAccount;

import java.util.List;

/**
 * Hears how a sync goes.
 */
public interface SyncListener {

    /**
     * showProgress, onStarted, onProgress and onProgressText each take only a text.
     */
    void showProgress(String text);

    /**
     * Tasks syncs report a TasksAccount here, while the calendar callbacks take an Account.
     */
    void onAccountSyncStarted(TasksAccount account);

    void onSyncError(Exception e);

    void onStarted(String text);

    void onProgress(String text);

    void onProgressText(String text);

    void onCalendarsLoaded(List<Calendar> calendarList, Account account);

    void onCalendarLoaded(Calendar calendar);

    void onEventChanged(Event event, EventChange change);

    void onAccountError(Account account);

    /** The sync ended: result is the text to show, failed with the exception that ended it. */
    void onFinished(boolean anySynced, String result, boolean failed, Exception exception, boolean fullSync, Object tag);

    /** A sync that loads list by list starts on this list. */
    default void onListSyncStarted(com.prilelia.android.model.googleTasks.GTasksList list) {
    }
}
