/*
 * A plain View that only carries the DisplayedEvent it stands for; it overrides no drawing.
 */
package com.prilelia.android.view;

import android.content.Context;
import android.view.View;

/** The view of one event while it is dragged. */
public class EventView extends View {

    public final DisplayedEvent event;

    public EventView(Context context, DisplayedEvent event) {
        super(context);
        this.event = event;
    }
}
