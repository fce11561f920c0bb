/*
 * A detail row whose text tells that more rows are coming.
 */
package com.prilelia.android.model.lists;

/** A row saying that more rows are on their way. */
public class WaitItem extends DetailItem {
    public WaitItem(String text) {
        super(text);
    }
}
