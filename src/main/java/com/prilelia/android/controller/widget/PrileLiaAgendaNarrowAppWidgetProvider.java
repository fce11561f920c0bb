/*
 * Redraws narrow agenda widgets on request. onReceive turns the provider's own update action or
 * the data-changed broadcast into onUpdate for every widget of the concrete subclass, and passes
 * other actions to the platform's handling. onUpdate loads the upcoming events once and builds,
 * for each widget, a padded column holding one eventRow per event. Subclasses supply the column
 * width in pixels, the widget type used in the rows' click URIs, and the update action.
 */
package com.prilelia.android.controller.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.prilelia.android.controller.BackgroundSync;
import com.prilelia.android.controller.EventDetailActivity;
import com.prilelia.android.controller.viewcontrollers.AgendaView;
import com.prilelia.android.foundation.DisplayUtils;
import com.prilelia.android.model.SimpleEvent;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.androidtrial.R;

import java.text.DateFormat;
import java.util.List;

/**
 * A narrow agenda widget: the upcoming events of the visible calendars (time and title in their
 * calendar's colour; a tap opens the event's details) in a column getWidgetWidth() pixels wide,
 * shifted by getExtraOffset(), with rows getDefaultHeight() high. The update action
 * (getUpdateAction()) and the app's data-changed broadcast redraw every widget of the provider.
 */
public abstract class PrileLiaAgendaNarrowAppWidgetProvider extends AppWidgetProvider {

    /**
     * The column width in pixels, which onUpdate compares with the widget's width converted from
     * dp.
     */
    protected abstract int getWidgetWidth(Context context);

    protected abstract BackgroundSync.WidgetType getWidgetType();

    public abstract String getUpdateAction();

    /** Tablets (smallest width 600 dp) keep a fixed column width, phones share the screen. */
    protected boolean useFixedColumnWidth(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Height of a row: 40 dp. */
    protected int getDefaultHeight(Context context) {
        return (int) (40 * DisplayUtils.getDensity(context));
    }

    /** Extra shift of the columns. */
    protected float getExtraOffset(float offset) {
        return offset;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        CalendarData calendarData = BackgroundSync.getCalendarData(context);
        // Loaded once for all widgets, so the same row index means the same event in every widget.
        List<SimpleEvent> events = calendarData.getUpcomingEvents(AgendaView.DAYS);
        int width = getWidgetWidth(context);
        for (int id : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_agenda_narrow);
            views.setInt(R.id.column, "setMinimumWidth", width);
            // the offset centres the column in a wider widget
            float offset = Math.max(0, appWidgetManager.getAppWidgetOptions(id).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) * DisplayUtils.getDensity(context) - width) / 2;
            // Worked example: a minimum width of 200 dp at density 2 is 400 px, so a 300 px column
            // gets 50 px of left padding. A widget narrower than the column gets 0.
            views.setViewPadding(R.id.column, (int) getExtraOffset(offset), 0, 0, 0);
            // The column starts empty, so it holds only the rows added below.
            views.removeAllViews(R.id.column);
            for (int i = 0; i < events.size(); i++) {
                RemoteViews row = eventRow(context, calendarData, events.get(i));
                row.setInt(R.id.row, "setMinimumHeight", getDefaultHeight(context));
                // Pending intents with the same request code and equal intents (extras ignored)
                // are one and the same. The widget:<type>/<index> data keeps each row's intent
                // distinct, so FLAG_UPDATE_CURRENT does not put another row's event into it.
                Intent intent = EventDetailActivity.createIntent(context, events.get(i)).setData(Uri.parse("widget:" + getWidgetType() + "/" + i));
                // Across widgets of one type the same index gives the same intent, which fits
                // because every widget shows the same event list.
                row.setOnClickPendingIntent(R.id.row, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                views.addView(R.id.column, row);
            }
            appWidgetManager.updateAppWidget(id, views);
        }
    }

    /** A widget's row of an event: its start (or day, all day) and title in its calendar's colour. */
    public static RemoteViews eventRow(Context context, CalendarData calendarData, SimpleEvent event) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_event_row);
        boolean allday = event.getEvent().isAllday();
        // All-day events show the short date in the calendar's locale followed by the all-day
        // label. Timed events use the calendar data's own format.
        DateFormat format = allday ? DateFormat.getDateInstance(DateFormat.SHORT, calendarData.getLocale()) : calendarData.getDateFormat();
        // Either format reads the start in the time zone of the calendar data.
        format.setTimeZone(calendarData.getTimeZone());
        row.setTextViewText(R.id.time, format.format(event.getStartTime()) + (allday ? " " + context.getString(R.string.allday) : ""));
        row.setTextViewText(R.id.title, event.getEvent().getDisplayTitle(calendarData));
        int color = calendarData.getCalendarForEvent(event.getEvent()).getColorInt();
        row.setTextColor(R.id.time, color);
        row.setTextColor(R.id.title, color);
        return row;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (getUpdateAction().equals(intent.getAction()) || CalendarData.ACTION_DATA_CHANGED.equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // getClass() finds the ids of the concrete subclass, so each narrow widget kind
            // redraws only its own widgets.
            onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, getClass())));
        } else {
            // Other broadcasts, the platform's own update among them, take the base path, which
            // calls onUpdate for the ids it names.
            super.onReceive(context, intent);
        }
    }
}
