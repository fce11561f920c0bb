/*
 * A detail row that builds a horizontal strip of buttons from ButtonEntry pairs of label and click
 * listener, with each button taking an equal share of the width.
 */
package com.prilelia.android.model.lists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A row of buttons side by side.
 */
public class ButtonRowItem extends DetailItem {

    private final ButtonEntry[] buttons;

    /**
     * No text is passed up; getText takes it from the first button instead.
     */
    public ButtonRowItem(ButtonEntry[] buttons) {
        this.buttons = buttons;
    }

    @Override
    public String getText() {
        // Null when the row has no buttons.
        return buttons.length > 0 ? buttons[0].text : null;
    }

    @Override
    public View getView(int position, View view, ViewGroup group, LayoutInflater inflater) {
        // The passed-in view is never reused; each call builds a new row with new buttons.
        LinearLayout row = new LinearLayout(inflater.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (ButtonEntry entry : buttons) {
            Button button = new Button(inflater.getContext());
            button.setText(entry.text);
            button.setOnClickListener(entry.listener);
            // A width of 0 with weight 1 gives every button the same width.
            row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        decorateRow(row, inflater);
        return row;
    }

    /**
     * An immutable pair of label and listener for one button.
     */
    public static class ButtonEntry {
        private final String text;
        private final View.OnClickListener listener;

        public ButtonEntry(String text, View.OnClickListener listener) {
            this.text = text;
            this.listener = listener;
        }
    }

    /** Background colour of the row: the detail screen's card colour. */
    private int backgroundColor;

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
