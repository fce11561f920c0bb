// PLACEHOLDER (sync branch only): lets app.sync.RunSyncTask compile. EvernoteSync is missing from
// the app's sources and no part writes it yet. Delete on merge.
package com.prilelia.android.controller;

import android.content.Context;

import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.thrift.TException;
import com.prilelia.android.foundation.AuthenticationException;
import com.prilelia.android.model.Account;
import com.prilelia.android.persistency.CalendarData;

public class EvernoteSync {
    public static class Options {
    }

    public static void sync(Context context, CalendarData data, Account account, boolean secondPass, Options options) throws TException, EDAMUserException, EDAMSystemException, AuthenticationException {
        throw new UnsupportedOperationException("Evernote sync is not in this build");
    }

    public static void resetAccount(Context context, CalendarData data, Account account) {
    }
}
