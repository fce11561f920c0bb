/*
 * Pairs a reorderable item with the label shown for it.
 */
package com.prilelia.android.model.lists;

import com.prilelia.android.controller.ReorderableItem;

/** An item of a reorderable list, shown by its label. */
public class ReorderableEntry extends DetailItem {

    private final ReorderableItem item;

    public ReorderableEntry(ReorderableItem item, String label) {
        super(label);
        this.item = item;
    }

    public ReorderableItem getItem() {
        return item;
    }
}
