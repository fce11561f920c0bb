/*
 * A calendar filter that selects calendars by primary key from a fixed array, across every
 * account. Channel filtering passes the caller's default through unchanged. Tasks, calendar lists,
 * contacts, reminders and settings are all excluded. Subclasses narrow the accounts.
 */
package app.sync

import com.prilelia.android.model.Account
import com.prilelia.android.model.Calendar

open class CalendarPkFilter(private val calendarPks: IntArray) : CalendarFilter {
    /**
     * Linear search of the array. An empty array matches no calendar.
     */
    override fun matchesCalendar(calendar: Calendar): Boolean = calendarPks.contains(calendar.pk)

    /**
     * False because only the listed keys are selected.
     */
    override fun matchesAllCalendars(): Boolean = false

    override fun matchesAccount(account: Account): Boolean = true

    /**
     * Ignores both channel sets and returns defaultValue unchanged.
     */
    override fun matchesFilters(
        defaultValue: Boolean,
        cal: Calendar,
        channelIds: MutableSet<String>?,
        unmodifiedChannelIds: Set<String>
    ): Boolean = defaultValue

    override fun includesTasks(): Boolean = false

    override fun includesCalendarList(): Boolean = false

    override fun includesContacts(): Boolean = false

    override fun includesReminders(): Boolean = false

    override fun includesSettings(): Boolean = false
}
