/*
 * Draws a filled rectangle of the chosen colour with a thin grey outline. setColor stores the
 * colour and invalidates the view, so onDraw repaints with it.
 */
package com.prilelia.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A colour swatch: a square of the colour with a grey frame (24 dp unless the layout sizes it).
 */
public class ColorPreviewView extends View {
    private final Paint paint = new Paint();
    /**
     * 0 is fully transparent, so the swatch shows only its outline until setColor is called.
     */
    private int color;

    public ColorPreviewView(Context context) {
        this(context, null);
    }

    public ColorPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 24 dp in pixels, so density 2.0 gives 48. resolveSize keeps that size for an unspecified
        // spec, caps it for an at-most spec and uses the parent's size for an exact one.
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        // The outline is inset by one pixel on the right and bottom so its stroke stays inside the
        // view's bounds.
        canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, paint);
    }
}
