/*
 * Gives empty bodies to every SyncListener callback but onFinished, so a subclass implements only
 * that; onListSyncStarted is already empty in the interface.
 */
package com.prilelia.android.controller;

import com.prilelia.android.model.Account;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.Event;
import com.prilelia.android.model.EventChange;
import com.prilelia.android.model.TasksAccount;

import java.util.List;

/**
 * A SyncListener that only hears the end of a sync.
 */
public abstract class SyncCallback implements SyncListener {

    public void showProgress(String text) {
    }

    public void onAccountSyncStarted(TasksAccount account) {
    }

    /**
     * Errors reported here are ignored; a subclass learns of failure through onFinished's failed
     * flag and exception.
     */
    public void onSyncError(Exception e) {
    }

    public void onStarted(String text) {
    }

    public void onProgress(String text) {
    }

    public void onProgressText(String text) {
    }

    public void onCalendarsLoaded(List<Calendar> calendarList, Account account) {
    }

    public void onCalendarLoaded(Calendar calendar) {
    }

    public void onEventChanged(Event event, EventChange change) {
    }

    public void onAccountError(Account account) {
    }
}
