/*
 * Wraps another row so it can be drawn inside a card group, and records where in the group it
 * sits. The wrapped row draws the view; the wrapper adds only groupPosition. Callers append
 * GroupedItem rows to a list and then call endGroup. endGroup walks back over the trailing run of
 * GroupedItem rows and assigns start, middle and end positions.
 */
package com.prilelia.android.model.lists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/** A row drawn as part of a card group; its position says which corners are rounded. */
public class GroupedItem extends DetailItem {

    public enum GroupPosition {GROUP_START, GROUP_MIDDLE, GROUP_END}

    private final DetailItem item;
    /**
     * Null until endGroup or setGroupPosition sets it.
     */
    private GroupPosition groupPosition;

    public GroupedItem(DetailItem item) {
        // The text is copied once from the wrapped row, so getText returns this copy rather than
        // the wrapped row's current text.
        super(item.getText());
        this.item = item;
    }

    public DetailItem getItem() {
        return item;
    }

    public GroupPosition getGroupPosition() {
        return groupPosition;
    }

    public void setGroupPosition(GroupPosition groupPosition) {
        this.groupPosition = groupPosition;
    }

    @Override
    public View getView(int position, View view, ViewGroup group, LayoutInflater inflater) {
        return item.getView(position, view, group, inflater);
    }

    /**
     * Closes the group of grouped rows at the end of items: the first gets GROUP_START, the last
     * GROUP_END, those between GROUP_MIDDLE. A group of one keeps its position.
     */
    public static void endGroup(List<DetailItem> items) {
        int start = items.size();
        // Stops at the last row that is not a GroupedItem, or at the start of the list.
        while (start > 0 && items.get(start - 1) instanceof GroupedItem) {
            start--;
        }
        int end = items.size() - 1;
        // Example: [header, g, g, g] gives start 1 and end 3, so the rows become START, MIDDLE and
        // END. A single trailing g gives start equal to end and returns. An empty list gives start
        // 0, end -1 and also returns.
        if (end - start < 1) {
            return;
        }
        for (int i = start; i <= end; i++) {
            ((GroupedItem) items.get(i)).setGroupPosition(i == start ? GroupPosition.GROUP_START
                    : i == end ? GroupPosition.GROUP_END : GroupPosition.GROUP_MIDDLE);
        }
    }
}
