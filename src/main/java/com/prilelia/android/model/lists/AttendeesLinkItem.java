/*
 * A detail row that forwards its click to the listener it was given.
 */
package com.prilelia.android.model.lists;

import android.app.Activity;
import android.view.View;

/** The link that opens the attendee editor. */
public class AttendeesLinkItem extends DetailItem {

    private final View.OnClickListener listener;

    public AttendeesLinkItem(String text, View.OnClickListener listener) {
        super(text);
        this.listener = listener;
    }

    @Override
    public void onClick(Activity activity, int position) {
        // The listener receives null instead of a view, so it must not rely on its argument.
        listener.onClick(null);
    }
}
