/*
 * Holds static helpers: parseDate turns RFC 3339 text into a Date, and convertZones moves a Date
 * between zones while keeping its calendar fields.
 */
package dates;

import java.text.ParseException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date conversions shared by the sync code.
 */
public class DateFormats {

	/** Parses an RFC 3339 date-time such as "2024-05-01T10:15:30.000Z" or "2024-05-01T12:15:30+02:00". */
	public static Date parseDate(String text) throws ParseException {
		// Null becomes a ParseException at offset 0, so callers handle a single exception type.
		if (text == null) {
			throw new ParseException("null", 0);
		}
		try {
			// OffsetDateTime.parse needs an offset, so "2024-05-01T10:15:30" without Z or +hh:mm
			// fails here.
			return Date.from(OffsetDateTime.parse(text).toInstant());
		} catch (DateTimeParseException e) {
			throw new ParseException(text, e.getErrorIndex());
		}
	}

	/** The date with the same wall-clock time in zone to as it has in zone from. */
	public static Date convertZones(Date date, TimeZone from, TimeZone to) {
		if (date == null) {
			return null;
		}
		Calendar source = Calendar.getInstance(from);
		source.setTime(date);
		Calendar target = Calendar.getInstance(to);
		// clear() drops the current time's fields, and set() below leaves milliseconds alone, so
		// they are copied separately. Example: 2024-05-01 10:00 read in UTC and set in
		// Europe/Berlin gives the instant 08:00 UTC.
		target.clear();
		target.set(source.get(Calendar.YEAR), source.get(Calendar.MONTH), source.get(Calendar.DAY_OF_MONTH),
				source.get(Calendar.HOUR_OF_DAY), source.get(Calendar.MINUTE), source.get(Calendar.SECOND));
		target.set(Calendar.MILLISECOND, source.get(Calendar.MILLISECOND));
		return target.getTime();
	}
}
