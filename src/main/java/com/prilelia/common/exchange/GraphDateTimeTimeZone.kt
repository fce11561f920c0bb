/*
 * Holds a date-time text without an offset together with a zone id, and converts between that pair
 * and Date or LocalDate. Parsing and formatting use the same pattern, which is precise to the
 * second, read in the pair's own zone.
 */
package com.prilelia.common.exchange

import androidx.annotation.Keep
import com.prilelia.android.foundation.TimeZones
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import org.joda.time.LocalDate

/**
 * Container for a Graph date-time and its time zone.
 */
@Keep
class GraphDateTimeTimeZone {

    var dateTime: String? = null

    var timeZone: String? = null

    @Throws(ParseException::class)
    fun asLocalDate(): LocalDate {
        // The pattern has no zone part, so the zone set on the format decides which instant the
        // text means.
        val sdfApiLocal = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
        sdfApiLocal.timeZone = TimeZones.getTimeZone(this.timeZone)
        // Text that does not match the pattern throws ParseException.
        val startDate = sdfApiLocal.parse(this.dateTime)
        // The calendar uses the same zone, so the written day is kept. A text at 23:30 does not
        // move to the next day as it would under a zone further ahead.
        val calendar = GregorianCalendar(sdfApiLocal.timeZone)
        calendar.time = startDate
        return LocalDate.fromCalendarFields(calendar)
    }

    fun before(now: Date?): Boolean {
        // Without a zone id the format keeps the JVM default zone, while asLocalDate passes the
        // null id on to TimeZones.
        val sdfApiLocal = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
        // The text is read in its own zone, as asLocalDate does.
        this.timeZone?.let { sdfApiLocal.timeZone = TimeZones.getTimeZone(it) }
        val dateTimeString = this.dateTime
        val dateTime =
            if (null == dateTimeString) null else sdfApiLocal.parse(dateTimeString)
        // The result is false when the text is missing, now is null, or both instants are equal.
        // Only an instant strictly before now counts.
        return null != dateTime && null != now && dateTime.before(now)
    }

    companion object {
        @JvmStatic
        fun from(date: Date, timeZone: TimeZone): GraphDateTimeTimeZone {
            val gdtz = GraphDateTimeTimeZone()
            // Formats in the given zone and stores that zone's id, so asLocalDate reads back the
            // same wall-clock fields. The pattern drops milliseconds.
            gdtz.dateTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).also { it.timeZone = timeZone }.format(date)
            gdtz.timeZone = timeZone.id
            return gdtz
        }
    }
}
