/*
 * Carries every column of a stored event row plus lazily filled lists of its child rows. A child
 * list is looked up in DatabaseHelper by the event's pk the first time a getter asks for it and is
 * served from memory after that. The add methods only touch that list and the has-flags; nothing
 * here writes children to the database. An unsaved event never queries, and children added to it
 * carry fkEvent 0. createRecurrenceException builds such an unsaved copy of a master, and the
 * comment helpers render HTML notes and strip embedded task lines.
 */
package com.prilelia.android.model;

import java.util.regex.Pattern;
import java.util.regex.Matcher;
import android.text.SpannableStringBuilder;
import android.text.Html;
import android.content.Context;

import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An event of a calendar (fkCalendar). A recurring event keeps its DTSTART/DTEND/RRULE text in
 * recurrence; an exception of one points at its master (fkOrigEvent) and the start it replaces
 * (origStartTime). Reminders, attendees and attachments are rows of their own (fkEvent), read on
 * first use and cached in the fields that start with an underscore, which are not stored.
 */
public class Event extends Entity {
    private int fkCalendar;
    private String identifier;
    public String iCalUID; // public: getiCalUID is no Kotlin property, and ics sets the field
    private String title;
    private String location;
    private String comment;
    private String weblink;
    private String exchangeCategories;
    private Date startTime;
    private Date endTime;
    private String startTimeZone;
    private String endTimeZone;
    private boolean allday;
    private String recurrence;
    private int fkOrigEvent;
    /**
     * Holds the master's identifier. isRecurrenceException is true when either this or fkOrigEvent
     * is set, so an exception is still recognised when its master has no local pk.
     */
    private String fkOrigEventID;
    private Date origStartTime;
    private Date creationDate;
    private Date modificationDate;
    private boolean deleted;
    private boolean needsUpload;
    private boolean uploadError;
    private String errorMessage;
    /**
     * addReminder and addAttendee set these flags and never clear them; only the setters turn them
     * back to false.
     */
    private boolean hasReminders;
    private boolean hasAttendees;
    private SimpleEvent.Visibility visibility = SimpleEvent.Visibility.DEFAULT;
    private SimpleEvent.Transparency transparency = SimpleEvent.Transparency.OPAQUE;
    private Integer exchangeResponseTypeToUpload;
    private int exchangeMyResponseType;
    private Date exchangeAppointmentReplyTime;
    private boolean exchangeIsResponseRequested;
    private boolean fromMe;
    private String creatorName;
    private String creatorEmail;
    private String conferenceType;
    private String conferenceName;
    private String conferenceNotes;
    private String conferenceStatusCode;
    private String conferenceEntryPointsJson;

    /**
     * Kept only in memory; get_parsedRecurrence returns whatever was last set, and nothing here
     * resets it when recurrence changes.
     */
    private ParsedRecurrence _parsedRecurrence;
    /**
     * Null means not loaded yet. Once the cache is filled, later changes to the rows in the
     * database are not seen until it is set back to null.
     */
    private List<Reminder> _cachedReminders;
    private List<Attendee> _cachedAttendees;
    private List<Attachment> _attachments;

    /**
     * A new exception of master for its occurrence at origStart: a copy of the master's content
     * that starts there and keeps the master's length, with no rule of its own.
     */
    public static Event createRecurrenceException(Event master, Date origStart, CalendarData calendarData, Context context) {
        // The copy's own pk stays 0, so it is unsaved and its child lists start empty. Weblink,
        // categories, recurrence, the creator and conference fields, reminders and attendees are
        // not copied.
        Event ex = new Event();
        ex.fkCalendar = master.fkCalendar;
        ex.identifier = master.identifier;
        ex.iCalUID = master.iCalUID;
        ex.title = master.title;
        ex.location = master.location;
        ex.comment = master.comment;
        ex.allday = master.allday;
        ex.startTimeZone = master.startTimeZone;
        ex.endTimeZone = master.endTimeZone;
        ex.visibility = master.visibility;
        ex.transparency = master.transparency;
        // fkOrigEvent takes the master's pk, which is 0 for an unsaved master; fkOrigEventID still
        // marks the copy as an exception in that case.
        ex.fkOrigEvent = master.getPk();
        ex.fkOrigEventID = master.identifier;
        ex.origStartTime = origStart;
        ex.startTime = origStart;
        // The length comes from the master's own start and end. A master from 10:00 to 11:30 gives
        // 5,400,000 ms, so an exception at 14:00 ends at 15:30. A master missing either time gives
        // length 0, and the end equals the start.
        long length = master.startTime != null && master.endTime != null ? master.endTime.getTime() - master.startTime.getTime() : 0;
        // origStart must not be null, since its getTime is read here.
        ex.endTime = new Date(origStart.getTime() + length);
        return ex;
    }

    /**
     * This is a case-sensitive text test: a recurrence holding only DTSTART and DTEND is not
     * recurring, and neither is a null one.
     */
    public boolean isRecurring() { return recurrence != null && recurrence.contains("RRULE"); }

