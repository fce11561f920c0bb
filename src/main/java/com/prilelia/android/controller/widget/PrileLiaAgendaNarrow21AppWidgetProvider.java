/*
 * Agenda-narrow widget provider variant that supplies its own column width, no extra offset, its
 * own widget type and its own update action string, and reuses the parent's default height
 * unchanged. Width is either a fixed 74 dp or is derived from the screen size, depending on
 * useFixedColumnWidth.
 */
package com.prilelia.android.controller.widget;

import android.content.Context;
import android.util.DisplayMetrics;

import com.prilelia.android.controller.BackgroundSync;
import com.prilelia.android.foundation.DisplayUtils;

public class PrileLiaAgendaNarrow21AppWidgetProvider extends PrileLiaAgendaNarrowAppWidgetProvider {

    @Override
    protected int getWidgetWidth(Context context) {
        int width;
        if (useFixedColumnWidth(context)) {
            // 74 dp is turned into pixels by multiplying by the density, and the product is
            // truncated toward zero.
            width = (int) (74 * DisplayUtils.getDensity(context));
        } else {
            // a quarter of the longer screen side, minus a fixed margin
            float density = DisplayUtils.getDensity(context);
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // Taking the longer side makes the width the same in portrait and landscape.
            int maxLength = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
            // For example, a 1920 px longer side at density 2 gives (1920 - 180) / 4 = 435 px.
            width = (maxLength - (int) (90 * density)) / 4;
        }
        return width;
    }

    @Override
    protected int getDefaultHeight(Context context) {
        return super.getDefaultHeight(context);
    }

    @Override
    protected float getExtraOffset(float offset) {
        // The input offset is ignored, so this variant never shifts by an extra amount.
        return 0;
    }

    @Override
    protected BackgroundSync.WidgetType getWidgetType() {
        return BackgroundSync.WidgetType.AGENDA_NARROW21;
    }

    @Override
    public String getUpdateAction() {
        return "com.prilelia.android.AGENDA_NARROW21_WIDGET_UPDATE";
    }

}
