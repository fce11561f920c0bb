package com.prilelia.android.controller;

import android.content.ContentResolver;
import android.content.Context;

import com.prilelia.android.foundation.AuthenticationException;
import com.prilelia.android.model.Account;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.persistency.CalendarData;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.sync.CalendarFilter;

/**
 * The calendar sync manager RunSyncTask drives: it holds the listeners of a run and removes
 * calendars from the store. The Google Calendar client it would run is not part of this app's
 * sources, so the Google sync calls fail.
 */
public class CalendarRemover {

	private final List<SyncListener> listeners = new CopyOnWriteArrayList<>();

	public void attachListener(SyncListener listener) {
		listeners.add(listener);
	}

	public void detachListener(SyncListener listener) {
		listeners.remove(listener);
	}

	/** No sync is queued in this manager, so there is nothing to cancel. */
	public void cancelPending() {
	}

	public boolean syncGoogleAccount(Account account, ContentResolver resolver, CalendarFilter filter) throws IOException, AuthenticationException {
		throw new UnsupportedOperationException("Google Calendar sync is not available");
	}

	public void syncCalendars(Account account, Date fromDate, ContentResolver resolver, AutoSyncHandlerBroadcastReceiver.SyncReason reason, CalendarFilter filter) throws IOException, AuthenticationException {
		throw new UnsupportedOperationException("Google Calendar sync is not available");
	}

	/**
	 * Removes the calendar's events from the store; deleteCalendar removes the calendar too.
	 */
	public static void removeCalendar(Context context, CalendarData calendarData, Calendar calendar, boolean deleteCalendar) {
		calendarData.deleteEventsOfCalendar(calendar);
		if (deleteCalendar) {
			calendarData.deleteCalendar(calendar);
		}
		calendarData.notifyDataChanged();
	}
}
