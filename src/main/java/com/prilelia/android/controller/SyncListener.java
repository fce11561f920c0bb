package com.prilelia.android.controller;

import com.prilelia.android.model.TasksAccount;

/**
 * Hears how a sync goes.
 */
public interface SyncListener {

    void showProgress(String text);

    void onAccountSyncStarted(TasksAccount account);

    void onSyncError(Exception e);

    /** A sync that loads list by list starts on this list. */
    default void onListSyncStarted(com.prilelia.android.model.googleTasks.GTasksList list) {
    }
}
