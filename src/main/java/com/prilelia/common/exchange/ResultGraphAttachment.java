/*
 * Attachment result that adds an error field to the inherited GraphAttachment fields, so one type
 * holds both.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

@Keep
public final class ResultGraphAttachment extends GraphAttachment {

    /**
     * Null unless an error was set.
     */
    private GraphAPIError error;

    public final GraphAPIError getError() {
        return this.error;
    }

    public final void setError(GraphAPIError error) {
        this.error = error;
    }
}
