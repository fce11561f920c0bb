/*
 * Reads an ICS stream line by line, tracks BEGIN/END nesting, and collects each VEVENT's
 * properties, VALARM reminders and ATTENDEE entries before passing them to the subclass through
 * handleEvent. parse opens the reader, runs parseLines, calls finish once every event has been
 * passed on, and closes the reader even when parsing throws. An optional LineFilter decides for
 * each event whether it is counted and passed on. The returned Counter holds how many events were
 * accepted.
 */
package ics

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import com.prilelia.android.foundation.DurationParser
import com.prilelia.android.foundation.MultiValueMap
import com.prilelia.android.model.Attendee
import com.prilelia.android.model.KotlinUtils
import com.prilelia.android.model.Reminder
import com.prilelia.android.persistency.IcsProperty
import com.prilelia.android.foundation.DebugLog
import org.apache.commons.lang3.StringUtils
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException

abstract class AbstractIcsReader(private val context: Context, private val documentFile: DocumentFile?) {

    /**
     * finish is reached only when parseLines returns normally; an IOException while reading skips
     * it, but the finally block still closes the reader.
     */
    @Throws(IOException::class)
    fun parse(filter: LineFilter?): Counter {
        val reader = openReader()
        try {
            val counter = parseLines(filter, reader)
            finish()
            return counter
        } finally {
            reader?.close()
        }
    }

    @Throws(FileNotFoundException::class)
    protected open fun openReader(): BufferedReader? {
        return if (documentFile != null) {
            BufferedReader(KotlinUtils.createReader(context, documentFile))
        } else {
            null
        }
    }

