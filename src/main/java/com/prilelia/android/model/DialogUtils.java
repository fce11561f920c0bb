/*
 * Shows a message in a dialog whose single OK button has no listener, so callers get no callback.
 */
package com.prilelia.android.model;

import android.content.Context;

import com.prilelia.androidtrial.R;

/** Small dialogs. */
public class DialogUtils {
    public static void showMessage(Context context, String message) {
        new AlertDialogBuilder(context).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }
}
