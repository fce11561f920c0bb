package app.exchange.tasks

import com.prilelia.android.foundation.TimeZones
import com.prilelia.android.model.ParsedRecurrence
import com.prilelia.android.model.RecurrenceFrequency
import com.prilelia.common.exchange.GraphDateTimeTimeZone
import com.prilelia.common.exchange.GraphPatternedRecurrence
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/**
 * Erstellt ein neues [Calendar]-Objekt basierend auf dem Datum und der Zeit, die im [GraphDateTimeTimeZone]-Objekt angegeben sind.
 * @return Ein [Calendar]-Objekt.
 */
@Throws(ParseException::class)
fun GraphDateTimeTimeZone.toCalendar(): Calendar {
    // dateTime holds wall-clock time without an offset and is read in the named zone.
    // parse(String) ignores trailing text such as fractional seconds.
    val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
    dateFormat.setTimeZone(TimeZones.getTimeZone(this.timeZone))
    val date: Date = dateFormat.parse(dateTime)
    // The calendar uses the same zone, so its fields show the wall time as sent.
    val cal: Calendar = GregorianCalendar(dateFormat.getTimeZone())
    cal.setTime(date)
    return cal
}

/**
 * Erstellt ein [Date]-Objekt basierend auf dem Datum und der Zeit, die im [GraphDateTimeTimeZone]-Objekt angegeben sind.
 * @return Ein [Date]-Objekt.
 */
fun GraphDateTimeTimeZone.toDate(): Date {
    val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
    dateFormat.setTimeZone(TimeZones.getTimeZone(this.timeZone))
    // ParseException is thrown here as well, although this function does not declare it.
    return dateFormat.parse(dateTime)
}

/**
 * Formatiert das Datum und die Zeit des [Date]-Objekts als String.
 * @return Ein String mit dem formatierten Datum und der Zeit.
 */
fun Date.formatGraphDateTime(): String {
    // Output is always UTC with a literal Z suffix, whatever the default zone.
    val format: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
    format.setTimeZone(TimeZone.getTimeZone("gmt"))
    return format.format(this)
}

/**
 * Erstellt ein [ParsedRecurrence]-Objekt basierend auf den Muster- und Bereichsinformationen im [GraphPatternedRecurrence]-Objekt.
 * @return Ein [ParsedRecurrence]-Objekt.
 */
fun GraphPatternedRecurrence.toParsedRecurrence(): ParsedRecurrence {
    val p = ParsedRecurrence()
    // Missing or unlisted pattern types leave the ParsedRecurrence at its defaults; a missing
    // interval becomes 1.
    when (pattern?.getType()) {
        "daily" -> {
            p.setFreq(RecurrenceFrequency.DAILY)
            p.setInterval(pattern?.getInterval() ?: 1)
        }
        "weekly" -> {
            p.setFreq(RecurrenceFrequency.WEEKLY)
            p.setInterval(pattern?.getInterval() ?: 1)
            // Only weekly patterns take a count, and a range without occurrences gives 0.
            p.setCount(range?.getNumberOfOccurrences() ?: 0)
            // Weekdays are cleared first so only the listed days are active; unknown day names are
            // skipped.
            p.clearRecDays()
            pattern?.getDaysOfWeek()?.forEach {
                when (it) {
                    "friday" -> p.setActiveOnWeekday(Calendar.FRIDAY, true)
                    "sunday" -> p.setActiveOnWeekday(Calendar.SUNDAY, true)
                    "saturday" -> p.setActiveOnWeekday(Calendar.SATURDAY, true)
                    "thursday" -> p.setActiveOnWeekday(Calendar.THURSDAY, true)
                    "wednesday" -> p.setActiveOnWeekday(Calendar.WEDNESDAY, true)
                    "tuesday" -> p.setActiveOnWeekday(Calendar.TUESDAY, true)
                    "monday" -> p.setActiveOnWeekday(Calendar.MONDAY, true)
                }
            }
        }
        "absoluteYearly" -> {
            p.setFreq(RecurrenceFrequency.YEARLY)
            p.setInterval(pattern?.getInterval() ?: 1)
        }
        "absoluteMonthly" -> {
            p.setFreq(RecurrenceFrequency.MONTHLY)
            p.setInterval(pattern?.getInterval() ?: 1)
        }
    }
    return p
}

/**
 * Setzt Datum, Zeit und Zeitzone dieses [GraphDateTimeTimeZone]-Objekts anhand eines [Calendar]-Objekts.
 * @param cal Das [Calendar]-Objekt, das verwendet werden soll.
 * @return Dieses [GraphDateTimeTimeZone]-Objekt.
 */
fun GraphDateTimeTimeZone.fromCalendar(cal: Calendar): GraphDateTimeTimeZone {
    val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
    // Formatting in the calendar's own zone and storing that zone's ID keeps wall time and zone
    // consistent.
    dateFormat.setTimeZone(cal.getTimeZone())
    this.dateTime = dateFormat.format(cal.getTime())
    this.timeZone = cal.getTimeZone().getID()
    return this
}

/**
 * Setzt Datum, Zeit und Zeitzone dieses [GraphDateTimeTimeZone]-Objekts anhand eines [Date]-Objekts und einer Zeitzonen-ID.
 * @param date Das [Date]-Objekt, das verwendet werden soll.
 * @param timeZoneId Die ID der Zeitzone, die verwendet werden soll.
 * @return Dieses [GraphDateTimeTimeZone]-Objekt oder null, wenn [date] null ist.
 */
fun GraphDateTimeTimeZone.fromDate(date: Date?, timeZoneId: String?): GraphDateTimeTimeZone? {
    if (date == null)
        return null
    val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
    // The zone ID is stored exactly as passed, while formatting uses the zone TimeZoneUtils
    // returns for it.
    dateFormat.setTimeZone(TimeZones.getTimeZone(timeZoneId))
    this.dateTime = dateFormat.format(date)
    this.timeZone = timeZoneId
    return this
}
