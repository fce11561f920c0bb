/*
 * Supplies rows to a collection widget from a list that subclasses load in loadItems and render in
 * buildView. The host calls onDataSetChanged to replace the list, then reads it through getCount
 * and getViewAt. setAlarmAndFinish schedules a JobScheduler job for the next refresh, with the
 * widget and view ids as extras.
 */
package app.widget

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.prilelia.android.simplelistviewwidget.SimpleListWidgetJobService
import java.util.Date

abstract class ListWidgetFactory<T>(val context: Context, private val intent: Intent) :
    RemoteViewsService.RemoteViewsFactory {
    /**
     * Empty until the first onDataSetChanged, so getCount returns 0 before that.
     */
    private var items: List<T> = mutableListOf()

    override fun onCreate() {}

    abstract fun loadItems(): List<T>

    override fun onDataSetChanged() {
        items = loadItems()
    }

    override fun onDestroy() {}
    override fun getCount(): Int {
        return items.size
    }

    override fun getViewAt(position: Int): RemoteViews {
        // Positions past the current list get the empty layout instead of an index error.
        return if (items.size > position) {
            buildView(items[position])
        } else RemoteViews(context.packageName, WidgetLayouts.EMPTY)
    }

    override fun getLoadingView(): RemoteViews {
        return RemoteViews(context.packageName, WidgetLayouts.LOADING)
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    /**
     * Ids are positions and hasStableIds is false, so the host does not tie an id to an item.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    abstract fun buildView(data: T): RemoteViews

    fun setAlarmAndFinish(refreshtime: Date, jobId: Int) {
        val serviceComponent = ComponentName(context, SimpleListWidgetJobService::class.java)
        val builder = JobInfo.Builder(jobId, serviceComponent)
        // Delay in milliseconds from now; a refresh time 90 seconds ahead gives 90,000.
        builder.setMinimumLatency(refreshtime.time - Date().time)
        val viewId = intent.getIntExtra("viewId", 0)
        val pb = PersistableBundle()
        // The job receives the widget id and the viewId extra, which is 0 if absent.
        pb.putInt("widgetId", widgetId)
        pb.putInt("viewId", viewId)
        builder.setExtras(pb)
        val jobScheduler =
            context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // Scheduling with a jobId that is already pending replaces that job.
        jobScheduler.schedule(builder.build())
    }

    /**
     * INVALID_APPWIDGET_ID when the intent carries no widget id extra.
     */
    val widgetId: Int
        get() = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )
}
