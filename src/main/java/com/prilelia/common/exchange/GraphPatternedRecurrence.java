/*
 * Joins a repeat pattern and a date range into one recurrence; the two are set independently,
 * either may be null, and nothing checks that they agree.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

@Keep
public final class GraphPatternedRecurrence {

    private GraphPattern pattern;
    private GraphRange range;

    public final GraphPattern getPattern() {
        return this.pattern;
    }

    public final GraphRange getRange() {
        return this.range;
    }

    public final void setPattern(GraphPattern graphPattern) {
        this.pattern = graphPattern;
    }

    public final void setRange(GraphRange graphRange) {
        this.range = graphRange;
    }
}
