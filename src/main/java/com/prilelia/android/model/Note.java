/*
 * Holds a note title that the constructor sets once and that is only read afterwards.
 */
package com.prilelia.android.model;

/** A note linked to an event. */
public class Note {

    private final String title;

    public Note(String title) {
        this.title = title;
    }

    public String getTitle() { return title; }
}
