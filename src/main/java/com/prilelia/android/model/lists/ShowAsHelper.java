/*
 * Returns the localised "free" text for transparent events and the "busy" text for every other
 * value, including null.
 */
package com.prilelia.android.model.lists;

import android.content.Context;

import com.prilelia.android.model.Event;
import com.prilelia.android.model.SimpleEvent;
import com.prilelia.androidtrial.R;

/** How the event shows the user's time: busy or free. */
public class ShowAsHelper {
    public static String getShowAsText(Event event, Context context) {
        // Comparing with == is null-safe, so an event with no transparency reads as busy.
        return context.getString(event.getTransparency() == SimpleEvent.Transparency.TRANSPARENT ? R.string.showas_free : R.string.showas_busy);
    }
}
