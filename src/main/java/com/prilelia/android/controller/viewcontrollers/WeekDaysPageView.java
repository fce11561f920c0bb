/*
 * A DaysPageView for the week view, built with the pager that holds it, which adds no behaviour.
 */
package com.prilelia.android.controller.viewcontrollers;

import android.content.Context;
import android.util.AttributeSet;

/** A days page of the week view. */
public class WeekDaysPageView extends DaysPageView {
    public WeekDaysPageView(Context context, AttributeSet attrs, Paging3ViewsViewPager<?> pager) {
        super(context, attrs, pager);
    }
}
