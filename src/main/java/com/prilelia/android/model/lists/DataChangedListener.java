/*
 * A callback that a row uses to report changes to stored data.
 */
package com.prilelia.android.model.lists;

/**
 * Told when a row has changed stored data, so that the list can be redrawn.
 */
public interface DataChangedListener {
    void onDataChanged();
}
