/*
 * A FrameLayout that layouts inflate with attributes; setCardBackgroundColor passes the colour
 * straight to setBackgroundColor.
 */
package com.prilelia.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A card: a frame with its own background colour and elevation. */
public class CardView extends FrameLayout {

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCardBackgroundColor(int color) {
        setBackgroundColor(color);
    }
}
