package com.prilelia.android.model;

import com.prilelia.android.persistency.CalendarData;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A task as the calendar views, the sorters and the controller see it. GTasksTask is the stored
 * kind.
 */
public abstract class Task extends Entity implements CalendarItem {

    public abstract boolean isCompleted();

    /** 0 is no priority, 1 the highest. */
    public abstract int getPriority();

    public abstract String getName();

    public abstract String getNote();

    public abstract String getIdentifier();

    /**
     * Together with getFkTasksList, this places the task in a list's hierarchy. TaskList treats a
     * value of 0 or less as no parent.
     */
    public abstract int getParentId();

    public abstract int getFkTasksList();

    public abstract boolean isCollapsed();

    public abstract void setCollapsed(boolean collapsed);

    /** The start of the due day in tz, or null without a due date. */
    public abstract Date getDueDateAsDate(TimeZone tz);

    public abstract boolean isHasUncompletedChildren();

    public abstract List<Date> getReminders(TimeZone tz, CalendarData calendarData, boolean includePast, List<Reminder> defaults);

    /** Tasks of every account can be edited. */
    @Override
    public boolean isEditable(CalendarData calendarData) {
        return true;
    }

    public boolean isHasDueDate() {
        // Only the null check matters here, so the default zone chosen has no effect on the
        // result.
        return getDueDateAsDate(TimeZone.getDefault()) != null;
    }

    /** Names tasks in intents, reminders and task links: "t://pk/identifier". */
    public String getIntentPk() {
        return "t://" + getPk() + "/" + getIdentifier();
    }

    public String getDisplayTitleWithoutPriority(CalendarData calendarData) {
        // A null name becomes an empty title.
        return getName() == null ? "" : getName();
    }

    /** The title with "!priority " in front when a priority is set. */
    public String getDisplayTitleWithPriority(CalendarData calendarData) {
        String title = getDisplayTitleWithoutPriority(calendarData);
        // With priority 2 and name "Buy milk" the result is "!2 Buy milk". A priority of 0 leaves
        // the title unchanged.
        return getPriority() > 0 ? "!" + getPriority() + " " + title : title;
    }

    public String getDisplayTitle(CalendarData calendarData) {
        // The default display title always includes the priority prefix.
        return getDisplayTitleWithPriority(calendarData);
    }
}
