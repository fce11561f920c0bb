/*
 * Lays out a row of day headers above a TimedView whose single child, hours, draws every event of
 * the page. setDays must come before setStartDate, which reloads headers and events and counts the
 * most all-day events on any day. hours measures itself to that many all-day rows plus 24 hour
 * rows. onLayout computes each event's bounds in page coordinates, and hours draws them shifted by
 * the TimedView's top. Taps on hours are turned back into page coordinates and matched with
 * findEventAt.
 */
package com.prilelia.android.controller.viewcontrollers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilelia.android.foundation.ColorUtils;
import com.prilelia.android.foundation.DisplayUtils;
import com.prilelia.android.model.SimpleEvent;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.WeatherData;
import com.prilelia.android.view.DisplayedEvent;
import com.prilelia.android.view.EventSelectedListener;
import com.prilelia.android.view.EventView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.weather.ForecastItem;
import app.weather.WeatherForecast;

/**
 * One page of a pager: a number of days from a start date, each day's header (its date, and the
 * lowest and highest temperature the weather cache holds for it) above its events, the all-day
 * ones on top and the timed ones by their hours in a TimedView. A tap on an event goes to the
 * EventSelectedListener.
 */
public class DaysPageView extends LinearLayout {

    /** Heights in dp of an hour and of an all-day event's row. */
    private static final int HOUR_HEIGHT = 48, ALLDAY_HEIGHT = 24;

    /**
     * The owning pager supplies the CalendarData for every reload, layout and drawing.
     */
    private final Paging3ViewsViewPager<?> pager;
    private final LinearLayout header;
    private final TimedView timedview;
    /**
     * Draws all events and receives the taps; it scrolls inside timedview.
     */
    private final View hours;
    /**
     * Converts the dp constants into pixels.
     */
    private final float density;
    /** The days' events, each with its box in page coordinates as if the hours were not scrolled. */
    private final List<DisplayedEvent> events = new ArrayList<>();
    /** The day (0 to days - 1) of each of events. */
    private final List<Integer> eventDays = new ArrayList<>();
    /**
     * The most all-day events on one day of the page. It sets the height of the all-day band above
     * the hours in every column.
     */
    private int allDayRows;
    private EventSelectedListener eventSelectedListener;
    private int days;
    private Date startDate;

    public DaysPageView(Context context, AttributeSet attrs, Paging3ViewsViewPager<?> pager) {
        super(context, attrs);
        this.pager = pager;
        density = DisplayUtils.getDensity(context);
        setOrientation(VERTICAL);
        header = new LinearLayout(context);
        addView(header);
        timedview = new TimedView(context, attrs);
        hours = new View(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // For example, with density 2 and 3 all-day rows the height is 2 * (3*24 + 24*48)
                // = 2448 px.
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (density * (allDayRows * ALLDAY_HEIGHT + 24 * HOUR_HEIGHT)));
            }

