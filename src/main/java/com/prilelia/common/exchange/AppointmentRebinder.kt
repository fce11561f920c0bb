/*
 * Fetches one appointment again from the Exchange service using the unique id held in an
 * OccurrenceInfo, then hands it to ExchangeCalendarSync for processing. The matching local
 * appointment is passed along with it.
 */
package com.prilelia.common.exchange

import com.prilelia.android.model.Calendar

import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.service.item.Appointment
import microsoft.exchange.webservices.data.property.complex.ItemId
import microsoft.exchange.webservices.data.property.complex.OccurrenceInfo

/**
 * Bind an appointment.
 *
 */

internal class AppointmentRebinder(private val info: OccurrenceInfo,
                                   private val calendarSync: ExchangeCalendarSync,
                                   private val calendar: Calendar,
                                   private val existing: Appointment): (ExchangeService) -> Unit {
    override fun invoke(service: ExchangeService) {
        // The stored unique id string is turned back into an ItemId so the item can be fetched
        // again from the server.
        val appt = Appointment.bind(service, ItemId.getItemIdFromString(info.itemId.uniqueId))
        // The body is loaded before processing, so processAppointment sees it.
        calendarSync.loadBody(appt)
        calendarSync.processAppointment(appt, calendar, existing)
    }

}
