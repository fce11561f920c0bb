/*
 * Lets a view take and expose the listener that is told when the user selects an event.
 */
package com.prilelia.android.controller.viewcontrollers;

import com.prilelia.android.view.EventSelectedListener;

/** A view in which the user selects events. */
public interface EventSelectable {
    void setEventSelectedListener(EventSelectedListener listener);

    EventSelectedListener getEventSelectedListener();
}
