/*
 * Runs when the scheduler starts the job. It marks the widget's collection view as changed, so the
 * launcher asks that widget's factory to load its items again.
 */
package com.prilelia.android.simplelistviewwidget;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;

/**
 * The job a list widget schedules for its next refresh: it has the widget (extra "widgetId")
 * reload the list of its view (extra "viewId").
 */
public class SimpleListWidgetJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        int widgetId = params.getExtras().getInt("widgetId");
        int viewId = params.getExtras().getInt("viewId");
        AppWidgetManager.getInstance(this).notifyAppWidgetViewDataChanged(widgetId, viewId);
        // false tells the scheduler the work is already done, so no jobFinished call follows.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false means a stopped job is not rescheduled.
        return false;
    }
}
