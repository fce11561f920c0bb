/*
 * Keeps exactly three pages in a horizontal row and reuses them instead of creating new ones.
 * setCenterDate reloads all three from one date and scrolls back to the middle page. Subclasses
 * supply the pages, the step between them and the hit tests. When a drag ends, onTouchEvent either
 * moves the centre by one page or snaps back.
 */
package com.prilelia.android.controller.viewcontrollers;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.prilelia.android.controller.BackgroundSync;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.view.DisplayedEvent;
import com.prilelia.android.view.EventView;

import java.util.Calendar;
import java.util.Date;

/**
 * Three pages side by side (previous, current, next), each one page wide; the current page
 * shows the centre date, its neighbours the dates advanceCalendar gives one page before and after.
 * A swipe past half a page moves the centre to the neighbour's date.
 */
public abstract class Paging3ViewsViewPager<T extends DaysPageView> extends HorizontalScrollView implements EventSelectable {

    protected T previousPage;
    protected T currentPage;
    protected T nextPage;

    /**
     * createPage runs inside this constructor, before a subclass's own field initialisers, so it
     * cannot rely on them.
     */
    public Paging3ViewsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout row = new LinearLayout(context);
        previousPage = createPage(context, attrs);
        currentPage = createPage(context, attrs);
        nextPage = createPage(context, attrs);
        row.addView(previousPage);
        row.addView(currentPage);
        row.addView(nextPage);
        addView(row);
    }

    protected abstract T createPage(Context context, AttributeSet attrs);

    /** Moves c by the given number of pages. */
    protected abstract void advanceCalendar(Calendar c, int pages);

    protected abstract boolean isDragDropEnabled();

    protected abstract DisplayedEvent findEventAt(float x, float y);

    protected abstract EventView findEventViewAt(DisplayedEvent event, Point position);

    protected Date adjustDate(Date date) {
        return date;
    }

    public void setCenterDate(Date date) {
        // adjustDate lets a subclass align the date first; by default it returns the date
        // unchanged.
        Calendar c = getCalendarData().toJavaCalendar(adjustDate(date));
        currentPage.setStartDate(c.getTime());
        // One calendar is moved one page back, then two pages forward. With seven-day pages and
        // day 8 in the centre, the previous page starts on day 1 and the next on day 15.
        advanceCalendar(c, -1);
        previousPage.setStartDate(c.getTime());
        advanceCalendar(c, 2);
        nextPage.setStartDate(c.getTime());
        // Scrolling by one page width shows the current page.
        scrollTo(getPageSize(), 0);
    }

    public Date getCenterDate() {
        return currentPage.getStartDate();
    }

    /** Each page is as wide and high as the pager. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (View page : new View[]{previousPage, currentPage, nextPage}) {
            // Every page takes the pager's full size, so the row is three pager widths long.
            page.getLayoutParams().width = MeasureSpec.getSize(widthMeasureSpec);
            page.getLayoutParams().height = MeasureSpec.getSize(heightMeasureSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so the scroll runs after the new layout; scrolling to w shows the middle page.
        post(() -> scrollTo(w, 0));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            int size = getPageSize();
            // With 1000-px pages, a scroll above 1500 moves forward, one below 500 moves back, and
            // anything else snaps to 1000.
            if (getScrollX() > size * 3 / 2) {
                // setCenterDate reloads all three pages and scrolls to the middle, so the new date
                // appears in the centre.
                setCenterDate(nextPage.getStartDate());
            } else if (getScrollX() < size / 2) {
                setCenterDate(previousPage.getStartDate());
            } else {
                scrollTo(size, 0);
            }
        }
        return handled;
    }

    /** The pages snap to whole pages: no fling. */
    @Override
    public void fling(int velocityX) {
    }

    /** Called while an event is dragged at x/y. */
    public void scrollOnDrag(float x, float y) {
    }

    /** Width of one page: the pager's. */
    public int getPageSize() {
        return getWidth();
    }

    /** The page under x (in the pages' row). */
    public T getPageAt(int x) {
        // With 1000-px pages, x from 0 to 999 is the previous page, 1000 to 1999 the current one,
        // and the rest the next. The minimum of 1 keeps a zero-width pager from sending x = 0 to
        // the next page.
        int size = Math.max(1, getPageSize());
        return x < size ? previousPage : x < 2 * size ? currentPage : nextPage;
    }

    public CalendarData getCalendarData() {
        // The store is fetched for each call rather than kept, so pages always read the app's
        // current CalendarData.
        return BackgroundSync.getCalendarData(getContext());
    }
}
