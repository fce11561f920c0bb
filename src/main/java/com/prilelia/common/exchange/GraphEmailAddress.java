/*
 * Mutable holder of two nullable strings with plain getters and setters. @Keep stops code
 * shrinking from removing or renaming the class and its members, so their names stay as written.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

/** A Graph email address: the address and the display name. */
@Keep
public final class GraphEmailAddress {

    private String address;
    private String name;

    public final String getAddress() {
        return this.address;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }
}
