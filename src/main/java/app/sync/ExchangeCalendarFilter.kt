/*
 * Restricts the key-based calendar filter to Exchange EWS calendar accounts.
 */
package app.sync

import com.prilelia.android.model.Account

class ExchangeCalendarFilter(calendarPks: IntArray) : CalendarPkFilter(calendarPks) {
    override fun matchesAccount(account: Account): Boolean =
        account.accountType == Account.AccountType.EXCHANGE_EWS_CALENDAR
}
