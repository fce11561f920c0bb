/*
 * Holds a list of calendar groups under the key value; @Keep stops code shrinking from removing or
 * renaming the class.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public final class ResultGraphCalendarGroupList {

    public final List<GraphCalendarGroup> getValue() {
        return this.value;
    }

    public final void setValue(List<GraphCalendarGroup> value) {
        this.value = value;
    }

    private List<GraphCalendarGroup> value;
}
