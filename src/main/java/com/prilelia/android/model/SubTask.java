/*
 * Adds an unsaved-edit flag to the text and completed state of EventTask. The flag starts false,
 * and only the setter changes it.
 */
package com.prilelia.android.model;

/**
 * A sub-task line of a task; modified marks an edit still to be saved.
 */
public class SubTask extends EventTask {
    private boolean modified;

    public SubTask(String text, boolean completed) {
        super(text, completed);
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
