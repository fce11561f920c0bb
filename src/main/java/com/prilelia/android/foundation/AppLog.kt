/*
 * Keeps the sync messages and errors in one LogBuffer held by this object. Errors are stored as
 * their printed stack trace, and reads turn the stored integers back into MessageType.
 */
package com.prilelia.android.foundation

import java.io.PrintWriter
import java.io.StringWriter

/**
 * A simple in-memory log for the messages of the Google Tasks synchronization.
 */
object AppLog {
    private val messageLog: LogBuffer<MessageType> = LogBuffer(500, false, LogBuffer.LogChannel.GOOGLE_TASKS, false)

    @JvmStatic
    fun logMessage(message: String) {
        messageLog.add(MessageType.MSG, message)
    }

    @JvmStatic
    fun logError(e: Throwable) {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        // The whole stack trace, causes included, is written into the string writer, so the error
        // is kept as one text entry.
        e.printStackTrace(pw)
        messageLog.add(MessageType.ERROR, sw.toString())
    }

    @JvmStatic
    private fun toMessageType(integer: Int): MessageType {
        // The type is looked up by ordinal, so an integer outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        return enumValues<MessageType>()[integer]
    }

    @JvmStatic
    fun clearLog() {
        messageLog.clear()
    }

    @JvmStatic
    fun getMessages(): List<LogMessage<MessageType>> {
        return messageLog.getMessages { toMessageType(it) }
    }
}
