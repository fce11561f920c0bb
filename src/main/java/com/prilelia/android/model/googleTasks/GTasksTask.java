/*
 * Holds one task's stored fields and derives from them the due date as a Date or LocalDate, the
 * reminder times, the tree position and the recurrence. Reminders are one comma-separated string
 * that addReminder appends to and that getReminders and getRawReminders split again. The
 * recurrence is parsed from tags in the note each time it is needed.
 * setCompletedAndCheckRecurrence advances a recurring task's due day instead of closing it.
 * setNeedsUpload stamps lastmodified, while clearMoved resets the baseline that isMoved compares
 * against.
 */
package com.prilelia.android.model.googleTasks;

import com.prilelia.android.model.ParsedRecurrence;
import com.prilelia.android.model.RecurrenceFrequency;
import com.prilelia.android.model.Reminder;
import com.prilelia.android.model.Task;
import com.prilelia.android.persistency.CalendarData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;

import sync.SyncOptions;

/**
 * A stored task. The due day is kept as "yyyyMMdd", a due time in dueHour and dueMinute. The
 * recurrence lives in the note as the tags TaskSorter.appendRecurrence writes. The old* fields hold
 * the position last synced, so isMoved tells whether the server must be told of a move.
 */
public class GTasksTask extends Task implements Comparable<GTasksTask> {

    /**
     * The groups are: 1 the interval, 2 the frequency letter (possibly empty), 3 the by-completion
     * flag, 4 an optional week of the month, and 5 an optional seven-day mask starting on Monday.
     * [rr:2;W;0;0;1010100] reads as every 2 weeks from the due date, on Monday, Wednesday and
     * Friday.
     */
    private static final Pattern RECURRENCE = Pattern.compile("\\[rr:(\\d+);([DWMY]?);([01])(?:;(-?\\d{1,2}))?(?:;([01]{7}))?\\]");
    /**
     * Takes everything up to the first closing bracket as the end date text, which is later parsed
     * with the sync options' date format.
     */
    private static final Pattern UNTIL = Pattern.compile("\\[runtil:([^\\]]*)\\]");

    private String identifier;
    private String name;
    private String note;
    private int priority;
    private String dueDate;
    private boolean hasDueTime;
    private int dueHour;
    private int dueMinute;
    private boolean completed;
    private boolean deleted;
    private boolean needsUpload;
    private boolean collapsed;
    private int fkTasksList;
    private int parentId;
    private int prevTaskPk;
    private int oldfkTasksList;
    private int oldparentId;
    private int oldPrevTaskPk;
    private String sourcelist;
    /**
     * Milliseconds since the epoch as text, set whenever the task is flagged for upload.
     */
    private String lastmodified;
    /** Comma-separated: minutes before the due time, or "@" and an absolute time in ms. */
    private String reminders;
    /** The task's tags, comma-separated. */
    private String labels;

    /** The list holding this task in memory; not stored. */
    private GTasksList _thistaskslist;
    /** Identifiers of the children, as the legacy server sends them; not stored. */
    private List<String> _childIds;

    public GTasksTask() {
    }

    /** A task of the legacy Google Tasks format. */
    public GTasksTask(JsonNode node) {
        // Fields missing from the node stay null, since text only reads fields that are present.
        identifier = text(node, "id");
        name = text(node, "name");
        note = text(node, "notes");
        dueDate = text(node, "task_date");
        // A missing completed or deleted field counts as false.
        completed = node.has("completed") && node.get("completed").getBooleanValue();
        deleted = node.has("deleted") && node.get("deleted").getBooleanValue();
        // Without child_id, _childIds stays null rather than empty.
        if (node.has("child_id")) {
            _childIds = new ArrayList<String>();
            for (Iterator<JsonNode> it = node.get("child_id").iterator(); it.hasNext(); ) {
                _childIds.add(it.next().getTextValue());
            }
        }
    }

    private static String text(JsonNode node, String field) {
        return node.has(field) ? node.get(field).getValueAsText() : null;
    }

