/*
 * Callbacks a calendar view calls on its host screen for clicks, creating, editing, switching
 * views, refreshing and data changes. ViewType names the kinds of view that onSwitchView can ask
 * for.
 */
package com.prilelia.android.view;

import android.view.View;

import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.Event;
import com.prilelia.android.model.SimpleEvent;
import com.prilelia.android.model.Task;
import com.prilelia.android.model.TaskList;

import java.util.Date;

/** What a calendar view asks its screen to do. */
public interface EventActionListener {

    enum ViewType {DAY, WEEK, MONTH, AGENDA}

    void onEventClick(Event e);

    void onTaskClick(Task entry);

    void onEventSecondaryClick(Event e);

    /**
     * oneTimeClick is a boxed Boolean, so callers may pass null and implementations must handle
     * it.
     */
    void onSimpleEventClick(SimpleEvent event, View mainFrameLayout, Boolean oneTimeClick);

    void onRefresh();

    /**
     * quickActionBar and the text and calendar arguments are references that may be null, and
     * implementations must allow for that.
     */
    void onCreateEvent(Date startTime, Boolean quickActionBar, String title, String description, String location, Calendar calendar);

    void onCreateEventSecondary(Date startTime, Boolean quickActionBar, String title, String description, String location, Calendar calendar);

    void onCreateTask(TaskList taskList, Date duedate);

    void onSwitchView(ViewType viewType, Date date, Date changeDate);

    void onDataChanged();

    void onEditTask(TaskList taskList, Task task);
}
