/*
 * Forwards each scroll of this ScrollView to one optional listener, after the platform has handled
 * the scroll, and passes the view itself so one listener can tell several views apart.
 */
package com.prilelia.android.controller.viewcontrollers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.prilelia.android.view.ScrollListener;

/** The scrolling hours part of a days page; tells its listener when it scrolled. */
public class TimedView extends ScrollView {

    private ScrollListener scrollListener;

    public TimedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public int getMyScrollY() {
        return getScrollY();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // l and t are the new horizontal and vertical offsets, and oldl and oldt are the
            // previous ones.
            scrollListener.onScroll(this, l, t, oldl, oldt);
        }
    }
}
