/*
 * Offers static helpers that share one main-thread Handler. runOnUiThread runs a task at once or
 * posts it, and reportError logs the error, then shows a toast through runOnUiThread.
 */
package events;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.prilelia.android.foundation.DebugLog;

/**
 * Hands work from background threads to the main thread.
 */
public class EventDispatcher {

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** Runs the task on the main thread: at once when called there, else posted to it. */
	public static void runOnUiThread(Runnable task) {
		// On the main thread the task finishes before this returns; from other threads it runs
		// later, in the order of posting.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			mainHandler.post(task);
		}
	}

	/** Logs the error and shows its message to the user. */
	public static void reportError(final Context context, final Exception e) {
		DebugLog.logException(e);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// String.valueOf turns a null message into the text "null" instead of failing.
				Toast.makeText(context, String.valueOf(e.getLocalizedMessage()), Toast.LENGTH_LONG).show();
			}
		});
	}
}
