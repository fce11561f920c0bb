/*
 * Mirrors an account's calendars and events between the local database and the server through
 * GraphApiClient. processRequest drives one run in a fixed order: sign-in, calendar list, upload
 * of events flagged needsUpload, categories, then each calendar's delta and a reload. syncEvents
 * stores single events directly and groups a series' entries by master id; each master is then
 * stored once, with EXDATE lines for starts no entry covers. syncProgressView is state shared
 * across one run and is told of each stored event.
 */
package com.prilelia.common.exchange

import app.exchange.tasks.ExchangeAttachmentCache
import app.exchange.tasks.RecurrenceRuleBuilder
import app.exchange.tasks.fromDate
import app.provider.ContextProvider
import com.prilelia.android.foundation.AuthenticationException
import com.prilelia.android.foundation.DebugLog
import com.prilelia.android.model.Account
import com.prilelia.android.model.Attachment
import com.prilelia.android.model.Attendee
import com.prilelia.android.model.Calendar
import com.prilelia.android.model.Event
import com.prilelia.android.model.EventAttachmentHelper
import com.prilelia.android.model.ExchangeCategory
import com.prilelia.android.model.ParsedRecurrence
import com.prilelia.android.model.RecurrenceFrequency
import com.prilelia.android.model.Reminder
import com.prilelia.android.model.SimpleEvent
import com.prilelia.android.persistency.CalendarData
import com.prilelia.android.persistency.DatabaseHelper
import com.prilelia.android.persistency.DateFormatter
import events.EventDispatcher
import graph.GraphApiException
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import microsoft.exchange.webservices.data.core.enumeration.property.MeetingResponseType
import microsoft.exchange.webservices.data.core.enumeration.property.Sensitivity
import org.apache.commons.lang3.StringUtils
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import sync.AttendeeSyncer
import sync.ExchangeCategoryMapper
import sync.SyncProgressView
import syncsupport.TimeZoneMapHolder

/**
 * Syncs the calendars of an Exchange account that signs in through Microsoft Graph, as
 * ExchangeCalendarSync does over EWS: the calendar groups' calendars, uploads of local changes and
 * each calendar's events through its calendarView delta, whose delta link is kept as the
 * calendar's syncToken. The public entry points are synchronized on this instance.
 */
