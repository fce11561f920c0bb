/*
 * updateList rebuilds the rows from the intent's extras each time it runs. It lists the calendar
 * rows for "calendars" or "calendarPk", the three agenda colour rows for "colors", and the main
 * list otherwise. All rows share one listener, which tells the calendar data of the change and
 * rebuilds the list. A click is passed to the row at that position.
 */
package com.prilelia.android.controller;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.lists.DataChangedListener;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.androidtrial.R;

import agenda.row.AgendaStyle;
import app.permission.PermissionRequirement;
import app.preferences.CalendarSettingsRow;
import app.preferences.DefaultLabelColorRow;
import app.preferences.PermissionActivityRow;
import app.preferences.PermissionPreference;
import app.preferences.SubsettingRow;
import app.preferences.TrialPromptRow;

/**
 * The settings: the trial prompt, the sub-lists of the calendars and of the agenda's colours, the
 * check-box settings that the app reads and the rows that need the contacts. A sub-list is this
 * screen opened with "list"; a calendar's settings button opens it with that calendar's
 * "calendarPk", listing its row alone. A change is stored by its row, then the list is drawn anew
 * and the app's views are told.
 */
public class SettingsActivity extends DbAccessListEmailMenuCompatActivity {

    private final DataChangedListener changeListener = () -> {
        calendarData.notifyDataChanged();
        updateList();
    };

    /**
     * Opens this screen again with only the "list" extra, which updateList reads to choose a
     * sub-list.
     */
    private Intent subList(String list) {
        return new Intent(this, SettingsActivity.class).putExtra("list", list);
    }

    @Override
    protected void updateList() {
        // Cleared first, because every change calls this again and the rows would otherwise pile
        // up.
        items.clear();
        String list = getIntent().getStringExtra("list");
        // A "calendarPk" extra selects the calendar branch whatever "list" holds.
        if ("calendars".equals(list) || getIntent().hasExtra("calendarPk")) {
            for (Calendar calendar : DatabaseHelper.getInstance().loadAll(Calendar.class)) {
                // The default is the calendar's own pk, so without "calendarPk" every calendar
                // matches; with calendarPk 5 only the calendar with pk 5 is listed.
                if (calendar.getPk() == getIntent().getIntExtra("calendarPk", calendar.getPk())) {
                    items.add(new CalendarSettingsRow(calendar, calendarData, changeListener, null, this, SettingsActivity.class));
                }
            }
        } else if ("colors".equals(list)) {
            // The keys and default of the agenda's style, as AgendaView reads them.
            AgendaStyle style = Preferences.getEnumPreference(AgendaStyle.values(), "agendastyle", 0);
            // White text on a filled colour box, black on an unfilled one.
            int textColor = style.isColorBoxFilled() ? Color.WHITE : Color.BLACK;
            items.add(new DefaultLabelColorRow(getString(R.string.agendacolortitle), style.getTitleKey(), textColor, this, changeListener));
            items.add(new DefaultLabelColorRow(getString(R.string.agendacolortime), style.getTimeKey(), textColor, this, changeListener));
            items.add(new DefaultLabelColorRow(getString(R.string.agendacolorlocation), style.getLocationKey(), textColor, this, changeListener));
        } else {
            items.add(new TrialPromptRow());
            items.add(new SubsettingRow(getString(R.string.calendarsettings), getString(R.string.calendarsettingsdescription), subList("calendars")));
            items.add(new SubsettingRow(getString(R.string.agendacolors), null, subList("colors")));
            // Each check box stores its setting under the quoted key, false until set.
            items.add(new PermissionPreference(getString(R.string.proprietarycolors), "proprietarycolors", false, changeListener));
            items.add(new PermissionPreference(getString(R.string.detaildesign2), "detaildesign2", false, changeListener));
            items.add(new PermissionPreference(getString(R.string.edittimezones), "edittimezones", false, changeListener));
            items.add(new PermissionPreference(getString(R.string.tasksinevents), "tasksinevents", false, changeListener));
            items.add(new PermissionPreference(getString(R.string.synconlywifi), "synconlywifi", false, changeListener));
            // Unlike the others, this row also gets the activity and a contacts permission
            // requirement.
            items.add(new PermissionPreference(getString(R.string.remsmstcn), "remsmstcn", false, changeListener, this,
                    new PermissionRequirement(R.string.permissionsContactsCustomers, Manifest.permission.READ_CONTACTS)));
            items.add(new PermissionActivityRow(null, getString(R.string.contactdates), OtherContactDatesActivity.class, this, Manifest.permission.READ_CONTACTS));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onItemClicked(ListView l, View v, int position, long id) {
        // Each row handles its own click, given the activity and its position.
        items.get(position).onEntryClick(this, position);
    }
}
