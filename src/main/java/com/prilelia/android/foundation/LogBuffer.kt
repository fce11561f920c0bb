package com.prilelia.android.foundation

import java.util.Date

/**
 * An in-memory log of at most capacity messages, oldest dropped first. Categories are kept by
 * ordinal and mapped back when read. The two flags are taken as the callers pass them; this
 * buffer keeps its messages in memory only.
 */
class LogBuffer<T : Enum<T>>(
    private val capacity: Int,
    @Suppress("unused") private val persistent: Boolean,
    val channel: LogChannel,
    @Suppress("unused") private val flag: Boolean,
) {
    private val entries = ArrayDeque<Triple<Int, String, Date>>()

    enum class LogChannel { GOOGLE_TASKS, BACKUP, FLOATING }

    @Synchronized
    fun add(category: T, text: String) {
        entries.addLast(Triple(category.ordinal, text, Date()))
        if (entries.size > capacity) entries.removeFirst()
    }

    fun addEntry(category: T, text: String) = add(category, text)

    @Synchronized
    fun clear() = entries.clear()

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
