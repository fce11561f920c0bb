package com.prilelia.android.model;

/**
 * A sub-task line of a task; modified marks an edit still to be saved.
 */
public class SubTask {
    private String text;
    private boolean completed;
    private boolean modified;

    public SubTask(String text, boolean completed) {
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

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
