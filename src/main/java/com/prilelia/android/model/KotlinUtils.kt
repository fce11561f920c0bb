/*
 * Collects small helpers that the Java and Kotlin code share. prepareIcalForMerge first removes
 * every carriage return, which turns each CRLF fold into a newline followed by a space or tab, and
 * then deletes each such pair: "SUMMARY:Lo\r\n ng" becomes "SUMMARY:Long". runIO blocks the
 * calling thread until the block has run on the I/O dispatcher. createReader throws IOException
 * when the resolver gives no stream.
 */
package com.prilelia.android.model

import android.content.Context
import android.content.Intent
import com.prilelia.android.controller.AutoSyncHandlerBroadcastReceiver
import androidx.documentfile.provider.DocumentFile
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.PropertyAccessor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.codehaus.jackson.annotate.JsonMethod
import org.codehaus.jackson.map.DeserializationConfig
import org.codehaus.jackson.map.ObjectMapper
import org.codehaus.jackson.map.annotate.JsonSerialize
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import java.io.IOException
import java.io.InputStreamReader
import java.io.Reader
import java.util.concurrent.Callable

/**
 * Helpers shared by the Java and Kotlin parts. Each mapper is new, since callers change its
 * configuration; all ignore unknown properties and name properties after the fields.
 */
object KotlinUtils {
    /**
     * Keys may be letters only, and the newline before an item is part of the match, so removing
     * items leaves no blank lines.
     */
    private val noteItem = Regex("\\n?\\[[A-Za-z]+:[^\\]]*\\]")

    /** A note split into its text (body) and the "[key:value]" items the app embeds (extra). */
    class NotesSplit(val body: String, val extra: String)

    fun getObjectMapper(): ObjectMapper = ObjectMapper().apply {
        configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        // Getters, setters and creators are ignored; only fields, private ones too, are read and
        // written.
        setVisibility(JsonMethod.ALL, org.codehaus.jackson.annotate.JsonAutoDetect.Visibility.NONE)
        setVisibility(JsonMethod.FIELD, org.codehaus.jackson.annotate.JsonAutoDetect.Visibility.ANY)
    }

    /**
     * Builds a new mapper with the same settings that leaves null fields out when writing.
     */
    fun getObjectMapperWithoutNulls(): ObjectMapper = getObjectMapper().apply {
        setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL)
    }

    fun getFasterxmlObjectMapper(): com.fasterxml.jackson.databind.ObjectMapper =
        com.fasterxml.jackson.databind.ObjectMapper().apply {
            configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
        }

    /**
     * A null input is parsed as the empty string, so callers always get a document.
     */
    fun parseHtml(html: String?): Document = Jsoup.parse(html ?: "")

    /** A UTF-8 reader of the document's content. */
    fun createReader(context: Context, documentFile: DocumentFile): Reader =
        InputStreamReader(context.contentResolver.openInputStream(documentFile.uri) ?: throw IOException("Cannot open ${documentFile.uri}"), Charsets.UTF_8)

    fun joinCategories(categories: List<String>): String = categories.joinToString(", ")

    /** Runs block on the I/O threads and waits for its result. */
    @Throws(IOException::class)
    fun <T> runIO(block: Callable<T>): T = runBlocking(Dispatchers.IO) { block.call() }

    /**
     * body drops every item, and extra joins the items in order, each with its leading newline:
     * "Milk\n[rr:2;W;0]" gives body "Milk" and extra "\n[rr:2;W;0]".
     */
    fun splitNotes(notes: String): NotesSplit =
        NotesSplit(notes.replace(noteItem, ""), noteItem.findAll(notes).joinToString("") { it.value })

    fun lengthOf(s: String?): Int = s?.length ?: 0

    /**
     * Mind the argument order: extra comes first but is appended after body, so
     * joinNotes(split.extra, split.body) rebuilds a note whose items stood at its end.
     */
    fun joinNotes(extra: String, body: String): String = body + extra

    /** Starts a background sync for reason; extras may add to the intent (e.g. "calendars"). */
    @JvmOverloads
    fun startAutoSync(context: Context, reason: AutoSyncHandlerBroadcastReceiver.SyncReason, extras: (Intent) -> Unit = {}) {
        // The receiver gets the reason as its enum name, and extras runs before the broadcast is
        // sent, so whatever it adds travels with it.
        val intent = Intent(context, AutoSyncHandlerBroadcastReceiver::class.java).putExtra("reason", reason.name)
        extras(intent)
        context.sendBroadcast(intent)
    }

    /** The iCalendar text with its folded lines joined and without carriage returns, one content line a line. */
    fun prepareIcalForMerge(ical: String): String = ical.replace("\r", "").replace(Regex("\n[ \t]"), "")
}
