/*
 * Creates a new factory per request on the application context and passes the widget's intent
 * through.
 */
package com.prilelia.android.simplelistviewwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/** Hands the list widget its rows' factory. */
public class SimpleListWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new SimpleListWidgetFactory(getApplicationContext(), intent);
    }
}
