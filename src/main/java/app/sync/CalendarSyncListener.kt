/*
 * Adapts sync progress callbacks onto an optional SyncListener, forwarding each call unchanged
 * when a listener exists. A null listener makes every callback a no-op. Single event changes get a
 * synthesised change record.
 */
package app.sync

import com.prilelia.android.controller.SyncListener
import com.prilelia.android.model.Account
import com.prilelia.android.model.Calendar
import com.prilelia.android.model.Event
import com.prilelia.android.model.EventChange
import sync.SyncProgressView
import java.util.Date

class CalendarSyncListener(private val listener: SyncListener?) : SyncProgressView {
    override fun onCalendarsLoaded(calendarList: List<Calendar>, account: Account) {
        listener?.onCalendarsLoaded(calendarList, account)
    }

    override fun onCalendarLoaded(calendar: Calendar) {
        listener?.onCalendarLoaded(calendar)
    }

    override fun onProgressText(text: String) {
        listener?.onProgressText(text)
    }

    override fun onEventChanged(event: Event) {
        // The change record uses an empty first argument, two nulls and false. Its date is the
        // event's modification date, or the current time when that is null.
        listener?.onEventChanged(event, EventChange("", null, null, false, event.modificationDate ?: Date()))
    }
}
