/*
 * Normalises an entered server address to an https URL; null stays null.
 */
package com.prilelia.android.controller

/**
 * Turns the server address a user enters into the https URL the CalDAV client calls.
 */
object UrlConverter {

    fun convert(url: String?): String? {
        if (url == null) {
            return null
        }
        val trimmed = url.trim()
        return when {
            trimmed.startsWith("webcal://") || trimmed.startsWith("caldav://") -> "https://" + trimmed.substringAfter("://")
            !trimmed.contains("://") -> "https://$trimmed"
            else -> trimmed
        }
    }
}
