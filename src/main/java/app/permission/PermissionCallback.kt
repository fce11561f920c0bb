/*
 * A fun interface, so a Kotlin lambda can serve as the callback.
 */
package app.permission

/**
 * Called when a permission request has ended (granted, or a dialog was closed): callers check the
 * permissions again before acting.
 */
fun interface PermissionCallback {
    fun onGranted()
}
