/*
 * Gives an item's stored key and its title's string resource.
 */
package com.prilelia.android.controller;

/** An item the user can reorder and hide: stored by its key, shown by its title. */
public interface ReorderableItem {
    String getKey();

    int getTitleResId();
}
