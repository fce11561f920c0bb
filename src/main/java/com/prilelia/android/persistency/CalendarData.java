/*
 * Holds the app's accounts and calendars in memory and reads events from DatabaseHelper on each
 * request. Every date computation runs in the app's chosen zone: normalizeDate and addDays feed
 * matchesRecurrence, which getEventsOfDay uses to place a recurring series on a given day, and
 * getUpcomingEvents repeats getEventsOfDay day by day. The cached lists change only through
 * reloadData and reloadCalendars, so code that writes accounts or calendars must call one of them,
 * and then notifyDataChanged so that views listening for the broadcast refresh. Deletes run in
 * transactions that remove an event's dependent rows before the event itself.
 */
package com.prilelia.android.persistency;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.prilelia.android.model.Account;
import com.prilelia.android.model.Attachment;
import com.prilelia.android.model.Attendee;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.Event;
import com.prilelia.android.model.ParsedRecurrence;
import com.prilelia.android.model.RecurrenceFrequency;
import com.prilelia.android.model.Reminder;
import com.prilelia.android.model.SimpleEvent;
import com.prilelia.android.model.googleTasks.GTasksList;

import app.tasks.TasksController;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * The app's data: its accounts and calendars (cached, reloaded from the store), its events (read
 * from and stored through DatabaseHelper), and the time zone and dates it shows them in.
 * BackgroundSync.getCalendarData makes the one instance.
 */
public class CalendarData implements ExceptionStore {
    /** Broadcast (to this app) when stored data changed. */
    public static final String ACTION_DATA_CHANGED = "com.prilelia.androidtrial.DATA_CHANGED";

    /**
     * The application context, so this long-lived object holds no Activity.
     */
    private final Context context;
    /**
     * Snapshots of the store, replaced whole on reload and read only under this object's lock.
     */
    private List<Account> accounts;
    private List<Calendar> calendars;
    private TasksController tasksController;
    /** Pks of the task lists the calendar bar shows; empty: the bar hides none. */
    private final Set<Integer> calendarBarFilter = new HashSet<>();

    public CalendarData(Context context) {
        this.context = context.getApplicationContext();
        // Loads here so the cached lists are never null when a getter runs.
        reloadData();
    }

