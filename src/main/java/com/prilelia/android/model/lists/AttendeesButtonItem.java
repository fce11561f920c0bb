/*
 * The attendee link under a constructor that takes a context; click handling comes from
 * AttendeesLinkItem.
 */
package com.prilelia.android.model.lists;

import android.content.Context;
import android.view.View;

/** The button that opens the attendee editor. */
public class AttendeesButtonItem extends AttendeesLinkItem {
    public AttendeesButtonItem(String text, View.OnClickListener listener, Context context) {
        super(text, listener);
    }
}
