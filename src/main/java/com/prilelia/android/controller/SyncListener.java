package com.prilelia.android.controller;

import com.prilelia.android.model.TasksAccount;

/**
 * Hears how a sync goes.
 */
public interface SyncListener {

    void showProgress(String text);

    void onAccountSyncStarted(TasksAccount account);

    void onSyncError(Exception e);
}
