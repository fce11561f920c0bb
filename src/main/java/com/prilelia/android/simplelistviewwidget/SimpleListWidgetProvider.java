/*
 * On each update, binds every widget's list view to SimpleListWidgetService through a remote
 * adapter and pushes the layout to that widget. The adapter intent passes the widget id and the
 * list view's id as extras.
 */
package com.prilelia.android.simplelistviewwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.prilelia.androidtrial.R;

/** The list widget: the upcoming events in a list that SimpleListWidgetService fills. */
public class SimpleListWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            Intent intent = new Intent(context, SimpleListWidgetService.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("viewId", R.id.list);
            // each widget gets its own factory
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_list);
            views.setRemoteAdapter(R.id.list, intent);
            appWidgetManager.updateAppWidget(id, views);
        }
    }
}