            @Override
            protected void onDraw(Canvas canvas) {
                drawEvents(canvas);
            }
        };
        hours.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // findEventAt adds the scroll back, so subtracting it here leaves the TimedView's
                // top plus y, the unscrolled position the bounds use.
                DisplayedEvent selected = findEventAt(event.getX(), timedview.getTop() + event.getY() - timedview.getMyScrollY());
                if (selected != null && eventSelectedListener != null) {
                    eventSelectedListener.onEventSelected(selected);
                }
            }
            // Consuming every event, including ACTION_DOWN, is what lets the view receive the
            // ACTION_UP.
            return true;
        });
        timedview.addView(hours);
        // Zero height with weight 1 gives the timed area all the height left under the header.
        addView(timedview, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    public TimedView getTimedview() {
        return timedview;
    }

    /**
     * Takes effect only at the next setStartDate.
     */
    public void setDays(int days) {
        this.days = days;
    }

    public int getDays() {
        return days;
    }

    /** Shows the days from startDate: their headers and events, read from the store. */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
        CalendarData calendarData = pager.getCalendarData();
        // May be null; then the headers show dates without temperatures.
        WeatherForecast forecast = WeatherData.getInstance().getCachedForecast(getContext());
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, calendarData.getLocale());
        format.setTimeZone(calendarData.getTimeZone());
        header.removeAllViews();
        events.clear();
        eventDays.clear();
        // Reset so the all-day band counts only these days.
        allDayRows = 0;
        for (int i = 0; i < days; i++) {
            Date day = calendarData.addDays(i, startDate);
            StringBuilder text = new StringBuilder(format.format(day));
            for (ForecastItem item : forecast != null ? forecast.dailyForecasts : new ArrayList<ForecastItem>()) {
                // Forecast dates are normalised so that equals compares against the same
                // start-of-day instant as day.
                if (calendarData.normalizeDate(item.getDate()).equals(day)) {
                    // For example, a minimum of 3.4 and a maximum of 11.6 append "3° / 12°" on a
                    // new line.
                    text.append('\n').append(Math.round(item.getMinTemp())).append("° / ").append(Math.round(item.getMaxTemp())).append('°');
                }
            }
            TextView dayHeader = new TextView(getContext());
            dayHeader.setText(text);
            // Equal weights give each header the same width as its event column, getWidth() /
            // days.
            header.addView(dayHeader, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            int allDay = 0;
            for (SimpleEvent event : calendarData.getEventsOfDay(day)) {
                // The box starts empty; layoutEvents fills it.
                events.add(new DisplayedEvent(event, new RectF()));
                eventDays.add(i);
                allDay += event.getEvent().isAllday() ? 1 : 0;
            }
            allDayRows = Math.max(allDayRows, allDay);
        }
        // The height of hours depends on allDayRows, so it must be measured again.
        hours.requestLayout();
        requestLayout();
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setEventSelectedListener(EventSelectedListener listener) {
        this.eventSelectedListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Bounds depend on the width and on timedview's top, which are known only after layout.
        layoutEvents();
    }

    /** Places each event in its day's column: an all-day one in the rows on top, a timed one at its hours. */
    private void layoutEvents() {
        // With no days the width is 0, which avoids dividing by zero.
        float dayWidth = days > 0 ? (float) getWidth() / days : 0;
        float top = timedview.getTop(), hoursTop = top + allDayRows * ALLDAY_HEIGHT * density;
        // Per-day count of the all-day rows already placed; the array has at least one slot.
        int[] allDay = new int[Math.max(days, 1)];
        for (int i = 0; i < events.size(); i++) {
            SimpleEvent event = events.get(i).event;
            int day = eventDays.get(i);
            float left = day * dayWidth;
            if (event.getEvent().isAllday()) {
                // For example, a day's third all-day event sits at top + 2 * 24 * density.
                float y = top + allDay[day]++ * ALLDAY_HEIGHT * density;
                events.get(i).bounds.set(left, y, left + dayWidth, y + ALLDAY_HEIGHT * density);
            } else {
                long dayStart = pager.getCalendarData().addDays(day, startDate).getTime();
                // An event that began on an earlier day starts at hour 0. A 9:30 start gives 9.5.
                float startHours = Math.max(0, event.getStartTime().getTime() - dayStart) / 3600000f;
                // The box is at least half an hour tall and ends no later than hour 24. A 9:30 to
                // 9:40 event ends at 10.0, and one running into the next day ends at 24.
                float endHours = Math.min(24, Math.max(startHours + 0.5f, (event.getEndTime().getTime() - dayStart) / 3600000f));
                events.get(i).bounds.set(left, hoursTop + startHours * HOUR_HEIGHT * density, left + dayWidth, hoursTop + endHours * HOUR_HEIGHT * density);
            }
        }
    }

    /** Draws the events' boxes in their calendars' colours (darkened for white text), with their titles. */
    private void drawEvents(Canvas canvas) {
        Paint box = new Paint(), text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextSize(12 * density);
        text.setColor(Color.WHITE);
        float top = timedview.getTop();
        CalendarData calendarData = pager.getCalendarData();
        for (DisplayedEvent event : events) {
            box.setColor(ColorUtils.contrastColor(calendarData.getCalendarForEvent(event.event.getEvent()).getColorInt()));
            // A copy, so the offset and inset do not change the stored bounds that findEventAt
            // uses.
            RectF r = new RectF(event.bounds);
            // Bounds are in page coordinates, while hours draws from the TimedView's top.
            r.offset(0, -top);
            // A one-pixel gap keeps adjacent boxes apart.
            r.inset(1, 1);
            canvas.drawRect(r, box);
            // The baseline sits 14 dp below the box's top, 2 dp in from its left.
            canvas.drawText(event.event.getEvent().getDisplayTitle(calendarData), r.left + 2 * density, r.top + 14 * density, text);
        }
    }

    /** The event drawn at x/y (page coordinates), or null. */
    public DisplayedEvent findEventAt(float x, float y) {
        for (DisplayedEvent event : events) {
            // Bounds ignore scrolling, so the scroll is added to y. The first matching event in
            // list order wins where boxes overlap.
            if (event.bounds.contains(x, y + timedview.getMyScrollY())) {
                return event;
            }
        }
        return null;
    }

    /** A view of the event to drag, placed at position. */
    public EventView getEventViewAt(DisplayedEvent event, Point position) {
        // Placed by translation, so position is in the coordinates of whichever view the caller
        // adds it to.
        EventView view = new EventView(getContext(), event);
        view.setX(position.x);
        view.setY(position.y);
        return view;
    }
}
