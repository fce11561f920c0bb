package com.prilelia.android.controller;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.prilelia.android.foundation.DisplayUtils;
import com.prilelia.android.model.lists.DetailItem;
import com.prilelia.android.model.lists.ListEntryAdapter;
import com.prilelia.android.persistency.CalendarData;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen listing detail rows (items) that subclasses load, in updateList when it opens or later in
 * loadContactDates; a click goes to onItemClicked.
 */
public abstract class DbAccessListEmailMenuCompatActivity extends AppCompatActivity {

    protected final List<DetailItem> items = new ArrayList<>();
    protected CalendarData calendarData;
    protected ListEntryAdapter adapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DisplayUtils.applyAppCompatTheme(this);
        super.onCreate(savedInstanceState);
        calendarData = BackgroundSync.getCalendarData(this);
        adapter = new ListEntryAdapter(items, this);
        listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> onItemClicked(listView, view, position, id));
        setContentView(listView);
        updateList();
    }

    public ListView getListView() {
        return listView;
    }

    public ListAdapter getListAdapter() {
        return listView.getAdapter();
    }

    protected void onItemClicked(ListView l, View v, int position, long id) {
    }

    /** Fills items when the screen opens. */
    protected void updateList() {
    }

    /** Fills items with the contacts' dates. */
    protected void loadContactDates() {
    }
}
