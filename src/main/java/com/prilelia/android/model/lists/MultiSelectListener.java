/*
 * A callback for check changes in a multi-select list.
 */
package com.prilelia.android.model.lists;

import com.prilelia.android.model.CalendarItem;

/** Told when an item of a multi-select list is checked or unchecked. */
public interface MultiSelectListener {
    void onItemCheckedChanged(CalendarItem item, boolean checked);
}
