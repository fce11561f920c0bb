package app.widget;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.prilelia.android.controller.widget.PrileLiaAgendaNarrow21AppWidgetProvider;
import com.prilelia.android.simplelistviewwidget.SimpleListWidgetJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ListWidgetFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void schedulesItsRefreshAndFillsMissingRows() {
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5).putExtra("viewId", 9);
        ListWidgetFactory<String> factory = new ListWidgetFactory<String>(context, intent) {
            @Override
            public List<String> loadItems() {
                return Arrays.asList("a", "b");
            }

            @Override
            public RemoteViews buildView(String data) {
                return new RemoteViews(context.getPackageName(), WidgetLayouts.LOADING);
            }
        };
        factory.onDataSetChanged();
        assertEquals(2, factory.getCount());
        assertEquals(WidgetLayouts.EMPTY, factory.getViewAt(2).getLayoutId());

        factory.setAlarmAndFinish(new Date(System.currentTimeMillis() + 300000), 42);
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(42);
        assertEquals(SimpleListWidgetJobService.class.getName(), job.getService().getClassName());
        assertEquals(5, job.getExtras().getInt("widgetId"));
        assertEquals(9, job.getExtras().getInt("viewId"));
        assertTrue(job.getMinLatencyMillis() > 290000 && job.getMinLatencyMillis() <= 300000);
    }

    @Test
    public void narrowAgendaColumnsShareTheLongerSide() {
        // Robolectric's phone screen: 320 x 470 px at density 1, so (470 - 90) / 4.
        assertEquals(95, new PrileLiaAgendaNarrow21AppWidgetProvider() {
            int width() {
                return getWidgetWidth(context);
            }
        }.width());
    }
}
