/*
 * Holds a list of checklist items under the key value; @Keep stops code shrinking from removing or
 * renaming the class.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public final class ResultChecklistItems {

    /**
     * Stays null until setValue is called or a parser fills it.
     */
    private List<GraphCheckListItem> value;

    public final List<GraphCheckListItem> getValue() {
        return this.value;
    }

    public final void setValue(List<GraphCheckListItem> value) {
        this.value = value;
    }
}
