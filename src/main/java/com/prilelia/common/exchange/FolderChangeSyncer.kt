/*
 * Pulls incremental item changes from Exchange for each given calendar and applies them to local
 * events. For each calendar it pages through syncFolderItems, starting from the calendar's stored
 * syncState. Delete changes remove the matching event, and so do cancelled or declined
 * appointments; any other appointment goes to processAppointment. After each page the new
 * syncState is saved, so the next page or the next run resumes from there. Errors are caught per
 * calendar, so one failing calendar leaves the rest to be synced.
 */
package com.prilelia.common.exchange

import com.prilelia.android.model.Calendar
import com.prilelia.android.persistency.DatabaseHelper

import com.prilelia.android.foundation.DebugLog

import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.MeetingResponseType
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope
import microsoft.exchange.webservices.data.core.enumeration.sync.ChangeType
import microsoft.exchange.webservices.data.core.service.item.Appointment
import microsoft.exchange.webservices.data.sync.ChangeCollection
import microsoft.exchange.webservices.data.sync.ItemChange

/**
 * Folder-change.
 *
 */

internal class FolderChangeSyncer(private val calendars: List<Calendar>,
                                  private val calendarSync: ExchangeCalendarSync): (ExchangeService) -> Unit {
    override fun invoke(service: ExchangeService) {
        for (c in calendars) {
            try {
                val v = calendarSync.syncProgressView
                v?.onCalendarLoaded(c)

                var changes: ChangeCollection<ItemChange?>
                do {
                    // Each page returns at most 250 changes. The null argument means no item ids
                    // are ignored. Only normal items are requested.
                    changes = service.syncFolderItems(calendarSync.getFolderId(c.idurl), PropertySet.FirstClassProperties,
                            null, 250, SyncFolderItemsScope.NormalItems, c.syncState)

                    for (change: ItemChange? in changes) {
                        DebugLog.log("Change of " + c.name + ": " + change?.item + " Type: " + change?.changeType.toString())
                        if (change?.changeType == ChangeType.Delete) {
                            // For a delete, only the change's id is used, not its item.
                            calendarSync.deleteEventByIdentifier(change.id.uniqueId!!, c)
                        } else {
                            val item = change?.item
                            if (item is Appointment) {
                                var isDeclined = false
                                // Reading the response type may throw. The error is logged and the
                                // appointment is then treated as not declined.
                                try {
                                    if (item.myResponseType  == MeetingResponseType.Decline)
                                        isDeclined = true
                                } catch (e: Throwable) {
                                    e.printStackTrace()
                                    DebugLog.log(e.localizedMessage)
                                }

                                if (item.isCancelled || isDeclined) {
                                    calendarSync.deleteEventByIdentifier(item.id.uniqueId!!, c)
                                } else {
                                    calendarSync.processAppointment(item, c, pv = calendarSync.syncProgressView)
                                }
                            }
                        }
                    }

                    // Saving after every page keeps the progress already applied even if a later
                    // page fails.
                    c.syncState = changes.syncState
                    DatabaseHelper.getInstance().save(c)
                } while (changes.count > 0)
            } catch (t: Throwable) {
                t.printStackTrace()
                DebugLog.logException(t)
            }

        }
    }
}
