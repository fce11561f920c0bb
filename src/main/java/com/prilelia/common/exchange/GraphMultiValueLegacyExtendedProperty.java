/*
 * Pairs an id string with an array of string values; the array is stored and returned as the same
 * reference, so edits made through the getter show here.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

@Keep
public final class GraphMultiValueLegacyExtendedProperty {

    private String id;
    private String[] value;

    public final String getId() {
        return this.id;
    }

    public final String[] getValue() {
        return this.value;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setValue(String[] value) {
        this.value = value;
    }
}
