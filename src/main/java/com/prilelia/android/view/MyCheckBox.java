/*
 * Keeps its own checked flag. performClick toggles it, and setChecked refreshes the drawable state
 * and calls the listener only on a real change. onCreateDrawableState adds state_checked, so the
 * image's state list shows the checked look.
 */
package com.prilelia.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * A checkbox drawn by its image (a state list with state_checked); a click toggles it and the
 * listener hears each change.
 */
public class MyCheckBox extends ImageView implements Checkable {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(Context context, boolean isChecked, MyCheckBox checkBox);
    }

    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};
    private boolean checked;
    private OnCheckedChangeListener listener;

    public MyCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Made clickable so taps reach performClick without the layout having to set it.
        setClickable(true);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        toggle();
        // The toggle runs before super.performClick, so an OnClickListener already sees the new
        // state.
        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the current value again does nothing, so the listener never hears a repeat. It
        // is called for setChecked from code as well as for clicks.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
            if (listener != null) {
                listener.onCheckedChanged(getContext(), checked, this);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot, the room mergeDrawableStates needs to add state_checked.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE);
        }
        return state;
    }
}
