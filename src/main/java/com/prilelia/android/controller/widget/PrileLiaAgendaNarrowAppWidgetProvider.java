package com.prilelia.android.controller.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.prilelia.android.controller.BackgroundSync;
import com.prilelia.android.foundation.DisplayUtils;
import com.prilelia.androidtrial.R;

/**
 * A narrow agenda widget: its columns are getWidgetWidth() pixels wide and its rows
 * getDefaultHeight() high. The update action (getUpdateAction()) redraws every widget of the
 * provider.
 */
public abstract class PrileLiaAgendaNarrowAppWidgetProvider extends AppWidgetProvider {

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
        for (int id : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_agenda_narrow);
            views.setInt(R.id.column, "setMinimumWidth", getWidgetWidth(context));
            views.setInt(R.id.column, "setMinimumHeight", getDefaultHeight(context));
            appWidgetManager.updateAppWidget(id, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (getUpdateAction().equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, getClass())));
        } else {
            super.onReceive(context, intent);
        }
    }
}
