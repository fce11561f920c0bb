/*
 * Rebuilds calendar text: a BEGIN:VCALENDAR line, each calendar property as a CRLF-ended line,
 * each event's own block, then END:VCALENDAR.
 */
package ical

import com.prilelia.android.persistency.IcsProperty

class IcsCalendar(val events: List<IcsEvent>, private val attributes: List<IcsProperty>) {
    fun serialize(): String{
        return StringBuilder().append("BEGIN:VCALENDAR\r\n")
            .append(attributes.map { it.serialize()+"\r\n" }.joinToString(""))
            .append(events.map { it.serialize() }.joinToString(""))
            .append("END:VCALENDAR\r\n").toString()
    }
}
