/*
 * Keeps entries as (ordinal, text, time) triples in a deque that is loaded from preferences on
 * first use. add, clear and both readers take the instance lock, and every change rewrites the
 * whole stored JSON array. Readers turn ordinals back into categories through a mapping the caller
 * supplies.
 */
package com.prilelia.android.foundation

import com.prilelia.android.persistency.Preferences
import org.json.JSONArray
import java.util.Date

/**
 * An in-memory log of at most capacity messages, oldest dropped first. Categories are kept by
 * ordinal and mapped back when read. A persistent buffer also keeps its messages in the app's
 * preferences (under its channel), so they outlive the app's process.
 */
class LogBuffer<T : Enum<T>>(
    private val capacity: Int,
    private val persistent: Boolean,
    val channel: LogChannel,
    @Suppress("unused") private val flag: Boolean,
) {
    private val entries by lazy {
        // The key is "logbuffer" plus the channel's name, so each channel keeps its own store. A
        // non-persistent buffer starts empty.
        val saved = JSONArray(if (persistent) Preferences.getString("logbuffer" + channel, "[]") else "[]")
        ArrayDeque((0 until saved.length()).map { saved.getJSONArray(it).let { e -> Triple(e.getInt(0), e.getString(1), Date(e.getLong(2))) } })
    }

    private fun save() {
        // Each entry is saved as a JSON array of ordinal, text and milliseconds, the shape the
        // loader reads back.
        if (persistent) Preferences.setString("logbuffer" + channel, JSONArray(entries.map { JSONArray(listOf(it.first, it.second, it.third.time)) }).toString())
    }

    enum class LogChannel { GOOGLE_TASKS, BACKUP, FLOATING }

    @Synchronized
    fun add(category: T, text: String) {
        // Categories are stored by ordinal, so reordering or inserting constants of T changes how
        // saved entries read back.
        entries.addLast(Triple(category.ordinal, text, Date()))
        if (entries.size > capacity) entries.removeFirst()
        save()
    }

    fun addEntry(category: T, text: String) = add(category, text)

    @Synchronized
    fun clear() {
        entries.clear()
        save()
    }

    @Synchronized
    fun getMessages(resolver: (Int) -> T): List<LogMessage<T>> =
        entries.map { LogMessage(resolver(it.first), it.second, it.third) }

    /** Maps a stored category ordinal back to its enum value. */
    interface CategoryResolver {
        fun getCategory(category: Int): Enum<*>
    }

    inner class Entry(val category: T, val text: String, val date: Date)

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun getEntries(resolver: CategoryResolver): List<Entry> =
        entries.map { Entry(resolver.getCategory(it.first) as T, it.second, it.third) }
}

class LogMessage<T>(val category: T, val text: String, val date: Date)

enum class MessageType { MSG, ERROR }
