/*
 * Passes the app's dialog theme to the platform builder, so every dialog built through it is
 * themed alike.
 */
package com.prilelia.android.model;

import android.app.AlertDialog;
import android.content.Context;

/** An AlertDialog.Builder in the app's dialog theme. */
public class AlertDialogBuilder extends AlertDialog.Builder {
    public AlertDialogBuilder(Context context) {
        super(context, Themes.dialogTheme());
    }
}
