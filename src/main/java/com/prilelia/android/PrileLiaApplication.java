/*
 * Runs when the process starts, before any activity, service or receiver. It gives Preferences and
 * DatabaseHelper the application context, so later static use needs no Context.
 */
package com.prilelia.android;

import android.app.Application;

import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.android.persistency.Preferences;

/** The app's start: the settings and the store get the app's context. */
public class PrileLiaApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Preferences.init(this);
        DatabaseHelper.init(this);
    }
}
