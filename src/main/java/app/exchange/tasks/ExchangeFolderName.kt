/*
 * Each constant pairs the fixed idurl stored for a folder with the EWS well-known folder it stands
 * for.
 */
package app.exchange.tasks

import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName

/** The Exchange folders the app keeps under a fixed id (a calendar's idurl) instead of the server's. */
enum class ExchangeFolderName(val url: String, val folderName: WellKnownFolderName) {
    CALENDAR("exchange:calendar", WellKnownFolderName.Calendar)
}
