/*
 * Requests Android runtime permissions through Dexter, explaining them with a dialog listener, and
 * hands the outcome to a callback. Each public entry point ends in requestPermissions, which
 * builds the listener, gives it the callback and the Dexter builder, and only then starts the
 * check. The listener calls the callback both when everything is granted and when the user cancels
 * its dialogs. For that reason the two callback classes check the permissions again with
 * hasPermissions before they act.
 */
package app.permission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import com.prilelia.android.model.lists.DataChangedListener
import com.prilelia.android.persistency.Preferences
import com.prilelia.androidtrial.R
import com.karumi.dexter.Dexter

object PermissionHelper {
    /**
     * Requests the storage permissions needed for backups and runs [runnable] if they are granted.
     */
    fun requestExternalStorage(activity: Activity, runnable: Runnable) {
        requestWithCallback(
            activity,
            R.string.permissionExternalStorageBackups,
            StorageAccessCallback(activity, runnable),
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }


    fun hasPermissions(context: Context, vararg permissions: String): Boolean {

        // Before API 23 permissions are granted at install time, so there is nothing to check at
        // runtime.
        if (Build.VERSION.SDK_INT < 23) {
            return true
        }
        // If any one permission is denied the result is false; with no permissions passed, none
        // yields true.
        return permissions.none { permission ->
            context.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED
        }
    }

    /**
     * Opens the app's configuration in Android, so that the user can grant the permissions.
     */
    @Suppress("SpellCheckingInspection")
    fun openAppSettings(activity: Activity) {
        val intent = Intent()
        intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // The "package" scheme URI with this app's package name opens the settings details screen
        // for this app specifically.
        val uri = Uri.fromParts("package",
            activity.packageName, null)
        intent.data = uri
        activity.startActivity(intent)
    }

    /**
     * Requests the given permissions, explaining them with the message [messageResId].
     */
    fun requestPermissions(activity: Activity, messageResId: Int,
                    callback: PermissionCallback?,
                    runnable: Runnable?,
                    vararg permissions: String) {
        // On these versions the callback fires at once, with no dialog, and the runnable is never
        // run.
        if (Build.VERSION.SDK_INT < 23) {
            // Don't request any premissions, as all permissions have already been given.
            callback?.onGranted()
            return
        }

        val listener =
            DialogPermissionListener.DialogBuilder.create(activity).setTitle(activity.getString(R.string.permissions))
                .setMessage(messageResId)
                .setNegativeButton(R.string.cancel)
                .setGrantedAction(runnable)
                .build()
        listener.setCallback(callback)

        val builder = Dexter
            .withActivity(activity)
            .withPermissions(*permissions)
            .withListener(listener)
        // The builder must be set before check() runs, because the listener's retry button calls
        // check() on this same builder through a non-null assertion.
        listener.setBuilder(builder)
        builder.check()
    }

    fun requestWithCallback(activity: Activity,
                            messageResId: Int,
                            callback: PermissionCallback?,
                            vararg permissions: String) {
        // With no runnable, choosing to open settings from the dialog runs no extra action first.
        requestPermissions(activity, messageResId, callback, null, *permissions)
    }

    fun requestRequirement(activity: Activity,
                           requiredPermission: PermissionRequirement,
                           propertyname: String,
                           listener: DataChangedListener?) {
        requestWithCallback(activity, requiredPermission.messageResId,
            PropertyPermissionCallback(activity, requiredPermission, propertyname, listener),
            *requiredPermission.permissions)
    }

    /**
     * Runs the action if the storage permissions are granted, otherwise tells the user that storage is not accessible.
     */
    private class StorageAccessCallback(private val activity: Activity,
                                        private val runnable: Runnable) : PermissionCallback {
        override fun onGranted() {
            // onGranted is also called when the user cancels a dialog, so the grant is checked
            // here instead of assumed.
            if (PermissionHelper.hasPermissions(activity,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                runnable.run()
            } else {
                Toast.makeText(activity, R.string.cannotAccessExternalStorage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Enables the boolean property once the required permissions are granted and notifies the listener.
     */
    private class PropertyPermissionCallback(private val activity: Activity,
                                             private val requiredPermission: PermissionRequirement,
                                             private val propertyname: String,
                                             private val listener: DataChangedListener?) : PermissionCallback {
        override fun onGranted() {
            // The property is set, and the listener told, only when every required permission is
            // actually held; otherwise nothing changes.
            if (PermissionHelper.hasPermissions(activity, *requiredPermission.permissions)) {
                Preferences.setBoolean(propertyname, true)
                listener?.onDataChanged()
            }
        }
    }


}
