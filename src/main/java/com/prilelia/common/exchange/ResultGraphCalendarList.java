/*
 * Holds a list of calendars under the key value; @Keep stops code shrinking from removing or
 * renaming the class.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public final class ResultGraphCalendarList {

    public final List<GraphCalendar> getValue() {
        return this.value;
    }

    public final void setValue(List<GraphCalendar> value) {
        this.value = value;
    }

    private List<GraphCalendar> value;
}
