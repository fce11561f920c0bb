/*
 * Reads the icon-type setting from Preferences and shows exceptions in a themed one-button dialog.
 */
package com.prilelia.android.model;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.prilelia.android.persistency.Preferences;

/** The app's own settings about itself, and its error dialog. */
public class AppUtils {

    /** Which launcher icon the app shows: 1 or 2 (setting "icontype", default 1). */
    public static int getIconType(PackageManager packageManager, Context context) {
        return Preferences.getInt("icontype", 1);
    }

    /** Shows the exception's message in a dialog. */
    public static void showError(Activity activity, Exception e) {
        // The OK button has no listener, so it only dismisses the dialog. The message is the
        // exception's localized text.
        new AlertDialogBuilder(activity).setMessage(e.getLocalizedMessage()).setPositiveButton(android.R.string.ok, null).show();
    }
}
