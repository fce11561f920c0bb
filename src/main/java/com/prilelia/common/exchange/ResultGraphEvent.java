/*
 * Event result that adds an error field to the inherited GraphEvent fields, so one type holds
 * both.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

@Keep
public final class ResultGraphEvent extends GraphEvent {

    public final GraphAPIError getError() {
        return this.error;
    }

    public final void setError(GraphAPIError error) {
        this.error = error;
    }

    private GraphAPIError error;
}
