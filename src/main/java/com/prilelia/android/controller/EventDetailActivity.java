package com.prilelia.android.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.prilelia.android.foundation.DisplayUtils;
import com.prilelia.android.model.Account;
import com.prilelia.android.model.Attendee;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.Event;
import com.prilelia.android.model.SimpleEvent;
import com.prilelia.android.model.lists.DetailItem;
import com.prilelia.android.model.lists.ListEntryAdapter;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.androidtrial.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.eventview.DayViewType;
import app.eventview.EventDetailBuilder;

/**
 * The details of an event, or of one occurrence of its series: the rows that the builder of the
 * design style the settings choose ("designstyle") makes for it, through a ListEntryAdapter.
 */
public class EventDetailActivity extends AppCompatActivity {

    private final List<DetailItem> items = new ArrayList<>();

    /** Opens the details of the event at the start and end of the occurrence shown. */
    public static Intent createIntent(Context context, SimpleEvent event) {
        return new Intent(context, EventDetailActivity.class).putExtra("event", event.getEvent().getPk())
                .putExtra("start", event.getStartTime().getTime()).putExtra("end", event.getEndTime().getTime());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventDetailBuilder builder = Preferences.getEnumPreference(DayViewType.values(), "designstyle", 0).getRenderer();
        DisplayUtils.applyAppCompatTheme(this);
        builder.setupWindow(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eventdetails);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        CalendarData calendarData = BackgroundSync.getCalendarData(this);
        Event event = calendarData.getEventByPk(getIntent().getIntExtra("event", 0));
        event.setStartTime(new Date(getIntent().getLongExtra("start", event.getStartTime().getTime())));
        event.setEndTime(new Date(getIntent().getLongExtra("end", event.getEndTime().getTime())));
        Calendar calendar = calendarData.getCalendarForEvent(event);
        Account account = calendarData.getAccountForCalendar(calendar);
        builder.addEventDetailRows(items, event, calendar, calendarData, this, null, null);
        builder.addReminderRows(items, event, calendarData, this, calendar, this::recreate, EventDetailActivity.class);
        for (Attendee attendee : event.getAttendees(this, calendarData)) {
            builder.addAttendeeRow(items, attendee, this, false, null, account != null ? account.getDisplayName() : null, calendarData, event);
        }
        builder.finishSection(items);
        ListView list = findViewById(R.id.scrollview);
        list.setAdapter(new ListEntryAdapter(items, this));
        list.setOnItemClickListener((parent, view, position, id) -> {
            items.get(position).onClick(this, position);
            items.get(position).onEntryClick(this, position);
        });
    }
}
