/*
 * Holds a response string and its time as a raw string; neither is parsed or checked, and both
 * stay null until set.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

@Keep
public final class GraphResponseStatus {

    private String response;
    private String time;

    public final String getResponse() {
        return response;
    }

    public final String getTime() {
        return time;
    }

    public final void setResponse(String response) {
        this.response = response;
    }

    public final void setTime(String time) {
        this.time = time;
    }
}
