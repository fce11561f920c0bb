/*
 * Connects a checkbox row to its value: isChecked gives the state to show, and onCheckedChanged
 * receives each toggle.
 */
package com.prilelia.android.model.lists;

import android.widget.Checkable;

/**
 * The value behind a checkbox row: its current state and where a toggle is written.
 */
public interface CheckedChangeListener {
    void onCheckedChanged(boolean checked, Checkable checkBox);

    boolean isChecked();
}
