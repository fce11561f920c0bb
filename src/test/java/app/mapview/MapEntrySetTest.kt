/*
 * Checks MapEntrySet through an anonymous subclass backed by a real map. Membership and removal
 * are answered by containsEntry and removeEntry, and the map holds all the state.
 */
package app.mapview

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MapEntrySetTest {

    @Test
    fun delegatesMembershipAndRemoval() {
        val map = mutableMapOf("a" to 1, "b" to 2)
        val set = object : MapEntrySet<MutableMap.MutableEntry<String, Int>, String, Int>() {
            override fun containsEntry(element: Map.Entry<String, Int>) = map.entries.contains(element)
            override fun removeEntry(element: Map.Entry<*, *>) = map.remove(element.key, element.value)
            override fun add(element: MutableMap.MutableEntry<String, Int>) = throw UnsupportedOperationException()
            override fun iterator() = map.entries.iterator()
            override val size get() = map.size
        }
        val entry = map.entries.first { it.key == "a" }
        assertTrue(set.contains(entry))
        @Suppress("UNCHECKED_CAST")
        assertFalse((set as MutableSet<Any>).remove("a"))
        assertTrue(set.remove(entry))
        assertEquals(mapOf("b" to 2), map)
    }
}
