/*
 * Holds one task list as a display name, an id, a list-name string and two ownership flags. Every
 * member is a plain field with an accessor.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

@Keep
public final class GraphToDoTaskList {

    private String displayName;
    private String id;
    /**
     * Unlike the nullable wrappers used elsewhere, these two flags are primitive booleans that
     * default to false, so a list whose flags were never set reads as not owned and not shared.
     */
    private boolean isOwner;
    private boolean isShared;
    /**
     * Stays null until set, and nothing here checks its value.
     */
    private String wellknownListName;

    public final String getDisplayName() {
        return displayName;
    }

    public final String getId() {
        return id;
    }

    public final String getWellknownListName() {
        return wellknownListName;
    }

    public final boolean isOwner() {
        return isOwner;
    }

    public final boolean isShared() {
        return isShared;
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public final void setId(String id) {
        this.id = id;
    }

    /**
     * Writes the isOwner field, as setShared below writes isShared, even though the names drop the
     * "is" prefix.
     */
    public final void setOwner(boolean isOwner) {
        this.isOwner = isOwner;
    }

    public final void setShared(boolean isShared) {
        this.isShared = isShared;
    }

    public final void setWellknownListName(String wellknownListName) {
        this.wellknownListName = wellknownListName;
    }
}
