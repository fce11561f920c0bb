/*
 * One page of to-do tasks, with a link to the next page; @Keep stops code shrinking from removing
 * or renaming the class.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@Keep
public final class ResultGraphToDoTasks {

    public final List<GraphToDoTask> getValue() {
        return this.value;
    }

    public final void setValue(List<GraphToDoTask> value) {
        this.value = value;
    }

    private List<GraphToDoTask> value;

    public final String getNextLink() {
        return this.nextLink;
    }

    public final void setNextLink(String nextLink) {
        this.nextLink = nextLink;
    }

    @JsonProperty("@odata.nextLink")
    private String nextLink;
}
