/*
 * Holds a list of to-do task lists under the key value; @Keep stops code shrinking from removing
 * or renaming the class.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public final class ResultGraphToDoTaskList {

    public final List<GraphToDoTaskList> getValue() {
        return this.value;
    }

    public final void setValue(List<GraphToDoTaskList> value) {
        this.value = value;
    }

    private List<GraphToDoTaskList> value;
}
