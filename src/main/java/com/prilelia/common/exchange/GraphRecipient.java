/*
 * Wraps a single email address object and adds no fields of its own; the address stays null until
 * it is set.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

@Keep
public final class GraphRecipient {

    private GraphEmailAddress emailAddress;

    public final GraphEmailAddress getEmailAddress() {
        return this.emailAddress;
    }

    public final void setEmailAddress(GraphEmailAddress graphEmailAddress) {
        this.emailAddress = graphEmailAddress;
    }
}
