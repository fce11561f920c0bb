/*
 * Holds a start and an end as two date-time-zone objects; nothing checks that both are set or that
 * the end comes after the start.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

@Keep
public final class GraphTimeSlot {

    private GraphDateTimeTimeZone end;
    private GraphDateTimeTimeZone start;

    public final GraphDateTimeTimeZone getEnd() {
        return this.end;
    }

    public final GraphDateTimeTimeZone getStart() {
        return this.start;
    }

    public final void setEnd(GraphDateTimeTimeZone end) {
        this.end = end;
    }

    public final void setStart(GraphDateTimeTimeZone start) {
        this.start = start;
    }
}
