/*
 * Keeps a Context and, once initDatabase runs, the CalendarData from BackgroundSync. database
 * stays null until then, so subclasses must call initDatabase before using it.
 */
package com.prilelia.android.controller;

import android.content.Context;

import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;

public class SyncSetupBase {

	protected CalendarData database;
	protected Context context;
	
	public SyncSetupBase(Context context) {
		this.context = context;
	}
	
	public void initDatabase() {
		// The migration runs before the calendar data is fetched, so the data is read only after
		// the migration call returns.
		DatabaseHelper.migrateDatabase(context, "gca.sqlite", "prilelia.sqlite", context.getContentResolver(), false, null);
		database = BackgroundSync.getCalendarData(context);
	}

	protected void performSync() {
		throw null;
	}

}
