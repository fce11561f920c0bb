/*
 * Writes to Logcat under one tag. String.valueOf turns a null message into the text "null" instead
 * of failing.
 */
package com.prilelia.android.foundation;

import android.util.Log;

/**
 * The app's debug log: messages and exceptions of the sync and network code go to the Android log.
 */
public class DebugLog {

	private static final String TAG = "PrileLia";

	public static void log(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void logException(Throwable e) {
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
}
