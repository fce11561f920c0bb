/*
 * Checks how the landscape pagers turn the "landdays" preference into a number of visible days and
 * a page step, and how dragging near the bottom edge scrolls the hours. Preferences are written
 * before the pager is built or recentred. The drag test lays every page out by hand, so that the
 * edge zone and the scroll range have real sizes.
 */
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

    @Test
    public void daysPerWeekAndWholeWeekSteps() {
        // Expected days for each setting, shifted by one so that setting -1 reads days[0]: -1
        // gives 3, 0 gives 5, 2 gives 14 and 6 gives 7.
        int[] days = {3, 5, 7, 14, 21, 4, 6, 7};
        // index + 1 runs from 0 to 7, which covers the whole array of eight values.
        for (int index = -1; index < 7; index++) {
            Preferences.setString("landdays", String.valueOf(index));
            assertEquals(days[index + 1], Landscape3WeeksViewViewPager.getLandscapeDaysPerWeek());
        }
        // The week view takes the landscape settings until it has its own.
        Preferences.setString("timezone", "UTC");
        // Setting 0 means five days in the table above, so the pages below hold five days.
        Preferences.setString("landdays", "0");
        Preferences.setBoolean("landscapedaycurrentday", true);
        WeekPortraitLandscape3WeeksViewViewPager pager = new WeekPortraitLandscape3WeeksViewViewPager(RuntimeEnvironment.getApplication(), null);
        Date monday = new Date(1773619200000L);
        pager.setCenterDate(monday);
        assertEquals(5, pager.currentPage.getDays());
        // With the current day first, the next page starts right after the five days shown, 5 ×
        // 86400000 = 432000000 ms later.
        assertEquals(monday.getTime() + 5 * 86400000L, pager.nextPage.getStartDate().getTime());
        // Five workdays from the start of the week step a whole week.
        Preferences.setBoolean("weeklanddayfromcurrent", false);
        pager.setCenterDate(monday);
        // Now the previous page starts seven days earlier (604800000 ms), not five.
        assertEquals(monday.getTime() - 7 * 86400000L, pager.previousPage.getStartDate().getTime());
    }

    @Test
    public void dragNearTheBottomScrollsFasterCloserToTheEdge() {
        Landscape3WeeksViewViewPager pager = new Landscape3WeeksViewViewPager(RuntimeEnvironment.getApplication(), null);
        // Gives the pager a size of 1000 × 1000 px so that the bottom zone can be measured.
        pager.layout(0, 0, 1000, 1000);
        for (DaysPageView page : new DaysPageView[]{pager.previousPage, pager.currentPage, pager.nextPage}) {
            View hours = page.getTimedview().getChildAt(0);
            page.layout(0, 0, 1000, 1000);
            page.getTimedview().layout(0, 0, 1000, 1000);
            // The hours column is three times the visible height, which leaves 2000 px to scroll.
            hours.layout(0, 0, 1000, 3000);
        }
        // Density 1: the bottom zone is the last 40 px of the page (960 to 1000).
        pager.scrollOnDrag(500, 961);
        assertEquals(0, pager.currentPage.getTimedview().getMyScrollY());
        // Thirty pixels into the zone scrolls by 10.
        pager.scrollOnDrag(500, 990);
        assertEquals(10, pager.nextPage.getTimedview().getMyScrollY());
    }
}
