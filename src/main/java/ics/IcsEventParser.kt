/*
 * Turns parsed VEVENTs into Event records for one calendar and stores them. Master events are
 * built and saved as they arrive in handleEvent, and each of their EXDATE values becomes a deleted
 * recurrence exception right away. Events carrying RECURRENCE-ID are instead queued by UID. finish
 * runs after the last line and matches each queued exception to the recurring master saved under
 * the same UID in originalEvents, so masters must be handled first. Every save goes through
 * saveEvent, which notifies the listener before handing the event to calendarData.
 */
package ics

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import com.prilelia.android.foundation.DebugLog
import com.prilelia.android.foundation.MultiValueMap
import com.prilelia.android.foundation.TimeZones
import com.prilelia.android.foundation.AppLog
import com.prilelia.android.model.Attendee
import com.prilelia.android.model.Calendar
import com.prilelia.android.model.Event
import com.prilelia.android.model.ParsedRecurrence
import com.prilelia.android.model.Reminder
import com.prilelia.android.model.SimpleEvent
import com.prilelia.android.persistency.CalendarData
import com.prilelia.android.persistency.DatabaseHelper
import com.prilelia.android.persistency.ICSParser
import com.prilelia.android.persistency.IcsProperty
import com.prilelia.android.persistency.Preferences
import com.prilelia.android.persistency.RecurrenceParser
import org.apache.commons.lang3.StringUtils
import util.OccurrenceGroups
import java.io.IOException
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat

/**
 * context is typed nullable but is forced non-null when the superclass is built, so a null
 * context throws at construction.
 */
