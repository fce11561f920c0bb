/*
 * Gives each stored model its integer key; Event reads pk to choose between querying child rows
 * and returning an empty list.
 */
package com.prilelia.android.model;

/** Base of the classes DatabaseHelper stores: one table per class, keyed by pk (0 until first saved). */
public class Entity {
    protected int pk;

    public int getPk() { return pk; }
    public void setPk(int pk) { this.pk = pk; }
}
