/*
 * GridView that, when marked expanded, measures with the largest height bound a measure spec can
 * carry, so all rows are laid out at once instead of scrolling. It then copies that measured
 * height into its layout params. When not expanded, it measures like a plain GridView.
 */
package com.prilelia.android.foundation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * A grid view that can be expanded to show all its items
 *
 */
public class ExpandableGridView extends GridView {
    boolean expanded = false;

    public ExpandableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isExpanded()) {
            // MEASURED_SIZE_MASK is the biggest size value a spec holds, and AT_MOST lets the grid
            // take only the height its rows need.
            int expandSpec = MeasureSpec.makeMeasureSpec(
                    MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            // Writing the height back makes the parent keep the full height on later layout
            // passes.
            layoutParams.height = getMeasuredHeight();

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Only the flag is stored; the change shows at the next measure pass.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
