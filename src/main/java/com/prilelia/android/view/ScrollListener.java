/*
 * Receives the view that scrolled, so one listener can serve several views.
 */
package com.prilelia.android.view;

import android.view.View;

/** Told when a view scrolled. */
public interface ScrollListener {
    void onScroll(View from, int l, int t, int oldl, int oldt);
}