    public boolean isRecurrenceException() { return fkOrigEvent != 0 || fkOrigEventID != null; }

    /** True until the event is first stored. */
    public boolean isUnsavedNew() { return getPk() == 0; }

    /**
     * A null or empty title is shown as "-".
     */
    public String getDisplayTitle(CalendarData calendarData) { return title == null || title.isEmpty() ? "-" : title; }

    public List<Reminder> getReminders(Context context, CalendarData calendarData) {
        if (_cachedReminders == null) {
            // The cache is filled only once. For an unsaved event the empty list stays cached even
            // after a pk is assigned, until set_cachedReminders replaces it.
            _cachedReminders = getPk() == 0 ? new ArrayList<>() : DatabaseHelper.getInstance().query(Reminder.class, "fkEvent=?", String.valueOf(getPk()));
        }
        return _cachedReminders;
    }

    public void addReminder(Reminder reminder, Context context, CalendarData calendarData) {
        // The reminder takes the current pk, so a reminder added before the event is first stored
        // carries fkEvent 0; nothing is written to the database here.
        reminder.setFkEvent(getPk());
        getReminders(context, calendarData).add(reminder);
        hasReminders = true;
    }

    public List<Attendee> getAttendees(Context context, CalendarData calendarData) {
        if (_cachedAttendees == null) {
            // Attendees load the same way as reminders. The returned list is the cache itself, so
            // a caller that changes it changes what later calls see.
            _cachedAttendees = getPk() == 0 ? new ArrayList<>() : DatabaseHelper.getInstance().query(Attendee.class, "fkEvent=?", String.valueOf(getPk()));
        }
        return _cachedAttendees;
    }

    public void addAttendee(Attendee attendee, Context context, CalendarData calendarData) {
        // As with reminders, an attendee added to an unsaved event carries fkEvent 0 and stays in
        // memory only.
        attendee.setFkEvent(getPk());
        getAttendees(context, calendarData).add(attendee);
        hasAttendees = true;
    }

    /** The event's attachments, those marked deleted included. */
    public List<Attachment> get_AttachmentsIncludingDeleted() {
        if (_attachments == null) {
            // Attachments load once, like the other child lists, but there is no has-flag for
            // them.
            _attachments = getPk() == 0 ? new ArrayList<>() : DatabaseHelper.getInstance().query(Attachment.class, "fkEvent=?", String.valueOf(getPk()));
        }
        return _attachments;
    }

    public void addAttachment(Attachment attachment) {
        // Writes the public fkEvent field directly, which is 0 for an unsaved event.
        attachment.fkEvent = getPk();
        get_AttachmentsIncludingDeleted().add(attachment);
    }

    public void clearAttachmentsFromDB() {
        // Deletes every attachment row with this pk, then swaps in an empty cache so the next get
        // does not reload the rows just removed.
        DatabaseHelper.getInstance().deleteWhere("fkEvent=?", Attachment.class, java.util.Collections.singletonList(getPk()));
        _attachments = new ArrayList<>();
    }

