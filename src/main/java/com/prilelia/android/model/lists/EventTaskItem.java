/*
 * A task row whose text is prefixed with "[x] " when the task is completed and with "[ ] " when it
 * is open.
 */
package com.prilelia.android.model.lists;

import android.view.View;

import com.prilelia.android.model.EventTask;

/** A task line of the event's comment. */
public class EventTaskItem extends DetailItem {
    public EventTaskItem(EventTask task, DataChangedListener listener, View.OnClickListener menuListener) {
        super((task.isCompleted() ? "[x] " : "[ ] ") + task.getText());
    }
}
