package com.prilelia.android.foundation

/**
 * Switches held for the running process only.
 */
object RuntimeFlags {
    /** When set, incoming pushes show no notification; their data actions still run. */
    @JvmField
    var suppressNotifications = false
}
