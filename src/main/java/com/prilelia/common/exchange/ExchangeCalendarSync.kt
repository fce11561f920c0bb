/*
 * Keeps one account's Exchange calendars and the local calendar database in step, in both
 * directions, through the EWS client. processRequest drives a full pass: loadCalendarList
 * refreshes the folder list through CalendarListSync, onEventsLoaded sends each pending local
 * event through uploadEvent, categorySync runs, and notifyCalendarsChanged hands the calendars to
 * FolderChangeSyncer, which feeds server appointments back into processAppointment. Every server
 * call goes through exchangeClient, and calendarData is the shared local store that all of these
 * steps read and write. The companion object holds stateless converters between local recurrence
 * rules, HTML bodies and time zones and their EWS forms.
 */
package com.prilelia.common.exchange

import app.provider.ContextProvider
import events.EventDispatcher
import appsupport.UploadErrorNotifier
import com.prilelia.android.foundation.DebugLog
import com.prilelia.android.model.Account
import com.prilelia.android.model.Attachment
import com.prilelia.android.model.Attendee
import com.prilelia.android.model.Event
import com.prilelia.android.model.EventAttachmentHelper
import com.prilelia.android.model.ExchangeCategory
import com.prilelia.android.model.KotlinUtils
import com.prilelia.android.model.ParsedRecurrence
import com.prilelia.android.model.RecurrenceFrequency
import com.prilelia.android.model.Reminder
import com.prilelia.android.model.SimpleEvent
import com.prilelia.android.persistency.CacheBase
import com.prilelia.android.persistency.CalendarData
import com.prilelia.android.persistency.DatabaseHelper
import com.prilelia.android.persistency.DateFormatter
import com.prilelia.android.persistency.Preferences
import app.exchange.tasks.ExchangeAttachmentCache
import app.exchange.tasks.ExchangeFolderName
import app.exchange.tasks.ExchangeCategorySync
import app.exchange.tasks.ExchangeClient
import app.exchange.tasks.ExchangeConnection
import app.exchange.tasks.RecurrenceRuleBuilder
import org.jsoup.parser.Parser
import sync.AttendeeSyncer
import dates.DateFormats
import sync.ExchangeCategoryMapper
import sync.SyncOptions
import sync.SyncProgressView
import syncsupport.TimeZoneMapHolder
import org.apache.commons.lang3.StringUtils
import java.io.File
import java.text.ParseException
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlin.math.max
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType
import microsoft.exchange.webservices.data.core.enumeration.property.MeetingResponseType
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek
import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeekIndex
import microsoft.exchange.webservices.data.core.enumeration.property.time.Month
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode
import microsoft.exchange.webservices.data.core.enumeration.service.EffectiveRights
import microsoft.exchange.webservices.data.core.enumeration.service.SendInvitationsMode
import microsoft.exchange.webservices.data.core.enumeration.service.SendInvitationsOrCancellationsMode
import microsoft.exchange.webservices.data.core.enumeration.service.calendar.AppointmentType
import microsoft.exchange.webservices.data.core.exception.http.HttpErrorException
import microsoft.exchange.webservices.data.core.exception.misc.ArgumentOutOfRangeException
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceObjectPropertyException
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException
import microsoft.exchange.webservices.data.core.service.folder.Folder
import microsoft.exchange.webservices.data.core.service.item.Appointment
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema
import microsoft.exchange.webservices.data.property.complex.FileAttachment
import microsoft.exchange.webservices.data.property.complex.FolderId
import microsoft.exchange.webservices.data.property.complex.ItemId
import microsoft.exchange.webservices.data.property.complex.Mailbox
import microsoft.exchange.webservices.data.property.complex.MessageBody
import microsoft.exchange.webservices.data.property.complex.StringList
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence
import microsoft.exchange.webservices.data.property.complex.time.OlsonTimeZoneDefinition
import microsoft.exchange.webservices.data.search.CalendarView
import microsoft.exchange.webservices.data.search.FolderView

/**
 * The constructor builds exchangeClient straight away, which reads the stored password through the
 * content resolver, so a failure there comes out of the constructor itself.
 */