class ExchangeGraphSync @Throws(Exception::class) constructor(private val calendarData: CalendarData,
                        private val account: Account,
                        private val programSettings: ContextProvider) : ExchangeEventsCallback {

    /**
     * Built once per instance from the account and content resolver; every server call of the
     * download and upload paths goes through it.
     */
    private val client = GraphApiClient(account, programSettings.context.contentResolver)

    /**
     * Set by processRequest for its run and null before the first run; storeEvent reports progress
     * only when one is set.
     */
    private var syncProgressView: SyncProgressView? = null

    @Synchronized
    @Throws(Exception::class)
    override fun processRequest(syncProgressView: SyncProgressView, programSettings: ContextProvider) {
        DebugLog.log("Exchange Graph sync")
        this.syncProgressView = syncProgressView
        // A token that cannot be renewed here, or that the server refuses, is the account's error.
        try {
            account.authenticateOAuth2(programSettings.context.contentResolver, false)
        } catch (e: IOException) {
            throw AuthenticationException()
        }
        try {
            loadCalendarList()
        } catch (e: GraphApiException) {
            // Only the token error code becomes an AuthenticationException. Any other server error
            // propagates unchanged and ends the run before any upload.
            if (e.error.code == "InvalidAuthenticationToken") throw AuthenticationException()
            throw e
        }
        // Reloaded so that getCalendarList and the uploads below see the calendars the list sync
        // just added or removed.
        calendarData.reloadCalendars()

        // Uploads run before downloads, so local edits reach the server before storeEvent
        // overwrites the matching rows with server fields. null means no list of uploaded events
        // is collected.
        onEventsLoaded(programSettings, null)

        try {
            // A category failure is logged and skipped, so it never stops the event sync.
            GraphCategorySync(client, account.pk, ExchangeCategory.AccountType.CALENDAR).sync()
        } catch (ignored: Exception) {
            DebugLog.logException(ignored)
        }

        // Calendars are synced one after another; an exception from one ends the run for the rest.
        for (calendar in calendarData.getCalendarList(account)) {
            syncEvents(calendar)
        }
        calendarData.reloadData()
        ExchangeAttachmentCache.cleanupOrphanedFiles(programSettings.context)
        // Runs on the UI thread, so views pick up calendar changes made during the event sync.
        EventDispatcher.runOnUiThread(Runnable { calendarData.reloadCalendars() })
    }

    /**
     * The calendars of every calendar group are the account's calendars.
     */
    private fun loadCalendarList() {
        // Gathers every group's calendars into one list; a page with a null value counts as empty.
        val received = ArrayList<Calendar>()
        for (group in client.getCalendarGroups().value ?: emptyList()) {
            for (graphCalendar in client.getCalendarsInGroup(group).value ?: emptyList()) {
                received.add(Calendar().also {
                    it.idurl = graphCalendar.id
                    it.name = graphCalendar.name
                    // A null or true canEdit gives OWNER; only an explicit false gives READ.
                    it.accesslevel = if (graphCalendar.canEdit != false) Calendar.AccessLevel.OWNER else Calendar.AccessLevel.READ
                })
            }
        }
        val calendarsDB = calendarData.getCalendarList(account)
        // The stored list is read after the received one is built and is passed to
        // CalendarListSync along with its size.
        AttendeeSyncer.sync(received, calendarsDB, ExchangeCalendarSync.CalendarListSync(calendarData, account, calendarsDB.size, ArrayList()))
    }

    /**
     * Applies the calendar's delta since its delta link, or the whole view without one. Graph
     * lists a series by its occurrences and exceptions and names a removed occurrence by its id
     * alone, so a delta that touches a series, or removes what is not stored, is followed by the
     * whole view, from which each series' cancelled occurrences are found again.
     */
    private fun syncEvents(calendar: Calendar) {
        // A calendar without a syncToken starts a full pass from getCalendarDelta. Otherwise the
        // stored delta link resumes from the last sync.
        val full = calendar.syncToken == null
        var page = if (full) client.getCalendarDelta(calendar) else client.getDeltaEventsPage(calendar.syncToken)
        // series keeps each master id's entries in arrival order. listed holds every id the pass
        // stored, for pruning after a full pass.
        val series = LinkedHashMap<String, MutableList<DeltaGraphEvent>>()
        val listed = HashSet<String>()
        var unknownRemoved = false
        while (true) {
            for (entry in page.value ?: emptyList()) {
                // A removal whose id is not stored, such as an occurrence of a series, cannot be
                // applied by id, so it sets unknownRemoved.
                if (entry.removed != null) {
                    val stored = calendarData.getEventByIdentifier(entry.id, calendar)
                    if (stored != null) calendarData.deleteEvent(stored) else unknownRemoved = true
                } else if (entry.seriesMasterId != null) {
                    series.getOrPut(entry.seriesMasterId) { ArrayList() }.add(entry)
                } else {
                    // A non-series entry is stored at once, with no master and no cancelled
                    // starts.
                    storeEvent(entry, calendar, null, emptyList())
                    listed.add(entry.id)
                }
            }
            // Follows nextLink until a page has none. The elvis break leaves page holding the last
            // page, whose deltaLink is saved below.
            page = client.getDeltaEventsPage(page.nextLink ?: break)
        }
        // An incremental pass that saw series entries or unmatched removals is rerun as a full
        // pass: clearing the token makes the recursive call fetch the whole view. It recurses only
        // once, because a full pass never takes this branch. Changes already applied from the
        // incremental pages remain.
        if (!full && (unknownRemoved || series.isNotEmpty())) {
            calendar.syncToken = null
            return syncEvents(calendar)
        }
        // Each master is fetched from the server once and stored with the starts its entries do
        // not cover marked cancelled. Its exceptions are then stored linked to it.
        for ((masterId, instances) in series) {
            val master = client.getEvent(masterId, calendar)
            val ev = storeEvent(master, calendar, null, cancelledStarts(master, instances))
            listed.add(masterId)
            // Only entries of type exception become rows; plain occurrences serve only to work out
            // the cancelled starts.
            for (exception in instances.filter { it.type == "exception" }) {
                storeEvent(exception, calendar, ev, emptyList())
                listed.add(exception.id)
            }
        }
        // Pruning happens only when a full pass ended with a delta link. The query skips events
        // still waiting for upload or never uploaded, so unsent local edits survive.
        if (full && page.deltaLink != null) {
            // The whole view is the server's calendar: stored events it does not list are gone.
            for (ev in DatabaseHelper.getInstance().query(Event::class.java, "fkCalendar=? AND needsUpload=0 AND identifier IS NOT NULL", calendar.pk.toString())) {
                if (ev.identifier !in listed) calendarData.deleteEvent(ev)
            }
        }
        // A null deltaLink clears the token, so the next sync is a full pass again.
        calendar.syncToken = page.deltaLink
        DatabaseHelper.getInstance().save(calendar)
    }

    /**
     * The series' starts that the view lists no occurrence or exception for, up to the last one
     * listed: its cancelled occurrences.
     */
    private fun cancelledStarts(master: GraphEvent, instances: List<DeltaGraphEvent>): List<Date> {
        // A master start that is missing gives no cancelled starts.
        val first = dateOf(master.start, master.isAllDay == true) ?: return emptyList()
        // Days are compared in the recurrence zone, then the original start zone, then UTC. An
        // all-day series uses the calendar's zone, matching how dateOf read its start.
        val zone = DateTimeZone.forTimeZone(if (master.isAllDay == true) calendarData.getTimeZone()
            else TimeZone.getTimeZone(javaZone(master.recurrence?.range?.recurrenceTimeZone ?: master.originalStartTimeZone) ?: "UTC"))
        val start = DateTime(first, zone)
        // Turns each entry's originalStart into its day in that zone, so an occurrence and an
        // exception on the same day count the same.
        val listed = instances.mapNotNull { utc(it.originalStart) }.map { LocalDate(it, zone) }.toSet()
        // LocalDate.toString is yyyy-MM-dd, so the greatest string is the latest day. With no
        // listed entry there is nothing to compare against, so nothing is cancelled.
        val last = listed.maxByOrNull { it.toString() } ?: return emptyList()
        val cancelled = ArrayList<Date>()
        // Walks the rule's days from the master's first day to the last listed one. For a daily
        // series starting on day 1 with entries for days 1, 2 and 4, day 3 is cancelled at the
        // master's time of day in the zone. Days after the last listed entry are never reported.
        var day = start.toLocalDate()
        while (!day.isAfter(last)) {
            if (day !in listed) cancelled.add(day.toDateTime(start.toLocalTime(), zone).toDate())
            day = RecurrenceRuleBuilder.nextOccurrence(master.recurrence!!, day)
        }
        return cancelled
    }

    /**
     * Mirrors a Graph event into the stored event with its id; master is set for an exception of
     * that series. Reminders, attendees and attachments are replaced.
     */
    private fun storeEvent(g: GraphEvent, calendar: Calendar, master: Event?, cancelled: List<Date>): Event {
        val db = DatabaseHelper.getInstance()
        // Matches by server id within this calendar. Without a match a fresh Event is used, which
        // isUnsavedNew reports as new.
        val ev = db.query(Event::class.java, "identifier=? AND fkCalendar=?", g.id, calendar.pk.toString()).firstOrNull() ?: Event()
        val isNew = ev.isUnsavedNew
        ev.fkCalendar = calendar.pk
        // For an exception, links it to the master row and records from originalStart which
        // occurrence it replaces.
        if (master != null) {
            ev.fkOrigEvent = master.pk
            ev.fkOrigEventID = master.identifier
            ev.origStartTime = utc(g.originalStart)
        }
        ev.identifier = g.id
        ev.title = g.subject
        ev.location = g.location?.displayName
        ev.comment = ExchangeCalendarSync.plainText(g.body?.content ?: "")
        ev.creationDate = utc(g.createdDateTime)
        ev.modificationDate = utc(g.lastModifiedDateTime)
        ev.setAllday(g.isAllDay == true)
        ev.startTime = dateOf(g.start, ev.isAllday)
        ev.endTime = dateOf(g.end, ev.isAllday)
        ev.startTimeZone = javaZone(g.originalStartTimeZone)
        ev.endTimeZone = javaZone(g.originalEndTimeZone)
        if (ExchangeCalendarSync.hasUtcTimeZones(ev)) {
            ev.startTimeZone = null
            ev.endTimeZone = null
        }
        ev.exchangeCategories = ExchangeCategoryMapper.toStoredString(g.categories?.asList() ?: emptyList())
        // The recurrence zone takes precedence over the start zone. A name that javaZone cannot
        // map leaves zone null for graphToRRule.
        val zone = javaZone(g.recurrence?.range?.recurrenceTimeZone ?: g.originalStartTimeZone)?.let { TimeZone.getTimeZone(it) }
        var rule = ExchangeCalendarSync.withStartAndEnd(RecurrenceRuleBuilder.graphToRRule(g.recurrence, zone, calendarData.getTimeZone()), ev, calendar, calendarData)
        // Appends each cancelled start to the rule text as an EXDATE line in the calendar's zone,
        // ending in CRLF.
        for (start in cancelled) {
            rule += "EXDATE;TZID=" + calendarData.getTimeZoneId() + ":" + DateFormatter.formatDateTime(start, calendarData.getTimeZoneId()) + "\r\n"
        }
        ev.recurrence = rule
        // Matches the sensitivity string to an enum name ignoring case, so private matches
        // Private; no match counts as Normal.
        ev.visibility = SimpleEvent.Visibility.fromSensitivity(Sensitivity.values().firstOrNull { it.name.equals(g.sensitivity, true) } ?: Sensitivity.Normal)
        // Only showAs free is transparent; busy, tentative and any other value count as opaque.
        ev.transparency = if (g.showAs == "free") SimpleEvent.Transparency.TRANSPARENT else SimpleEvent.Transparency.OPAQUE
        val myResponse = responseType(g.responseStatus?.response)
        ev.exchangeMyResponseType = myResponse.ordinal
        ev.setExchangeIsResponseRequested(g.responseRequested == true)
        ev.setFromMe(g.isOrganizer == true)
        // Clears the cached parsed recurrence and its stored rows, so parseRecurrence below
        // rebuilds them from the new rule.
        ev.set_parsedRecurrence(null)
        // A pk of zero or less is a row never saved, so it has no parsed rows to delete.
        if (ev.pk > 0) {
            db.deleteWhere("fkEvent=?", ParsedRecurrence::class.java, listOf(ev.pk))
        }
        // Saved here, before reminders, attendees and attachments, so a new event has the pk they
        // point to.
        db.save(ev)
        // A cancelled occurrence's exception goes with it.
        for (start in cancelled) {
            (db.loadSingle(Event::class.java, "fkOrigEvent=? AND origStartTime=?", mutableListOf(ev.pk.toString(), DatabaseHelper.formatDate(start))) as Event?)?.let { calendarData.deleteEvent(it) }
        }

        // Replaces reminders wholesale: the stored ones are deleted and at most one is recreated
        // from the server's minutes.
        db.deleteWhere("fkEvent=?", Reminder::class.java, listOf(ev.pk))
        ev.setHasReminders(false)
        ev.set_cachedReminders(ArrayList())
        // No reminder is kept when reminders are off or the minutes are missing.
        if (g.isReminderOn == true && g.reminderMinutesBeforeStart != null) {
            val rem = Reminder()
            rem.fkEvent = ev.pk
            rem.minutes = g.reminderMinutesBeforeStart
            db.save(rem)
            ev.get_cachedReminders().add(rem)
        }

        // Replaces attendees wholesale, as with reminders.
        db.deleteWhere("fkEvent=?", Attendee::class.java, listOf(ev.pk))
        ev.setHasAttendees(false)
        val attendees = ArrayList<Attendee>()
        val organizer = g.organizer?.emailAddress
        // The organizer is always listed first, as a required, accepted attendee.
        if (organizer != null) {
            attendees.add(Attendee().also {
                it.value = organizer.name
                it.email = organizer.address
                it.relation = Attendee.Relation.ORGANIZER
                it.relationSubType = Attendee.RelationSubType.REQUIRED
                it.status = Attendee.Status.ACCEPTED
            })
        }
        for (a in g.attendees ?: emptyList()) {
            // Skips an attendee with the organizer's address, compared ignoring case, so the
            // organizer appears once.
            if (StringUtils.equalsIgnoreCase(a.emailAddress?.address, organizer?.address)) continue
            attendees.add(Attendee().also {
                it.value = a.emailAddress?.name
                it.email = a.emailAddress?.address
                it.relation = Attendee.Relation.ATTENDEE
                // Only required and resource map to their own kinds; optional and any other type
                // become OPTIONAL.
                it.relationSubType = when (a.type) {
                    "required" -> Attendee.RelationSubType.REQUIRED
                    "resource" -> Attendee.RelationSubType.RESOURCE
                    else -> Attendee.RelationSubType.OPTIONAL
                }
                // For the account's own user, the status comes from the event's responseStatus,
                // not from the attendee entry.
                it.status = Attendee.Status.fromResponseType(if (it.isUserSelf(account.userEmail)) myResponse else responseType(a.status?.response))
            })
        }
        for (a in attendees) {
            a.fkEvent = ev.pk
            db.save(a)
        }
        ev.set_cachedAttendees(attendees)

        // A new event has no attachment rows yet, so only an existing one clears them before the
        // server's list is stored.
        if (!isNew) ev.clearAttachmentsFromDB()
        // Fetches attachments only when the event reports some, which saves a request for every
        // other event.
        if (g.hasAttachments == true) saveAttachments(g.id, ev)

        // A parse failure is printed and ignored, so the event is still saved without parsed rows.
        if (ev.isRecurring) {
            try {
                calendarData.parseRecurrence(ev)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
        EventAttachmentHelper.updateEvent(ev, programSettings.context, calendarData)
        // Saved again because parsing and the attachment helper run after the first save.
        db.save(ev)
        DebugLog.log("Received event of " + calendar.name + ": " + ev.title)
        syncProgressView?.onEventChanged(ev)
        return ev
    }

    /**
     * Records the event's file attachments as local Attachments linked by their server ids.
     */
    private fun saveAttachments(eventId: String, ev: Event) {
        // Stores each attachment with the server id as fileId and a URL naming this account's pk.
        // uploadEvent later compares those ids with the server's list to find deleted and renamed
        // attachments.
        for (graphAttachment in client.getEventAttachments(eventId).value ?: emptyList()) {
            val att = Attachment()
            att.fkEvent = ev.pk
            att.fileId = graphAttachment.id
            att.fileUrl = "exchange://?account=" + account.pk
            att.title = graphAttachment.name
            att.mimeType = graphAttachment.contentType
            ev.addAttachment(att)
            DatabaseHelper.getInstance().save(att)
        }
    }

    @Synchronized
    override fun onEventsLoaded(programSettings: ContextProvider, uploadedEvents: MutableList<Event>?) {
        // Only events flagged needsUpload in calendars of this account are sent.
        val databaseUploadList = DatabaseHelper.getInstance().query(Event::class.java, "needsUpload=1 and fkCalendar IN (SELECT pk FROM Calendar WHERE fkAccount=?)", account.pk.toString()) as List<Event>
        DebugLog.log("Exchange Graph: runUpload " + databaseUploadList.size + " events")
        for (event in databaseUploadList) {
            // Each event is tried on its own: a failure is logged and the loop goes on. An event
            // that threw before its final save keeps needsUpload for the next run.
            try {
                uploadEvent(event, programSettings)
                // Added whenever uploadEvent returns normally, even when the server replied with
                // an error.
                uploadedEvents?.add(event)
            } catch (t: Exception) {
                t.printStackTrace()
                DebugLog.logException(t)
            }
        }
        // Reloads only when something was pending.
        if (databaseUploadList.isNotEmpty()) EventDispatcher.runOnUiThread(Runnable { calendarData.reloadData() })
    }

    /**
     * Sends one local event: its server copy, the occurrence a recurrence exception replaces, or a
     * new event, with its fields, attendees, attachments and meeting response; or deletes it.
     */
    private fun uploadEvent(event: Event, programSettings: ContextProvider) {
        DebugLog.log("Exchange Graph: Upload " + event.title)
        // The event's calendar must exist; a missing one throws, and onEventsLoaded logs it.
        val calendar = calendarData.getCalendarForEvent(event)!!
        var server: GraphEvent? = null
        // The server copy is found by identifier for an event already uploaded. For an exception
        // not yet uploaded, it is the master's occurrence at origStartTime.
        if (event.identifier != null) {
            // An event the server no longer has is created anew.
            server = client.fetchEvent(event.identifier, calendar).takeIf { it.error == null }
        } else if (event.isRecurrenceException) {
            val master = calendarData.getEventByPk(event.fkOrigEvent)
            server = master?.identifier?.let { client.getEventInstance(it, calendar, event.origStartTime, event.isAllday, calendarData) }
            // A deleted exception whose occurrence the server does not return has nothing to
            // delete there, so the local row is removed and nothing is sent.
            if (server == null && event.isDeleted) {
                calendarData.deleteEvent(event)
                return
            }
        }
        // Deletion sends any pending meeting response first, then deletes the server event.
        // Without a server copy only the local side changes.
        if (event.isDeleted) {
            if (server != null) {
                sendMeetingResponse(event, server)
                client.deleteEvent(server.id, calendar)
            }
            // A deleted recurrence exception is kept as a saved row instead of being removed locally.
            event.setNeedsUpload(false)
            if (!event.isRecurrenceException) calendarData.deleteEvent(event) else DatabaseHelper.getInstance().save(event)
            return
        }

        // Builds a full event from local fields. id is null for a new event, and createEvent then
        // assigns it.
        val g = GraphEvent()
        g.id = server?.id
        g.subject = event.title
        // A null location or comment is sent as an empty string.
        g.location = GraphLocation().also { it.displayName = event.location ?: "" }
        g.body = GraphItemBody().also {
            it.content = event.comment ?: ""
            // The body is marked html when the comment is HTML to util.StringUtils.isHtml, else
            // text.
            it.contentType = if (util.StringUtils.isHtml(event.comment)) "html" else "text"
        }
        // Categories are set only when the event has a stored category string.
        if (event.exchangeCategories != null) {
            g.categories = ExchangeCategoryMapper.toCategoryList(StringUtils.trimToEmpty(event.exchangeCategories)).toTypedArray()
        }
        // For a recurring event, the parsed rule's start and end take precedence over the row's
        // times.
        val parsedRecurrence = if (event.isRecurring) calendarData.parseRecurrence(event) else null
        val start = parsedRecurrence?.startDateTime ?: event.startTime
        // A missing end falls back to the start, or to the parsed end when there is one.
        var end = parsedRecurrence?.endDateTime ?: event.endTime ?: start
        g.isAllDay = event.isAllday
        // An all-day event is sent as whole days in the calendar's zone, ending at least one day after its start.
        if (event.isAllday && end.before(calendarData.addDays(1, start))) end = calendarData.addDays(1, start)
        // Timed events keep their own zones or fall back to graphTimeZone; all-day events use the
        // calendar's zone at both ends.
        val startZone = if (event.isAllday) calendarData.getTimeZoneId() else event.startTimeZone ?: calendarData.graphTimeZone()
        val endZone = if (event.isAllday) calendarData.getTimeZoneId() else event.endTimeZone ?: calendarData.graphTimeZone()
        g.start = GraphDateTimeTimeZone().fromDate(start, startZone)
        g.end = GraphDateTimeTimeZone().fromDate(end, endZone)
        // The recurrence is built from the parsed rule and from the start as seen in startZone.
        if (parsedRecurrence != null) g.recurrence = toGraphRecurrence(parsedRecurrence, start, startZone)
        val reminders = event.getReminders(programSettings.context, calendarData)
        g.isReminderOn = reminders != null && reminders.isNotEmpty()
        // Only the first local reminder's minutes are sent, since the event has a single reminder
        // field.
        if (g.isReminderOn == true) g.reminderMinutesBeforeStart = reminders[0].minutes
        g.sensitivity = event.visibility.toSensitivity().name.lowercase()
        g.showAs = if (event.transparency == SimpleEvent.Transparency.TRANSPARENT) "free" else "busy"
        // Attendees start as a copy of the server's list. AttendeeSyncer.sync then applies the
        // local rows of relation ATTENDEE to it through GraphAttendeeSync, so the organizer row is
        // never sent.
        g.attendees = ArrayList(server?.attendees ?: emptyList())
        val wanted = event.getAttendees(programSettings.context, calendarData).filter { it.relation == Attendee.Relation.ATTENDEE }
        AttendeeSyncer.sync(wanted, g.attendees, ExchangeCalendarSync.GraphAttendeeSync(g))

        // Updates a found server copy; otherwise creates the event.
        val result = if (server != null) client.updateEvent(g, calendar) else client.createEvent(g, calendar)
        // A refused token leaves the event to upload with the next sync.
        if (result.error?.code == "InvalidAuthenticationToken") throw GraphApiException(result.error!!)
        // Any other error is stored on the event as the message followed by the code in
        // parentheses.
        if (result.error != null) {
            DebugLog.log("Exchange Graph upload error: " + result.error)
            event.setUploadError(true)
            event.errorMessage = result.error!!.message + " (" + result.error!!.code + ")"
        } else {
            // A created event takes the server's new id, so the next upload updates it instead of
            // creating another.
            event.identifier = result.id
            event.setUploadError(false)
            // Reads the server's attachments once, before any change, to compare names.
            val onServer = client.getEventAttachments(result.id).value ?: emptyList()
            // Walks every local attachment, deleted ones included. A deleted one with a server id
            // is removed there, one without an id is uploaded from the local cache, and one whose
            // server copy has another name is added again.
            for (a in event.get_AttachmentsIncludingDeleted()) {
                if (a.deleted) {
                    if (a.fileId != null) client.deleteAttachment(calendar, result.id, a.fileId)
                } else if (a.fileId == null) {
                    client.addAttachment(calendar, result.id, a.title, ExchangeAttachmentCache.getAttachmentFile(a, programSettings.context).readBytes())
                } else if (onServer.any { it.id == a.fileId && it.name != a.title }) {
                    // A renamed attachment is added anew under its new name and the old one deleted.
                    client.downloadAttachment(calendar, result.id, a.fileId)?.use { client.addAttachment(calendar, result.id, a.title, it.readBytes()) }
                    client.deleteAttachment(calendar, result.id, a.fileId)
                }
            }
            // Local attachment rows are replaced with the server's list, so each carries its id.
            event.clearAttachmentsFromDB()
            saveAttachments(result.id, event)
            // The meeting response is sent after the update, against the server's result.
            sendMeetingResponse(event, result)
        }
        // needsUpload is cleared even after an upload error, as the EWS sync does.
        event.setNeedsUpload(false)
        // The single save persists the identifier, error state and cleared response together.
        DatabaseHelper.getInstance().save(event)
    }

    /**
     * Sends the response stored as an ordinal of MeetingResponseType, once.
     */
    private fun sendMeetingResponse(event: Event, g: GraphEvent) {
        // The value is an ordinal of MeetingResponseType; null and 0 mean nothing to send.
        val response = event.exchangeResponseTypeToUpload ?: 0
        if (response > 0) {
            // Only Accept, Decline and Tentative are sent; any other positive ordinal is cleared
            // without a request.
            when (MeetingResponseType.values()[response]) {
                MeetingResponseType.Accept -> client.respondToEvent(g, true, GraphApiClient.ResponseType.ACCEPT)
                MeetingResponseType.Decline -> client.respondToEvent(g, true, GraphApiClient.ResponseType.DECLINE)
                MeetingResponseType.Tentative -> client.respondToEvent(g, true, GraphApiClient.ResponseType.TENTATIVE)
                else -> {}
            }
            // Reset to 0 so the same response is not sent again; the caller then saves or deletes
            // the event.
            event.exchangeResponseTypeToUpload = 0
        }
    }

    /**
     * A parsed rule as Graph's pattern and range.
     */
    private fun toGraphRecurrence(rule: ParsedRecurrence, start: Date, zone: String): GraphPatternedRecurrence {
        // The start's calendar day in the target zone anchors both the pattern and the range.
        val day = LocalDate(start, DateTimeZone.forTimeZone(TimeZone.getTimeZone(zone)))
        val days = listOf("sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday")
        return GraphPatternedRecurrence().also { r ->
            r.pattern = GraphPattern().also {
                // An interval below 1 is sent as 1.
                it.interval = Math.max(rule.interval, 1)
                when (rule.freq) {
                    RecurrenceFrequency.WEEKLY -> {
                        it.type = "weekly"
                        // isActiveOnWeekday(i + 1) decides days[i], so 1 decides sunday. With no
                        // weekday selected, the start's own weekday is used: Joda numbers monday 1
                        // to sunday 7, and % 7 turns sunday's 7 into index 0.
                        it.daysOfWeek = if (rule.isWeekdaySelected) days.filterIndexed { i, _ -> rule.isActiveOnWeekday(i + 1) } else listOf(days[day.dayOfWeek % 7])
                    }
                    // Monthly and yearly use the start's day of month, and yearly also its month,
                    // so a start on the 31st repeats on day 31.
                    RecurrenceFrequency.MONTHLY -> { it.type = "absoluteMonthly"; it.dayOfMonth = day.dayOfMonth }
                    RecurrenceFrequency.YEARLY -> { it.type = "absoluteYearly"; it.dayOfMonth = day.dayOfMonth; it.month = day.monthOfYear }
                    else -> it.type = "daily"
                }
            }
            r.range = GraphRange().also {
                it.startDate = day.toString()
                it.recurrenceTimeZone = zone
                // An until date takes precedence over a count, and it is turned into a day in the
                // same zone. With neither, the range has no end.
                when {
                    rule.untilDatetime != null -> { it.type = "endDate"; it.endDate = LocalDate(rule.untilDatetime, DateTimeZone.forTimeZone(TimeZone.getTimeZone(zone))).toString() }
                    rule.count > 0 -> { it.type = "numbered"; it.numberOfOccurrences = rule.count }
                    else -> it.type = "noEnd"
                }
            }
        }
    }

    /**
     * A Graph time in its zone; an all-day one is the day's start in the calendar's zone.
     */
    private fun dateOf(t: GraphDateTimeTimeZone?, allday: Boolean): Date? {
        // A missing time or dateTime gives null.
        t?.dateTime ?: return null
        // parse reads only the leading pattern, so a trailing fraction such as .0000000 after the
        // seconds is ignored.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
        // An all-day time is read in the calendar's zone; a timed one is read in its own zone, or
        // in UTC when javaZone cannot map it.
        format.timeZone = if (allday) calendarData.getTimeZone() else TimeZone.getTimeZone(javaZone(t.timeZone) ?: "UTC")
        return format.parse(t.dateTime)
    }

    /**
     * A Graph UTC timestamp, with or without its fraction of a second.
     */
    private fun utc(s: String?): Date? = s?.let { RecurrenceRuleBuilder.parseUtcDateTime(it.take(19) + "Z") }

    /**
     * A Windows zone name mapped to its zone id, or an id Java knows; else null.
     */
    private fun javaZone(id: String?): String? = TimeZoneMapHolder.timeZoneMap[id] ?: id?.takeIf { TimeZone.getAvailableIDs().contains(it) }

    /**
     * Maps the server's response strings to MeetingResponseType; null or any unlisted string gives
     * Unknown.
     */
    private fun responseType(response: String?): MeetingResponseType = when (response) {
        "organizer" -> MeetingResponseType.Organizer
        "accepted" -> MeetingResponseType.Accept
        "tentativelyAccepted" -> MeetingResponseType.Tentative
        "declined" -> MeetingResponseType.Decline
        "notResponded" -> MeetingResponseType.NoResponseReceived
        else -> MeetingResponseType.Unknown
    }
}
