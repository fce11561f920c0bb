/*
 * Implementers get a single onChange call with no details of what changed.
 */
package com.prilelia.android.persistency;

/**
 * Told when the tasks changed.
 */
public interface ChangeListener {
    void onChange();
}
