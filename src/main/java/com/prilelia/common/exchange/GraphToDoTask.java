/*
 * Holds one to-do task: its title, status, importance, body, categories, checklist items, dates,
 * recurrence, and an error object carried in the same record. Each member is a plain field with an
 * accessor and no logic. Only the due date carries an inclusion rule, so every other null field is
 * written or left out according to the mapper's default setting. The Jackson 2 annotation used
 * here comes from a different package than the Jackson 1 annotation on the file attachment type.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;

@Keep
public final class GraphToDoTask {

    private GraphToDoTaskBody body;
    /**
     * Both lists are stored by reference and stay null, not empty, until they are set.
     */
    private List<String> categories;
    private List<GraphCheckListItem> checklistItems;
    // Always serialized, so that a cleared due date is sent as well
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private GraphDateTimeTimeZone dueDateTime;
    /**
     * An error object held alongside the task data; nothing here stops both from being filled at
     * once.
     */
    private GraphAPIError error;
    private String id;
    private String importance;
    /**
     * A wrapper Boolean, so it has three states: true, false, or null when not set.
     */
    private Boolean isReminderOn;
    private GraphPatternedRecurrence recurrence;
    /**
     * Set independently of isReminderOn, so a reminder time may be present while the flag is false
     * or null.
     */
    private GraphDateTimeTimeZone reminderDateTime;
    private String status;
    private String title;

    public final GraphToDoTaskBody getBody() {
        return body;
    }

    public final List<String> getCategories() {
        return categories;
    }

    public final List<GraphCheckListItem> getChecklistItems() {
        return checklistItems;
    }

    public final GraphDateTimeTimeZone getDueDateTime() {
        return dueDateTime;
    }

    public final GraphAPIError getError() {
        return error;
    }

    public final String getId() {
        return id;
    }

    public final String getImportance() {
        return importance;
    }

    public final GraphPatternedRecurrence getRecurrence() {
        return recurrence;
    }

    public final GraphDateTimeTimeZone getReminderDateTime() {
        return reminderDateTime;
    }

    public final String getStatus() {
        return status;
    }

    public final String getTitle() {
        return title;
    }

    /**
     * Returns the wrapper, so unboxing the result into a primitive boolean throws a
     * NullPointerException when the flag was never set.
     */
    public final Boolean isReminderOn() {
        return isReminderOn;
    }

    public final void setBody(GraphToDoTaskBody body) {
        this.body = body;
    }

    public final void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public final void setChecklistItems(List<GraphCheckListItem> checklistItems) {
        this.checklistItems = checklistItems;
    }

    public final void setDueDateTime(GraphDateTimeTimeZone dueDateTime) {
        this.dueDateTime = dueDateTime;
    }

    public final void setError(GraphAPIError error) {
        this.error = error;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setImportance(String importance) {
        this.importance = importance;
    }

    public final void setRecurrence(GraphPatternedRecurrence recurrence) {
        this.recurrence = recurrence;
    }

    public final void setReminderDateTime(GraphDateTimeTimeZone reminderDateTime) {
        this.reminderDateTime = reminderDateTime;
    }

    /**
     * The name drops the "is" prefix, but the setter writes the same isReminderOn field that the
     * getter above reads.
     */
    public final void setReminderOn(Boolean isReminderOn) {
        this.isReminderOn = isReminderOn;
    }

    public final void setStatus(String status) {
        this.status = status;
    }

    public final void setTitle(String title) {
        this.title = title;
    }
}
