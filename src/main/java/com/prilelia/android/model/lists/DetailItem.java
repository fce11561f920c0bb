package com.prilelia.android.model.lists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row of a detail list showing one line of text.
 */
public class DetailItem {

    private String text;

    public DetailItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public View getView(int position, View view, ViewGroup group, LayoutInflater inflater) {
        TextView textView = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, group, false);
        textView.setText(getText());
        return textView;
    }
}
