/*
 * Holds one calendar event as a plain data record and has no logic of its own: every value is
 * stored and handed back exactly as given. Most members are private fields behind final getters
 * and setters. The Boolean flags, the online meeting details and the organizer are public fields
 * with no accessors, so callers read and write those directly. @Keep stops Android code shrinking
 * from removing or renaming the class or its members, which matters when something such as a JSON
 * mapper reaches them by reflection.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class GraphEvent {

    /**
     * Like every array and list field here, this is stored and returned as the same reference with
     * no copy, so changes a caller makes to the array after setting or getting it show up in this
     * event.
     */
    private GraphAttachment[] attachments;
    /**
     * Stays null until set; nothing gives the list an empty default, so callers must check for
     * null before iterating.
     */
    private List<GraphAttendee> attendees;
    /**
     * The full body is kept apart from bodyPreview below, and this class neither derives the
     * preview from the body nor keeps the two in step.
     */
    private GraphItemBody body;
    private String bodyPreview;
    private GraphCalendar calendar;
    private String[] categories;
    private String changeKey;
    /**
     * Like lastModifiedDateTime and originalStart, this timestamp is kept as a raw string that
     * nothing here parses or checks.
     */
    private String createdDateTime;
    /**
     * Start and end are set independently, and nothing checks that both are present or that the
     * end comes after the start.
     */
    private GraphDateTimeTimeZone end;
    private GraphExtension[] extensions;
    private String id;
    private String importance;
    /**
     * Holds nested events of this same type, so one event can carry others, each of which may
     * carry more; null when unset.
     */
    private GraphEvent[] instances;
    private String lastModifiedDateTime;
    /**
     * The single location and the locations array are independent fields, and setting one leaves
     * the other untouched.
     */
    private GraphLocation location;
    private GraphLocation[] locations;
    private GraphMultiValueLegacyExtendedProperty[] multiValueExtendedProperties;

    /**
     * This and the other public Boolean flags are wrapper types that stay null until set, so
     * reading one as a primitive boolean without a null check throws a NullPointerException.
     */
    public Boolean allowNewTimeProposals;
    /**
     * Kept apart from the onlineMeetingProvider and onlineMeetingUrl strings below, and nothing
     * here keeps these in step with each other.
     */
    public GraphOnlineMeetingInfo onlineMeeting;

    private String onlineMeetingProvider;
    private String onlineMeetingUrl;
    public Boolean hideAttendees;
    public Boolean isAllDay;
    public Boolean isCancelled;
    public Boolean isDraft;
    public Boolean isOnlineMeeting;
    public Boolean isOrganizer;
    private String originalEndTimeZone;
    private String originalStart;
    private String originalStartTimeZone;
    private GraphPatternedRecurrence recurrence;
    public Boolean isReminderOn;
    /**
     * Nullable, and stored without a range check, so a value such as -5 is kept exactly as given.
     */
    private Integer reminderMinutesBeforeStart;
    public Boolean hasAttachments;
    public Boolean responseRequested;
    private GraphResponseStatus responseStatus;
    private String seriesMasterId;
    private String showAs;
    private GraphSingleValueLegacyExtendedProperty[] singleValueExtendedProperties;
    private GraphDateTimeTimeZone start;
    private String subject;
    private String type;
    private String webLink;
    /**
     * Public like the flags, so it is read and assigned directly rather than through an accessor.
     */
    public GraphRecipient organizer;
    private String sensitivity;

    /**
     * Each getter returns its field exactly as stored, including null, and none supplies a default
     * value.
     */
    public final GraphAttachment[] getAttachments() {
        return attachments;
    }

    public final List<GraphAttendee> getAttendees() {
        return attendees;
    }

    public final GraphItemBody getBody() {
        return body;
    }

    public final String getBodyPreview() {
        return bodyPreview;
    }

    public final GraphCalendar getCalendar() {
        return calendar;
    }

    public final String[] getCategories() {
        return categories;
    }

    public final String getChangeKey() {
        return changeKey;
    }

    public final String getCreatedDateTime() {
        return createdDateTime;
    }

    public final GraphDateTimeTimeZone getEnd() {
        return end;
    }

    public final GraphExtension[] getExtensions() {
        return extensions;
    }

    public final String getId() {
        return id;
    }

    public final String getImportance() {
        return importance;
    }

    public final GraphEvent[] getInstances() {
        return instances;
    }

    public final String getLastModifiedDateTime() {
        return lastModifiedDateTime;
    }

    public final GraphLocation getLocation() {
        return location;
    }

    public final GraphLocation[] getLocations() {
        return locations;
    }

    public final GraphMultiValueLegacyExtendedProperty[] getMultiValueExtendedProperties() {
        return multiValueExtendedProperties;
    }

    public final String getOnlineMeetingProvider() {
        return onlineMeetingProvider;
    }

    public final String getOnlineMeetingUrl() {
        return onlineMeetingUrl;
    }

    public final String getOriginalEndTimeZone() {
        return originalEndTimeZone;
    }

    public final String getOriginalStart() {
        return originalStart;
    }

    public final String getOriginalStartTimeZone() {
        return originalStartTimeZone;
    }

    public final GraphPatternedRecurrence getRecurrence() {
        return recurrence;
    }

    public final Integer getReminderMinutesBeforeStart() {
        return reminderMinutesBeforeStart;
    }

    public final GraphResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public final String getSensitivity() {
        return sensitivity;
    }

    public final String getSeriesMasterId() {
        return seriesMasterId;
    }

    public final String getShowAs() {
        return showAs;
    }

    public final GraphSingleValueLegacyExtendedProperty[] getSingleValueExtendedProperties() {
        return singleValueExtendedProperties;
    }

    public final GraphDateTimeTimeZone getStart() {
        return start;
    }

    public final String getSubject() {
        return subject;
    }

    public final String getType() {
        return type;
    }

    public final String getWebLink() {
        return webLink;
    }

    /**
     * Each setter stores its argument as is, null included, with no validation and no copy of
     * arrays or lists.
     */
    public final void setAttachments(GraphAttachment[] attachments) {
        this.attachments = attachments;
    }

    public final void setAttendees(List<GraphAttendee> attendees) {
        this.attendees = attendees;
    }

    public final void setBody(GraphItemBody body) {
        this.body = body;
    }

    public final void setBodyPreview(String bodyPreview) {
        this.bodyPreview = bodyPreview;
    }

    public final void setCalendar(GraphCalendar calendar) {
        this.calendar = calendar;
    }

    public final void setCategories(String[] categories) {
        this.categories = categories;
    }

    public final void setChangeKey(String changeKey) {
        this.changeKey = changeKey;
    }

    public final void setCreatedDateTime(String createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    public final void setEnd(GraphDateTimeTimeZone end) {
        this.end = end;
    }

    public final void setExtensions(GraphExtension[] extensions) {
        this.extensions = extensions;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setImportance(String importance) {
        this.importance = importance;
    }

    public final void setInstances(GraphEvent[] instances) {
        this.instances = instances;
    }

    public final void setLastModifiedDateTime(String lastModifiedDateTime) {
        this.lastModifiedDateTime = lastModifiedDateTime;
    }

    public final void setLocation(GraphLocation location) {
        this.location = location;
    }

    public final void setLocations(GraphLocation[] locations) {
        this.locations = locations;
    }

    public final void setMultiValueExtendedProperties(GraphMultiValueLegacyExtendedProperty[] multiValueExtendedProperties) {
        this.multiValueExtendedProperties = multiValueExtendedProperties;
    }

    public final void setOnlineMeetingProvider(String onlineMeetingProvider) {
        this.onlineMeetingProvider = onlineMeetingProvider;
    }

    public final void setOnlineMeetingUrl(String onlineMeetingUrl) {
        this.onlineMeetingUrl = onlineMeetingUrl;
    }

    public final void setOriginalEndTimeZone(String originalEndTimeZone) {
        this.originalEndTimeZone = originalEndTimeZone;
    }

    public final void setOriginalStart(String originalStart) {
        this.originalStart = originalStart;
    }

    public final void setOriginalStartTimeZone(String originalStartTimeZone) {
        this.originalStartTimeZone = originalStartTimeZone;
    }

    public final void setRecurrence(GraphPatternedRecurrence recurrence) {
        this.recurrence = recurrence;
    }

    public final void setReminderMinutesBeforeStart(Integer reminderMinutesBeforeStart) {
        this.reminderMinutesBeforeStart = reminderMinutesBeforeStart;
    }

    public final void setResponseStatus(GraphResponseStatus responseStatus) {
        this.responseStatus = responseStatus;
    }

    public final void setSensitivity(String sensitivity) {
        this.sensitivity = sensitivity;
    }

    public final void setSeriesMasterId(String seriesMasterId) {
        this.seriesMasterId = seriesMasterId;
    }

    public final void setShowAs(String showAs) {
        this.showAs = showAs;
    }

    public final void setSingleValueExtendedProperties(GraphSingleValueLegacyExtendedProperty[] singleValueExtendedProperties) {
        this.singleValueExtendedProperties = singleValueExtendedProperties;
    }

    public final void setStart(GraphDateTimeTimeZone start) {
        this.start = start;
    }

    public final void setSubject(String subject) {
        this.subject = subject;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final void setWebLink(String webLink) {
        this.webLink = webLink;
    }
}
