// PLACEHOLDER (sync branch only): lets app.sync.RunSyncTask compile. CalDavSync, the wrapper over
// app.caldav.CalDavClient that RunSyncTask builds for CalDAV accounts, is missing and CalDavClient
// is not in this branch's build (the "caldav" part). Delete on merge.
package com.prilelia.android.controller;

import android.content.Context;

import com.prilelia.android.model.Account;
import com.prilelia.android.model.TasksAccount;
import com.prilelia.android.persistency.CalendarData;

import sync.SyncProgressView;

public class CalDavSync {
    public CalDavSync(String username, String password, String url, TasksAccount.Scope scope, boolean trustAll, CalendarData data, int depth, Account account, Context context) {
    }

    public void sync(SyncProgressView progress) throws Exception {
        throw new UnsupportedOperationException("CalDAV sync is not in this build");
    }
}
