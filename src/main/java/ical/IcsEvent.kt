/*
 * Writes one event's properties, in their given order, as CRLF-ended lines between BEGIN:VEVENT
 * and END:VEVENT.
 */
package ical

import com.prilelia.android.persistency.IcsProperty

class IcsEvent(val attributes : List<IcsProperty>){
	/**
	 * If a name repeats, associateBy keeps the last property with that name.
	 */
	val attributeMap = attributes.associateBy { it.name }
    fun serialize(): String{
        return StringBuilder().append("BEGIN:VEVENT\r\n")
            .append(attributes.map { it.serialize()+"\r\n" }.joinToString(""))
            .append("END:VEVENT\r\n").toString()
    }
}
