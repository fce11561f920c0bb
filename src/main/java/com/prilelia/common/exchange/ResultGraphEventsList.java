/*
 * Holds a list of events under the key value; @Keep stops code shrinking from removing or renaming
 * the class.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public final class ResultGraphEventsList {

    /**
     * Unchecked cast of the wildcard list; only read through the returned list.
     */
    public final List<GraphEvent> getValue() {
        return (List<GraphEvent>) value;
    }

    public final void setValue(List<? extends GraphEvent> value) {
        this.value = value;
    }

    private List<? extends GraphEvent> value;
}
