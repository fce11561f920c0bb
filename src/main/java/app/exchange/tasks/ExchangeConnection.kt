/*
 * Every member has a default body. createService and cachedService default to each other, so an
 * implementation overrides at least one of them. executeWithService runs the given function on the
 * cached service and returns its result. Without an override there is no account, the folder id is
 * built straight from the idurl, calendar changes are dropped and no attachment is downloaded.
 */
package app.exchange.tasks

import com.prilelia.android.model.Account
import com.prilelia.android.model.Attachment
import com.prilelia.common.exchange.ExchangeCalendarSync
import java.io.File
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.property.complex.FolderId

/**
 * A connection to an Exchange server over EWS. ExchangeClient makes the services;
 * ExchangeCalendarSync hands its calls on to its client, so each member has a body here and the
 * two override the ones they serve.
 */
interface ExchangeConnection {
    fun createService(): ExchangeService = cachedService()

    fun cachedService(): ExchangeService = createService()

    fun <T> executeWithService(run: (ExchangeService) -> T): T = run(cachedService())

    fun getAccount(): Account? = null

    fun getFolderId(idurl: String): FolderId = FolderId(idurl)

    fun notifyCalendarsChanged(changedCalendars: List<com.prilelia.android.model.Calendar>) {}

    fun downloadAttachment(att: Attachment, identifier: String, attachmentDownloadProgressListener: ExchangeCalendarSync.AttachmentDownloadProgressListener): File? = null
}
