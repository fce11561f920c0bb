/*
 * Reconciles calendars through AttendeeSyncer, which calls add, update and remove and uses isSame
 * to pair entries by idurl. New calendars are created and saved. Matched ones are updated and
 * saved, and removed ones are deleted through the sync's calendar data. The added list is shared
 * with the caller. It collects new calendars and updated ones whose sync token changed. counter[0]
 * supplies their index values.
 */
package com.prilelia.common.exchange

import com.prilelia.android.model.Calendar
import com.prilelia.android.model.DownloadConfig
import com.prilelia.android.persistency.DatabaseHelper

import sync.AttendeeSyncer

import org.apache.commons.lang3.StringUtils

import java.util.ArrayList

/**
 * Callback
 *
 */

class CalendarSyncCallback (private val counter: IntArray,
                            private val calendarSync: ExchangeCalendarSync,
                            private val added: ArrayList<Calendar>):
    AttendeeSyncer.AttendeeSyncCallback<Calendar, Calendar> {

    /**
     * Apply general settings.
     */
    private fun applySettings(calendarOrig: Calendar, calendarNew: Calendar) {
        calendarNew.name = calendarOrig.name
        calendarNew.idurl = calendarOrig.idurl
        calendarNew.fkAccount = calendarSync.getAccount().pk
        calendarNew.calendarType = Calendar.CalendarType.EXCHANGEEWS
        calendarNew.accesslevel = calendarOrig.accesslevel
        // A timezone already set on the target is kept; only a missing one is filled from the
        // sync's calendar data.
        if (calendarNew.timezone == null) {
            calendarNew.timezone = calendarSync.calendarData.timeZoneId
        }
    }

    override fun add(calendarOrig: Calendar) {
        val c = Calendar()
        applySettings(calendarOrig, c)
        c.downloadconfig = DownloadConfig.DOWNLOAD_VISIBLE
        // Post-increment uses the current value and then advances the shared slot: if it holds 3,
        // idx becomes 3 and the slot 4.
        c.idx = counter[0]++

        DatabaseHelper.getInstance().save(c)
        added.add(c)
    }

    override fun remove(calendarToBeDeleted: Calendar) {
        calendarSync.calendarData.deleteCalendar(calendarToBeDeleted)
    }

    override fun isSame(calendarOrig: Calendar, calendarNew: Calendar): Boolean {
        // StringUtils.equals treats two null idurls as the same calendar.
        return StringUtils.equals(calendarOrig.idurl, calendarNew.idurl)
    }

    override fun update(calendarOrig: Calendar, calendarNew: Calendar) {
        // The tokens are compared before applySettings runs. Two null tokens count as equal, so
        // only a real difference adds the calendar.
        if (!StringUtils.equals(calendarOrig.syncToken, calendarNew.syncToken))
            added.add(calendarNew)

        applySettings(calendarOrig, calendarNew)

        DatabaseHelper.getInstance().save(calendarNew)
    }

}
