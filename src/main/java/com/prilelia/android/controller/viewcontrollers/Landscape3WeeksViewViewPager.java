/*
 * Pages through days in landscape with three DaysPageView pages (previous, current, next) held by
 * the superclass. Days shown per page and days stepped per page come from preferences, and the two
 * can differ when weekends are skipped. The three pages' vertical time scrolling is kept in step
 * either through a per-page listener (snap-in off) or in onScrollChanged (snap-in on). Event
 * hit-testing converts pager x coordinates into page-local ones, assuming the current page starts
 * at one page width.
 */
package com.prilelia.android.controller.viewcontrollers;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.prilelia.android.foundation.DisplayUtils;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.android.view.DisplayedEvent;
import com.prilelia.android.view.EventSelectedListener;
import com.prilelia.android.view.EventView;
import com.prilelia.android.view.ScrollListener;

import java.util.Calendar;
import java.util.Date;

/**
 * Pager for the landscape view with three pages.
 */
public class Landscape3WeeksViewViewPager extends Paging3ViewsViewPager<DaysPageView> implements EventSelectable{

	public Landscape3WeeksViewViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected EventSelectedListener eventSelectedListener;
	
	public static int getLandscapeDaysPerWeek() {
		// The stored index is shifted by one: stored -1, 0, 2, 3, 4, 5 give 3, 5, 14, 21, 4, 6
		// days, and stored 1 (the default) or any other value gives 7.
		int count = Preferences.getInteger("landdays", 1) + 1;
		switch (count) {
		case 0: return 3;
		case 1: return 5;
		case 3: return 14;
		case 4: return 21;
		case 5: return 4;
		case 6: return 6;
		default: return 7;
		}
	}

	public static int getLandscapeStepSizeDaysPerWeek() {
		int count = getLandscapeDaysPerWeek();
		boolean fromcurrent = Preferences.getBoolean("landscapedaycurrentday", false);
		boolean skipweeks = Preferences.getBoolean("landscapedayskipweekends", true);
		// Example: 5 days, not starting from today, weekends skipped; a page covers Monday to
		// Friday, yet the next page must start the following Monday, so it steps 7.
		if (count == 5 && !fromcurrent && skipweeks) {
			// increase stepsize if only weekdays are a week
			count = 7;
		}
		return count;
	}
	
	/**
	 * @return the number of days the user wants to see in each "week"
	 */
	public int getStepSize() {
		// Uses the overridable getDaysPerWeek, unlike the static variant, so subclasses get their
		// own day count with the same 5-to-7 rule.
		int count = getDaysPerWeek();
		boolean fromcurrent = Preferences.getBoolean("landscapedaycurrentday", false);
		boolean skipweeks = Preferences.getBoolean("landscapedayskipweekends", true);
		if (count == 5 && !fromcurrent && skipweeks) {
			// increase stepsize if only weekdays are a week
			count = 7;
		}
		return count;
	}
	
	protected int getDaysPerWeek() {
		return getLandscapeDaysPerWeek();
	}
	
	@Override
	protected void advanceCalendar(Calendar c, int pages) {
		// A negative pages value moves backwards by the same step.
		c.add(Calendar.DAY_OF_MONTH, pages * getStepSize());
	}
	
	@Override
	protected DaysPageView createPage(Context context, AttributeSet attrs) {
		DaysPageView page = new DaysPageView(context, attrs, this);
		if (!Preferences.getBoolean("landscapedaysnapin", true)) {
			// With snap-in off, every page pushes its vertical offset t to all three; the check
			// skips the scrollTo calls once all three already sit at t.
			page.getTimedview().setScrollListener(new ScrollListener() {
				
				@Override
				public void onScroll(View from, int l, int t, int oldl, int oldt) {
					if (previousPage.getTimedview().getMyScrollY() != t || currentPage.getTimedview().getMyScrollY() != t || 
							nextPage.getTimedview().getMyScrollY() != t) {
						previousPage.getTimedview().scrollTo(previousPage.getScrollX(), t);
						currentPage.getTimedview().scrollTo(currentPage.getScrollX(), t);
						nextPage.getTimedview().scrollTo(nextPage.getScrollX(), t);
					}
				}
			});
		}
		return page;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (Preferences.getBoolean("landscapedaysnapin", true)) {
			// sync the three time-views
			int scrollY = currentPage.getTimedview().getMyScrollY();
			// Offsets by the difference in timed-view tops so rows line up, clamped to 0. Example:
			// previous top 50, current top 80, scrollY 120 gives 90.
			previousPage.getTimedview().scrollTo(previousPage.getScrollX(), Math.max(0, previousPage.getTimedview().getTop() - currentPage.getTimedview().getTop() + scrollY));
			nextPage.getTimedview().scrollTo(nextPage.getScrollX(), Math.max(0, nextPage.getTimedview().getTop() - currentPage.getTimedview().getTop() + scrollY));
		}
	}
	