open class IcsEventParser(
    file: DocumentFile?,
    private val calendar: Calendar,
    private val calendarData: CalendarData,
    private val context: Context?,
    private val errorHandler: ErrorHandler?,
    private val withAttendees: Boolean,
    private val needsUpload: Boolean,
) : AbstractIcsReader(context!!, file) {

    /**
     * Replaced for every master event, and finish reuses the last one. It exists whenever an
     * originalEvents lookup succeeds, because a master is registered only after it has been
     * created.
     */
    private var recurrenceParser: RecurrenceParser? = null
    @JvmField
    var listener: IcsEventParser.EventListener? = null
    /**
     * Fallback that orTransparentDefault returns for a missing TRANSP and, in finish, for a
     * missing SUMMARY.
     */
    private val transparentDefault = IcsProperty(":")
    /**
     * Fallback that orEmptyDefault returns for missing properties, so callers can read value and
     * valueText on the result directly.
     */
    private val emptyDefault = IcsProperty(null, null)

    /**
     * Queued RECURRENCE-ID events grouped by UID; finish works through them.
     */
    private val recurrenceExceptions = OccurrenceGroups<String, PendingRecurrence>()
    /**
     * Saved recurring masters by UID. Only events with an RRULE are entered, so an exception whose
     * master has no RRULE is never written.
     */
    private val originalEvents = HashMap<String, Event>()

    /**
     * Each quoted-printable ATTACH is decoded and appended to the comment after a newline, with a
     * null comment counted as empty. With no comment and one attachment decoding to x, the comment
     * becomes a newline followed by x.
     */
    private fun addAttachments(lines: MultiValueMap<String, IcsProperty>, event: Event) {
        val attachments = lines.getAll("ATTACH")

        attachments?.forEach {
            if (StringUtils.equals(it.params["ENCODING"], "QUOTED-PRINTABLE")) {
                event.comment = StringUtils.defaultString(event.comment) + "\n" + ICSParser.decodeValue(it.value)
            }
        }
    }

    override fun handleEvent(props: MultiValueMap<String, IcsProperty>, reminders: List<Reminder>, attendees: List<Attendee>) {
        // Exceptions are queued together with the listener current at this moment, and finish
        // later uses that listener.
        if (props.containsKey("RECURRENCE-ID")) {
            // Recurrence exceptions are written after all master events have been read
            recurrenceExceptions.add(props.get("UID")!!.value, PendingRecurrence(props, listener))
        } else {
            Log.d("PrileLia", "Creating event.")
            try {
                val event = Event()

                if (props.get("SUMMARY") != null) {
                    event.title = props.get("SUMMARY")!!.valueText
                }

                recurrenceParser = RecurrenceParser()
                val recurrence = ParsedRecurrence()

                // A missing DTSTART reaches errorHandler through the ParseException handler below;
                // DTEND and DURATION are optional.
                if (props.get("DTSTART") == null) throw ParseException("No DTSTART", 0)
                recurrenceParser!!.applyProperty(calendarData, recurrence, false, props.get("DTSTART"), calendarData.defaultZone())
                props.get("DTEND")?.let { recurrenceParser!!.applyProperty(calendarData, recurrence, false, it, calendarData.defaultZone()) }
                props.get("DURATION")?.let { recurrenceParser!!.applyProperty(calendarData, recurrence, false, it, calendarData.defaultZone()) }

                event.startTime = recurrence.startDateTime
                event.endTime = recurrence.endDateTime
                // Without DTEND or DURATION the event has zero length.
                if (event.endTime == null) {
                    event.endTime = event.startTime
                }
                event.isAllday = !recurrence.isStartHasTime

                var fixedDayRecurrence = false

                // With this preference on, an event whose start and end are both unchanged by
                // calendarData.normalizeDate becomes all-day and gets a date-only rule from
                // buildRecurrenceRule.
                if (Preferences.getBoolean("maintenancecaldav24h", false)) {
                    val dateStart = calendarData.normalizeDate(event.startTime)
                    val dateEnd = calendarData.normalizeDate(event.endTime)

                    if (dateStart == event.startTime && dateEnd == event.endTime) {
                        event.isAllday = true
                        fixedDayRecurrence = true
                    }
                }

                if (orEmptyDefault(props.get("RRULE")).value != null) {
                    // The rule text is the DTSTART line, a DTEND line and the RRULE line, with
                    // each trimIndent block ending in a newline. DTEND is the original line when
                    // present; otherwise it is built from endTime, as a date for all-day events or
                    // as a UTC timestamp, so a DURATION-only event still gets an end. Example for
                    // a timed event: DTSTART:<start>, then DTEND:<end>Z, then RRULE:<rule>.
                    val rrule = if (props.get("DTEND") != null) {
                        """
                        ${props.get("DTEND")!!.toLine()}
                        
                        """.trimIndent()
                    } else if (event.isAllday) {
                        """
                            DTEND:${SimpleDateFormat("yyyyMMdd").format(event.endTime)}
                            
                            """.trimIndent()
                    } else {
                        // Formatted in GMT so that the literal trailing Z is accurate.
                        val endTimeFormatter: DateFormat = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'")
                        endTimeFormatter.timeZone = TimeZones.getTimeZone("gmt")
                        """
                            DTEND:${endTimeFormatter.format(event.endTime)}
                            
                            """.trimIndent()
                    }

                    val recurrenceRule = props.get("DTSTART")!!.toLine() + "\n" +
                            rrule +
                            props.get("RRULE")!!.toLine()

                    event.recurrence = if (fixedDayRecurrence) buildRecurrenceRule(props, recurrence) else recurrenceRule
                }

                event.iCalUID = orEmptyDefault(props.get("UID")).value
                // Only the exact value TRANSPARENT makes the event transparent; any other TRANSP
                // value makes it opaque.
                event.transparency = if ("TRANSPARENT" != orTransparentDefault(props.get("TRANSP")).value)
                    SimpleEvent.Transparency.OPAQUE
                else
                    SimpleEvent.Transparency.TRANSPARENT
                event.location = orEmptyDefault(props.get("LOCATION")).valueText
                event.comment = orEmptyDefault(props.get("DESCRIPTION")).valueText
                event.weblink = orEmptyDefault(props.get("X-GOOGLE-CALENDAR-CONTENT-ICON")).value

                addAttachments(props, event)

                event.fkCalendar = calendar.pk
                event.needsUpload = needsUpload

                // Reminders are always attached; attendees only when withAttendees is set.
                for (reminder in reminders) {
                    event.addReminder(reminder, context, calendarData)
                }

                if (withAttendees) {
                    for (attendee in attendees) {
                        event.addAttendee(attendee, context, calendarData)
                    }
                }

                // The event goes through saveEvent, which covers the listener and calendarData,
                // and is then also saved by DatabaseHelper, with needsUpload set again between the
                // two.
                this.saveEvent(event, listener)
                event.needsUpload = needsUpload
                DatabaseHelper.getInstance().saveEvent(event)
                Log.d("PrileLia", "Event saved.")

                // Registered only after saving, so finish passes createRecurrenceException a
                // stored master.
                if (props.containsKey("RRULE")) {
                    props.get("UID")?.let {
                        originalEvents[it.value] = event
                    }
                }

                // An EXDATE may list several comma-separated dates. Each becomes a single-value
                // EXDATE property that keeps only TZID, is parsed in the calendar's zone or the
                // default zone, and is stored as a deleted exception. Example: one EXDATE with
                // values a,b yields two deleted exceptions.
                val exdates = props.getAll("EXDATE")

                if (exdates != null && exdates.size > 0) {
                    val timeZone = TimeZones.getTimeZone(calendar.timezone ?: calendarData.defaultTimeZone())

                    for (exdate in exdates) {
                        exdate.value.split(",".toRegex()).forEach {
                            AppLog.logMessage("Parsing EXDATE $it")

                            val exdateProp = IcsProperty("EXDATE", it).also {
                                val timeZoneAttr: String? = exdate.params["TZID"]
                                it.params = HashMap()

                                if (timeZoneAttr != null) {
                                    it.params["TZID"] = timeZoneAttr
                                }
                            }

                            val date = recurrenceParser!!.parseDate(exdateProp, timeZone)

                            val recurrenceException = Event.createRecurrenceException(event, date, calendarData, context)
                            recurrenceException.deleted = true
                            recurrenceException.needsUpload = needsUpload

                            this.saveEvent(recurrenceException, listener)
                            Log.d("PrileLia", "Recurrence exception saved.")
                        }
                    }
                }
            } catch (e: NullPointerException) {
                // A NullPointerException is only printed and never reaches errorHandler.
                e.printStackTrace()
            } catch (e: ParseException) {
                // Errors raised while handling EXDATEs arrive here after the master was already
                // saved, so the master stays stored even though errorHandler receives the props.
                e.printStackTrace()
                DebugLog.logException(e)
                errorHandler?.onError(props)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                DebugLog.logException(e)
                errorHandler?.onError(props)
            }
        }
    }

    /**
     * Builds a date-only rule from DTSTART and DTEND as yyyyMMdd in the JVM's default zone, with
     * DTEND falling back to the start, followed by the RRULE line.
     */
    private fun buildRecurrenceRule(props: MultiValueMap<String, IcsProperty>, recurrence: ParsedRecurrence): String {
        val format: DateFormat = SimpleDateFormat("yyyyMMdd")

        return """
            DTSTART:${format.format(recurrence.startDateTime)}
            
            """.trimIndent() +
                """
            DTEND:${format.format(recurrence.endDateTime ?: recurrence.startDateTime)}
            
            """.trimIndent() +
                props.get("RRULE")!!.toLine()
    }

    /**
     * Runs once after all lines. Queued exceptions whose UID has no recurring master are skipped
     * silently. For the others, the RECURRENCE-ID date selects the occurrence and the exception's
     * own times, title, transparency, location, comment and attachments override it, while
     * identifier comes from the master. Only ParseException is caught per exception; any other
     * throw ends finish and leaves the remaining exceptions unwritten.
     */
    public override fun finish() {
        Log.d("PrileLia", "Parse finished, writing recurrence exceptions.")

        val timeZone = TimeZones.getTimeZone(calendar.timezone ?: calendarData.defaultTimeZone())

        for (uid in recurrenceExceptions.keys) {
            val values = recurrenceExceptions[uid]

            Log.d("PrileLia", "UID: $uid")

            for (exception in values!!) {

                val props = exception.lines
                val origEvent = originalEvents[uid]

                Log.d("PrileLia", "origEvent: ${if (origEvent != null) origEvent.pk else "none"}")

                if (origEvent != null) {
                    try {
                        // RECURRENCE-ID is parsed in the calendar's zone or the default zone, as
                        // the EXDATE values are.
                        val date = recurrenceParser!!.parseDate(props["RECURRENCE-ID"], timeZone)
                        val recurrenceException = Event.createRecurrenceException(origEvent, date, calendarData, context)
                        recurrenceException.title = orTransparentDefault(props["SUMMARY"]).valueText

                        val modRecurrence = ParsedRecurrence()
                        recurrenceParser!!.applyProperty(calendarData, modRecurrence, false, props["DTSTART"], calendarData.defaultZone())
                        recurrenceParser!!.applyProperty(calendarData, modRecurrence, false, props["DTEND"], calendarData.defaultZone())
                        recurrenceParser!!.applyProperty(calendarData, modRecurrence, false, props["DURATION"], calendarData.defaultZone())
                        recurrenceException.startTime = modRecurrence.startDateTime
                        // Without an end, the exception ends when it starts.
                        recurrenceException.endTime = modRecurrence.endDateTime ?: modRecurrence.startDateTime
                        recurrenceException.isAllday = !modRecurrence.isStartHasTime
                        recurrenceException.identifier = origEvent.identifier
                        recurrenceException.iCalUID = orEmptyDefault(props["UID"]).value
                        recurrenceException.transparency = if ("TRANSPARENT" != orTransparentDefault(props["TRANSP"]).value) SimpleEvent.Transparency.OPAQUE else SimpleEvent.Transparency.TRANSPARENT
                        recurrenceException.location = orEmptyDefault(props.get("LOCATION")).valueText
                        recurrenceException.comment = orEmptyDefault(props.get("DESCRIPTION")).valueText

                        addAttachments(props, recurrenceException)

                        recurrenceException.needsUpload = this.needsUpload

                        // Uses the listener captured when the exception was queued, not the
                        // current one.
                        saveEvent(recurrenceException, exception.listener)
                        Log.d("PrileLia", "Recurrence exception saved.")
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        Log.d("PrileLia", "Parse finished, clearing caches.")

        Log.d("PrileLia", "Parse finished.")
    }

    /**
     * The listener sees the event before calendarData stores it, including EXDATE deletions and
     * deferred exceptions. The needsUpload passed to storeEvent comes from this parser, not from
     * the event.
     */
    protected fun saveEvent(event: Event, listener: IcsEventParser.EventListener?) {
        if (listener != null) {
            listener.onEvent(event)
        }

        calendarData.storeEvent(event, false, false, true, this.needsUpload)
    }

    private fun orTransparentDefault(property: IcsProperty?): IcsProperty {
        return property ?: transparentDefault
    }

    private fun orEmptyDefault(property: IcsProperty?): IcsProperty {
        return property ?: emptyDefault
    }

    /**
     * Receives the property map of a master event that failed with a ParseException or an
     * IllegalArgumentException.
     */
    interface ErrorHandler {
        fun onError(lines: MultiValueMap<String, IcsProperty>)
    }

    /**
     * Keeps a deferred exception's properties together with the listener active when it was
     * queued.
     */
    private inner class PendingRecurrence(val lines: MultiValueMap<String, IcsProperty>, val listener: IcsEventParser.EventListener?)

    interface EventListener {
        fun onEvent(event: Event)
    }

    companion object {

        /**
         * Parses a whole file with no filter and passes the activity as the context. Events are
         * marked for upload unless the calendar type is LOCAL.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun parseFile(file: DocumentFile, calendar: Calendar, calendarData: CalendarData, activity: Activity?, errorHandler: ErrorHandler?, withAttendees: Boolean) {
            Log.d("PrileLia", "Parsing file ${file.name}")

            IcsEventParser(
                file,
                calendar,
                calendarData,
                activity,
                errorHandler,
                withAttendees,
                calendar.calendarType != Calendar.CalendarType.LOCAL
            ).parseAll()
        }
    }
}
