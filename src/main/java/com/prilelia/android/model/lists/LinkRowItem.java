/*
 * A link row whose list-screen click goes to the listener.
 */
package com.prilelia.android.model.lists;

import android.app.Activity;
import android.view.View;

/** A row with a link; a click goes to the listener. */
public class LinkRowItem extends LinkItem {

    private final View.OnClickListener listener;

    public LinkRowItem(String text, String url, View.OnClickListener listener) {
        super(text, url);
        this.listener = listener;
    }

    @Override
    public void onClick(Activity activity, int position) {
        // The listener must be non-null, and it receives a null View, so it must not rely on that
        // argument.
        listener.onClick(null);
    }
}
