/*
 * Holds a pair of nullable strings, each with a getter and setter; neither is validated. @Keep
 * leaves the names intact after shrinking.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

/** One id with one string value. */
@Keep
public final class GraphSingleValueLegacyExtendedProperty {

    private String id;
    private String value;

    public final String getId() {
        return this.id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final String getValue() {
        return this.value;
    }

    public final void setValue(String value) {
        this.value = value;
    }
}
