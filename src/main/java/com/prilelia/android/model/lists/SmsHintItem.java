/*
 * A text row that also carries a colour, read back through getColor.
 */
package com.prilelia.android.model.lists;

/** A hint line in its own colour. */
public class SmsHintItem extends DetailItem {

    private final CharSequence hint;
    private final int color;

    public SmsHintItem(CharSequence hint, int color) {
        // The hint must not be null, because toString is called on it.
        super(hint.toString());
        this.hint = hint;
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