    /** A new, unstored task with what the user entered in t, in t's place in the tree. */
    public static GTasksTask newTaskWithUserDataOf(GTasksTask t) {
        // The identifier, list link, source list, labels and old* fields are not copied, so the
        // copy has no server identity and isMoved compares its parentId and prevTaskPk against 0.
        GTasksTask copy = new GTasksTask();
        copy.name = t.name;
        copy.note = t.note;
        copy.priority = t.priority;
        copy.dueDate = t.dueDate;
        copy.hasDueTime = t.hasDueTime;
        copy.dueHour = t.dueHour;
        copy.dueMinute = t.dueMinute;
        copy.completed = t.completed;
        copy.collapsed = t.collapsed;
        copy.reminders = t.reminders;
        copy.parentId = t.parentId;
        copy.prevTaskPk = t.prevTaskPk;
        // Flagging through the setter also stamps lastmodified.
        copy.setNeedsUpload(true);
        return copy;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getNote() {
        return note;
    }

    /** The note as it goes to a server. */
    public String getNoteWithEmbeddedObjects() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public boolean isHasDueTime() {
        return hasDueTime;
    }

    public void setHasDueTime(boolean hasDueTime) {
        this.hasDueTime = hasDueTime;
    }

    public int getDueHour() {
        return dueHour;
    }

    public void setDueHour(int dueHour) {
        this.dueHour = dueHour;
    }

    public int getDueMinute() {
        return dueMinute;
    }

    public void setDueMinute(int dueMinute) {
        this.dueMinute = dueMinute;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isNeedsUpload() {
        return needsUpload;
    }

    /** isNeedsUpload under the getter name Kotlin callers read it by. */
    public boolean getNeedsUpload() {
        return needsUpload;
    }

    /** Marking a task for upload stamps lastmodified, so an upload can tell a later edit. */
    public void setNeedsUpload(boolean needsUpload) {
        this.needsUpload = needsUpload;
        // Clearing the flag leaves the previous stamp in place.
        if (needsUpload) {
            lastmodified = String.valueOf(System.currentTimeMillis());
        }
    }

    public String getLabels() {
        return labels;
    }

    public void setLabels(String labels) {
        this.labels = labels;
    }

    public String getLastmodified() {
        return lastmodified;
    }

    @Override
    public boolean isCollapsed() {
        return collapsed;
    }

    @Override
    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    @Override
    public int getFkTasksList() {
        return fkTasksList;
    }

    public void setFkTasksList(int fkTasksList, GTasksList list) {
        this.fkTasksList = fkTasksList;
        this._thistaskslist = list;
    }

    public int getOldfkTasksList() {
        return oldfkTasksList;
    }

    public void setOldfkTasksList(int oldfkTasksList) {
        this.oldfkTasksList = oldfkTasksList;
    }

    @Override
    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setOldparentId(int oldparentId) {
        this.oldparentId = oldparentId;
    }

    public int getPrevTaskPk() {
        return prevTaskPk;
    }

    public void setPrevTaskPk(int prevTaskPk) {
        this.prevTaskPk = prevTaskPk;
    }

    public void setOldPrevTaskPk(int oldPrevTaskPk) {
        this.oldPrevTaskPk = oldPrevTaskPk;
    }

    /** Whether list, parent or previous task changed since the last sync. */
    public boolean isMoved() {
        // For example, after clearMoved, changing only prevTaskPk from 4 to 7 makes this true
        // until clearMoved runs again.
        return fkTasksList != oldfkTasksList || parentId != oldparentId || prevTaskPk != oldPrevTaskPk;
    }

    public void clearMoved() {
        oldfkTasksList = fkTasksList;
        oldparentId = parentId;
        oldPrevTaskPk = prevTaskPk;
    }

    public String getSourcelist() {
        return sourcelist;
    }

    public void setSourcelist(String sourcelist) {
        this.sourcelist = sourcelist;
    }

    public GTasksList get_thistaskslist() {
        return _thistaskslist;
    }

    public List<String> get_childIds() {
        return _childIds;
    }

    public GTasksTask getParent() {
        // Null for a top-level task (parentId 0) or when no list holds the task.
        return parentId > 0 && _thistaskslist != null ? _thistaskslist.getTaskWithPk(parentId) : null;
    }

    /** The depth in the tree: 0 for a top-level task. */
    public int getIndent() {
        int indent = 0;
        // Stops at 20 levels, so a chain of parents that loops back on itself still ends.
        for (GTasksTask p = getParent(); p != null && indent < 20; p = p.getParent()) {
            indent++;
        }
        return indent;
    }

    @Override
    public boolean isHasUncompletedChildren() {
        if (_thistaskslist != null) {
            // Any child that is not completed makes this true; without a list there are no
            // children to check.
            for (GTasksTask child : _thistaskslist.getArrayWithChildrenOf(this)) {
                if (!child.isCompleted()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isHasDueDate() {
        // An empty string counts as no due date, just like null.
        return dueDate != null && dueDate.length() > 0;
    }

    @Override
    public Date getDueDateAsDate(TimeZone tz) {
        if (!isHasDueDate()) {
            return null;
        }
        try {
            // Gives midnight of that day in tz; text the format cannot parse yields null.
            return dayFormat(tz).parse(dueDate);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The due date with its time, if it has one. */
    public Date getDueDateAndTimeAsDate(TimeZone tz) {
        Date day = getDueDateAsDate(tz);
        if (day == null || !hasDueTime) {
            return day;
        }
        // Adds the time to midnight: 14:30 gives (14*60+30)*60000 = 52,200,000 ms.
        return new Date(day.getTime() + (dueHour * 60L + dueMinute) * 60000L);
    }

    /** Sets the due day of d in the device's time zone, and its time when withTime is set. */
    public void setDueDateFromDate(Date d, boolean withTime) {
        setDueDate(d, withTime, TimeZone.getDefault());
    }

    private void setDueDate(Date d, boolean withTime, TimeZone tz) {
        // A null date clears the day and the time flag together.
        hasDueTime = d != null && withTime;
        if (d == null) {
            dueDate = null;
            return;
        }
        // Without withTime, dueHour and dueMinute keep their old values, but hasDueTime is false,
        // so getDueDateAndTimeAsDate ignores them.
        dueDate = dayFormat(tz).format(d);
        if (withTime) {
            Calendar c = new GregorianCalendar(tz);
            c.setTime(d);
            dueHour = c.get(Calendar.HOUR_OF_DAY);
            dueMinute = c.get(Calendar.MINUTE);
        }
    }

    private static SimpleDateFormat dayFormat(TimeZone tz) {
        // A new format is built on each call, so no SimpleDateFormat object is shared between
        // threads; Locale.US fixes the digits regardless of the device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setTimeZone(tz);
        return format;
    }

    public void addReminder(Reminder reminder, SyncOptions calendarData) {
        // An absolute reminder is stored as @ followed by its epoch ms, and a relative one as its
        // minutes, so 15 minutes before gives 15.
        String entry = reminder.getAbsoluteTime() != null ? "@" + reminder.getAbsoluteTime().getTime() : String.valueOf(reminder.getMinutes());
        // Appends with a comma, so adding 15 and then an absolute time t gives "15,@t".
        reminders = reminders == null || reminders.length() == 0 ? entry : reminders + "," + entry;
    }

    /**
     * The times of the reminders: absolute ones as they are, the others counted back from the due
     * time. Without reminders of its own a due task takes the defaults, if any are given.
     */
    @Override
    public List<Date> getReminders(TimeZone tz, CalendarData calendarData, boolean includePast, List<Reminder> defaults) {
        List<Date> result = new ArrayList<Date>();
        Date due = getDueDateAndTimeAsDate(tz);
        if (reminders != null && reminders.length() > 0) {
            // With the due time at 10:00, entry 15 gives 9:45. Relative entries are dropped when
            // there is no due date, and an entry that is not a number throws
            // NumberFormatException.
            for (String entry : reminders.split(",")) {
                if (entry.startsWith("@")) {
                    result.add(new Date(Long.parseLong(entry.substring(1))));
                } else if (due != null) {
                    result.add(new Date(due.getTime() - Long.parseLong(entry) * 60000L));
                }
            }
        } else if (defaults != null && due != null) {
            // Defaults apply only when the task has no reminders of its own but has a due date;
            // absolute defaults are taken as they are.
            for (Reminder r : defaults) {
                result.add(r.getAbsoluteTime() != null ? r.getAbsoluteTime() : new Date(due.getTime() - r.getMinutes() * 60000L));
            }
        }
        return result;
    }

    public boolean isRecurring() {
        // The tag may stand anywhere in the note.
        return note != null && RECURRENCE.matcher(note).find();
    }

    /** The recurrence in the note's [rr:...] and [runtil:...] tags, or null. */
    public ParsedRecurrence parseIntoRecurrenceFromNotes(SyncOptions calendarData) {
        return parseRecurrence(calendarData);
    }

    private ParsedRecurrence parseRecurrence(SyncOptions options) {
        Matcher m = note == null ? null : RECURRENCE.matcher(note);
        if (m == null || !m.find()) {
            return null;
        }
        ParsedRecurrence pr = new ParsedRecurrence();
        pr.setInterval(Integer.parseInt(m.group(1)));
        // An empty letter leaves the frequency unset, and setCompletedAndCheckRecurrence then
        // treats the task as not recurring.
        switch (m.group(2)) {
            case "D": pr.setFreq(RecurrenceFrequency.DAILY); break;
            case "W": pr.setFreq(RecurrenceFrequency.WEEKLY); break;
            case "M": pr.setFreq(RecurrenceFrequency.MONTHLY); break;
            case "Y": pr.setFreq(RecurrenceFrequency.YEARLY); break;
            default: break;
        }
        // Flag 1 counts the next occurrence from the moment of completion instead of from the due
        // day.
        pr.set_byCompletionDate("1".equals(m.group(3)));
        if (m.group(4) != null) {
            // The week of the month for monthly rules; nextOccurrence hands it to
            // DAY_OF_WEEK_IN_MONTH, where negative values count from the month's end.
            pr.setMonthWeek(Integer.parseInt(m.group(4)));
        }
        String days = m.group(5);
        if (days != null) {
            // Monday first, Sunday last.
            for (int i = 0; i < 7; i++) {
                // For the mask 1000001, i=0 turns Monday on, i=1 to 5 turn Tuesday to Saturday
                // off, and i=6 turns Sunday on, because Calendar.SUNDAY comes before MONDAY.
                pr.setActiveOnWeekday(i == 6 ? Calendar.SUNDAY : Calendar.MONDAY + i, days.charAt(i) == '1');
            }
        }
        // The end tag is read only when an [rr:...] tag matched.
        Matcher until = UNTIL.matcher(note);
        if (until.find()) {
            try {
                pr.setUntilDatetime(options.getDateFormat().parse(until.group(1)));
            } catch (ParseException e) {
                // An unreadable end date leaves the rule without an end.
            }
        }
        return pr;
    }

    /**
     * Completing a recurring task moves it to its next due day and leaves it open, unless that
     * day is past the end of the rule. Returns whether the task changed.
     */
    public boolean setCompletedAndCheckRecurrence(boolean completed, SyncOptions options) {
        // Only completing looks at the recurrence; reopening takes the plain path below.
        ParsedRecurrence pr = completed ? parseRecurrence(options) : null;
        if (pr != null && pr.getFreq() != null) {
            TimeZone tz = options.getTimeZone();
            Date due = getDueDateAsDate(tz);
            Calendar c = new GregorianCalendar(tz);
            // When by-completion is set, or there is no due day, c keeps the current time, so the
            // next date counts from now.
            if (due != null && !pr.is_byCompletionDate()) {
                c.setTime(due);
            }
            Date next = nextOccurrence(c, pr);
            // A next date after the end of the rule falls through, and the task is then simply
            // completed; a date equal to the end still recurs.
            if (pr.getUntilDatetime() == null || !next.after(pr.getUntilDatetime())) {
                setDueDate(next, hasDueTime, tz);
                this.completed = false;
                setNeedsUpload(true);
                return true;
            }
        }
        // Setting the state the task already has changes nothing and returns false, so no upload
        // is flagged.
        if (this.completed == completed) {
            return false;
        }
        this.completed = completed;
        setNeedsUpload(true);
        return true;
    }

    private static Date nextOccurrence(Calendar c, ParsedRecurrence pr) {
        // An interval below 1 counts as 1.
        int interval = Math.max(1, pr.getInterval());
        switch (pr.getFreq()) {
            case DAILY:
                c.add(Calendar.DAY_OF_MONTH, interval);
                break;
            case WEEKLY:
                if (pr.isWeekdaySelected()) {
                    // Steps one day at a time, and entering a Monday skips interval-1 more weeks.
                    // With interval 2 and Monday and Friday active, starting from a Friday it
                    // passes Saturday and Sunday, reaches Monday, jumps a week, and stops 10 days
                    // on.
                    do {
                        c.add(Calendar.DAY_OF_MONTH, 1);
                        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                            c.add(Calendar.WEEK_OF_YEAR, interval - 1);
                        }
                    } while (!pr.isActiveOnWeekday(c.get(Calendar.DAY_OF_WEEK)));
                } else {
                    // Without chosen weekdays it moves by whole weeks and keeps the weekday.
                    c.add(Calendar.WEEK_OF_YEAR, interval);
                }
                break;
            case MONTHLY:
                // Calendar.add clamps the day, so 31 January plus one month gives the last day of
                // February.
                c.add(Calendar.MONTH, interval);
                // Only the first active weekday counting from Sunday is used: with monthWeek 2 and
                // Tuesday active, the result is the second Tuesday of the target month.
                if (pr.getMonthWeek() != 0 && pr.isWeekdaySelected()) {
                    for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
                        if (pr.isActiveOnWeekday(day)) {
                            c.set(Calendar.DAY_OF_WEEK, day);
                            c.set(Calendar.DAY_OF_WEEK_IN_MONTH, pr.getMonthWeek());
                            break;
                        }
                    }
                }
                break;
            case YEARLY:
                c.add(Calendar.YEAR, interval);
                break;
            default:
                break;
        }
        return c.getTime();
    }

    // Read and written by the CalDAV and the Exchange (Microsoft To Do) syncs.

    private boolean html;
    private String dtstart;
    private String title;
    private String url;
    private String exchangeCategories;
    /** The task's checklist items as Graph JSON. */
    private String exchangeChecklistItems;
    /** The identifier of the parent task while a download is imported; not stored. */
    private String _relatedTo;

    public boolean isHtml() { return html; }
    public void setHtml(boolean html) { this.html = html; }
    public String getDtstart() { return dtstart; }
    public void setDtstart(String dtstart) { this.dtstart = dtstart; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getExchangeCategories() { return exchangeCategories; }
    public void setExchangeCategories(String exchangeCategories) { this.exchangeCategories = exchangeCategories; }
    public String getExchangeChecklistItems() { return exchangeChecklistItems; }
    public void setExchangeChecklistItems(String exchangeChecklistItems) { this.exchangeChecklistItems = exchangeChecklistItems; }
    public String get_relatedTo() { return _relatedTo; }
    public void set_relatedTo(String relatedTo) { this._relatedTo = relatedTo; }

    /** The name as sent to a server; the priority is a field of its own. */
    public String getNameWithoutPriority() {
        return name;
    }

    /** The due day, or null without a due date. */
    public org.joda.time.LocalDate getDueDateAsLocalDate() {
        // Parsed with the same yyyyMMdd pattern as the stored day; text of another shape makes
        // Joda throw IllegalArgumentException.
        return isHasDueDate() ? org.joda.time.LocalDate.parse(dueDate, org.joda.time.format.DateTimeFormat.forPattern("yyyyMMdd")) : null;
    }

    /** The task's own reminders (absolute, or minutes before the due time); without any, the defaults. */
    public List<Reminder> getRawReminders(TimeZone tz, SyncOptions options, boolean includePast, List<Reminder> defaults) {
        // Returns the defaults list itself rather than a copy, and null when defaults is null.
        if (reminders == null || reminders.length() == 0) {
            return defaults;
        }
        List<Reminder> result = new ArrayList<Reminder>();
        for (String entry : reminders.split(",")) {
            Reminder reminder = new Reminder();
            if (entry.startsWith("@")) {
                reminder.setAbsoluteTime(new Date(Long.parseLong(entry.substring(1))));
            } else {
                // Unlike getReminders, this needs no due date: relative entries keep their
                // minutes.
                reminder.setMinutes(Integer.parseInt(entry));
            }
            result.add(reminder);
        }
        return result;
    }

    /** Downloads are ordered by name. */
    @Override
    public int compareTo(GTasksTask other) {
        // String.valueOf turns a null name into the text "null", so such a task sorts like that
        // word instead of throwing.
        return String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
    }
}
