/*
 * Builds one flat list of mixed row objects for the coming DAYS days and serves it through an
 * inline BaseAdapter. reload walks day by day from the start of today. A day with events or tasks
 * adds a Date header, then its events, then its tasks. rowView and the click listener both choose
 * their behaviour by the row's type, so header rows ignore clicks. openEvent is a static helper
 * that starts the details screen and uses only the activity and the event.
 */
package com.prilelia.android.controller.viewcontrollers;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prilelia.android.controller.EventDetailActivity;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.EventAttachmentHelper;
import com.prilelia.android.model.SimpleEvent;
import com.prilelia.android.model.Task;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.android.view.EventActionListener;
import com.prilelia.androidtrial.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import agenda.row.AgendaRow;
import agenda.row.AgendaStyle;

/**
 * The agenda: the events of the visible calendars and the tasks due in the coming days, day by day
 * under the day's date, each event row drawn in the agenda style the settings choose
 * ("agendastyle"). A click on an event or a task goes to the screen's EventActionListener.
 */
public class AgendaView extends ListView {

    /** The days from today that the agenda shows. */
    public static final int DAYS = 30;

    /**
     * Source of the days, locale, time zone, events and tasks; read again on every reload and row
     * drawn.
     */
    private final CalendarData calendarData;
    /** The rows: a day (Date), then its events (SimpleEvent) and tasks (Task). */
    private final List<Object> rows = new ArrayList<>();
    /**
     * The adapter reads rows directly, so rows may change only on the UI thread and must be
     * followed by notifyDataSetChanged, as reload does.
     */
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is the id, so ids do not stay stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return rowView(rows.get(position), parent);
        }
    };

    public AgendaView(Activity activity, CalendarData calendarData, EventActionListener listener) {
        super(activity);
        this.calendarData = calendarData;
        setAdapter(adapter);
        setOnItemClickListener((parent, view, position, id) -> {
            // Date header rows match neither branch, so a click on them does nothing.
            Object row = rows.get(position);
            if (row instanceof SimpleEvent) {
                listener.onSimpleEventClick((SimpleEvent) row, view, true);
            } else if (row instanceof Task) {
                listener.onTaskClick((Task) row);
            }
        });
        // Fills the rows at once, so the list has content before its first layout.
        reload();
    }

    /** Reads the days' events and tasks from the store anew. */
    public void reload() {
        rows.clear();
        Date day = calendarData.getStartOfToday();
        // Each step moves one day through the store's addDays; with DAYS at 30 the loop covers
        // today and the next 29 days.
        for (int i = 0; i < DAYS; i++, day = calendarData.addDays(1, day)) {
            List<SimpleEvent> events = calendarData.getEventsOfDay(day);
            List<Task> tasks = calendarData.getTasksController().getTasksForDate(day);
            // A day with neither events nor tasks gets no header, so it does not appear at all.
            if (!events.isEmpty() || !tasks.isEmpty()) {
                rows.add(day);
                rows.addAll(events);
                rows.addAll(tasks);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private View rowView(Object row, ViewGroup parent) {
        // convertView is never reused: every call inflates a fresh view, since the row layout
        // depends on the type and the chosen style.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (row instanceof Date) {
            TextView header = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            // Uses the store's locale and time zone, so the header names the same day that reload
            // computed.
            DateFormat format = DateFormat.getDateInstance(DateFormat.FULL, calendarData.getLocale());
            format.setTimeZone(calendarData.getTimeZone());
            header.setText(format.format((Date) row));
            header.setTypeface(Typeface.DEFAULT_BOLD);
            return header;
        }
        // The style is read for every row, so a settings change shows on the next redraw without a
        // reload; index 0 is the default.
        AgendaStyle style = Preferences.getEnumPreference(AgendaStyle.values(), "agendastyle", 0);
        AgendaRow agendaRow = style.createRow();
        View view = inflater.inflate(agendaRow.getLayoutResource(), parent, false);
        TextView title = view.findViewById(R.id.title);
        TextView time = view.findViewById(R.id.time);
        TextView location = view.findViewById(R.id.location);
        // Text defaults to white on a filled colour box and black otherwise; user colours from the
        // preferences override it.
        int textColor = style.isColorBoxFilled() ? Color.WHITE : Color.BLACK;
        title.setTextColor(Preferences.getColor(style.getTitleKey(), textColor));
        title.setTypeface(style.isTitleBold() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // A value of zero or less leaves the layout's own line limit.
        if (agendaRow.getMaxLines() > 0) {
            title.setMaxLines(agendaRow.getMaxLines());
        }
        time.setTextColor(Preferences.getColor(style.getTimeKey(), textColor));
        location.setTextColor(Preferences.getColor(style.getLocationKey(), textColor));
        // A task row shows only its name; time and location are hidden.
        if (row instanceof Task) {
            title.setText(((Task) row).getName());
            time.setVisibility(GONE);
            location.setVisibility(GONE);
            return view;
        }
        SimpleEvent event = (SimpleEvent) row;
        Calendar calendar = calendarData.getCalendarForEvent(event.getEvent());
        // The row combines the calendar's colour with the event's own colour.
        // EventAttachmentHelper reads that colour honouring the proprietarycolors setting and
        // falls back to the calendar's colour.
        int color = agendaRow.getDisplayColor(calendar.getColorInt(), EventAttachmentHelper.getEventColor(event.getEvent(), Preferences.getBoolean("proprietarycolors", false), calendar, calendar.getColorInt()));
        (style.isColorBoxFilled() ? view : view.findViewById(R.id.colorbox)).setBackgroundColor(color);
        title.setText(event.getEvent().getDisplayTitle(calendarData));
        DateFormat format = calendarData.getTimeFormat();
        // All-day events show the allday string; others show start and end in the store's time
        // format, such as "09:00 - 10:30".
        time.setText(event.getEvent().isAllday() ? getContext().getString(R.string.allday) : format.format(event.getStartTime()) + " - " + format.format(event.getEndTime()));
        time.setVisibility(agendaRow.isTimeShown() ? VISIBLE : GONE);
        String where = event.getEvent().getLocation();
        location.setText(where);
        // The location appears only when both the style and the row allow it and the text is not
        // empty.
        location.setVisibility(style.isLocationShown() && agendaRow.isLocationShown() && where != null && !where.isEmpty() ? VISIBLE : GONE);
        return view;
    }

    /**
     * Opens the details screen of the event or occurrence. The agenda's listener passes fixed
     * values for the other arguments (see AgendaEventListener); the details screen needs none.
     */
    public static void openEvent(Activity activity, SimpleEvent event, CalendarData calendarData, boolean option1, boolean option2, Object extra1, Object extra2, boolean option3, boolean option4, Object extra3, boolean oneTimeClick, Object extra4) {
        // Only activity and event are used.
        activity.startActivity(EventDetailActivity.createIntent(activity, event));
    }
}