	@Override
	public void setCenterDate(Date date) {
		// Pages show getDaysPerWeek days, not the step size, so a 5-day page stays 5 days wide
		// while stepping 7.
		int stepSize = getDaysPerWeek();
		previousPage.setDays(stepSize);
		currentPage.setDays(stepSize);
		nextPage.setDays(stepSize);
		super.setCenterDate(date);
		if (!Preferences.getBoolean("landscapedaysnapin", true)) {
			// Offset one page width puts the current page in view, matching the layout findEventAt
			// assumes.
			scrollTo(getPageSize(), 0);
		}
	}
	
	@Override
	public void setEventSelectedListener(EventSelectedListener listener) {
		this.eventSelectedListener = listener;
		previousPage.setEventSelectedListener(listener);
		currentPage.setEventSelectedListener(listener);
		nextPage.setEventSelectedListener(listener);
	}
	
	@Override
	public EventSelectedListener getEventSelectedListener() {
		return eventSelectedListener;
	}
	
	@Override
	protected boolean isDragDropEnabled() {
		return Preferences.getBoolean("landdragdrop", true);
	}
	
	@Override
	protected DisplayedEvent findEventAt(float x, float y) {
		// Converts x to current-page coordinates. Example: page size 1000, scroll 1300, x 800
		// gives 1100, which is past a 1000-wide current page, so the next page is hit at x 100.
		x += getScrollX() - getPageSize();
		if (x >= 0 && x <= currentPage.getWidth()) {
			return currentPage.findEventAt(x, y);
		} else if (x < 0) {
			return previousPage.findEventAt(x + getPageSize(), y);
		} else {
			return nextPage.findEventAt(x - getPageSize(), y);
		}
	}
	
	@Override
	protected EventView findEventViewAt(DisplayedEvent event, Point position) {
		int x = getScrollX() + position.x;
		DaysPageView page = getPageAt(x);
		// The caller's Point is changed in place to page-local coordinates, and the pager then
		// scrolls to show that page.
		position.offset(getScrollX()-page.getLeft(), 0);
		EventView v = page.getEventViewAt(event, position);
		scrollTo(page.getLeft(), 0);
		return v;
	}
	
	@Override
	protected Date adjustDate(Date date) {
		return getCalendarData().normalizeDate(date);
	}

	@Override
	public void scrollOnDrag(float x, float y) {
		super.scrollOnDrag(x, y);

		int indexX = (int) (getScrollX() + x);
		DaysPageView view = getPageAt(indexX);
		TimedView timedview = view.getTimedview();
		float density = DisplayUtils.getDensity(getContext());

		int scrollY = timedview.getMyScrollY();
		float soffset = 40f;
		
		if (y < (view.getTop() + timedview.getTop() + soffset * density)) {
			// Scroll timeview up
			int distance =(int) (view.getTop() + timedview.getTop() + soffset * density - y);
			// Example: density 2, view top 0, timed-view top 100, y 150 gives a threshold of 180
			// and a distance of 30, so scrollY drops by 10; integer division truncates toward
			// zero.
			scrollY += -distance / 3;
		}
		else if (y > (view.getBottom() - soffset * density)) {
			// Scroll timeview down
			int distance =(int) (view.getBottom() - soffset * density - y);
			// Near the bottom distance is negative, e.g. bottom 1000, density 2, y 990 gives -70
			// and scrolls down by 23.
			scrollY += -distance / 3;
		}
		
		// The new offset is not clamped here; all three pages receive the same value.
		this.previousPage.getTimedview().scrollTo(this.previousPage.getScrollX(), scrollY);
		this.currentPage.getTimedview().scrollTo(this.currentPage.getScrollX(), scrollY);
		this.nextPage.getTimedview().scrollTo(this.nextPage.getScrollX(), scrollY);
	}

}
