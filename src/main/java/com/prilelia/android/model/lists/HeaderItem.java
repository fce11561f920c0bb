/*
 * A header row that may carry a click listener for a menu button.
 */
package com.prilelia.android.model.lists;

import android.content.Context;
import android.view.View;

/** A section header of the detail list; an optional listener serves its menu button. */
public class HeaderItem extends DetailItem {

    private final View.OnClickListener listener;

    public HeaderItem(String text, Context context) {
        // Passes a null listener, so getListener returns null for this header.
        this(text, null, context);
    }

    public HeaderItem(String text, View.OnClickListener listener, Context context) {
        super(text);
        this.listener = listener;
    }

    /**
     * May be null, so callers have to check before using it.
     */
    public View.OnClickListener getListener() {
        return listener;
    }
}
