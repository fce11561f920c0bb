/*
 * Wraps a row and puts an icon to the left of its view. The wrapped row draws the view, and
 * getView then adds the drawable.
 */
package com.prilelia.android.model.lists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A row shown with an icon (or an empty icon column) before it. */
public class IconItem extends DetailItem {

    private final DetailItem item;
    private final Integer iconResId;

    public IconItem(DetailItem item, Integer iconResId) {
        // The text is copied once from the wrapped row.
        super(item.getText());
        this.item = item;
        this.iconResId = iconResId;
    }

    public DetailItem getItem() {
        return item;
    }

    public Integer getIconResId() {
        return iconResId;
    }

    @Override
    public View getView(int position, View view, ViewGroup group, LayoutInflater inflater) {
        View v = item.getView(position, view, group, inflater);
        // The icon is added only when there is an icon id and the wrapped view is a TextView. Any
        // other view is returned untouched.
        if (iconResId != null && v instanceof TextView) {
            ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        }
        return v;
    }
}
