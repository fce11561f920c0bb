/*
 * Takes the clicked SimpleEvent alone, without the row's view or position.
 */
package com.prilelia.android.view;

import com.prilelia.android.model.SimpleEvent;

/** Told when the user clicks an event row. */
public interface SimpleEventListener {
    void onSimpleEventClick(SimpleEvent event);
}
