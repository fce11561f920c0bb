/*
 * Mutable holder for one to-do line: its text and done flag can be changed after construction, and
 * it keeps no link back to the note the line came from.
 */
package com.prilelia.android.model;

/**
 * A to-do line inside an event's notes: its text and whether it is done.
 */
public class EventTask {
    private String text;
    private boolean completed;

    public EventTask(String text, boolean completed) {
        this.text = text;
        this.completed = completed;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
}
