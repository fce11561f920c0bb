/*
 * Feeds the list widget. loadItems calls getUpcomingEvents with AgendaView.DAYS, passes the
 * earliest end time among the results and the widget id to setAlarmAndFinish, and returns the
 * list. buildView turns each event into a row with the agenda widget's row builder. Both methods
 * share the CalendarData fetched once when the factory is built.
 */
package com.prilelia.android.simplelistviewwidget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.prilelia.android.controller.BackgroundSync;
import com.prilelia.android.controller.viewcontrollers.AgendaView;
import com.prilelia.android.controller.widget.PrileLiaAgendaNarrowAppWidgetProvider;
import com.prilelia.android.model.SimpleEvent;
import com.prilelia.android.persistency.CalendarData;

import java.util.Date;
import java.util.List;

import app.widget.ListWidgetFactory;

/**
 * The list widget's rows: the upcoming events, one row each. When the first of them ends, the
 * refresh job has the widget load them anew.
 */
public class SimpleListWidgetFactory extends ListWidgetFactory<SimpleEvent> {
    private final CalendarData calendarData;

    public SimpleListWidgetFactory(Context context, Intent intent) {
        super(context, intent);
        calendarData = BackgroundSync.getCalendarData(context);
    }

    @Override
    public List<SimpleEvent> loadItems() {
        List<SimpleEvent> events = calendarData.getUpcomingEvents(AgendaView.DAYS);
        Date nextChange = null;
        // Keeps the earliest end whatever the list order, so events ending at 10:00, 09:00 and
        // 11:00 give 09:00.
        for (SimpleEvent event : events) {
            if (nextChange == null || event.getEndTime().before(nextChange)) nextChange = event.getEndTime();
        }
        // An empty list sets no alarm.
        if (nextChange != null) setAlarmAndFinish(nextChange, getWidgetId());
        return events;
    }

    @Override
    public RemoteViews buildView(SimpleEvent event) {
        return PrileLiaAgendaNarrowAppWidgetProvider.eventRow(getContext(), calendarData, event);
    }
}
