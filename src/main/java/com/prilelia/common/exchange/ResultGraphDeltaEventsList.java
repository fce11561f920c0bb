/*
 * One page of delta events, with the two OData links that come with it, kept as strings for the
 * caller to follow. @Keep stops code shrinking from removing or renaming it.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@Keep
public final class ResultGraphDeltaEventsList {

    public final List<DeltaGraphEvent> getValue() {
        return this.value;
    }

    public final void setValue(List<DeltaGraphEvent> value) {
        this.value = value;
    }

    private List<DeltaGraphEvent> value;

    public final String getDeltaLink() {
        return this.deltaLink;
    }

    public final void setDeltaLink(String deltaLink) {
        this.deltaLink = deltaLink;
    }

    @JsonProperty("@odata.deltaLink")
    private String deltaLink;

    public final String getNextLink() {
        return this.nextLink;
    }

    public final void setNextLink(String nextLink) {
        this.nextLink = nextLink;
    }

    @JsonProperty("@odata.nextLink")
    private String nextLink;
}