    public int getFkCalendar() { return fkCalendar; }
    public void setFkCalendar(int fkCalendar) { this.fkCalendar = fkCalendar; }
    public String getIdentifier() { return identifier; }
    public void setIdentifier(String identifier) { this.identifier = identifier; }
    public String getiCalUID() { return iCalUID; }
    public void setiCalUID(String iCalUID) { this.iCalUID = iCalUID; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public String getWeblink() { return weblink; }
    public void setWeblink(String weblink) { this.weblink = weblink; }
    public String getExchangeCategories() { return exchangeCategories; }
    public void setExchangeCategories(String exchangeCategories) { this.exchangeCategories = exchangeCategories; }
    public Date getStartTime() { return startTime; }
    public void setStartTime(Date startTime) { this.startTime = startTime; }
    public Date getEndTime() { return endTime; }
    public void setEndTime(Date endTime) { this.endTime = endTime; }
    public String getStartTimeZone() { return startTimeZone; }
    public void setStartTimeZone(String startTimeZone) { this.startTimeZone = startTimeZone; }
    public String getEndTimeZone() { return endTimeZone; }
    public void setEndTimeZone(String endTimeZone) { this.endTimeZone = endTimeZone; }
    public boolean isAllday() { return allday; }
    public void setAllday(boolean allday) { this.allday = allday; }
    public String getRecurrence() { return recurrence; }
    public void setRecurrence(String recurrence) { this.recurrence = recurrence; }
    public int getFkOrigEvent() { return fkOrigEvent; }
    public void setFkOrigEvent(int fkOrigEvent) { this.fkOrigEvent = fkOrigEvent; }
    public String getFkOrigEventID() { return fkOrigEventID; }
    public void setFkOrigEventID(String fkOrigEventID) { this.fkOrigEventID = fkOrigEventID; }
    public Date getOrigStartTime() { return origStartTime; }
    public void setOrigStartTime(Date origStartTime) { this.origStartTime = origStartTime; }
    public Date getCreationDate() { return creationDate; }
    public void setCreationDate(Date creationDate) { this.creationDate = creationDate; }
    public Date getModificationDate() { return modificationDate; }
    public void setModificationDate(Date modificationDate) { this.modificationDate = modificationDate; }
    public boolean isDeleted() { return deleted; }
    public boolean getDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }
    public boolean getNeedsUpload() { return needsUpload; }
    public void setNeedsUpload(boolean needsUpload) { this.needsUpload = needsUpload; }
    public void setUploadError(boolean uploadError) { this.uploadError = uploadError; }
    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    public void setHasReminders(boolean hasReminders) { this.hasReminders = hasReminders; }
    public void setHasAttendees(boolean hasAttendees) { this.hasAttendees = hasAttendees; }
    public SimpleEvent.Visibility getVisibility() { return visibility; }
    public void setVisibility(SimpleEvent.Visibility visibility) { this.visibility = visibility; }
    public SimpleEvent.Transparency getTransparency() { return transparency; }
    public void setTransparency(SimpleEvent.Transparency transparency) { this.transparency = transparency; }
    public Integer getExchangeResponseTypeToUpload() { return exchangeResponseTypeToUpload; }
    public void setExchangeResponseTypeToUpload(Integer type) { this.exchangeResponseTypeToUpload = type; }
    public int getExchangeMyResponseType() { return exchangeMyResponseType; }
    public void setExchangeMyResponseType(int type) { this.exchangeMyResponseType = type; }
    public void setExchangeAppointmentReplyTime(Date time) { this.exchangeAppointmentReplyTime = time; }
    public void setExchangeIsResponseRequested(boolean requested) { this.exchangeIsResponseRequested = requested; }
    public void setFromMe(boolean fromMe) { this.fromMe = fromMe; }
    public String getCreatorName() { return creatorName; }
    public String getCreatorEmail() { return creatorEmail; }
    public String getConferenceType() { return conferenceType; }
    public String getConferenceName() { return conferenceName; }
    public String getConferenceNotes() { return conferenceNotes; }
    public String getConferenceStatusCode() { return conferenceStatusCode; }
    public String getConferenceEntryPointsJson() { return conferenceEntryPointsJson; }
    public ParsedRecurrence get_parsedRecurrence() { return _parsedRecurrence; }
    public void set_parsedRecurrence(ParsedRecurrence parsedRecurrence) { this._parsedRecurrence = parsedRecurrence; }
    public List<Reminder> get_cachedReminders() { return _cachedReminders; }
    public void set_cachedReminders(List<Reminder> reminders) { this._cachedReminders = reminders; }
    public List<Attendee> get_cachedAttendees() { return _cachedAttendees; }
    public void set_cachedAttendees(List<Attendee> attendees) { this._cachedAttendees = attendees; }

    /** The comment as shown: HTML is rendered, plain text kept. */
    public CharSequence getDisplayCommentSpans() {
        // A null comment becomes the empty string; util.StringUtils.isHtml then decides between
        // rendering the text and returning it as it is.
        String text = comment == null ? "" : comment;
        return util.StringUtils.isHtml(text) ? new SpannableStringBuilder(Html.fromHtml(text)) : text;
    }

    /** The comment without its task lines ("[ ] ..." or "[x] ..."), spans kept. */
    public CharSequence getCommentWithoutEventTasks(SpannableStringBuilder comment) {
        // Matching runs on a plain copy, so every match offset refers to the unedited text.
        Matcher m = EVENT_TASK_LINE.matcher(comment.toString());
        SpannableStringBuilder result = new SpannableStringBuilder(comment);
        int removed = 0;
        while (m.find()) {
            // Each deletion shifts the later text left, so offsets are reduced by what has been
            // removed so far. For "[ ] a\nText\n[x] b" the first match drops 0..6; the second
            // match, found at 11..16, is deleted at 5..10, leaving "Text\n".
            result.delete(m.start() - removed, m.end() - removed);
            removed += m.end() - m.start();
        }
        return result;
    }

    public CharSequence getCommentWithoutEventTasks(String comment) {
        // The String overload drops the same lines, keeps no spans and returns a String.
        return EVENT_TASK_LINE.matcher(comment).replaceAll("");
    }

    /**
     * (?i) lets "[X]" match too, and (?m) makes ^ match after every newline. A task line is
     * removed together with its newline, or without one when it is the last line. Indented lines,
     * and brackets that are not at the start of a line, stay.
     */
    private static final Pattern EVENT_TASK_LINE = Pattern.compile("(?im)^\\[[ x]\\][^\\n]*(\\n|$)");

    /** The notifications to customers stored for this event. */
    public List<CustomerNotification> getCustomerNotifications() {
        // Unlike the child lists this is never cached: each call queries again, and an unsaved
        // event gets a new empty list.
        return getPk() == 0 ? new ArrayList<>() : DatabaseHelper.getInstance().query(CustomerNotification.class, "fkEvent=?", String.valueOf(getPk()));
    }
}
