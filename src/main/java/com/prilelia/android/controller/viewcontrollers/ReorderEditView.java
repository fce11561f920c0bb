/*
 * Shows a list of DetailItem rows through a ListEntryAdapter and lets the user reorder them.
 * setList installs the list and its adapter, and must run before moveItem, which casts that
 * adapter. moveItem changes the list in place, refreshes the adapter and then tells the listener,
 * if one is set.
 */
package com.prilelia.android.controller.viewcontrollers;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.prilelia.android.model.lists.DataChangedListener;
import com.prilelia.android.model.lists.DetailItem;
import com.prilelia.android.model.lists.ListEntryAdapter;

import java.util.ArrayList;
import java.util.List;

/** A list whose rows the user moves; each move is reported to the data-changed listener. */
public class ReorderEditView extends ListView {

    private ArrayList<DetailItem> list = new ArrayList<>();
    private DataChangedListener dataChangedListener;

    public ReorderEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public List<DetailItem> getList() {
        return list;
    }

    /**
     * The view keeps this very list, so later moves also change the caller's list. The context
     * must be an Activity for the adapter.
     */
    public void setList(ArrayList<DetailItem> list) {
        this.list = list;
        setAdapter(new ListEntryAdapter(list, (Activity) getContext()));
    }

    public void setDataChangedListener(DataChangedListener dataChangedListener) {
        this.dataChangedListener = dataChangedListener;
    }

    /** Moves the row at from to to (a drop after a drag). */
    public void moveItem(int from, int to) {
        // The index to counts after the removal: moving 0 to 2 in [A, B, C, D] gives [B, C, A, D].
        list.add(to, list.remove(from));
        ((ListEntryAdapter) getAdapter()).notifyDataSetChanged();
        if (dataChangedListener != null) {
            dataChangedListener.onDataChanged();
        }
    }
}
