/*
 * Reads an iCalendar duration string into whole minutes in a single pass.
 */
package com.prilelia.android.foundation

/**
 * An iCalendar (RFC 5545) duration such as "PT15M", "P1DT2H" or "P2W". The leading "P" may be
 * missing: the ICS reader drops the first character as the sign, so an unsigned "PT15M" arrives
 * as "T15M".
 */
class DurationParser(private val text: String) {

    /** The whole duration in minutes; seconds are cut off. */
    fun toMinutes(): Int {
        var seconds = 0L
        var number = 0L
        // Digits build a number and any other character ends it. A unit letter adds that number,
        // in seconds, to the total. "P1DT2H" gives 86,400 + 7,200 = 93,600 seconds, or 1,560
        // minutes. Letters such as P and T only reset the number.
        for (c in text) {
            when (c) {
                in '0'..'9' -> number = number * 10 + (c - '0')
                'W' -> seconds += number * 7 * 24 * 3600
                'D' -> seconds += number * 24 * 3600
                'H' -> seconds += number * 3600
                'M' -> seconds += number * 60
                'S' -> seconds += number
            }
            if (c !in '0'..'9') {
                number = 0
            }
        }
        // Whole minutes only: "PT90S" gives 1.
        return (seconds / 60).toInt()
    }
}
