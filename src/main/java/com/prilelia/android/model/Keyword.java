/*
 * Immutable holder of a keyword's name, fixed when the object is made.
 */
package com.prilelia.android.model;

/** A keyword that, found in an event, triggers an action. */
public class Keyword {

    private final String name;

    public Keyword(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
