/*
 * Stateless date helpers that work in milliseconds and on cloned Calendars.
 */
package com.prilelia.android.foundation;

import java.util.Calendar;
import java.util.Date;

/**
 * Date steps for reminders and day checks.
 */
public class DateHelper {

	/** The date moved by the given minutes (negative: earlier). */
	public static Date offsetBy(int minutes, Date date) {
		// The long constant makes the product long, so large offsets such as 40 days (57,600
		// minutes, 3,456,000,000 ms) do not overflow int.
		return new Date(date.getTime() + minutes * 60000L);
	}

	/** True when date falls on the same day as day, in day's time zone. */
	public static boolean isSameDay(Calendar day, Date date) {
		// Cloning keeps day's time zone and calendar system and leaves day itself unchanged.
		Calendar other = (Calendar) day.clone();
		other.setTime(date);
		return other.get(Calendar.YEAR) == day.get(Calendar.YEAR)
				&& other.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
	}
}
