/*
 * Immutable record of one change a sync saw in an event: every field is final and set once by the
 * constructor, and the old and new values are kept as strings.
 */
package com.prilelia.android.model;

import java.util.Date;

/** What changed in an event that a sync received: a description, the old and new value, and when. */
public class EventChange {
    public final String description;
    public final String oldValue;
    public final String newValue;
    public final boolean deleted;
    public final Date changedAt;

    public EventChange(String description, String oldValue, String newValue, boolean deleted, Date changedAt) {
        this.description = description;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.deleted = deleted;
        this.changedAt = changedAt;
    }
}
