/*
 * Holds a list of attachments and an error in one result object; @Keep stops code shrinking from
 * removing or renaming it.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public final class ResultGraphAttachmentsList {

    /**
     * Unchecked cast: the stored list may be typed to a GraphAttachment subtype, so callers should
     * only read through the returned list.
     */
    public final List<GraphAttachment> getValue() {
        return (List<GraphAttachment>) value;
    }

    public final void setValue(List<? extends GraphAttachment> value) {
        this.value = value;
    }

    private List<? extends GraphAttachment> value;

    public final GraphAPIError getError() {
        return error;
    }

    public final void setError(GraphAPIError error) {
        this.error = error;
    }

    private GraphAPIError error;
}
