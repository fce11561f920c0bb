package com.prilelia.android.controller.viewcontrollers;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.prilelia.android.view.DisplayedEvent;
import com.prilelia.android.view.EventSelectedListener;
import com.prilelia.android.view.EventView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** One page of a pager: a number of days from a start date, with their hours in a TimedView. */
public class DaysPageView extends LinearLayout {

    private final TimedView timedview;
    private final List<DisplayedEvent> events = new ArrayList<>();
    private EventSelectedListener eventSelectedListener;
    private int days;
    private Date startDate;

    public DaysPageView(Context context, AttributeSet attrs, Paging3ViewsViewPager<?> pager) {
        super(context, attrs);
        setOrientation(VERTICAL);
        timedview = new TimedView(context, attrs);
        addView(timedview);
    }

    public TimedView getTimedview() {
        return timedview;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public int getDays() {
        return days;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setEventSelectedListener(EventSelectedListener listener) {
        this.eventSelectedListener = listener;
    }

    /** The event drawn at x/y (page coordinates), or null. */
    public DisplayedEvent findEventAt(float x, float y) {
        for (DisplayedEvent event : events) {
            if (event.bounds.contains(x, y + timedview.getMyScrollY())) {
                return event;
            }
        }
        return null;
    }

    /** A view of the event to drag, placed at position. */
    public EventView getEventViewAt(DisplayedEvent event, Point position) {
        EventView view = new EventView(getContext(), event);
        view.setX(position.x);
        view.setY(position.y);
        return view;
    }
}
