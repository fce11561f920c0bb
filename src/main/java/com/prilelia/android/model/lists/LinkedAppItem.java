/*
 * Starts a named activity of another app and passes it the event's identifier.
 */
package com.prilelia.android.model.lists;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.prilelia.android.model.Event;

/** Opens the app the event was made with, at its activity className. */
public class LinkedAppItem extends DetailItem {

    private final String packageName;
    private final String className;
    private final Event event;

    public LinkedAppItem(String packageName, String className, PackageManager packageManager, Event event) {
        // The row text is the package name.
        super(packageName);
        this.packageName = packageName;
        this.className = className;
        this.event = event;
    }

    /** The app's activity, given the event's identifier. */
    @Override
    public Intent getIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Naming the package and class makes the intent explicit, so only that activity can
        // receive it.
        intent.setClassName(packageName, className);
        // The activity reads the event's identifier under the key "identifier".
        intent.putExtra("identifier", event.getIdentifier());
        return intent;
    }
}
