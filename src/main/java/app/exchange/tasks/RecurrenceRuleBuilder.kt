/*
 * Turns a recurrence from EWS or from Microsoft Graph into an RRULE string, and steps a Graph
 * recurrence forward one occurrence at a time. toRRule and graphToRRule each choose a branch by
 * pattern type and write FREQ, INTERVAL and BY* parts into a StringBuilder. They then pass that
 * builder to appendEnd or appendGraphEnd, which add an UNTIL or COUNT clause. nextOccurrence works
 * on Joda LocalDate values and uses the dayNames table and isInOrdinalWeek to find matching days.
 * The parse helpers turn the ISO strings that Graph sends into Date or LocalDate values.
 */
package app.exchange.tasks

import dates.DateFormats
import com.prilelia.common.exchange.GraphPatternedRecurrence
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek
import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeekIndex
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceValidationException
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence
import org.joda.time.DurationFieldType
import org.joda.time.LocalDate
import org.joda.time.LocalTime

/**
 * Builds RRULE strings from EWS and Microsoft Graph recurrences and steps Graph
 * recurrences forward to their next occurrence.
 */

object RecurrenceRuleBuilder {

  /**
   * Append the UNTIL or COUNT end clause of an EWS recurrence.
   */
  private fun appendEnd(
    p: Recurrence,
    sb: StringBuilder,
    zone: TimeZone?,
    preferredZone: TimeZone?,
  ) {
    // A recurrence with no end gets no UNTIL or COUNT, so the rule is unbounded.
    if (p.hasEnd() == false) return
    if (p.endDate != null) {
      val endDate = p.endDate
      // This pushes the end date to the last second of that day: one day is added and one second
      // taken away, so midnight becomes 23:59:59 of the same day and UNTIL covers the whole final
      // day. When a zone is given, the calendar uses it, so the day step follows that zone's
      // daylight-saving changes.
      val c = GregorianCalendar().apply {
        if (zone != null) timeZone = zone
        time = endDate
        add(Calendar.DATE, 1)
        add(Calendar.SECOND, -1)
      }
      val until = c.time
      // The formatter runs in GMT and writes a literal Z, so UNTIL comes out in the UTC form that
      // RRULE expects.
      val sdf = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'").apply {
        timeZone = TimeZone.getTimeZone("gmt")
      }
      // The zone conversion through DateFormats.convertZones only happens when a recurrence zone
      // is known; otherwise the computed instant is used as it is.
      val out = if (zone != null) DateFormats.convertZones(until, zone, preferredZone) else until
      sb.append(";UNTIL=" + sdf.format(out))
    } else if ((p.numberOfOccurrences as Int) > 0 && !sb.contains(";COUNT=")) {
      sb.append(";COUNT=" + p.numberOfOccurrences)
    }
  }

  /**
   * Convert EWS Recurrence to RRULE string.
   */
  @Throws(ServiceValidationException::class)
  fun toRRule(
    recurrence: Recurrence?,
    zone: TimeZone?,
    preferredZone: TimeZone?,
  ): String? {
    if (recurrence == null) return null

    if (recurrence is Recurrence.DailyPattern) {
      val sb = StringBuilder("RRULE:FREQ=DAILY")
      // An interval of 1 is the RRULE default, so INTERVAL is written only for other values.
      if (recurrence.interval != 1) sb.append(";INTERVAL=" + recurrence.interval)
      if (recurrence.numberOfOccurrences != null) sb.append(";COUNT=" + recurrence.numberOfOccurrences)
      appendEnd(recurrence, sb, zone, preferredZone)
      return sb.toString()
    }

    if (recurrence is Recurrence.WeeklyPattern) {
      val sb = StringBuilder("RRULE:FREQ=WEEKLY")
      if (recurrence.interval != 1) sb.append(";INTERVAL=" + recurrence.interval)
      if (recurrence.numberOfOccurrences != null) sb.append(";COUNT=" + recurrence.numberOfOccurrences)
      if (recurrence.daysOfTheWeek.count > 0) {
        // Each EWS day becomes a two-letter code, so Monday and Wednesday give BYDAY=MO,WE; a day
        // with no mapping becomes an empty string.
        val dayCodes = recurrence.daysOfTheWeek.joinToString(",") { dayOfWeekToCode(it) }
        sb.append(";BYDAY=" + dayCodes)
      }
      appendEnd(recurrence, sb, zone, preferredZone)
      return sb.toString()
    }

    if (recurrence is Recurrence.MonthlyPattern) {
      val sb = StringBuilder("RRULE:FREQ=MONTHLY")
      if (recurrence.interval != 1) sb.append(";INTERVAL=" + recurrence.interval)
      if (recurrence.numberOfOccurrences != null) sb.append(";COUNT=" + recurrence.numberOfOccurrences)
      appendEnd(recurrence, sb, zone, preferredZone)
      return sb.toString()
    }

    if (recurrence is Recurrence.RelativeMonthlyPattern) {
      val sb = StringBuilder("RRULE:FREQ=MONTHLY")
      if (recurrence.interval != 1) sb.append(";INTERVAL=" + recurrence.interval)
      if (recurrence.numberOfOccurrences != null) sb.append(";COUNT=" + recurrence.numberOfOccurrences)
      // RRULE counts from the end of the month with negative positions, so Last becomes -1. Every
      // other index becomes its ordinal plus one, so an index with ordinal 2 gives BYSETPOS=3.
      val setPos = when (recurrence.dayOfTheWeekIndex) {
        DayOfTheWeekIndex.Last -> -1
        else -> recurrence.dayOfTheWeekIndex.ordinal + 1
      }
      // For example, the last Friday of the month gives ;BYSETPOS=-1;BYDAY=FR.
      sb.append(";BYSETPOS=" + setPos + ";BYDAY=" + dayOfWeekToCode(recurrence.dayOfTheWeek))
      appendEnd(recurrence, sb, zone, preferredZone)
      return sb.toString()
    }

    // The yearly branches write no INTERVAL, whatever the interval of the recurrence is.
    if (recurrence is Recurrence.YearlyPattern) {
      val sb = StringBuilder("RRULE:FREQ=YEARLY")
      if (recurrence.numberOfOccurrences != null) sb.append(";COUNT=" + recurrence.numberOfOccurrences)
      appendEnd(recurrence, sb, zone, preferredZone)
      return sb.toString()
    }

    if (recurrence is Recurrence.RelativeYearlyPattern) {
      val sb = StringBuilder("RRULE:FREQ=YEARLY")
      val setPos = when (recurrence.dayOfTheWeekIndex) {
        DayOfTheWeekIndex.Last -> -1
        else -> recurrence.dayOfTheWeekIndex.ordinal + 1
      }
      // BYMONTH is 1-based, so the ordinal of the month is increased by one.
      sb.append(";BYMONTH=" + (recurrence.month.ordinal + 1) + ";BYSETPOS=" + setPos + ";BYDAY=" + dayOfWeekToCode(recurrence.dayOfTheWeek))
      appendEnd(recurrence, sb, zone, preferredZone)
      return sb.toString()
    }

    // Any other pattern class produces no rule.
    return null
  }

  /**
   * Convert a Microsoft Graph patterned recurrence to an RRULE string.
   */
  fun graphToRRule(
    recurrence: GraphPatternedRecurrence?,
    zone: TimeZone?,
    preferredZone: TimeZone?,
  ): String? {
    if (recurrence == null) return null

    // The branches compare the Graph type string exactly. A null pattern matches none of them and
    // falls through to null.
    if (recurrence.pattern?.type == "daily") {
      val sb = StringBuilder("RRULE:FREQ=DAILY")
      // A null, zero or one interval writes no INTERVAL; only values above 1 are written.
      if ((recurrence.pattern?.interval ?: 0) > 1) sb.append(";INTERVAL=" + recurrence.pattern?.interval)
      appendGraphEnd(recurrence, sb, zone, preferredZone)
      return sb.toString()
    }

    if (recurrence.pattern?.type == "weekly") {
      val sb = StringBuilder("RRULE:FREQ=WEEKLY")
      if ((recurrence.pattern?.interval ?: 0) > 1) sb.append(";INTERVAL=" + recurrence.pattern?.interval)
      val days = recurrence.pattern?.daysOfWeek
      if (days != null && days.isNotEmpty()) {
        val dayCodes = days.joinToString(",") { dayNameToCode(it) }
        sb.append(";BYDAY=" + dayCodes)
      }
      appendGraphEnd(recurrence, sb, zone, preferredZone)
      return sb.toString()
    }

    if (recurrence.pattern?.type == "absoluteMonthly") {
      val sb = StringBuilder("RRULE:FREQ=MONTHLY")
      if ((recurrence.pattern?.interval ?: 0) > 1) sb.append(";INTERVAL=" + recurrence.pattern?.interval)
      appendGraphEnd(recurrence, sb, zone, preferredZone)
      return sb.toString()
    }

    if (recurrence.pattern?.type == "relativeMonthly") {
      val sb = StringBuilder("RRULE:FREQ=MONTHLY")
      if ((recurrence.pattern?.interval ?: 0) > 1) sb.append(";INTERVAL=" + recurrence.pattern?.interval)
      val setPos = ordinalToSetPos(recurrence.pattern?.index)
      // This needs a non-null pattern with at least one entry in daysOfWeek, and only the first
      // day is used.
      sb.append(";BYSETPOS=" + setPos + ";BYDAY=" + dayNameToCode(recurrence.pattern!!.daysOfWeek!![0]))
      appendGraphEnd(recurrence, sb, zone, preferredZone)
      return sb.toString()
    }

    if (recurrence.pattern?.type == "absoluteYearly") {
      val sb = StringBuilder("RRULE:FREQ=YEARLY")
      if ((recurrence.pattern?.interval ?: 0) > 1) sb.append(";INTERVAL=" + recurrence.pattern?.interval)
      appendGraphEnd(recurrence, sb, zone, preferredZone)
      return sb.toString()
    }

    return null
  }

  /**
   * Append the UNTIL or COUNT end clause of a Graph recurrence range.
   */
  private fun appendGraphEnd(
    raw: GraphPatternedRecurrence,
    sb: StringBuilder,
    zone: TimeZone?,
    preferredZone: TimeZone?,
  ) {
    var endDate: Date? = null
    // The range type picks the clause: "endDate" gives UNTIL and "numbered" gives COUNT. Any other
    // range type adds nothing.
    if (raw.range?.type == "endDate" && raw.range?.endDate != null) {
      // The end date is taken as midnight in the recurrence zone, or the preferred zone if none
      endDate = parseLocalDate(raw.range?.endDate!!)
        ?.toLocalDateTime(LocalTime(0, 0))
        ?.toDate(if (zone == null) preferredZone else zone)

      // This uses the same end-of-day step as appendEnd, so the whole last day is included.
      val c = GregorianCalendar().apply {
        if (zone != null) timeZone = zone
        time = endDate
        add(Calendar.DATE, 1)
        add(Calendar.SECOND, -1)
      }
      val until = c.time
      val sdf = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH).apply {
        timeZone = TimeZone.getTimeZone("gmt")
      }
      val out = if (zone != null) DateFormats.convertZones(until, zone, preferredZone) else until
      sb.append(";UNTIL=" + sdf.format(out))
    } else if (raw.range?.type == "numbered" && raw.range?.numberOfOccurrences != null) {
      sb.append(";COUNT=" + raw.range?.numberOfOccurrences)
    }
  }

  /**
   * No zone is set on this formatter, so the text is read in the JVM's default time zone.
   * SimpleDateFormat.parse ignores text after the pattern and throws ParseException when the start
   * of the text does not match.
   */
  fun parseDateTime(iso: String?): Date? {
    if (iso == null) return null
    // Local date-time without a zone
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
    return sdf.parse(iso)
  }

  /**
   * Parse a UTC timestamp of the form `yyyy-MM-dd'T'HH:mm:ss'Z'`.
   */
  fun parseUtcDateTime(iso: String?): Date? {
    if (iso == null) return null
    // The Z is a literal, and the GMT zone makes the parsed instant UTC.
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH).apply {
      timeZone = TimeZone.getTimeZone("gmt")
    }
    return sdf.parse(iso)
  }

  /**
   * Parse a UTC timestamp with milliseconds, falling back to [parseUtcDateTime]
   * when the input has none.
   */
  fun parseUtcDateTimeMillis(iso: String?): Date? {
    if (iso == null) return null
    // When the input has no fraction, this formatter fails where it expects the '.', and the
    // ParseException sends the input to parseUtcDateTime. A failure there is passed on to the
    // caller.
    try {
      val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).apply {
        timeZone = TimeZone.getTimeZone("gmt")
      }
      return sdf.parse(iso)
    } catch (e: ParseException) {
      return parseUtcDateTime(iso)
    }
  }

  /** Returns the next date after [currentDate] that matches the Graph recurrence pattern. */
  fun nextOccurrence(
    recurrence: GraphPatternedRecurrence,
    currentDate: LocalDate,
  ): LocalDate {
    // The pattern must be non-null. A missing interval counts as 1.
    val pattern = recurrence.pattern!!
    val interval = pattern.interval ?: 1

    when (pattern.type) {
      "daily" -> return currentDate.withFieldAdded(DurationFieldType.days(), interval)
      "weekly" -> {
        // The search starts on the day after currentDate, so the date passed in is never returned.
        var next = currentDate.withFieldAdded(DurationFieldType.days(), 1)
        val days = pattern.daysOfWeek
        if (days == null || days.isEmpty()) return next
        // Reaching the first day of a week (Sunday unless the pattern names one) skips the
        // interval's weeks in between.
        val weekStart = pattern.firstDayOfWeek ?: "sunday"
        val weeksBetween = Math.max(0, interval - 1)
        // Example with interval 2, days [monday] and a current date on a Monday: the search moves
        // from Tuesday through to Sunday. On Sunday it jumps one week, then the following Monday
        // matches, which is two weeks after the start.
        if (dayNames[next.getDayOfWeek()] == weekStart) next = next.withFieldAdded(DurationFieldType.weeks(), weeksBetween)
        // A null daysOfWeek makes this condition false at once. Otherwise the search moves one day
        // at a time until a listed day is reached, jumping the in-between weeks each time it
        // reaches the week start.
        while (pattern.daysOfWeek?.contains(dayNames[next.getDayOfWeek()]) == false) {
          next = next.withFieldAdded(DurationFieldType.days(), 1)
          if (dayNames[next.getDayOfWeek()] == weekStart) next = next.withFieldAdded(DurationFieldType.weeks(), weeksBetween)
        }
        return next
      }
      "relativeYearly" -> {
        // This starts from the first of the month, interval years ahead, and moves one day at a
        // time. It stops at the first day that is in daysOfWeek (or any day when daysOfWeek is
        // null) and that falls in the ordinal week. For example, "first" with [monday] gives the
        // first Monday among days 1 to 7.
        var date = currentDate.withDayOfMonth(1)
        date = date.withFieldAdded(DurationFieldType.years(), pattern.interval ?: 1)
        while (true) {
          if (pattern.daysOfWeek?.contains(dayNames[date.getDayOfWeek()]) != false) {
            if (isInOrdinalWeek(date, pattern.index)) {
              return date
            }
          }
          date = date.withFieldAdded(DurationFieldType.days(), 1)
        }
      }
      "absoluteYearly" -> {
        // Joda clamps to a valid day, so a leap day plus one year lands on the 28th.
        return currentDate.withFieldAdded(DurationFieldType.years(), interval)
      }
      "absoluteMonthly" -> {
        // Adding months also clamps, so the 31st plus one month lands on the 30th when the target
        // month has 30 days.
        return currentDate.withFieldAdded(DurationFieldType.months(), interval)
      }
      "relativeMonthly" -> {
        // This is the same search as relativeYearly, but it steps whole months from the first of
        // the current month.
        var date = currentDate.withDayOfMonth(1)
        date = date.withFieldAdded(DurationFieldType.months(), pattern.interval ?: 1)
        while (true) {
          if (pattern.daysOfWeek?.contains(dayNames[date.getDayOfWeek()]) != false) {
            if (isInOrdinalWeek(date, pattern.index)) {
              return date
            }
          }
          date = date.withFieldAdded(DurationFieldType.days(), 1)
        }
      }
      else -> return currentDate.withFieldAdded(DurationFieldType.days(), interval)
    }
  }

  /**
   * Each ordinal covers a fixed band of days: the first seven days, days 8 to 14, and so on.
   * "last" covers the final seven days of the month, so in a 30-day month it accepts days 24 to
   * 30.
   */
  private fun isInOrdinalWeek(date: LocalDate, index: String?): Boolean {
    val day = date.getDayOfMonth()
    // A missing index accepts any day of the month.
    if (index == null) return true
    when (index) {
      "first" -> return day <= 7
      "second" -> return day in 8..14
      "third" -> return day in 15..21
      "fourth" -> return day in 22..28
      "last" -> return day > date.dayOfMonth().getMaximumValue() - 7
    }
    // An index that is not recognised matches no day.
    return false
  }

  /**
   * The index maps to a BYSETPOS value, with null and any unrecognised index both giving 1.
   */
  private fun ordinalToSetPos(index: String?): Int {
    when (index) {
      "first", null -> return 1
      "second" -> return 2
      "third" -> return 3
      "fourth" -> return 4
      "last" -> return -1
    }
    return 1
  }

  // Indexed by Joda's day of week (1 = Monday ... 7 = Sunday)
  private val dayNames = arrayOf("sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday")

  /**
   * A null or unmatched day gives an empty string, which leaves an empty entry in BYDAY.
   */
  private fun dayOfWeekToCode(dow: DayOfTheWeek?): String {
    return when (dow) {
      DayOfTheWeek.Monday -> "MO"
      DayOfTheWeek.Tuesday -> "TU"
      DayOfTheWeek.Wednesday -> "WE"
      DayOfTheWeek.Thursday -> "TH"
      DayOfTheWeek.Friday -> "FR"
      DayOfTheWeek.Saturday -> "SA"
      DayOfTheWeek.Sunday -> "SU"
      else -> ""
    }
  }

  /**
   * The match is case-sensitive against Graph's lowercase names, so "Monday" gives an empty
   * string.
   */
  private fun dayNameToCode(name: String?): String {
    return when (name) {
      "monday" -> "MO"
      "tuesday" -> "TU"
      "wednesday" -> "WE"
      "thursday" -> "TH"
      "friday" -> "FR"
      "saturday" -> "SA"
      "sunday" -> "SU"
      else -> ""
    }
  }

  /** Parse an ISO-8601 date such as a Graph recurrence end date. */
  fun parseLocalDate(iso: String?): LocalDate? {
    // Joda's ISO parser throws IllegalArgumentException for malformed text; null input returns
    // null.
    if (iso == null) return null
    return LocalDate.parse(iso)
  }
}
