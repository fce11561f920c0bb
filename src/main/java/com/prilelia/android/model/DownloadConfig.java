/*
 * Lists the per-calendar choices for downloading and showing events; Calendar.isVisible hides only
 * the two INVISIBLE values, and reordering the constants also shifts their labels.
 */
package com.prilelia.android.model;

/** The order is the one CalendarSettingsRow reads its labels by (ordinal). */
public enum DownloadConfig {
    GOOGLE_VISIBILITY, DOWNLOAD_VISIBLE, DOWNLOAD_INVISIBLE, NO_DOWNLOAD_INVISIBLE, NO_DOWNLOAD_VISIBLE,
    FORCE_REDOWNLOAD_VISIBLE, FORCE_ALWAYS_REDOWNLOAD_VISIBLE, FORCE_ALWAYS_REDOWNLOAD_LAST_WEEK_VISIBLE
}
