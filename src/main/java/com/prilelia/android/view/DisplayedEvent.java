/*
 * Pairs an event with the RectF where a day view places it. Both references are final, but the
 * RectF itself can still be changed.
 */
package com.prilelia.android.view;

import com.prilelia.android.model.SimpleEvent;

/** An event as laid out in a day view: its event and its box. */
public class DisplayedEvent {

    public final SimpleEvent event;
    public final android.graphics.RectF bounds;

    public DisplayedEvent(SimpleEvent event, android.graphics.RectF bounds) {
        this.event = event;
        this.bounds = bounds;
    }
}
