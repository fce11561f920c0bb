/*
 * Stores the intent pk string that names a snoozed reminder's event or task. TaskIntents rewrites
 * this pk when a task's intent pk changes.
 */
package com.prilelia.android.model;

/**
 * A snoozed reminder of an event or task, which it names by its intent pk (eventPk).
 */
public class SnoozedReminder extends Entity {

    private String eventPk;

    public String getEventPk() {
        return eventPk;
    }

    public void setEventPk(String eventPk) {
        this.eventPk = eventPk;
    }
}