    /**
     * Works as a small state machine in which the BEGIN stack decides whether the current line
     * belongs to an event or an alarm. The per-event collections are replaced with new instances
     * at each BEGIN:VEVENT rather than cleared, so lists already passed to handleEvent are not
     * changed by the next event.
     */
    @Throws(IOException::class)
    fun parseLines(filter: LineFilter?, reader: BufferedReader?): Counter {
        // Stack of open component names; its top decides insideVEvent after each END.
        val beginTags = ArrayList<String>()
        val counter = Counter()

        val lineReader = LineReader(reader)
        var lines = MultiValueMap<String, IcsProperty>()
        var reminders = ArrayList<Reminder>()
        var attendees = ArrayList<Attendee>()
        var currentReminder = Reminder()
        var reminderPropertiesLines = HashMap<String, String>()
        var insideVEvent = false
        var insideVAlarm = false
        // Zero-based position of each VEVENT offered to the filter, counting rejected ones; it
        // advances only when a filter is present, because the null check short-circuits.
        var index = 0
        // Becomes true once the current VALARM has a relative TRIGGER; an alarm without one is
        // dropped at END:VALARM.
        var setTrigger = false
        var line = lineReader.readLine()
        while (line != null) {
            val property = IcsProperty(line)

            if ("BEGIN" == property.name) {
                beginTags.add(property.value)
                // Each BEGIN resets both flags from its own value, so a BEGIN:VALARM inside an
                // event turns insideVEvent off and keeps alarm lines out of the event map until
                // END:VALARM pops the stack.
                insideVEvent = "VEVENT" == property.value
                insideVAlarm = "VALARM" == property.value

                if (insideVEvent) {
                    lines = MultiValueMap()
                    reminders = ArrayList()
                    attendees = ArrayList()
                }

                if (insideVAlarm) {
                    currentReminder = Reminder()
                    reminderPropertiesLines.clear()
                    setTrigger = false
                }
            } else if ("END" == property.name) {
                if ("VEVENT" == property.value && insideVEvent) {
                    // Events rejected by the filter are skipped, parsing goes on
                    if (filter == null || filter.accept(index++, lines)) {
                        val summary = lines["SUMMARY"]
                        DebugLog.log("Received VEVENT ${summary?.value}")
                        counter.count++
                        handleEvent(lines, reminders, attendees)
                    }
                }

                if ("VALARM" == property.value && insideVAlarm) {
                    // The SMS flag is read at END, so it overrides any method that ACTION set
                    // earlier in the same alarm.
                    if (reminderPropertiesLines["X-PRILELIA-SMS"] == "true") {
                        currentReminder.method = Reminder.Method.SMS
                    }
                    DebugLog.log("Received VALARM ${currentReminder.minutes} minutes")
                    if (setTrigger) {
                        reminders.add(currentReminder)
                    }
                    insideVAlarm = false
                }

                // A stray END stops parsing altogether; events already passed on stay counted, and
                // the counter is still returned.
                if (beginTags.size == 0) {
                    DebugLog.log("Erroneous ICS file. END without BEGIN.")
                    break
                }

                beginTags.removeAt(beginTags.size - 1)
                // Example: with the stack VCALENDAR, VEVENT, VALARM, END:VALARM leaves VEVENT on
                // top and event collection resumes; END:VEVENT then leaves VCALENDAR and turns it
                // off.
                insideVEvent = beginTags.size > 0 && "VEVENT" == beginTags[beginTags.size - 1]
            }

            if (insideVEvent) {
                if ("ATTACH" == property.name) {
                    val encoding = property.params["ENCODING"]
                    // ATTACH is stored only when this StringUtils.equals check on ENCODING passes. Other
                    // attachments never reach the event map.
                    if (StringUtils.equals("QUOTED-PRINTABLE", encoding)) {
                        val value = StringBuilder()

                        // Quoted-printable lines ending with '=' continue on the next line
                        var nextLine = property.value
                        // Continuation lines are read raw and consumed here, so they are never
                        // parsed as properties, and the empty string at end of input ends the
                        // loop. Example: ABC= followed by DEF yields ABCDEF.
                        while (nextLine.endsWith("=")) {
                            value.append(nextLine.substring(0, nextLine.length - 1))
                            nextLine = lineReader.readLine() ?: ""
                        }
                        value.append(nextLine)
                        property.value = value.toString()
                        lines.put(property.name, property)
                    }
                } else if ("ATTENDEE" == property.name) {
                    // Attendees go into their own list and never into the property map; CN,
                    // PARTSTAT and ROLE come from parameters, and the email is the value with a
                    // leading mailto: removed.
                    val attendee = Attendee()
                    attendee.value = property.params["CN"]
                    attendee.status = Attendee.Status.parse(property.params["PARTSTAT"])
                    attendee.relation = Attendee.Relation.parse(property.params["ROLE"])
                    attendee.email = StringUtils.removeStart(property.value, "mailto:")
                    attendees.add(attendee)
                } else {
                    lines.put(property.name, property)
                }
            }

            if (insideVAlarm) {
                // Every alarm line, BEGIN:VALARM included, is kept by name so later checks such as
                // the SMS flag can read it; a repeated name keeps only its last value.
                reminderPropertiesLines[property.name] = property.value

                if ("TRIGGER" == property.name) {
                    // Absolute DATE-TIME triggers are ignored, which leaves setTrigger false, so
                    // the alarm is dropped.
                    if (!StringUtils.equals(property.params["VALUE"], "DATE-TIME")) {
                        // The first character is always cut off before parsing, and only a leading
                        // '-' keeps the count positive. So -PT15M and +PT15M give the same count
                        // with opposite signs, and positive means before the event.
                        var minutes = DurationParser(property.value.substring(1)).toMinutes()
                        if (!property.value.startsWith("-")) {
                            minutes = -minutes
                        }
                        currentReminder.minutes = minutes
                        setTrigger = true
                    }
                } else if ("ACTION" == property.name) {
                    // Any other ACTION value leaves the method that Reminder() starts with.
                    when (property.value) {
                        "EMAIL" -> currentReminder.method = Reminder.Method.EMAIL
                        "DISPLAY" -> currentReminder.method = Reminder.Method.POPUP
                    }
                }
            }

            line = lineReader.readLine()
        }

        return counter
    }

    @Throws(IOException::class)
    protected fun parseAll(): Counter {
        return parse(null)
    }

    /**
     * Called at each accepted END:VEVENT with that event's properties, reminders and attendees.
     */
    protected abstract fun handleEvent(props: MultiValueMap<String, IcsProperty>, reminders: List<Reminder>, attendees: List<Attendee>)

    /**
     * Called by parse after all lines are read and before the reader is closed.
     */
    protected abstract fun finish()

    /**
     * Mutable holder for the number of accepted events.
     */
    class Counter {
        var count: Int = 0
    }

    interface LineFilter {

        /**
         * Return false to skip the event; skipped events are not counted and never reach
         * handleEvent.
         */
        fun accept(index: Int, props: MultiValueMap<String, IcsProperty>): Boolean
    }

}
