/*
 * Connects a list of DetailItem rows to a ListView. Each call to getView asks the row at that
 * position to build its own view, and the adapter itself holds no per-row state.
 */
package com.prilelia.android.model.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Shows detail list rows in a ListView; each row draws its own view.
 */
public class ListEntryAdapter extends BaseAdapter {

    /**
     * The list passed in is used directly, not copied. After it changes, the adapter must be told,
     * for example with notifyDataSetChanged.
     */
    private final List<? extends DetailItem> items;
    private final Context context;

    public ListEntryAdapter(List<? extends DetailItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DetailItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids move when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row receives the recycled view and decides for itself whether to reuse it.
        return getItem(position).getView(position, convertView, parent, LayoutInflater.from(context));
    }
}
