/*
 * A header row that holds only its text.
 */
package com.prilelia.android.model.lists;

/**
 * A header row of a detail list: its text heads the rows below it.
 */
public class PlainHeaderItem extends DetailItem {

    public PlainHeaderItem(String text) {
        super(text);
    }
}