class ExchangeCalendarSync @Throws(Exception::class) constructor(internal val calendarData: CalendarData,
                           private val account: Account,
                           private val programSettings: ContextProvider) : ExchangeConnection, ExchangeEventsCallback {

    /**
     * Set by processRequest on each pass and read by loadCalendarList to report shared mailboxes
     * that no longer exist; null until the first pass.
     */
    internal var syncProgressView: SyncProgressView? = null

    /**
     * The single client behind executeWithService, cachedService and getFolderId, built from the
     * account's user name, password and server URL.
     */
    private val exchangeClient = ExchangeClient(
        account.username,
        account.getPassword(programSettings.context.contentResolver),
        account.url,
        account,
        programSettings.context.contentResolver,
    )

    /**
     * Maps Windows time zone names to time zone IDs.
     */
    private val windowsTimeZoneMap = lazy {
        // Filled on first access, which happens when findTimeZoneId first runs.
        TimeZoneMapHolder.loadTimeZoneMap()
    }

    /**
     * The time zone information available on the server.
     */
    private val serverTimeZones = lazy {
        // The first access makes a server request; the definitions it returns are matched by name
        // in findTimeZoneId as a fallback to the Windows map.
        cachedService().serverTimeZones
    }


    /**
     * Synchronises this account's calendar categories; processRequest runs it after the upload and
     * swallows any failure.
     */
    private val categorySync = ExchangeCategorySync(this, account.pk, ExchangeCategory.AccountType.CALENDAR)

    /**
     * Snaps a time to the nearest midnight in the calendar's zone, for all-day events whose stored
     * times were shifted by a zone conversion: 09:15 becomes 00:00 the same day, 13:30 becomes
     * 00:00 the next day, and an exact midnight stays as it is.
     */
    private fun roundToDay(date: Date): Date {
        val cal = calendarData.newJavaCalendar()
        cal.time = date
        // Exact midnights skip the rounding, so they never move forward by a day.
        if (!(cal[Calendar.HOUR_OF_DAY] == 0 && cal[Calendar.MINUTE] == 0 && cal[Calendar.SECOND] == 0 && cal[Calendar.MILLISECOND] == 0)) {
            if (cal[Calendar.HOUR_OF_DAY] < 12) {
                cal[Calendar.HOUR_OF_DAY] = 0
            } else {
                cal[Calendar.HOUR_OF_DAY] = 0
                // Times from noon onward round up, so the day is advanced after the hour is
                // cleared.
                cal.add(Calendar.DATE, 1)
            }
        }
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
        return cal.time
    }

    private fun reloadCalendarData() {
        calendarData.reloadData()
    }

    /**
     * Sends the user's pending accept, decline or tentative answer for a meeting; the stored
     * number is used as an index into MeetingResponseType.values(), and 0 or null means nothing is
     * pending.
     */
    private fun sendMeetingResponse(event: Event, appointment: Appointment) {
        if (event.exchangeResponseTypeToUpload != null && event.exchangeResponseTypeToUpload > 0) {
            // Send response
            try {
                // Any other response value is left unsent, but it is still reset below.
                when (MeetingResponseType.values()[event.exchangeResponseTypeToUpload]) {
                    MeetingResponseType.Accept -> appointment.accept(true)
                    MeetingResponseType.Decline -> appointment.decline(true)
                    MeetingResponseType.Tentative -> appointment.acceptTentatively(true)
                    else -> {}
                }
            } catch (e1: ServiceResponseException) {
                e1.printStackTrace()
            }
            // Reset even when the server rejected the response, so the same answer is not sent
            // again on the next upload.
            event.exchangeResponseTypeToUpload = 0
        }
    }

    /**
     * Builds the list of calendars the server offers (the main calendar, its subfolders and the
     * shared mailboxes in account.exchangeSharedCalendars) and merges it into the stored calendars
     * by idurl through CalendarListSync. It returns the calendars that CalendarListSync added or
     * updated; calendars missing from the server are deleted locally.
     */
    @Synchronized
    @Throws(Exception::class)
    private fun loadCalendarList(): List<com.prilelia.android.model.Calendar> {
        val changedCalendars: MutableList<com.prilelia.android.model.Calendar> = ArrayList()
        DebugLog.log("SyncCalendars " + account.name)
        var exchangeCalendarFoundList: List<Folder>
        try {
            // FolderView with Integer.MAX_VALUE asks for every subfolder in one page.
            exchangeCalendarFoundList = cachedService().findFolders(WellKnownFolderName.Calendar, FolderView(Integer.MAX_VALUE)).folders
        }
        catch (e1: ServiceRequestException) {
            // A 401 on an OAuth2 account clears the stored expiry and saves the account before one
            // retry, so the client can obtain a new token; a 401 without an expiry, or any other
            // failure, is rethrown.
            if (e1.cause?.cause is HttpErrorException && (e1.cause?.cause as HttpErrorException).httpErrorCode == 401 && account.oauth2expireson != null) {
                DebugLog.logException(e1)
                account.oauth2expireson = null
                DatabaseHelper.getInstance().save(account)
                exchangeCalendarFoundList = cachedService().findFolders(WellKnownFolderName.Calendar, FolderView(Integer.MAX_VALUE)).folders
            }
            else {
                throw e1
            }
        }
        DebugLog.log("Syncing " + account.name + " found " + exchangeCalendarFoundList.size + " calendars.")
        // The main calendar folder itself is not among the found subfolders, so it is bound
        // separately to read its display name.
        val folder = Folder.bind(cachedService(), WellKnownFolderName.Calendar)
        val receivedCalendars: MutableList<com.prilelia.android.model.Calendar> = ArrayList()
        val mainCalendar = com.prilelia.android.model.Calendar()
        mainCalendar.idurl = ExchangeFolderName.CALENDAR.url
        mainCalendar.calendarType = com.prilelia.android.model.Calendar.CalendarType.EXCHANGEEWS
        mainCalendar.name = folder.displayName
        mainCalendar.accesslevel = com.prilelia.android.model.Calendar.AccessLevel.OWNER
        receivedCalendars.add(mainCalendar)
        for (exchangeCalendar in exchangeCalendarFoundList) {
            val addCalendar = com.prilelia.android.model.Calendar()
            addCalendar.idurl = exchangeCalendar.id.uniqueId
            // A folder with an empty display name is named after its folder class instead.
            addCalendar.name = StringUtils.defaultIfEmpty(exchangeCalendar.displayName, exchangeCalendar.folderClass)
            // Only the Modify right makes a calendar writable here; any other set of rights gives
            // READ.
            addCalendar.accesslevel = if (exchangeCalendar.effectiveRights.contains(EffectiveRights.Modify)) com.prilelia.android.model.Calendar.AccessLevel.OWNER else com.prilelia.android.model.Calendar.AccessLevel.READ
            receivedCalendars.add(addCalendar)
        }

        // Load shared Exchange accounts
        // Remove missing accounts
        val removeListExchange: MutableList<String> = ArrayList()
        // The shared list is stored as comma-separated mailbox addresses; blank entries from
        // doubled or trailing commas are dropped.
        var sharedList = account.exchangeSharedCalendars?.run {
            split(",").filter { s -> s.isNotBlank() }
        }
        if (sharedList != null) {
            for (sharedExchangeCalendar in sharedList) {
                try {
                    if (!StringUtils.isBlank(sharedExchangeCalendar.trim())) {
                        val folderId = FolderId(
                            WellKnownFolderName.Calendar,
                            Mailbox.getMailboxFromString(sharedExchangeCalendar.trim())
                        )
                        // Binding the Calendar folder of another mailbox checks that the mailbox
                        // exists and that its calendar can be reached; its unique id becomes the
                        // idurl, and the address itself becomes the name.
                        val sharedFolder = Folder.bind(cachedService(), folderId)
                        val addCalendar = com.prilelia.android.model.Calendar()
                        addCalendar.idurl = sharedFolder.id.uniqueId
                        addCalendar.name = sharedExchangeCalendar
                        addCalendar.accesslevel =
                            if (sharedFolder.effectiveRights.contains(EffectiveRights.Modify)
                            ) com.prilelia.android.model.Calendar.AccessLevel.OWNER else com.prilelia.android.model.Calendar.AccessLevel.READ
                        receivedCalendars.add(addCalendar)
                    }
                } catch (e: ServiceResponseException) {
                    // Add to remove List if not found
                    if (e.errorCode == ServiceError.ErrorNonExistentMailbox) {
                        // Only a non-existent mailbox is dropped; other server errors leave the
                        // address in the list for the next pass.
                        removeListExchange.add(sharedExchangeCalendar)
                        syncProgressView?.onProgressText(
                            "Exchange account $sharedExchangeCalendar not found."
                        )
                    } else {
                        e.printStackTrace()
                    }
                }
            }
            if (removeListExchange.isNotEmpty()) {
                // The removal is written back to the account and saved, so the user's setting
                // loses the missing mailboxes permanently.
                sharedList = sharedList.toMutableList().apply {
                    removeAll(removeListExchange)
                }
                account.exchangeSharedCalendars = sharedList.joinToString(",")
                DatabaseHelper.getInstance().save(account)
            }
        }
        val calendarsDB = calendarData.getCalendarList(account)
        // AttendeeSyncer is used here as a generic list merger; CalendarListSync matches by idurl,
        // adds new calendars after the calCount stored ones, updates the names and rights of
        // existing ones, and deletes stored calendars the server no longer lists.
        AttendeeSyncer.sync(receivedCalendars, calendarsDB, CalendarListSync(calendarData, account, calendarsDB.size, changedCalendars))
        return changedCalendars
    }

    private fun reloadCalendarsAfterSync() {
        calendarData.reloadCalendars()
    }

    /**
     * Writes one locally changed event to Exchange: it first gets the server appointment (bound by
     * identifier, found as an occurrence of its series, or new), copies the event's fields,
     * attendees and attachments onto it, and then deletes, updates or saves it. On return the
     * event is either deleted locally or saved with needsUpload cleared, except for the early
     * returns after a failed bind.
     */
    private fun uploadEvent(event: Event, programSettings: ContextProvider) {
        DebugLog.log("Exchange: Upload " + event.title)
        DebugLog.log("Exchange: Upload " + event.title)
        val selectedCal = calendarData.getCalendarForEvent(event)
        var appointment: Appointment
        val calendarId = getFolderId(selectedCal!!.idurl)
        // An identifier means the event has been on the server before; its body is loaded so the
        // update does not start from an empty body.
        if (event.identifier != null) {
            try {
                appointment = Appointment.bind(cachedService(), ItemId.getItemIdFromString(event.identifier))
                loadBody(appointment)
            }
            catch (exFetch: ServiceResponseException) {
                // The item was deleted on the server, so a fresh appointment is made and the event
                // is created again in its calendar.
                if (exFetch.errorCode == ServiceError.ErrorItemNotFound) {
                    appointment = Appointment(cachedService())
                    appointment.setRecurrence(null)
                }
                else if (exFetch.errorCode == ServiceError.ErrorRecurrenceHasNoOccurrence) {
                    // A deleted local occurrence whose server occurrence no longer exists is
                    // finished: it is removed locally with nothing sent.
                    if (event.isDeleted) {
                        calendarData.deleteEvent(event)
                        event.setNeedsUpload(false)
                        return
                    }
                    appointment = Appointment(cachedService())
                    appointment.setRecurrence(null)
                }
                else {
                    // Any other bind failure stops this event with the error recorded and
                    // needsUpload cleared, so it is not retried until it is changed again.
                    DebugLog.logException(exFetch)
                    event.setNeedsUpload(false)
                    event.setUploadError(true)
                    event.errorMessage = exFetch.errorCode.toString() + ": " + exFetch.localizedMessage
                    DatabaseHelper.getInstance().save(event)
                    return
                }
            }
        } else if (event.isRecurrenceException) {
            // A local exception without an identifier has no server item of its own yet, so the
            // server occurrence is looked up by its original start within the folder.
            val ev = calendarData.getEventByPk(event.fkOrigEvent)
            val candidates = cachedService().findAppointments(calendarId, CalendarView(event.origStartTime, event.origStartTime, 100))
            val apps: MutableList<Appointment> = ArrayList()
            for (apx in candidates) {
                // The calendar view can return other items at that time, so only occurrences or
                // exceptions starting exactly at origStartTime are kept.
                if (apx.start == event.origStartTime && (apx.appointmentType === AppointmentType.Occurrence || apx.appointmentType === AppointmentType.Exception)) {
                    // Each candidate's series master is bound and compared with the local master's
                    // identifier, so an occurrence of another series at the same time is not
                    // picked.
                    if (Appointment.bindToRecurringMaster(cachedService(), apx.id).id.uniqueId == ev.identifier) {
                        apps.add(apx)
                    }
                }
            }
            // If several candidates match, the first one is used.
            var occurrence: Appointment? = if (apps.isNotEmpty()) apps[0] else null
            if (occurrence == null) {
                if (event.isDeleted) {
                    calendarData.deleteEvent(event)
                    return
                }
                DebugLog.log("Recurrence occurrence not found! Creating as single event.")
                // Without a matching occurrence the change is saved as a new single appointment
                // rather than dropped.
                occurrence = Appointment(cachedService())
            }
            appointment = occurrence
        } else {
            appointment = Appointment(cachedService())
        }

        appointment.subject = event.title
        appointment.location = event.location
        // A null comment becomes an empty body, and the body type follows whether the comment text
        // looks like HTML.
        appointment.body = MessageBody.getMessageBodyFromText(event.comment ?: "")
        if (util.StringUtils.isHtml(event.comment)) {
            appointment.body.bodyType = BodyType.HTML
        } else {
            appointment.body.bodyType = BodyType.Text
        }
        // Null categories leave the server's categories unchanged; an empty string clears them.
        if (event.exchangeCategories != null) {
            appointment.categories = StringList(ExchangeCategoryMapper.toCategoryList(StringUtils.trimToEmpty(event.exchangeCategories)))
        }

        // Lazy, so the recurrence is parsed only when the event is recurring (the check below
        // short-circuits) and at most once for the start/end and pattern steps.
        val parsedRecurrence: ParsedRecurrence? by lazy {
            calendarData.parseRecurrence(event)
        }
        // A recurring event takes its start and end from the parsed rule; if parsing gives null,
        // the event's own times are used as for a single event.
        if (event.isRecurring && parsedRecurrence != null) {
            appointment.start = parsedRecurrence!!.startDateTime
            appointment.end = parsedRecurrence!!.endDateTime
        } else {
            appointment.start = event.startTime
            appointment.end = event.endTime ?: event.startTime
            // All-day events must end at least one day after the start: with an end equal to the
            // start, or null, the end becomes start plus one day.
            if (event.isAllday) {
                val startOfDay = calendarData.addDays(1, event.startTime)
                if (appointment.end.before(startOfDay)) {
                    appointment.end = startOfDay
                }
            }
        }
        appointment.setIsAllDayEvent(event.isAllday)
        // Occurrences keep their series' zones, so zones are only set on non-exceptions; the
        // calendar's zone is the default.
        if (!event.isRecurrenceException) {
            appointment.startTimeZone = OlsonTimeZoneDefinition(calendarData.getTimeZone())
            appointment.endTimeZone = OlsonTimeZoneDefinition(calendarData.getTimeZone())
            DebugLog.log("Exchange tz set to " + appointment.startTimeZone)
            if (event.isAllday) {
                appointment.startTimeZone = OlsonTimeZoneDefinition(calendarData.getTimeZone())
                appointment.endTimeZone = appointment.startTimeZone
            } else {
                // For timed events a stored zone ID replaces the default; Java's
                // TimeZone.getTimeZone gives GMT for an ID it does not know.
                if (event.startTimeZone != null) {
                    appointment.startTimeZone = OlsonTimeZoneDefinition(TimeZone.getTimeZone(event.startTimeZone))
                }
                if (event.endTimeZone != null) {
                    appointment.endTimeZone = OlsonTimeZoneDefinition(TimeZone.getTimeZone(event.endTimeZone))
                }
            }
        }
        appointment.sensitivity = event.visibility.toSensitivity()
        appointment.legacyFreeBusyStatus = event.transparency.toFreeBusyStatus()
        // toRecurrence can return null (no parsed rule or an unsupported frequency), which sends
        // the appointment without a pattern.
        if (event.isRecurring) {
            appointment.recurrence = toRecurrence(parsedRecurrence, calendarData)
        } else {
            // An existing server series whose local event is no longer recurring has its pattern
            // removed, turning it into a single appointment.
            if (!event.isRecurrenceException && event.identifier != null && appointment.id != null && appointment.recurrence != null) {
                appointment.recurrence = null
            }
        }

        // Exchange holds one reminder per appointment, so only the first local reminder's minutes
        // are sent.
        val reminderList = event.getReminders(programSettings.context, calendarData)
        appointment.setIsReminderSet(reminderList != null && reminderList.isNotEmpty())
        if (reminderList != null && reminderList.isNotEmpty()) {
            appointment.reminderMinutesBeforeStart = reminderList[0].minutes
        }

        // Required attendees are local ATTENDEE entries with no subtype, NONE or REQUIRED;
        // OPTIONAL ones are synced to the optional list below.
        var r = event.getAttendees(programSettings.context, calendarData).filter { a ->
            a.relation == Attendee.Relation.ATTENDEE &&
                    (a.relationSubType == null || a.relationSubType == Attendee.RelationSubType.NONE || a.relationSubType == Attendee.RelationSubType.REQUIRED)
        }.toMutableList()

        // Add organizer
        try {
            // If the server already lists its organizer among the required attendees, an ORGANIZER
            // entry with that address is added to the local side, so the email match in
            // AppointmentAttendeeSync keeps that entry instead of removing it.
            if (appointment.organizer != null) {
                val organizerAsAttendee = appointment.requiredAttendees.items.find {
                    StringUtils.equalsIgnoreCase(it.address, appointment.organizer.address)
                }
                if (organizerAsAttendee != null) {
                    val attendee = Attendee()
                    attendee.fkEvent = event.pk
                    attendee.value = appointment.organizer.name
                    attendee.email = appointment.organizer.address
                    attendee.relation = Attendee.Relation.ORGANIZER
                    r.add(attendee)
                }
            }
        } catch (ignored: ServiceObjectPropertyException) {
            DebugLog.log("Organizer not found")
        }
        // Adds local attendees missing on the server, removes server attendees missing locally and
        // updates names and addresses of matches, all on the appointment's required list.
        AttendeeSyncer.sync(r, appointment.requiredAttendees.items, AppointmentAttendeeSync(appointment, true))

        // The attendee list is read again for the optional pass, so the organizer entry added
        // above is not part of it.
        r = event.getAttendees(programSettings.context, calendarData).filter { a -> a.relation == Attendee.Relation.ATTENDEE && (a.relationSubType == Attendee.RelationSubType.OPTIONAL) }.toMutableList()
        AttendeeSyncer.sync(r, appointment.optionalAttendees.items, AppointmentAttendeeSync(appointment, false))

        // Remove organizer from the attendees list
        if (!event.isRecurrenceException)
            // The organizer never stays in either list after the sync, whatever the local data
            // says; occurrences keep their lists as they are.
            try {
                val organizer = appointment.organizer
                appointment.requiredAttendees.removeAll { StringUtils.equalsIgnoreCase(it.address, organizer?.address) }
                appointment.optionalAttendees.removeAll { StringUtils.equalsIgnoreCase(it.address, organizer?.address) }
            } catch (ignored: ServiceObjectPropertyException) {
                DebugLog.log("Organizer not found")
            }

        // Whether invitations are sent on save or update depends on this flag.
        val hasAttendees = appointment.requiredAttendees.count > 0 || appointment.optionalAttendees.count > 0
        if (!hasAttendees) {
            appointment.optionalAttendees.clear()
            appointment.requiredAttendees.clear()
        }

        // Deleted attachment rows are included, because their removal must also reach the server.
        for (a in event.get_AttachmentsIncludingDeleted()) {
            if (a.deleted) {
                // A deleted attachment is removed on the server only if the appointment still has
                // an attachment with the same fileId.
                appointment.attachments.find { it.id == a.fileId }?.let {
                    appointment.attachments.remove(it)
                }
            } else {
                // A null fileId marks an attachment added locally; its content is read from the
                // attachment cache file.
                if (a.fileId == null) {
                    val file = ExchangeAttachmentCache.getAttachmentFile(a, programSettings.context)
                    appointment.attachments.addFileAttachment(a.title, file.absolutePath).contentType = a.mimeType
                } else {
                    // Exchange cannot rename an attachment, so a renamed one is downloaded to a
                    // temp file, removed and added again under the new title; clearing fileId
                    // marks it as new.
                    val f = appointment.attachments.items.find { it.id == a.fileId } as? FileAttachment
                    if (f != null && f.name != a.title) {
                        val tempFile = File.createTempFile("exchange", "dat")
                        f.load(tempFile.absolutePath)
                        appointment.attachments.remove(f)
                        appointment.attachments.addFileAttachment(a.title, tempFile.absolutePath).contentType = a.mimeType
                        a.fileId = null
                    }
                }
            }
        }
        // A deleted event first sends any pending meeting response, then removes the server item
        // if it has one.
        if (event.isDeleted) {
            sendMeetingResponse(event, appointment)
            if (appointment.id != null) {
                // The preference picks the delete mode: 0 hard delete, 1 soft delete, 2 move to
                // Deleted Items, and any other value soft delete.
                val deleteMode = when (Preferences.getInt("syncexdelevents", 1)) {
                    0 -> DeleteMode.HardDelete
                    1 -> DeleteMode.SoftDelete
                    2 -> DeleteMode.MoveToDeletedItems
                    else -> DeleteMode.SoftDelete
                }
                appointment.delete(deleteMode)
            }
            // An occurrence row is kept and saved with needsUpload cleared, while a whole event is
            // removed locally.
            if (!event.isRecurrenceException) {
                calendarData.deleteEvent(event)
                event.setNeedsUpload(false)
            } else {
                event.setNeedsUpload(false)
                DatabaseHelper.getInstance().save(event)
            }
        }
        else {
            // Items with an id are updated with automatic conflict resolution, others are saved
            // into the event's folder; invitations go out only when attendees remain.
            try {
                // Update an existing appointment or create a new one
                if (appointment.id != null) {
                    DebugLog.log("Upload Exchange " + event.title)
                    appointment.update(ConflictResolutionMode.AutoResolve, if (hasAttendees) SendInvitationsOrCancellationsMode.SendToAllAndSaveCopy else SendInvitationsOrCancellationsMode.SendToNone)
                } else {
                    DebugLog.log("Upload Exchange " + event.title)
                    appointment.save(calendarId, if (hasAttendees) SendInvitationsMode.SendToAllAndSaveCopy else SendInvitationsMode.SendToNone)
                }
                // After a successful save the local attachment rows are rebuilt from the server's
                // list, so new and renamed attachments get their server fileIds.
                event.clearAttachmentsFromDB()
                saveFileAttachments(appointment, event)
                event.setUploadError(false)
                event.identifier = appointment.id.uniqueId
            } catch (exUpload: ServiceResponseException) {
                DebugLog.logException(exUpload)
                exUpload.printStackTrace()
                // Invalid recipients additionally notify the user; every upload failure leaves the
                // error flag and message on the event.
                if (exUpload.errorCode == ServiceError.ErrorInvalidRecipients) {
                    event.setUploadError(true)
                    event.errorMessage = exUpload.localizedMessage + " (" + exUpload.errorCode + ")"


                    UploadErrorNotifier.notifyInvalidRecipients(event, exUpload.localizedMessage, programSettings)
                } else {
                    event.setUploadError(true)
                    event.errorMessage = exUpload.localizedMessage + " (" + exUpload.errorCode + ")"
                }
            }
            // The meeting response is sent after the save, in its own try, so a failure there does
            // not undo the uploaded changes.
            try {
                // Response is set.
                if (event.exchangeResponseTypeToUpload != null && event.exchangeResponseTypeToUpload > 0) {
                    DebugLog.log("Send meeting response " + event.title)
                    sendMeetingResponse(event, appointment)
                    event.setUploadError(false)
                    event.identifier = appointment.id.uniqueId
                }
            } catch (exUpload: ServiceResponseException) {
                DebugLog.logException(exUpload)
                exUpload.printStackTrace()
                if (exUpload.errorCode == ServiceError.ErrorInvalidRecipients) {
                    event.setUploadError(true)
                    event.errorMessage = exUpload.localizedMessage + " (" + exUpload.errorCode + ")"


                    UploadErrorNotifier.notifyInvalidRecipients(event, exUpload.localizedMessage, programSettings)
                } else {
                    event.setUploadError(true)
                    event.errorMessage = exUpload.localizedMessage + " (" + exUpload.errorCode + ")"
                }
            }
            // needsUpload is cleared even after a failed upload; the error flag and message stay
            // on the saved event.
            event.setNeedsUpload(false)
            DatabaseHelper.getInstance().save(event)
            DebugLog.log("Upload Exchange finished " + event.title)
        }
    }

    /*
     * Create attendee.
     */
    private fun createAttendee(event: Event, a: microsoft.exchange.webservices.data.property.complex.Attendee, isRequired: Boolean): Attendee {
        // Builds and saves a local attendee from an Exchange attendee, marked REQUIRED or OPTIONAL
        // by the caller and with its status taken from the server's response type.
        val iAttendee = Attendee()
        iAttendee.fkEvent = event.pk
        iAttendee.value = a.name
        iAttendee.email = a.address
        iAttendee.relation = Attendee.Relation.ATTENDEE
        if (isRequired) {
            iAttendee.relationSubType = Attendee.RelationSubType.REQUIRED
        } else {
            iAttendee.relationSubType = Attendee.RelationSubType.OPTIONAL
        }
        iAttendee.status = Attendee.Status.fromResponseType(a.responseType)
        DatabaseHelper.getInstance().save(iAttendee)

        return iAttendee
    }

    /**
     * Saves a local attachment row for every file attachment of the appointment, keyed by the
     * server's attachment id and with a URL that names the account pk; item attachments are
     * skipped.
     */
    private fun saveFileAttachments(a: Appointment, ex: Event) {
        if (a.attachments != null) {
            for (atta in a.attachments) {
                if (atta is FileAttachment) {
                    val att = Attachment()
                    att.fkEvent = ex.pk
                    att.fileId = atta.id
                    att.fileUrl = "exchange://?account=" + account.pk
                    att.title = atta.name
                    att.mimeType = atta.contentType
                    ex.addAttachment(att)
                    DatabaseHelper.getInstance().save(att)
                }
            }
        }
    }

    /**
     * Deletes the local event with this identifier in the given calendar; an unknown identifier
     * does nothing.
     */
    internal fun deleteEventByIdentifier(s: String, selectedCal: com.prilelia.android.model.Calendar) {
        val ev = calendarData.getEventByIdentifier(s, selectedCal)
        if (ev != null) {
            calendarData.deleteEvent(ev)
        }
    }

    /**
     * Gives Unknown when the server sent no response type or the property was not loaded, so
     * callers always get a value.
     */
    private fun getResponseType(appointment: Appointment): MeetingResponseType {
        try {
            return appointment.myResponseType ?: MeetingResponseType.Unknown
        } catch (e: ServiceObjectPropertyException) {
            e.printStackTrace()
            DebugLog.logException(e)
        }
        return MeetingResponseType.Unknown
    }

    /**
     * Turns a time zone name from Exchange into a Java zone ID: the name is first looked up in
     * TimeZoneMapHolder's map; a name the map lacks but Java knows comes back unchanged; otherwise
     * the result is null.
     */
    private fun toJavaTimeZoneId(exSID: String?): String? {
        var msTimeZone: String? = exSID
        msTimeZone = TimeZoneMapHolder.timeZoneMap[msTimeZone]
        if (msTimeZone == null) {
            if (TimeZone.getAvailableIDs().contains(exSID)) {
                msTimeZone = exSID
            }
        }
        return msTimeZone
    }

    internal fun loadBody(appointment: Appointment) {
        // Loads the first-class properties plus the body, which the first-class set does not
        // include by default.
        val propSet = PropertySet(BasePropertySet.FirstClassProperties, ItemSchema.Body)
        // The mexignhtml preference asks the server for a plain-text body instead of HTML.
        propSet.requestedBodyType = if (Preferences.getBoolean("mexignhtml", false)) BodyType.Text else BodyType.HTML
        appointment.load(propSet)
    }

    /*
     * Process appointment from Exchange.
     */
    fun processAppointment(appointment: Appointment, selectedCalendar: com.prilelia.android.model.Calendar, recurrenceGroup: Appointment? = null,
                           pv: SyncProgressView? = null) {
        // Copies one server appointment into the local event with the same identifier in the
        // selected calendar, creating it if needed, and replaces its reminders, attendees and
        // attachments. For a recurring master it also processes each modified occurrence as an
        // exception and records each deleted occurrence as an EXDATE; recurrenceGroup is set only
        // for those occurrences.
        DebugLog.log("Process event of " + selectedCalendar.name)
        try {
            // If the server rejects the requested body type, the load is retried without it; any
            // other failure skips the appointment.
            loadBody(appointment)
        } catch (e1: ServiceRequestException) {
            // Retry without requesting a body type
            try {
                DebugLog.log(e1.localizedMessage)
                // A second request failure logs every property the appointment already holds, each
                // guarded so one bad value prints "error" instead of throwing.
                appointment.load(PropertySet(BasePropertySet.FirstClassProperties, ItemSchema.Body))
            } catch (e2: ServiceResponseException) {
                e2.printStackTrace()
                DebugLog.logException(e2)
                return
            } catch (e2: ServiceRequestException) {
                DebugLog.log("ServiceRequestException: " + appointment.propertyBag.properties.entries.joinToString("\n") { p -> runCatching { "${p.key?.xmlElement ?: ""}: ${p.value ?: ""}" }.getOrElse { "error" } })
                return
            }
        } catch (e1: ServiceResponseException) {
            e1.printStackTrace()
            DebugLog.logException(e1)
            return
        }

        // Events are matched by server identifier within the selected calendar only.
        val existing = calendarData.getEventByIdentifier(appointment.id.uniqueId, selectedCalendar)
        val ev = existing ?: Event()

        // Read before anything is saved, because the save below makes the event look stored and
        // the attachment step needs the original state.
        val isNew = ev.isUnsavedNew

        ev.fkCalendar = selectedCalendar.pk
        // An occurrence is linked to its master through the master's stored pk; the master is
        // saved before its modified occurrences are processed, so the lookup finds it.
        if (recurrenceGroup != null) {
            ev.fkOrigEventID = recurrenceGroup.id.uniqueId
            val master = calendarData.getEventByIdentifier(recurrenceGroup.id.uniqueId, selectedCalendar)
            ev.fkOrigEvent = master.pk
            ev.origStartTime = appointment.originalStart
        }
        ev.identifier = appointment.id.uniqueId
        ev.setiCalUID(appointment.iCalUid)
        ev.title = appointment.subject
        ev.creationDate = appointment.dateTimeCreated
        ev.modificationDate = appointment.lastModifiedTime
        ev.location = appointment.location
        ev.comment = plainText(appointment.body?.toString() ?: "")
        ev.startTime = appointment.start

        // The explicit start zone is preferred; otherwise the legacy zone name is mapped through
        // findTimeZoneId; both are then turned into a Java ID, which may be null.
        if (appointment.timeZone != null || appointment.startTimeZone != null) {
            ev.startTimeZone = toJavaTimeZoneId(appointment.startTimeZone?.id ?: findTimeZoneId(appointment.timeZone))
        }
        if (appointment.timeZone != null || appointment.endTimeZone != null) {
            ev.endTimeZone = toJavaTimeZoneId(appointment.endTimeZone?.id ?: findTimeZoneId(appointment.timeZone))
        }

        ev.endTime = appointment.end
        ev.setAllday(appointment.isAllDayEvent)

        // All-day times arrive as midnight in the appointment's zone, so they are shifted into the
        // calendar's zone before rounding; an unknown zone leaves the time as received.
        if (ev.isAllday && (appointment.timeZone != null || appointment.startTimeZone != null)) {
            val zoneId = toJavaTimeZoneId(appointment.startTimeZone?.id ?: findTimeZoneId(appointment.timeZone))
            if (zoneId != null) {
                ev.startTime = DateFormats.convertZones(ev.startTime, TimeZone.getTimeZone(zoneId), calendarData.getTimeZone())
            } else {
                DebugLog.log("TimeZone not found: " + (appointment.startTimeZone?.id ?: appointment.timeZone))
            }
        }

        if (ev.isAllday && (appointment.timeZone != null || appointment.endTimeZone != null)) {
            val zoneId = toJavaTimeZoneId(appointment.endTimeZone?.id ?: findTimeZoneId(appointment.timeZone))
            if (zoneId != null) {
                ev.endTime = DateFormats.convertZones(ev.endTime, TimeZone.getTimeZone(zoneId), calendarData.getTimeZone())
            } else {
                DebugLog.log("EndTimeZone not found: " + (appointment.endTimeZone?.id ?: appointment.timeZone))
            }
        }
        // Rounding after the conversion puts all-day events back on midnight, for example a start
        // converted to 23:00 becomes 00:00 of the next day.
        if (ev.isAllday) {
            ev.startTime = roundToDay(ev.startTime!!)
            ev.endTime = roundToDay(ev.endTime!!)
        }
        // Stored in the same string form that uploadEvent later turns back into a category list.
        ev.exchangeCategories = ExchangeCategoryMapper.toStoredString(appointment.categories)
        val appTz = if (appointment.timeZone != null || appointment.startTimeZone != null) toJavaTimeZoneId(appointment.startTimeZone?.id
            ?: findTimeZoneId(appointment.timeZone))?.let { TimeZone.getTimeZone(it) } else null
        // The zone for the RRULE comes from the same start-zone lookup; the DTSTART/DTEND lines
        // are added so the stored rule parses with the event's own times.
        ev.recurrence = withStartAndEnd(RecurrenceRuleBuilder.toRRule(appointment.recurrence, appTz, calendarData.getTimeZone()), ev, selectedCalendar, calendarData)
        ev.visibility = SimpleEvent.Visibility.fromSensitivity(appointment.sensitivity)
        ev.transparency = SimpleEvent.Transparency.fromFreeBusyStatus(appointment.legacyFreeBusyStatus)
        // The cached parse and any stored ParsedRecurrence rows are dropped so the new rule is
        // parsed afresh below.
        ev.set_parsedRecurrence(null)
        if (ev.pk > 0) {
            DatabaseHelper.getInstance().deleteWhere("fkEvent=?", ParsedRecurrence::class.java, listOf(ev.pk))
        }

        // Stored as the ordinal, the same numbering that sendMeetingResponse indexes with when a
        // response is uploaded.
        ev.exchangeMyResponseType = getResponseType(appointment).ordinal
        // These three properties are not present on every appointment, so each is read on its own
        // and a missing one only logs.
        try {
            ev.setExchangeAppointmentReplyTime(appointment.appointmentReplyTime)
        } catch (e: ServiceObjectPropertyException) {
            DebugLog.log(e.localizedMessage)
        }
        try {
            ev.setExchangeIsResponseRequested(appointment.isResponseRequested)
        } catch (e: ServiceObjectPropertyException) {
            DebugLog.log(e.localizedMessage)
        }
        try {
            ev.setFromMe(appointment.isFromMe)
        } catch (e: ServiceObjectPropertyException) {
            DebugLog.log(e.localizedMessage)
        }

        // Events whose start and end zones are both UTC keep no zones at all.
        if (hasUtcTimeZones(ev)) {
            ev.startTimeZone = null
            ev.endTimeZone = null
        }
        // Saved here so a new event has a pk before reminders and attendees are stored against it.
        DatabaseHelper.getInstance().save(ev)
        // Reminders are replaced, not merged: all rows go and at most one is recreated from the
        // server.
        DatabaseHelper.getInstance().deleteWhere("fkEvent=?", Reminder::class.java, listOf(ev.pk))
        ev.setHasReminders(false)
        ev.set_cachedReminders(ArrayList())
        try {
            if (appointment.isReminderSet) {
                val rem = Reminder()
                rem.fkEvent = ev.pk
                rem.minutes = appointment.reminderMinutesBeforeStart
                DatabaseHelper.getInstance().save(rem)
                ev.get_cachedReminders().add(rem)
            }
        } catch (e: ServiceObjectPropertyException) {
            e.printStackTrace()
            DebugLog.log(e.localizedMessage)
        }


        // Attendees
        DatabaseHelper.getInstance().deleteWhere("fkEvent=?", Attendee::class.java, listOf(ev.pk))
        // Attendees are also rebuilt from scratch after the stored rows were deleted above.
        ev.setHasAttendees(false)
        val attendees: MutableList<Attendee> = ArrayList()
        var organizerAddress: String = ""
        try {
            // The organizer's address is kept to drop the organizer from the required list below;
            // it stays empty if the property is missing.
            appointment.organizer?.address?.let { organizerAddress = it }
            if (appointment.organizer != null) {
                val att = Attendee()
                att.fkEvent = ev.pk
                att.value = appointment.organizer.name
                att.email = appointment.organizer.address
                att.relation = Attendee.Relation.ORGANIZER
                att.relationSubType = Attendee.RelationSubType.REQUIRED
                DatabaseHelper.getInstance().save(att)
                attendees.add(att)
            }
        } catch (e1: ServiceObjectPropertyException) {
        }
        // The organizer is skipped among required attendees by an exact, case-sensitive address
        // comparison; optional attendees are all taken.
        appointment.requiredAttendees.forEach { a ->
            if (!StringUtils.equals(a.address, organizerAddress)) {
                attendees.add(createAttendee(ev, a, true))
            }
        }
        appointment.optionalAttendees.forEach { a ->
            attendees.add(createAttendee(ev, a, false))
        }

        // Apply the user's own response to the attendee entries of the user
        val selfAttendees = attendees.filter { a -> a.isUserSelf(account.userEmail) }
        // Every entry matching the account's email gets the user's own response as its status,
        // which can differ from the status in the attendee list.
        selfAttendees.forEach { ma ->
            ma.status = Attendee.Status.fromResponseType(getResponseType(appointment))
            DatabaseHelper.getInstance().save(ma)
        }

        ev.set_cachedAttendees(attendees)

        // Each modified occurrence is bound and processed recursively with this appointment as its
        // group, which stores it as an exception linked to this event.
        val modifiedOccurrences = appointment.modifiedOccurrences
        if (modifiedOccurrences != null) {
            for (info in modifiedOccurrences) {
                executeWithService { service ->
                    val occurrence = Appointment.bind(service, info.itemId)
                    processAppointment(occurrence, selectedCalendar, appointment)
                }
            }
        }


        val deletedOccurrences = appointment.deletedOccurrences
        if (deletedOccurrences != null) {
            for (info in deletedOccurrences) {
                // Each EXDATE goes on its own line, so a line break is added first if the rule
                // does not end with one.
                if (!ev.recurrence.endsWith("\r\n")) {
                    ev.recurrence = ev.recurrence + "\r\n"
                }
                // Appends a line of the form EXDATE;TZID=zone:time with the original start in the
                // calendar's zone, and saves the event after each date.
                ev.recurrence = ev.recurrence + "EXDATE;TZID=" + calendarData.getTimeZoneId() + ":" + DateFormatter.formatDateTime(info.originalStart, calendarData.getTimeZoneId()) + "\r\n"
                DatabaseHelper.getInstance().save(ev)

                // A stored local exception for the deleted occurrence is found by master pk and
                // original start and removed.
                val deletedDBEv = DatabaseHelper.getInstance().loadSingle(Event::class.java, "fkOrigEvent=? AND origStartTime=?", mutableListOf(ev.pk.toString(), DatabaseHelper.formatDate(info.originalStart)))
                if (deletedDBEv != null) {
                    calendarData.deleteEvent(deletedDBEv as Event)
                }
            }
        }


        // A new event has no attachment rows yet; others lose theirs before the server's list is
        // saved again.
        if (!isNew) ev.clearAttachmentsFromDB()
        saveFileAttachments(appointment, ev)

        // Parsing here rebuilds the cached recurrence, including the appended EXDATE lines; a
        // parse failure is only printed.
        if (ev.isRecurring) {
            ev.set_parsedRecurrence(null)
            try {
                calendarData.parseRecurrence(ev)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }

        // Runs after the attachment rows are written, and the event is saved once more afterwards.
        EventAttachmentHelper.updateEvent(ev, programSettings.context, calendarData)
        DatabaseHelper.getInstance().save(ev)
        DebugLog.log("Received event of " + selectedCalendar.name + ": " + ev.title)
        pv?.onEventChanged(ev)
    }

    /**
     * Runs a full sync pass in a fixed order: calendars first, so uploads and downloads see the
     * current folders, then pending uploads, then categories, then downloads for every calendar of
     * the account.
     */
    @Synchronized
    @Throws(Exception::class)
    override fun processRequest(syncProgressView: SyncProgressView, programSettings: ContextProvider) {
        DebugLog.log("Exchange sync")

        this@ExchangeCalendarSync.syncProgressView = syncProgressView

        // The returned list of changed calendars is not used; downloads cover all calendars at the
        // end of the pass.
        loadCalendarList()
        calendarData.reloadCalendars()

        // Uploading before downloading sends local changes first, so the following download reads
        // the server's result of them.
        onEventsLoaded(programSettings, null)

        // A category failure is logged and does not stop the event download.
        try {
            categorySync.sync()
        } catch (ignored: Exception) {
            ignored.printStackTrace()
            DebugLog.logException(ignored)
        }

        val calendarList = calendarData.getCalendarList(account)
        notifyCalendarsChanged(calendarList)
    }

    /**
     * Loads the events of the given calendars and refreshes the local data.
     */
    @Synchronized
    override fun notifyCalendarsChanged(changedCalendars: List<com.prilelia.android.model.Calendar>) {
        // FolderChangeSyncer gets these calendars and this connection, and passes the appointments
        // it reads back into processAppointment.
        executeWithService(FolderChangeSyncer(changedCalendars, this))

        calendarData.reloadData()
        // After the reload, cached attachment files whose events are gone are removed.
        ExchangeAttachmentCache.cleanupOrphanedFiles(programSettings.context)
        EventDispatcher.runOnUiThread(Runnable { this.reloadCalendarsAfterSync() })
    }

    /**
     * Uploads every event of this account that needs uploading, then downloads the calendars that
     * had uploads; uploadedEvents, when not null, collects the events that went through
     * uploadEvent without throwing.
     */
    @Synchronized
    override fun onEventsLoaded(programSettings: ContextProvider, uploadedEvents: MutableList<Event>?) {
        val changedCalendars: MutableSet<Int> = HashSet()

        // Only events in calendars of this account are selected, through the calendar's fkAccount.
        val databaseUploadList = DatabaseHelper.getInstance().query(Event::class.java, "needsUpload=1 and fkCalendar IN (SELECT pk FROM Calendar WHERE fkAccount=?)", account.pk.toString()) as List<Event>
        DebugLog.log("Exchange: runUpload " + databaseUploadList.size + " events")
        // A failing event is logged and skipped, so one bad event does not stop the others.
        for (event in databaseUploadList) {
            try {
                uploadEvent(event, programSettings)
                changedCalendars.add(event.fkCalendar)
                if (uploadedEvents != null) uploadedEvents.add(event)
            } catch (t: Exception) {
                t.printStackTrace()
                DebugLog.logException(t)
            }
        }
        // Calling the synchronized notifyCalendarsChanged from here works because Java monitors
        // are reentrant.
        if (changedCalendars.isNotEmpty()) {
            val calendars: MutableList<com.prilelia.android.model.Calendar> = ArrayList()
            for (calId in changedCalendars) {
                calendars.add(calendarData.getCalendarByPk(calId))
            }
            notifyCalendarsChanged(calendars)
        }
        // The UI data is reloaded only when there was at least one event to upload.
        if (databaseUploadList.size > 0) EventDispatcher.runOnUiThread(Runnable { this@ExchangeCalendarSync.reloadCalendarData() })
    }

    /**
     * Let the [listener] know whether a mailbox exists.
     */
    fun checkMailboxExists(email: String, listener: (MailboxCheckResult) -> Unit) {
        // A blank address calls the listener with nothing; errors other than
        // ServiceResponseException propagate to the caller.
        try {
            if (!StringUtils.isBlank(email.trim())) {
                FolderId(
                    WellKnownFolderName.Calendar,
                    Mailbox.getMailboxFromString(email.trim())
                ).let {
                    Folder.bind(cachedService(), it)
                    listener(MailboxCheckResult(MailboxCheckStatus.FOUND))
                }
            }
        } catch (e: ServiceResponseException) {
            // Known server errors map to NOT_FOUND or INVALID_EMAIL_FORMAT; any other server error
            // reports ERROR.
            if (e.errorCode == ServiceError.ErrorNonExistentMailbox) {
                listener(MailboxCheckResult(MailboxCheckStatus.NOT_FOUND))
            }
            else if (e.errorCode == ServiceError.ErrorInvalidSmtpAddress) {
                listener(MailboxCheckResult(MailboxCheckStatus.INVALID_EMAIL_FORMAT))
            }
            else {
                e.printStackTrace()
                listener(MailboxCheckResult(MailboxCheckStatus.ERROR))
            }
        }
    }

    /**
     * Downloads an attachment of the appointment with the given identifier into a temporary file.
     */
    override fun downloadAttachment(att: Attachment, identifier: String, attachmentDownloadProgressListener: AttachmentDownloadProgressListener): File? {
        // The appointment is loaded fully so its attachment list is present.
        val app = Appointment.bind(cachedService(), ItemId.getItemIdFromString(identifier))
        app.load()

        // Attachments are matched by the fileId that saveFileAttachments stored; item attachments
        // or an unknown id give null.
        val attachment = app.attachments.filter { it.id == att.fileId }.firstOrNull() as? FileAttachment
        if (attachment != null) {
            attachmentDownloadProgressListener.onAttachmentSize(attachment.size)
            // The temp file's extension comes from the MIME type through Android's MimeTypeMap,
            // with dat when it has no mapping.
            val tempFile = File.createTempFile("attachment", ".${android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(attachment.contentType) ?: "dat"}")
            attachment.load(tempFile.absolutePath)
            return tempFile
        }
        return null
    }

    /**
     * Runs the block with the client's service and returns the block's result.
     */
    override fun <T> executeWithService(run: (ExchangeService) -> T): T {
        return exchangeClient.execute(run)
    }

    /**
     * Returns the service object itself, through the same execute path as executeWithService.
     */
    override fun cachedService(): ExchangeService = exchangeClient.execute { it }

    override fun getAccount() = account

    /**
     * Turns a calendar's idurl into a folder id; the conversion is done by exchangeClient.
     */
    override fun getFolderId(idurl: String): FolderId = exchangeClient.toFolderId(idurl)

    enum class MailboxCheckStatus {
        /**
         * The mailbox was found on the server.
         */
        FOUND,

        /**
         * The mailbox was not found on the server.
         */
        NOT_FOUND,

        /**
         * The entered email was not formatted correctly.
         */
        INVALID_EMAIL_FORMAT,

        /**
         * Some generic error happened.
         */
        ERROR,
    }

    /**
     * Wraps a MailboxCheckStatus for the listener of checkMailboxExists.
     */
    class MailboxCheckResult(val result: MailboxCheckStatus)

    /**
     * Receives information about an attachment download.
     */
    interface AttachmentDownloadProgressListener {
        /**
         * @param size The number of bytes of this attachment.
         */
        fun onAttachmentSize(size: Int)
    }

    /**
     * Merges local attendees into one of an appointment's attendee lists for AttendeeSyncer;
     * required picks the required or the optional list, and matching is by case-insensitive email.
     */
    class AppointmentAttendeeSync(private val appointment: Appointment, private val required: Boolean) : AttendeeSyncer.AttendeeSyncCallback<Attendee, microsoft.exchange.webservices.data.property.complex.Attendee> {
        private fun copyAttendeeFields(a: Attendee, attendee: microsoft.exchange.webservices.data.property.complex.Attendee) {
            // Fields are written only when they differ, so unchanged attendees are not touched.
            if (!StringUtils.equals(attendee.name, a.value)) {
                attendee.name = a.value
            }
            if (!StringUtils.equals(attendee.address, a.email)) {
                attendee.address = a.email
            }
        }

        override fun add(received: Attendee) {
            val attendee = microsoft.exchange.webservices.data.property.complex.Attendee()
            copyAttendeeFields(received, attendee)
            if (required) {
                appointment.requiredAttendees.add(attendee)
            } else {
                appointment.optionalAttendees.add(attendee)
            }
        }

        override fun remove(inDb: microsoft.exchange.webservices.data.property.complex.Attendee) {
            if (required) {
                appointment.requiredAttendees.remove(inDb)
            } else {
                appointment.optionalAttendees.remove(inDb)
            }
        }

        /**
         * Local email and server address are compared ignoring case, so a change in letter case is
         * not treated as a new attendee.
         */
        override fun isSame(received: Attendee, inDb: microsoft.exchange.webservices.data.property.complex.Attendee): Boolean {
            return StringUtils.equalsIgnoreCase(received.email, inDb.address)
        }

        override fun update(received: Attendee, inDb: microsoft.exchange.webservices.data.property.complex.Attendee) {
            copyAttendeeFields(received, inDb)
        }
    }

    /**
     * Matches the calendars a server lists with the account's stored ones by idurl. New calendars
     * get indexes after the stored ones (with three stored calendars, the next new one gets 3); they
     * and the updated ones go to changedCalendars.
     */
    class CalendarListSync(private val calendarData: CalendarData, private val account: Account, private var calendarCount: Int,
                           private val changedCalendars: MutableList<com.prilelia.android.model.Calendar>) :
        AttendeeSyncer.AttendeeSyncCallback<com.prilelia.android.model.Calendar, com.prilelia.android.model.Calendar> {
        override fun isSame(received: com.prilelia.android.model.Calendar, inDb: com.prilelia.android.model.Calendar): Boolean {
            return received.idurl == inDb.idurl
        }

        override fun add(received: com.prilelia.android.model.Calendar) {
            received.fkAccount = account.pk
            received.calendarType = com.prilelia.android.model.Calendar.CalendarType.EXCHANGEEWS
            received.idx = calendarCount++
            DatabaseHelper.getInstance().save(received)
            changedCalendars.add(received)
        }

        override fun update(received: com.prilelia.android.model.Calendar, inDb: com.prilelia.android.model.Calendar) {
            inDb.name = received.name
            inDb.accesslevel = received.accesslevel
            DatabaseHelper.getInstance().save(inDb)
            changedCalendars.add(inDb)
        }

        /**
         * A calendar the server no longer lists is deleted locally along with whatever
         * calendarData.deleteCalendar removes with it.
         */
        override fun remove(inDb: com.prilelia.android.model.Calendar) {
            calendarData.deleteCalendar(inDb)
        }
    }

    /**
     * Merges local attendees into the attendee list of a GraphEvent, matching by case-insensitive
     * email address; if the event's attendee list is null, adds and removes do nothing.
     */
    class GraphAttendeeSync(private val event: GraphEvent) : AttendeeSyncer.AttendeeSyncCallback<Attendee, GraphAttendee> {
        override fun add(received: Attendee) {
            // The email address object is created before copying, because the copy dereferences it
            // with !!.
            val newAttendee = GraphAttendee().also {
                it.emailAddress = GraphEmailAddress()
                copyToGraphAttendee(received, it)
            }

            event.attendees?.add(newAttendee)
        }

        private fun copyToGraphAttendee(received: Attendee, inDb: GraphAttendee) {
            inDb.emailAddress!!.setAddress(received.email)
            inDb.emailAddress!!.setName(received.value)

            // REQUIRED, OPTIONAL and RESOURCE map to their type names; any other subtype, null
            // included, becomes "optional".
            when (received.relationSubType) {
                Attendee.RelationSubType.REQUIRED -> inDb.setType("required")
                Attendee.RelationSubType.OPTIONAL -> inDb.setType("optional")
                Attendee.RelationSubType.RESOURCE -> inDb.setType("resource")
                else -> inDb.setType("optional")
            }
        }

        override fun remove(inDb: GraphAttendee) {
            event.attendees?.remove(inDb)
        }

        override fun isSame(received: Attendee, inDb: GraphAttendee): Boolean {
            return StringUtils.equalsIgnoreCase(received.email, inDb.emailAddress?.getAddress())
        }

        override fun update(received: Attendee, inDb: GraphAttendee) {
            copyToGraphAttendee(received, inDb)
        }
    }

    /**
     * Windows zone names are looked up in the bundled map first; otherwise the server's zone
     * definitions are searched by name and the matching definition's id is returned, or null if
     * none matches.
     */
    private fun findTimeZoneId(microsoftTimeZoneId: String?): String? {
        return windowsTimeZoneMap.value[microsoftTimeZoneId] ?: serverTimeZones.value.find { definition -> definition.name == microsoftTimeZoneId }?.let { definition -> definition.id }
    }

    companion object {
        /**
         * Held in the companion object, so all instances share one cache.
         */
        val categoryCache = CacheBase<ExchangeCategory>(ExchangeCategory::class.java)

        /**
         * The rule with DTSTART and DTEND lines, so it parses with the event's own times.
         */
        fun withStartAndEnd(rule: String?, ev: Event, selectedCalendar: com.prilelia.android.model.Calendar, calendarData: CalendarData): String? {
            var r = rule
            if (r != null) {
                // A null rule comes back null, so events without recurrence store no DTSTART/DTEND
                // lines.
                r += "\n"
                if (ev.isAllday) {
                    // All-day events get date-only values in the calendar's zone, as in
                    // DTSTART;VALUE=DATE:20240105.
                    r += "DTSTART;VALUE=DATE:" + DateFormatter.formatDate(ev.startTime, calendarData.getTimeZoneId()) + "\nDTEND;VALUE=DATE:" + DateFormatter.formatDate(ev.endTime, calendarData.getTimeZoneId()) + "\n"
                } else {
                    // Timed events use their own zones, falling back to the calendar's zone for
                    // each missing one.
                    val startTimeZone = ev.startTimeZone ?: selectedCalendar.timezoneNotNull
                    val endTimeZone = ev.endTimeZone ?: selectedCalendar.timezoneNotNull
                    r += "DTSTART;TZID=" + startTimeZone + ":" + DateFormatter.formatDateTime(ev.startTime, startTimeZone) + "\nDTEND;TZID=" + endTimeZone + ":" + DateFormatter.formatDateTime(ev.endTime, endTimeZone) + "\n"
                }
            }
            return r
        }

        /**
         * The comment as plain text when its HTML has no real structure, else as it is.
         */
        fun plainText(comment: String): String {
            // Convert a body without real HTML structure to plain text
            val htmlBody = KotlinUtils.parseHtml(comment).body()
            // Single font or span wrappers are unwrapped level by level, so a body wrapped in font
            // and then span is judged by its inner elements.
            var children = htmlBody.children()
            while (children.size == 1 && (children[0].tagName() == "font" || children[0].tagName() == "span")) {
                children = children[0].children()
            }
            // Any element other than an empty div counts as real structure and keeps the comment
            // as HTML.
            val divChild = children.firstOrNull { c -> c.tagName() != "div" || c.children().size > 0 }
            // With only empty divs left, each div becomes one line: "<div>a</div><div>b</div>"
            // gives "a\nb".
            if (divChild == null) {
                val sb = StringBuilder()
                if (children.size > 0) {
                    for (c in children) {
                        // Only a div's first child node is used, with entities such as &amp;
                        // turned back into characters; an empty div gives an empty line.
                        if (c.childNodeSize() > 0) {
                            val t = c.childNode(0)
                            sb.append(Parser.unescapeEntities(t.toString(), true))
                        }
                        sb.append("\n")
                    }
                    // The newline after the last line is removed before the result is trimmed.
                    if (sb.isNotEmpty()) {
                        sb.deleteCharAt(sb.length - 1)
                    }
                } else if (htmlBody.childNodeSize() > 0) {
                    // A body with no elements, such as plain text, yields its first text node
                    // unescaped.
                    val t = htmlBody.childNode(0)
                    sb.append(Parser.unescapeEntities(t.toString(), true))
                }
                return StringUtils.trim(sb.toString())
            }
            // The original string is returned, not the parsed body.
            return comment
        }

        /**
         * Builds the EWS pattern for a parsed local rule; null input or a frequency other than
         * daily, weekly, monthly or yearly gives null. The interval is raised to at least 1, and
         * calendarData supplies the calendar fields of the start.
         */
        @Throws(ArgumentOutOfRangeException::class)
        fun toRecurrence(parsedRecurrence: ParsedRecurrence?, calendarData: SyncOptions): Recurrence? {
            parsedRecurrence ?: return null

            val pattern: Recurrence? = when (parsedRecurrence.freq) {
                // An interval of 0 from the parsed rule becomes 1, which means every day.
                RecurrenceFrequency.DAILY -> Recurrence.DailyPattern(parsedRecurrence.startDateTime, max(parsedRecurrence.interval, 1))
                RecurrenceFrequency.WEEKLY -> {
                    Recurrence.WeeklyPattern(parsedRecurrence.startDateTime, max(parsedRecurrence.interval, 1)).also {
                        it.daysOfTheWeek.clear()

                        // Find the weekdays
                        if (parsedRecurrence.isWeekdaySelected) {
                            // Local weekdays 1 to 7 map to DayOfTheWeek indexes 0 to 6, so weekday
                            // 1 is Sunday, the first enum value.
                            for (i in 0..6)
                                if (parsedRecurrence.isActiveOnWeekday(i + 1))
                                    it.daysOfTheWeek.add(DayOfTheWeek.values()[i])
                        } else {
                            // Without selected weekdays the start's own weekday is used:
                            // Calendar.DAY_OF_WEEK 4 gives index 3.
                            it.daysOfTheWeek.add(DayOfTheWeek.values()[calendarData.toJavaCalendar(parsedRecurrence.startDateTime)[Calendar.DAY_OF_WEEK] - 1])
                        }
                    }
                }
                RecurrenceFrequency.MONTHLY -> {
                    if (parsedRecurrence.isWeekdaySelected) {
                        // All weekdays with monthWeek -1 means the last day of the month, sent as
                        // Day with index Last.
                        if (parsedRecurrence.isAllWeekdaysSelected && parsedRecurrence.monthWeek == -1) {
                            Recurrence.RelativeMonthlyPattern(parsedRecurrence.startDateTime, max(parsedRecurrence.interval, 1), DayOfTheWeek.Day, DayOfTheWeekIndex.Last)
                        } else {
                            // Otherwise the first selected weekday is used with the week index
                            // from monthWeek; any further selected weekdays are not sent.
                            Recurrence.RelativeMonthlyPattern(parsedRecurrence.startDateTime, max(parsedRecurrence.interval, 1),
                                DayOfTheWeek.values()[parsedRecurrence.firstSelectedWeekday - 1],
                                getDayOfTheWeekIndex(parsedRecurrence)
                            )
                        }
                    } else {
                        // Without weekdays the pattern repeats on the start's day of the month.
                        Recurrence.MonthlyPattern(parsedRecurrence.startDateTime, max(parsedRecurrence.interval, 1), calendarData.toJavaCalendar(parsedRecurrence.startDateTime)[Calendar.DAY_OF_MONTH])
                    }
                }
                RecurrenceFrequency.YEARLY -> {
                    val c = calendarData.toJavaCalendar(parsedRecurrence.startDateTime)
                    // Calendar.MONTH is 0-based, which lines up with Month.values(); the yearly
                    // pattern takes no interval.
                    Recurrence.YearlyPattern(parsedRecurrence.startDateTime, Month.values()[c[Calendar.MONTH]], c[Calendar.DAY_OF_MONTH])
                }
                else -> null
            }

            // An until date ends the pattern; without one the series has no end.
            if (pattern != null && parsedRecurrence.untilDatetime != null) {
                pattern.setEndDate(parsedRecurrence.untilDatetime)
            }
            return pattern
        }

        /**
         * monthWeek 1 to 4 picks First to Fourth (monthWeek 2 gives index 1); 0 or a negative
         * value gives Last.
         */
        private fun getDayOfTheWeekIndex(parsedRecurrence: ParsedRecurrence): DayOfTheWeekIndex {
            return if (parsedRecurrence.monthWeek > 0)
                DayOfTheWeekIndex.values()[parsedRecurrence.monthWeek - 1]
            else
                DayOfTheWeekIndex.Last
        }

        /**
         * This returns true for an Exchange item for which the time zones are set to UTC.
         */
        @JvmStatic
        fun isExchangeUtcEvent(ev: Event, selectedCal: com.prilelia.android.model.Calendar?): Boolean {
            // A null calendar or one of another type gives false.
            return selectedCal?.calendarType === com.prilelia.android.model.Calendar.CalendarType.EXCHANGEEWS &&
                    hasUtcTimeZones(ev)
        }

        /**
         * This returns true for an item for which the time zones are set to UTC.
         */
        fun hasUtcTimeZones(ev: Event): Boolean {
            // Both zones must be exactly "UTC"; a null zone on either side gives false.
            return StringUtils.equals(ev.startTimeZone, "UTC") && StringUtils.equals(ev.endTimeZone, "UTC")
        }

    }

}
