package com.prilelia.android.controller.viewcontrollers;

import android.view.View;

import com.prilelia.android.persistency.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Landscape3WeeksViewViewPagerTest {
    private static final long DAY = 86400000L;

    @Test
    public void daysPerWeekFromTheStoredIndex() {
        assertEquals(7, Landscape3WeeksViewViewPager.getLandscapeDaysPerWeek());
        int[] days = {3, 5, 7, 14, 21, 4, 6, 7};
        for (int index = -1; index < 7; index++) {
            Preferences.setString("landdays", String.valueOf(index));
            assertEquals(days[index + 1], Landscape3WeeksViewViewPager.getLandscapeDaysPerWeek());
        }
        // The week view takes the landscape setting until it has its own.
        Preferences.setString("landdays", "0");
        assertEquals(5, WeekPortraitLandscape3WeeksViewViewPager.getWeekViewDaysPerWeek());
        Preferences.setString("weeklanddays", "2");
        assertEquals(14, WeekPortraitLandscape3WeeksViewViewPager.getWeekViewDaysPerWeek());
    }

    @Test
    public void fiveWorkdaysFromWeekStartStepAWholeWeek() {
        Preferences.setString("timezone", "UTC");
        Preferences.setString("landdays", "0");
        assertEquals(7, Landscape3WeeksViewViewPager.getLandscapeStepSizeDaysPerWeek());
        Preferences.setBoolean("landscapedaycurrentday", true);
        assertEquals(5, Landscape3WeeksViewViewPager.getLandscapeStepSizeDaysPerWeek());

        WeekPortraitLandscape3WeeksViewViewPager pager = new WeekPortraitLandscape3WeeksViewViewPager(RuntimeEnvironment.getApplication(), null);
        Date monday = new Date(1773619200000L);
        pager.setCenterDate(monday);
        // The week view's own setting (unset: the landscape one) decides: from the current day, 5.
        assertEquals(5, pager.currentPage.getDays());
        assertEquals(monday.getTime() + 5 * DAY, pager.nextPage.getStartDate().getTime());
        Preferences.setBoolean("weeklanddayfromcurrent", false);
        pager.setCenterDate(monday);
        assertEquals(monday.getTime() - 7 * DAY, pager.previousPage.getStartDate().getTime());
        assertEquals(monday.getTime() + 7 * DAY, pager.nextPage.getStartDate().getTime());
    }

    @Test
    public void dragNearTheBottomScrollsFasterCloserToTheEdge() {
        Landscape3WeeksViewViewPager pager = new Landscape3WeeksViewViewPager(RuntimeEnvironment.getApplication(), null);
        pager.layout(0, 0, 1000, 1000);
        for (DaysPageView page : new DaysPageView[]{pager.previousPage, pager.currentPage, pager.nextPage}) {
            View hours = new View(pager.getContext());
            page.getTimedview().addView(hours);
            page.layout(0, 0, 1000, 1000);
            page.getTimedview().layout(0, 0, 1000, 1000);
            hours.layout(0, 0, 1000, 3000);
        }
        // Density 1: the bottom zone is the last 40 px of the page (960 to 1000).
        pager.scrollOnDrag(500, 961);
        assertEquals(0, pager.currentPage.getTimedview().getMyScrollY());
        pager.scrollOnDrag(500, 990);
        assertEquals(10, pager.currentPage.getTimedview().getMyScrollY());
        assertEquals(10, pager.nextPage.getTimedview().getMyScrollY());
    }
}
