/*
 * Receives the laid-out event, so the handler gets both the event and its box.
 */
package com.prilelia.android.view;

/** Told when the user selects an event in a view. */
public interface EventSelectedListener {
    void onEventSelected(DisplayedEvent event);
}
