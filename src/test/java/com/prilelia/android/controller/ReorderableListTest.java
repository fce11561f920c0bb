/*
 * Checks ReorderableList, which keeps items split into visible and invisible lists under a
 * preference key. Saving writes a JSON object of the items' keys. Loading restores the saved
 * order, and defaults found in neither saved list are appended to the visible items. Its edit view
 * puts a header row between the visible and invisible items. Moving an item below that header
 * hides it and saves at once.
 */
package com.prilelia.android.controller;

import android.app.Activity;

import com.prilelia.android.controller.viewcontrollers.ReorderEditView;
import com.prilelia.android.model.lists.PlainHeaderItem;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.androidtrial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ReorderableListTest {

    /**
     * Keys are the lower-case names seen in the saved JSON; all four share one title resource
     * since only the keys matter here.
     */
    enum Line implements ReorderableItem {
        WEATHER, TASKS, NOTES, MOON;

        @Override
        public String getKey() {
            return name().toLowerCase();
        }

        @Override
        public int getTitleResId() {
            return R.string.open;
        }
    }

    /**
     * Every value is a known item, and the two lists are the defaults used when nothing is saved
     * for "daylines".
     */
    private ReorderableList<Line> load(List<Line> visible, List<Line> invisible) {
        return new ReorderableList<>("daylines", Arrays.asList(Line.values()), visible, invisible);
    }

    @Test
    public void orderSavedAndLoadedWithNewDefaults() {
        ReorderableList<Line> list = load(Arrays.asList(Line.WEATHER, Line.TASKS), Arrays.asList(Line.NOTES));
        assertEquals(Arrays.asList(Line.WEATHER, Line.TASKS), list.getVisibleItems());
        // getVisibleItems hands out the live list, so removing from it changes what save writes.
        list.getVisibleItems().remove(Line.WEATHER);
        list.save();
        assertEquals("{\"visible\":[\"tasks\"],\"invisible\":[\"notes\"]}", Preferences.getString("daylines"));
        // WEATHER was saved nowhere: as a default it comes back at the end; MOON is a new default.
        assertEquals(Arrays.asList(Line.TASKS, Line.WEATHER, Line.MOON),
                load(Arrays.asList(Line.WEATHER, Line.MOON), Arrays.asList(Line.NOTES)).getVisibleItems());
    }

    @Test
    public void movingBelowTheLineHidesAndSaves() {
        ReorderableList<Line> list = load(Arrays.asList(Line.WEATHER, Line.TASKS), Arrays.asList(Line.NOTES));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list.setupView(activity, null);
        ReorderEditView view = activity.findViewById(R.id.listview);
        // With two visible items the header sits at position 2, right after them.
        assertTrue(view.getList().get(2) instanceof PlainHeaderItem);
        // Moving WEATHER from position 0 to the header's position puts it first among the
        // invisible items, ahead of notes, and saves without an explicit call.
        view.moveItem(0, 2);
        assertEquals(Arrays.asList(Line.TASKS), list.getVisibleItems());
        assertEquals("{\"visible\":[\"tasks\"],\"invisible\":[\"weather\",\"notes\"]}", Preferences.getString("daylines"));
    }
}
