package app.exchange.tasks

import android.content.Context
import com.prilelia.android.model.Attachment
import com.prilelia.android.persistency.DatabaseHelper
import common.CacheBase
import java.io.File

/**
 * Diese Klasse repräsentiert einen Cache für Exchange-Anhänge.
 */
object ExchangeAttachmentCache : CacheBase() {

    /**
     * Diese Funktion löscht alle Dateien im Cache, die nicht mehr verwendet werden.
     * 
     * @param context Der Kontext der Anwendung
     */
    fun cleanupOrphanedFiles(context: Context) {
        // Only attachments whose fileUrl starts with exchangeupload and that have no fileId keep
        // their cache file.
        @Suppress("UNCHECKED_CAST")
        val allFileUrlsInTable = (DatabaseHelper.getInstance().query(Attachment::class.java, "fileUrl LIKE 'exchangeupload%' AND fileId IS NULL") as List<Attachment>)
            .map { it.fileUrl }
        val directory = cacheDirectory(context)
        if (directory.exists()) {
            directory.listFiles()?.forEach {
                // Every other file in the directory is deleted; an empty query result deletes them
                // all.
                if (!allFileUrlsInTable.contains(it.name))
                    it.delete()
            }
        }
    }

    /**
     * Diese Funktion gibt die Datei für einen Anhang zurück.
     * 
     * @param attachment Der Anhang
     * @param context Der Kontext der Anwendung
     * @return Die Datei für den Anhang
     */
    fun getAttachmentFile(attachment: Attachment, context: Context) = File(cacheDirectory(context), attachment.fileUrl)
}
