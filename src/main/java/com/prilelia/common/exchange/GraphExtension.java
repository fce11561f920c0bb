/*
 * Holds only a nullable id, with a getter and setter. @Keep keeps its names through shrinking.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

/** An open extension of an event, known by its id. */
@Keep
public final class GraphExtension {

    private String id;

    public final String getId() {
        return this.id;
    }

    public final void setId(String id) {
        this.id = id;
    }
}
