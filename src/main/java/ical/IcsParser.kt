/*
 * Parses iCalendar text into calendars in the constructor and can write them back out. LineReader
 * yields each line, which becomes an IcsProperty. A stack of open VCALENDAR and VEVENT blocks
 * decides whether that property goes to the current calendar's list or the current event's list.
 * END lines close the top block and hand its list to a new IcsEvent or IcsCalendar.
 */
package ical

import com.prilelia.android.persistency.DateFormatter
import com.prilelia.android.persistency.IcsProperty
import ics.LineReader
import java.io.BufferedReader
import java.io.StringReader
import java.util.LinkedList
import java.util.StringTokenizer

class IcsParser(icsString:String) {

	enum class ParseState {
		IN_VCALENDAR,
		IN_VEVENT
	}
	/**
	 * The last element is the innermost open block; lines read while the stack is empty are
	 * dropped.
	 */
	private val stateStack = LinkedList<ParseState>()


	val calendars : List<IcsCalendar>

	init {
		val calendarList = mutableListOf<IcsCalendar>()
		var events = mutableListOf<IcsEvent>()
		var calAttributes = mutableListOf<IcsProperty>()
		var eventAttributes = mutableListOf<IcsProperty>()

		val lineReader = LineReader(BufferedReader(StringReader(icsString)))
		while (true) {
			val line = lineReader.readLine() ?: break
			val property = IcsProperty(line)
			when (property.name) {
				"BEGIN" -> when (property.value) {
					"VCALENDAR" -> stateStack.add(ParseState.IN_VCALENDAR)
					"VEVENT" -> stateStack.add(ParseState.IN_VEVENT)
					else -> if (stateStack.size > 0) when (stateStack.last) {
						// A BEGIN of any other component, such as BEGIN:VALARM, is kept as an
						// ordinary property of the enclosing block, so nested components end up
						// flattened into that block's list.
						ParseState.IN_VCALENDAR -> calAttributes.add(property)
						ParseState.IN_VEVENT -> eventAttributes.add(property)
					}
				}
				"END" -> when (property.value) {
					"VCALENDAR" -> {
						calendarList.add(IcsCalendar(events, calAttributes))
						// New lists are needed because the finished IcsCalendar keeps a reference
						// to the old ones.
						events = mutableListOf()
						calAttributes = mutableListOf()
						// An END with no matching open block makes removeLast throw
						// NoSuchElementException.
						stateStack.removeLast()
					}
					"VEVENT" -> {
						events.add(IcsEvent(eventAttributes))
						eventAttributes = mutableListOf()
						stateStack.removeLast()
					}
					else -> if (stateStack.size > 0) when (stateStack.last) {
						ParseState.IN_VCALENDAR -> calAttributes.add(property)
						ParseState.IN_VEVENT -> eventAttributes.add(property)
					}
				}
				else -> if (stateStack.size > 0) when (stateStack.last) {
					ParseState.IN_VCALENDAR -> calAttributes.add(property)
					ParseState.IN_VEVENT -> eventAttributes.add(property)
				}
			}
		}
		calendars = calendarList
	}

	private fun escapeLines(input : String) : String{
		// StringTokenizer skips empty tokens, so blank lines disappear; a CRLF line keeps its \r
		// and gets \n appended, so it ends in CRLF again.
		val tokenizer = StringTokenizer(input, "\n")
		val sb = StringBuilder()
		while (tokenizer.hasMoreTokens()){
			sb.append(DateFormatter.escape(tokenizer.nextToken(), true))
			sb.append("\n")
		}
		return sb.toString()
	}

	fun serialize() : String{
		return escapeLines(calendars.map { it.serialize() }.joinToString(""))
	}


	fun parseLines(icsString: String): List<IcsProperty> {
		val propertyList = mutableListOf<IcsProperty>()
		val lineReader = LineReader(BufferedReader(StringReader(icsString)))
		while (true) {
			val line = lineReader.readLine() ?: break
			val property = IcsProperty(line)
			propertyList.add(property)
		}
		return propertyList
	}

	/**
	 * removes properties with matching tag
	 */
	fun withoutTags(list: List<IcsProperty>, vararg tags: String): List<IcsProperty> {
		// Each property's whole serialized line is compared against the given strings, not just
		// its name.
		return list.filterNot { tags.contains(it.serialize()) }
	}

}
