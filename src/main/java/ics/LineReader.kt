/*
 * Keeps one line of lookahead in next, so readLine can append the continuation lines that follow
 * before returning.
 */
package ics

import java.io.BufferedReader

/**
 * Reads iCalendar content lines, unfolding them: a line that starts with a space or a tab
 * continues the one before (RFC 5545 3.1). A null reader has no lines.
 */
class LineReader(private val reader: BufferedReader?) {
    private var next: String? = reader?.readLine()

    fun readLine(): String? {
        var line = next ?: return null
        next = reader!!.readLine()
        while (next != null && (next!!.startsWith(" ") || next!!.startsWith("\t"))) {
            // substring(1) drops only the single leading space or tab: "DESCRIPTION:ab" followed
            // by " cd" gives "DESCRIPTION:abcd".
            line += next!!.substring(1)
            next = reader.readLine()
        }
        return line
    }
}
