/*
 * A calendar filter for Google Calendar accounts that accepts every calendar. Inclusion depends
 * only on channel IDs. All non-calendar data kinds are excluded.
 */
package app.sync

import com.prilelia.android.model.Account
import com.prilelia.android.model.Calendar

class GoogleCalendarFilter : CalendarFilter {
    override fun matchesFilters(
        defaultValue: Boolean,
        cal: Calendar,
        channelIds: MutableSet<String>?,
        unmodifiedChannelIds: Set<String>
    ): Boolean {
        // Without a channel set the caller's default decides. With one, a calendar matches only if
        // its channel is listed and is not in unmodifiedChannelIds. For example, with channelIds
        // {a, b} and unmodified {b}, channel a matches, and b and c do not.
        return if (channelIds == null) {
            defaultValue
        } else {
            channelIds.contains(cal.channelId) && !unmodifiedChannelIds.contains(cal.channelId)
        }
    }

    override fun matchesAccount(account: Account): Boolean =
        account.accountType == Account.AccountType.GOOGLE_CALENDAR

    override fun matchesCalendar(calendar: Calendar): Boolean = true

    override fun matchesAllCalendars(): Boolean = true

    override fun includesTasks(): Boolean = false

    override fun includesCalendarList(): Boolean = false

    override fun includesContacts(): Boolean = false

    override fun includesReminders(): Boolean = false

    override fun includesSettings(): Boolean = false
}
