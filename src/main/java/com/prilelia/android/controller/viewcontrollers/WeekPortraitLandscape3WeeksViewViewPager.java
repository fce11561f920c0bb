/*
 * Specialises the landscape pager for the week view: it uses WeekDaysPageView pages and reads
 * week-specific preferences, each falling back to the matching landscape preference when unset.
 * getDaysPerWeek and advanceCalendar are overridden, so the inherited day-count and stepping logic
 * follows these week settings.
 */
package com.prilelia.android.controller.viewcontrollers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.prilelia.android.persistency.Preferences;
import com.prilelia.android.view.ScrollListener;

import java.util.Calendar;

/**
 * Pager for the week view in landscape with three pages.
 */
public class WeekPortraitLandscape3WeeksViewViewPager extends Landscape3WeeksViewViewPager {

	public WeekPortraitLandscape3WeeksViewViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static int getWeekViewDaysPerWeek() {
		Integer oldweekcount = Preferences.getInteger("landdays", 1);
		// "weeklanddays" defaults to the stored "landdays" value, so both views share one setting
		// until the week one is saved; the same shifted mapping to day counts applies.
		int count = Preferences.getInteger("weeklanddays", oldweekcount) + 1;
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

	@Override
	protected int getDaysPerWeek() {
		return getWeekViewDaysPerWeek();
	}
	
	@Override
	protected void advanceCalendar(Calendar c, int pages) {
		int stepSize = getDaysPerWeek();
		// Each week key falls back to the general landscape key, which falls back to the same
		// defaults as the parent.
		boolean fromcurrent = Preferences.getBoolean("weeklanddayfromcurrent", Preferences.getBoolean("landscapedaycurrentday", false));
		boolean skipweeks = Preferences.getBoolean("weeklandscapedayskipweekends", Preferences.getBoolean("landscapedayskipweekends", true));
		if (stepSize == 5 && !fromcurrent && skipweeks) {
			// increase stepsize if only work days are a week
			stepSize = 7;
		}
		// Computed here instead of through the inherited getStepSize, which reads only the
		// landscape keys.
		c.add(Calendar.DAY_OF_MONTH, pages * stepSize);
	}
	
	@Override
	protected DaysPageView createPage(Context context, AttributeSet attrs) {
		// Sync timed view of views
		DaysPageView page = new WeekDaysPageView(context, attrs, this);
		// The snap-in key is shared with the landscape view, and the listener keeps all three
		// pages at one vertical offset, as in the parent.
		if (!Preferences.getBoolean("landscapedaysnapin", true)) {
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

}
