/*
 * Predicates that decide which accounts, calendars and channel ids a sync covers, and whether it
 * also includes tasks, the calendar list, contacts, reminders and settings.
 */
package app.sync;

import com.prilelia.android.model.Account;
import com.prilelia.android.model.Calendar;

import java.util.Set;

public interface CalendarFilter {
    boolean matchesCalendar(Calendar calendar);
    boolean matchesAllCalendars();
    boolean matchesFilters(boolean defaultValue, Calendar calendar, Set<String> channelIds, Set<String> unmodifiedChannelIds);
    boolean includesTasks();
    boolean includesCalendarList();
    boolean includesContacts();
    boolean includesReminders();
    boolean includesSettings();
    boolean matchesAccount(Account account);

}
