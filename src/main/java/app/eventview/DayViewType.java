/*
 * Defines three fixed day-view presets, each bundling layout resources, sizing, margins, feature
 * flags and the EventDetailBuilder subclass that renders event details for that preset. Callers
 * read the settings through getters. getScaledHeight combines the preset's base height with a user
 * preference. getRenderer lazily creates one renderer per preset by reflection and caches it in a
 * static map shared by all constants.
 */
package app.eventview;

import android.graphics.Paint;

import com.prilelia.android.persistency.Preferences;
import com.prilelia.androidtrial.R;

import java.util.HashMap;
import java.util.Map;

public enum DayViewType {
    /**
     * ANDROID2 and ANDROID4 differ only in their renderer class; both leave the title, all-day,
     * task and timed-event layouts null, while ANDROID5 sets all four.
     */
    ANDROID2(null, Paint.Align.RIGHT, R.layout.dayview, null, 75, true, null, null, false, 0, 0, true, false, false, 0, R.drawable.settings, false, true, 0, true, EventDetailBuilder.class),
    ANDROID4(null, Paint.Align.RIGHT, R.layout.dayview, null, 75, true, null, null, false, 0, 0, true, false, false, 0, R.drawable.settings, false, true, 0, true, DefaultThemeStyle.class),
    ANDROID5(73, Paint.Align.CENTER, R.layout.dayview5, R.layout.android5allday, 90, false, R.layout.android5task, R.layout.android5daytimedevent, true, 0, 21, true, true, true, 2, R.drawable.icons_overflow, true, false, 6, false, EventDetailsBuilder.class);

    /**
     * Holds at most one renderer per constant, filled on the first getRenderer call; a failed
     * reflective creation leaves no entry, so the next call tries again.
     */
    static Map<DayViewType, EventDetailBuilder> renderers = new HashMap<>();

    /**
     * The four Integer resource fields may be null, meaning the preset supplies no such layout or
     * title; unboxing a null getter result into an int would throw.
     */
    private Integer titleRes;
    private Paint.Align alignment;
    private int layoutRes;
    private Integer allDayLayoutRes;
    private Integer taskLayoutRes;
    private int baseHeight;
    private boolean showHeader;
    private Integer timedEventLayoutRes;
    private boolean allDayEnabled;
    private int leftMargin;
    private int rightMargin;
    private boolean swipeEnabled;
    private boolean showTimes;
    private int topPadding;
    private int menuIconRes;
    private boolean rounded;
    private boolean compact;
    private boolean showAllDay;
    private boolean scrollable;
    /**
     * ANDROID2 and ANDROID4 give 0 here, ANDROID5 gives 6.
     */
    private float textScale;
    private Class<? extends EventDetailBuilder> viewClass;

    /**
     * Arguments bind by position, so every constant must list all 21 in exactly this order.
     */
    DayViewType(Integer titleRes, Paint.Align alignment, int layoutRes, Integer allDayLayoutRes, int baseHeight, boolean showHeader, Integer taskLayoutRes, Integer timedEventLayoutRes, boolean allDayEnabled, int leftMargin, int rightMargin, boolean swipeEnabled, boolean showTimes, boolean showAllDay, int topPadding, int menuIconRes, boolean compact, boolean scrollable, float textScale, boolean rounded, Class<? extends EventDetailBuilder> viewClass) {
        this.titleRes = titleRes;
        this.alignment = alignment;
        this.layoutRes = layoutRes;
        this.allDayLayoutRes = allDayLayoutRes;
        this.baseHeight = baseHeight;
        this.showHeader = showHeader;
        this.taskLayoutRes = taskLayoutRes;
        this.timedEventLayoutRes = timedEventLayoutRes;
        this.allDayEnabled = allDayEnabled;
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
        this.swipeEnabled = swipeEnabled;
        this.showTimes = showTimes;
        this.showAllDay = showAllDay;
        this.topPadding = topPadding;
        this.menuIconRes = menuIconRes;
        this.compact = compact;
        this.scrollable = scrollable;
        this.textScale = textScale;
        this.rounded = rounded;
        this.viewClass = viewClass;
    }

    /**
     * Multiplies baseHeight by a factor chosen from the "dayalldayscale" preference: 0 or any
     * unlisted value gives 1, 1 gives 1.5, 2 gives 2 and 3 gives 3. The product is truncated, so
     * ANDROID2 (75) at setting 1 yields 112, and ANDROID5 (90) at setting 3 yields 270.
     */
    public int getScaledHeight() {
        int setting = Preferences.getInt("dayalldayscale", 0);
        float multiplier;
        switch (setting) {
            case 0:
            default:
                multiplier = 1f;
                break;
            case 1:
                multiplier = 1.5f;
                break;
            case 2:
                multiplier = 2;
                break;
            case 3:
                multiplier = 3;
                break;
        }
        return (int) (multiplier * baseHeight);
    }

    /**
     * Returns the cached renderer for this preset, or creates it with viewClass.newInstance(),
     * which needs an accessible no-argument constructor. On InstantiationException or
     * IllegalAccessException the trace is printed and null is returned, so callers must be ready
     * for a null renderer.
     */
    public EventDetailBuilder getRenderer() {
        EventDetailBuilder eventDetailBuilder = renderers.get(this);
        if (eventDetailBuilder == null) {
            try {
                eventDetailBuilder = viewClass.newInstance();
                renderers.put(this, eventDetailBuilder);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return eventDetailBuilder;
    }

    public Integer getAllDayLayoutRes() {
        return allDayLayoutRes;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public int getRightMargin() {
        return rightMargin;
    }

    public Integer getTimedEventLayoutRes() {
        return timedEventLayoutRes;
    }

    public float getTextScale() {
        return textScale;
    }

    public int getLayoutResId() {
        return layoutRes;
    }

    public int getTopPadding() {
        return topPadding;
    }

    public int getMenuIconRes() {
        return menuIconRes;
    }

    public Integer getTaskLayoutRes() {
        return taskLayoutRes;
    }

    public Paint.Align getAlignment() {
        return alignment;
    }

    public Integer getTitleRes() {
        return titleRes;
    }

    public boolean isAllDayEnabled() {
        return allDayEnabled;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public boolean isShowTimes() {
        return showTimes;
    }

    public boolean isRoundedCorners() {
        return rounded;
    }

    public boolean isCompact() {
        return compact;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public boolean isShowHeader() {
        return showHeader;
    }

    public boolean isShowAllDay() {
        return showAllDay;
    }
}