    /** Whether the companion app that publishes calendars is installed. */
    public static boolean isPubcalInstalled(Context context) {
        try {
            // Throws NameNotFoundException when the package is absent, which is the false case.
            context.getPackageManager().getPackageInfo("com.prilelia.android.pubcal", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static DatabaseHelper db() {
        return DatabaseHelper.getInstance();
    }

    // Time zone and dates

    /** The zone id set in the app ("timezone"), else the device's. */
    public String getTimeZoneId() {
        String id = Preferences.getString("timezone");
        // A null or empty preference falls back to the device zone. An unknown id still passes on,
        // and TimeZone.getTimeZone turns it into GMT.
        return id == null || id.isEmpty() ? TimeZone.getDefault().getID() : id;
    }

    public TimeZone getTimeZone() {
        return TimeZone.getTimeZone(getTimeZoneId());
    }

    /** The zone dates without a zone of their own are read in. */
    public TimeZone defaultZone() {
        return getTimeZone();
    }

    public String defaultTimeZone() {
        return getTimeZoneId();
    }

    public String graphTimeZone() {
        return getTimeZoneId();
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }

    public DateFormat getDateFormat() {
        // A new format on each call, set to the app's zone, so times show in the chosen zone and
        // not the device's.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, getLocale());
        format.setTimeZone(getTimeZone());
        return format;
    }

    public DateFormat getTimeFormat() {
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT, getLocale());
        format.setTimeZone(getTimeZone());
        return format;
    }

    public java.util.Calendar newJavaCalendar() {
        return java.util.Calendar.getInstance(getTimeZone(), getLocale());
    }

    public java.util.Calendar toJavaCalendar(Date date) {
        java.util.Calendar c = newJavaCalendar();
        c.setTime(date);
        return c;
    }

    /** The start of date's day. */
    public Date normalizeDate(Date date) {
        // Midnight in the app's zone. For example 14:30 becomes 00:00 of the same local day, which
        // can be a different instant from the device's midnight.
        java.util.Calendar c = toJavaCalendar(date);
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public Date addDays(int days, Date date) {
        java.util.Calendar c = toJavaCalendar(date);
        // Calendar day arithmetic keeps the wall-clock time across a daylight-saving change, which
        // adding 86400000 ms would shift by an hour.
        c.add(java.util.Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    public Date getCurrentDate() {
        return new Date();
    }

    public Date getStartOfToday() {
        return normalizeDate(getCurrentDate());
    }

    public boolean isToday(Date date) {
        return normalizeDate(date).equals(getStartOfToday());
    }

    /** Whether the day of date is one on which recurrence, begun on the day of start, recurs. */
    public boolean matchesRecurrence(Date date, Date start, ParsedRecurrence recurrence) {
        // Both days are cut to midnight first, so only calendar days are compared.
        java.util.Calendar d = toJavaCalendar(normalizeDate(date));
        java.util.Calendar s = toJavaCalendar(normalizeDate(start));
        // Rejects a day before the first day, a day after UNTIL, or a day that does not fit the
        // frequency and interval.
        if (d.before(s) || (recurrence.getUntilDatetime() != null && d.getTime().after(recurrence.getUntilDatetime())) || !matchesPattern(d, s, recurrence)) {
            return false;
        }
        for (Date excluded : recurrence.getExcludedDates()) {
            // Excluded dates are compared by day, so an exclusion at any time of day removes that
            // whole day.
            if (normalizeDate(excluded).equals(d.getTime())) return false;
        }
        // COUNT counts the occurrences from the start, the start itself being the first
        int count = recurrence.getCount(), n = 0;
        // Counts the occurrences strictly before d, one step per day, and only when COUNT is set.
        // The start always counts, even when it does not fit the weekday pattern. Excluded days
        // also count, because only the pattern is checked. Example: daily with COUNT=3. For the
        // third day, n reaches 2, and 2<3 means it recurs. For the fourth day, the loop stops at
        // n=3, and 3<3 fails.
        for (java.util.Calendar c = (java.util.Calendar) s.clone(); count > 0 && n < count && c.before(d); c.add(java.util.Calendar.DAY_OF_MONTH, 1)) {
            if (c.equals(s) || matchesPattern(c, s, recurrence)) n++;
        }
        return count <= 0 || n < count;
    }

    private static boolean matchesPattern(java.util.Calendar d, java.util.Calendar s, ParsedRecurrence recurrence) {
        // An interval below 1 is treated as 1, which also keeps the modulo below from dividing by
        // zero.
        int interval = Math.max(recurrence.getInterval(), 1);
        int weekday = d.get(java.util.Calendar.DAY_OF_WEEK);
        // Whole months between the two dates. For example, a November start and the February after
        // it give 1*12 + 1 - 10 = 3.
        int months = (d.get(java.util.Calendar.YEAR) - s.get(java.util.Calendar.YEAR)) * 12 + d.get(java.util.Calendar.MONTH) - s.get(java.util.Calendar.MONTH);
        // A rule with no frequency is read as daily.
        RecurrenceFrequency freq = recurrence.getFreq() == null ? RecurrenceFrequency.DAILY : recurrence.getFreq();
        switch (freq) {
            case WEEKLY:
                // Adds the start's days since Sunday (DAY_OF_WEEK is 1 for Sunday), so weeks run
                // from Sunday to Saturday. Example: a Thursday start (5) and the Sunday three days
                // later give (3+4)/7 = 1, the second week, which an interval of 2 skips.
                long weeks = (toJavaCalendarDays(d) - toJavaCalendarDays(s) + (s.get(java.util.Calendar.DAY_OF_WEEK) - 1)) / 7;
                return weeks % interval == 0 && (recurrence.isWeekdaySelected() ? recurrence.isActiveOnWeekday(weekday) : weekday == s.get(java.util.Calendar.DAY_OF_WEEK));
            case MONTHLY:
                if (months % interval != 0) return false;
                // Without weekdays, only the same day of the month matches, so a start on the 31st
                // recurs only in months that have 31 days.
                if (!recurrence.isWeekdaySelected()) return d.get(java.util.Calendar.DAY_OF_MONTH) == s.get(java.util.Calendar.DAY_OF_MONTH);
                // Week -1 means the last such weekday: it holds when seven more days would pass
                // the month's end. Any other week is counted from day one. For example, day 15
                // gives 14/7+1 = 3, the third one of that weekday.
                int week = recurrence.getMonthWeek() == -1
                        ? (d.get(java.util.Calendar.DAY_OF_MONTH) + 7 > d.getActualMaximum(java.util.Calendar.DAY_OF_MONTH) ? -1 : 0)
                        : (d.get(java.util.Calendar.DAY_OF_MONTH) - 1) / 7 + 1;
                // A month week of 0 accepts that weekday in every week of the month.
                return recurrence.isActiveOnWeekday(weekday) && (recurrence.getMonthWeek() == 0 || week == recurrence.getMonthWeek());
            case YEARLY:
                // The same month and day every 12*interval months, so a start on the 29th of
                // February matches only in leap years.
                return months % (12 * interval) == 0 && d.get(java.util.Calendar.DAY_OF_MONTH) == s.get(java.util.Calendar.DAY_OF_MONTH);
            default:
                // Daily and every other frequency compare whole days. For example, interval 3
                // matches days 0, 3, 6 and so on after the start.
                return (toJavaCalendarDays(d) - toJavaCalendarDays(s)) % interval == 0;
        }
    }

    /** Days since the epoch of the calendar's date, in its zone. */
    private static long toJavaCalendarDays(java.util.Calendar c) {
        // Adds the zone and DST offsets so that local midnight becomes an exact multiple of a day.
        // For example, in UTC+2 local midnight is 22:00 UTC, and adding 2 hours lands it on the
        // day boundary.
        return (c.getTimeInMillis() + c.get(java.util.Calendar.ZONE_OFFSET) + c.get(java.util.Calendar.DST_OFFSET)) / 86400000L;
    }

    // Tasks

    /** The app's one TasksController, made on first use. */
    public synchronized TasksController getTasksController() {
        // The lock ensures that only one controller is ever made, even when several threads ask at
        // once.
        if (tasksController == null) {
            tasksController = new TasksController(this, context.getContentResolver());
        }
        return tasksController;
    }

    /** The TasksController, under the name the sync calls it by. */
    public TasksController getTaskSync() {
        return getTasksController();
    }

    public Set<Integer> getCalendarBarFilter() {
        return calendarBarFilter;
    }

    public boolean isHiddenByCalendarBar(GTasksList list) {
        // An empty filter hides no list. Otherwise only the lists whose pks it holds are shown.
        return !calendarBarFilter.isEmpty() && !calendarBarFilter.contains(list.getPk());
    }

    // Accounts and calendars

    /** Reads accounts and calendars from the store anew. */
    public synchronized void reloadData() {
        // Accounts load before calendars, so a calendar read after the reload has its account in
        // the list.
        accounts = db().loadAll(Account.class);
        reloadCalendars();
    }

    public synchronized void reloadCalendars() {
        calendars = db().loadAll(Calendar.class);
    }

    /** Tells the app's views that stored data changed. */
    public void notifyDataChanged() {
        context.sendBroadcast(new Intent(ACTION_DATA_CHANGED).setPackage(context.getPackageName()));
    }

    public synchronized List<Account> getAccounts() {
        // Returns a copy, so callers can neither change the cache nor see it swapped by a reload
        // while they iterate.
        return new ArrayList<>(accounts);
    }

    public synchronized Account getAccountForCalendar(Calendar calendar) {
        for (Account a : accounts) {
            // Returns null when the calendar's account is not in the cached list.
            if (a.getPk() == calendar.getFkAccount()) return a;
        }
        return null;
    }

    public synchronized List<Calendar> getCalendarList(Account account) {
        List<Calendar> list = new ArrayList<>();
        // Builds a new list on each call, from the cache as it was when the call began.
        for (Calendar c : calendars) {
            if (c.getFkAccount() == account.getPk()) list.add(c);
        }
        return list;
    }

    public Calendar getCalendarWithIdurl(String idurl, Account account) {
        for (Calendar c : getCalendarList(account)) {
            // A null idurl never matches, so it always returns null.
            if (idurl != null && idurl.equals(c.getIdurl())) return c;
        }
        return null;
    }

    public synchronized Calendar getCalendarByPk(int pk) {
        for (Calendar c : calendars) {
            if (c.getPk() == pk) return c;
        }
        return null;
    }

    public Calendar getCalendarForEvent(Event event) {
        return getCalendarByPk(event.getFkCalendar());
    }

    public TimeZone getCalendarTimeZone(Calendar calendar) {
        // The calendar's own zone when it has one, else the app's zone.
        return calendar.getTimezone() != null ? TimeZone.getTimeZone(calendar.getTimezone()) : getTimeZone();
    }

    /** Removes the calendar with its events. */
    public void deleteCalendar(Calendar calendar) {
        // The events and the calendar row go in one transaction. The cache reloads afterwards so
        // that it drops the calendar.
        db().runInTransaction(() -> {
            deleteEventsOfCalendar(calendar);
            db().delete(calendar);
        });
        reloadCalendars();
    }

    // Events

    public Event getEventByPk(int pk) {
        return db().loadByPk(pk, Event.class);
    }

    /** The master or single event with the server's identifier in the calendar, or null. */
    public Event getEventByIdentifier(String identifier, Calendar calendar) {
        // fkOrigEvent=0 leaves out exceptions. When several rows match, the one with the lowest pk
        // is returned.
        List<Event> events = db().query(Event.class, "identifier=? AND fkCalendar=? AND fkOrigEvent=0", identifier, String.valueOf(calendar.getPk()));
        return events.isEmpty() ? null : events.get(0);
    }

    /** The master of an exception, or null for an event that is none. */
    public Event getOriginalEvent(Event event, Calendar calendar, TimeZone timeZone) {
        // The local pk link comes first. Otherwise the master is found by its server identifier in
        // the same calendar.
        if (event.getFkOrigEvent() != 0) {
            return getEventByPk(event.getFkOrigEvent());
        }
        return event.getFkOrigEventID() != null ? getEventByIdentifier(event.getFkOrigEventID(), calendar) : null;
    }

    /**
     * The events of the visible calendars on the day of date: a series by its occurrence that day,
     * unless an exception (or its deletion) replaces it; all-day events first, then by start.
     */
    public List<SimpleEvent> getEventsOfDay(Date date) {
        Date day = normalizeDate(date), next = addDays(1, day);
        // Day bounds as stored UTC text. The fixed-width format sorts in the same order as time,
        // so SQL can compare it as text.
        String from = DatabaseHelper.formatDate(day), to = DatabaseHelper.formatDate(next);
        Set<Integer> replaced = new HashSet<>();
        // An exception whose original start falls on this day removes its master's occurrence for
        // the whole day.
        for (Event exception : db().query(Event.class, "fkOrigEvent<>0 AND origStartTime>=? AND origStartTime<?", from, to)) {
            replaced.add(exception.getFkOrigEvent());
        }
        List<SimpleEvent> list = new ArrayList<>();
        // Not deleted and starting before the day ends. It must also either end after the day
        // begins, start within the day (which catches a NULL end), or recur, since a series may
        // have begun any time before.
        for (Event event : db().query(Event.class, "deleted=0 AND startTime<? AND (endTime>? OR startTime>=? OR recurrence LIKE '%RRULE%')", to, from, from)) {
            Calendar calendar = getCalendarForEvent(event);
            // Events of a missing or hidden calendar are left out.
            if (calendar == null || !calendar.isVisible()) continue;
            if (!event.isRecurring()) {
                // an event without an end (as a sync may bring it) ends at its start
                list.add(new SimpleEvent(event, event.getStartTime(), event.getEndTime() != null ? event.getEndTime() : event.getStartTime()));
                continue;
            }
            try {
                // A rule that fails to parse drops the series from the day without failing the
                // others.
                if (replaced.contains(event.getPk()) || !matchesRecurrence(day, event.getStartTime(), parseRecurrence(event))) continue;
            } catch (ParseException e) {
                continue;
            }
            // Days from the series' first day to this day, measured in local days so that a DST
            // change does not skew the result.
            int days = (int) (toJavaCalendarDays(toJavaCalendar(day)) - toJavaCalendarDays(toJavaCalendar(normalizeDate(event.getStartTime()))));
            // The occurrence keeps the start's wall-clock time, and its end keeps the original
            // length. For example, a series at 09:00–10:30 gives 09:00–10:30 on this day.
            Date start = addDays(days, event.getStartTime());
            list.add(new SimpleEvent(event, start, new Date(start.getTime() + event.getEndTime().getTime() - event.getStartTime().getTime())));
        }
        // All-day events come first, then events by start time; the sort is stable, so ties keep
        // query order.
        list.sort((a, b) -> a.getEvent().isAllday() != b.getEvent().isAllday() ? (a.getEvent().isAllday() ? -1 : 1) : a.getStartTime().compareTo(b.getStartTime()));
        return list;
    }

    /**
     * The events of the visible calendars that have not ended, over the given days from today, each
     * once (on its first day), day by day as getEventsOfDay orders them.
     */
    public List<SimpleEvent> getUpcomingEvents(int days) {
        Date now = getCurrentDate(), day = normalizeDate(now);
        List<SimpleEvent> list = new ArrayList<>();
        for (int i = 0; i < days; i++, day = addDays(1, day)) {
            for (SimpleEvent event : getEventsOfDay(day)) {
                // Today includes events that started earlier but are still running. Later days
                // include only events that start that day, so an event running from yesterday to
                // tomorrow is listed once, today.
                if (event.getEndTime().after(now) && (i == 0 || !event.getStartTime().before(day))) list.add(event);
            }
        }
        return list;
    }

    /** Removes the event with its reminders, attendees, attachments, rule and, for a master, its exceptions. */
    public void deleteEvent(Event event) {
        db().runInTransaction(() -> {
            // Exceptions go first, each by recursion with its own details. The nested transaction
            // joins the outer one, so everything is undone together on failure.
            for (Event exception : db().query(Event.class, "fkOrigEvent=?", String.valueOf(event.getPk()))) {
                deleteEvent(exception);
            }
            List<Integer> pk = Collections.singletonList(event.getPk());
            // Dependent rows are matched by fkEvent; exceptions are found only through
            // fkOrigEvent.
            for (Class<?> c : new Class<?>[]{Reminder.class, Attendee.class, Attachment.class, ParsedRecurrence.class}) {
                db().deleteWhere("fkEvent=?", c, pk);
            }
            db().delete(event);
        });
    }

    public void deleteEventsOfCalendar(Calendar calendar) {
        db().runInTransaction(() -> {
            // Each event is removed through deleteEvent, so its details go too.
            for (Event event : db().query(Event.class, "fkCalendar=?", String.valueOf(calendar.getPk()))) {
                deleteEvent(event);
            }
        });
    }

    /**
     * Stores an event: its upload flag set to needsUpload, its rule parsed when it recurs, and with
     * withDetails its reminders, attendees and rule too. notify tells the views; reload rereads the
     * calendars.
     */
    public void storeEvent(Event event, boolean notify, boolean reload, boolean withDetails, boolean needsUpload) {
        event.setNeedsUpload(needsUpload);
        // Parses only when no parsed rule is held yet. On a parse error the trace is printed and
        // the event is still saved, without a rule.
        if (event.isRecurring() && event.get_parsedRecurrence() == null) {
            try {
                parseRecurrence(event);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (withDetails) {
            // saveEvent also stores the cached reminders, attendees and parsed rule, all in one
            // transaction.
            db().saveEvent(event);
        } else {
            db().save(event);
        }
        if (reload) reloadCalendars();
        // Notifies only after the write, so receivers of the broadcast read the new row.
        if (notify) notifyDataChanged();
    }

    /** Reads the event's recurrence text (DTSTART, DTEND, RRULE lines) into its parsed rule. */
    public ParsedRecurrence parseRecurrence(Event event) throws ParseException {
        // Returns null without touching any parsed rule the event already holds.
        if (event.getRecurrence() == null) {
            return null;
        }
        ParsedRecurrence recurrence = new ParsedRecurrence();
        RecurrenceParser parser = new RecurrenceParser();
        // Splits on \n or \r\n, trims each line and skips blank ones. Times without a zone of
        // their own are read in the app's zone.
        for (String line : event.getRecurrence().split("\r?\n")) {
            if (!line.trim().isEmpty()) {
                parser.applyProperty(this, recurrence, false, new IcsProperty(line.trim()), defaultZone());
            }
        }
        // Stored on the event, so storeEvent and saveEvent find it and do not parse again.
        event.set_parsedRecurrence(recurrence);
        return recurrence;
    }

    /** True when the calendar bar shows a selection of calendars that leaves this one out. */
    public boolean hasHiddenCalendarWarning(Calendar calendar) {
        // Warns only when the calendar bar preference is on and the bar has a selection.
        return Preferences.getBoolean("calendarbar", false) && !calendarBarFilter.isEmpty()
                && !calendarBarFilter.contains(calendar.getPk());
    }

    /** A calendar made visible joins the calendar bar's selection, so that it shows at once. */
    public void onCalendarMadeVisible(Calendar calendar) {
        // An empty filter already shows everything. Adding a pk to it would narrow "all" down to
        // only this calendar.
        if (!calendarBarFilter.isEmpty()) {
            calendarBarFilter.add(calendar.getPk());
        }
    }
}
