/*
 * Forwards a tapped simple event from the agenda to AgendaView.openEvent, using the activity and
 * calendarData fixed at construction, and leaves every other EventActionListener callback as a
 * no-op. The class keeps no state of its own beyond those two values, so one instance can serve
 * any number of clicks and needs no setup or call order.
 */
package com.prilelia.android.controller

import android.app.Activity
import android.view.View
import com.prilelia.android.controller.viewcontrollers.AgendaView
import com.prilelia.android.model.Calendar
import com.prilelia.android.model.Event
import com.prilelia.android.model.SimpleEvent
import com.prilelia.android.model.TaskList
import com.prilelia.android.model.Task
import com.prilelia.android.persistency.CalendarData
import com.prilelia.android.view.EventActionListener
import java.util.Date

/**
 * In the agenda only simple event clicks do anything. Every other callback is an empty body that
 * ignores its arguments.
 */
class AgendaEventListener(private val activity: Activity, private val calendarData: CalendarData) :
        EventActionListener {
    override fun onEventClick(e: Event) {}
    override fun onTaskClick(entry: Task) {}
    override fun onEventSecondaryClick(e: Event) {}
    /**
     * Each click reuses the same activity and calendarData, so the event opens against the data
     * this listener was built with.
     */
    override fun onSimpleEventClick(event: SimpleEvent, mainFrameLayout: View?, oneTimeClick: Boolean) {
        // Only activity, event, calendarData and oneTimeClick come from the caller. All other
        // openEvent arguments are fixed here.
        AgendaView.openEvent(
                activity,
                event,
                calendarData,
                false,
                true,
                null,
                null,
                false,
                false,
                null,
                oneTimeClick,
                null
        )
    }
    override fun onRefresh() {}
    /**
     * Create requests, with their title, location and calendar, end here, so no event or task is
     * made through this listener.
     */
    override fun onCreateEvent(startTime: Date, quickActionBar: Boolean, title: String, description: String, location: String, calendar: Calendar) {}
    override fun onCreateEventSecondary(startTime: Date, quickActionBar: Boolean, title: String, description: String, location: String, calendar: Calendar) {}
    override fun onCreateTask(taskList: TaskList, duedate: Date) {}
    /**
     * A view switch requested here changes neither the view type nor the date.
     */
    override fun onSwitchView(viewType: EventActionListener.ViewType, date: Date, changeDate: Date?) {}
    override fun onDataChanged() {}
    override fun onEditTask(taskList: TaskList, task: Task?) {}
}
