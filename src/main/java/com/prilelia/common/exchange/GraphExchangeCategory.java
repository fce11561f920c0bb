/*
 * Holds one category entry as three strings, an id, a display name and a color, each stored and
 * returned as given, with no check or default.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

@Keep
public final class GraphExchangeCategory {

    private String color;
    private String displayName;
    private String id;

    /**
     * The color is an opaque string, and nothing here maps it to any color value.
     */
    public final String getColor() {
        return this.color;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getId() {
        return this.id;
    }

    public final void setColor(String color) {
        this.color = color;
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public final void setId(String id) {
        this.id = id;
    }
}
