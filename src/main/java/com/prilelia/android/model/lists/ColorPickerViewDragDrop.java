/*
 * Draws a colour field over a solid strip that shows the current colour, and turns touches on the
 * field into that colour. onTouchEvent maps the touch point to HSV, stores the result in color and
 * calls invalidate. The next onDraw then repaints the strip from the same field, which getColor
 * also returns.
 */
package com.prilelia.android.model.lists;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour field to drag a finger over: hue from left to right, pale at the top, full in the
 * middle, dark at the bottom. The strip below shows the colour picked.
 */
public class ColorPickerViewDragDrop extends View {

    /** Told the colour the user picked. */
    public interface ColorChangedListener {
        void colorChanged(int color);
    }

    /**
     * LinearGradient spaces these seven stops evenly when no positions are given, which makes six
     * 60° steps. A point x of the way across the width therefore sits at the hue x * 360 that
     * onTouchEvent computes.
     */
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
    /**
     * One Paint is reused by every onDraw, so each draw sets or clears the shader before it fills
     * a shape.
     */
    private final Paint paint = new Paint();
    private int color;

    public ColorPickerViewDragDrop(Context context, int color) {
        super(context);
        this.color = color;
        // 240 dp converted to pixels by the screen density.
        setMinimumHeight((int) (240 * context.getResources().getDisplayMetrics().density));
    }

    public int getColor() {
        return color;
    }

    /**
     * The field fills the top 80% of the view, and the colour strip fills the remaining 20% below
     * it.
     */
    private float fieldHeight() {
        return getHeight() * 0.8f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = fieldHeight();
        paint.setShader(new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(new LinearGradient(0, 0, 0, h, new int[]{Color.WHITE, Color.TRANSPARENT, Color.BLACK}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        // The shader is cleared so that the strip is filled with the plain colour set next, not
        // with a gradient.
        paint.setShader(null);
        paint.setColor(color);
        canvas.drawRect(0, h, w, getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A zero width would divide by zero below. Touches on the strip are consumed but leave the
        // colour unchanged.
        if (getWidth() == 0 || event.getY() > fieldHeight()) {
            return true;
        }
        float x = Math.max(0, Math.min(1, event.getX() / getWidth()));
        // Both fractions are clamped to 0..1, so a drag past the edges still gives a valid colour.
        // Example: x = 0.5, y = 0.25 gives hue 180, saturation 0.5 and value 1; y = 0.75 gives
        // saturation 1 and value 0.5.
        float y = Math.max(0, Math.min(1, event.getY() / fieldHeight()));
        // Upper half: saturation rises to full; lower half: value falls to black.
        color = Color.HSVToColor(new float[]{x * 360f, Math.min(1f, y * 2), Math.min(1f, 2 - y * 2)});
        invalidate();
        // Returning true for every event keeps the gesture with this view, so move events keep
        // arriving while the finger drags.
        return true;
    }
}
