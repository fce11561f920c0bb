/*
 * Holds a single nullable string field with a getter and setter; nothing here checks that the
 * reason is one of the two named values.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

/** Marks an event of a delta page as removed, with the reason ("changed" or "deleted"). */
@Keep
public final class GraphRemoved {

    private String reason;

    public final String getReason() {
        return this.reason;
    }

    public final void setReason(String reason) {
        this.reason = reason;
    }
}
