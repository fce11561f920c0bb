/*
 * A conference row whose intent is set after construction rather than built in getIntent.
 */
package com.prilelia.android.model.lists;

import android.content.Intent;

/** A line of a video conference; with an intent, a click opens it. */
public class ConferenceItem extends DetailItem {

    private int width;

    public ConferenceItem(String text) {
        super(text);
    }

    /** Width of the row's icon, in pixels. */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setIntent(Intent intent) {
        // Writes DetailItem's protected intent field, which getIntent returns and onEntryClick
        // then starts.
        this.intent = intent;
    }
}
