package app.permission

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import com.prilelia.android.model.Themes
import com.prilelia.androidtrial.R
import com.karumi.dexter.DexterBuilder
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener

/**
 * Shows messages for permission grants to the user.
 */

internal class DialogPermissionListener
/**
 * Creates a new dialog listener instance
 *
 * @param activity The activity where the dialog will be running
 * @param title The title of the dialog
 * @param message The message of the dialog
 * @param negativeText The text for the close button of the dialog
 * @param icon The dialog icon
 * @param grantedAction The runnable to run before the app settings are opened
 */
private constructor(
    /**
     * Activity where the dialog will be running
     */
    private val activity: Activity,
    /**
     * Title of the dialog
     */
    private val title: String,
    /**
     * Message of the dialog
     */
    private val message: String,
    /**
     * Text for the close button of the dialog
     */
    private val negativeText: String,
    /**
     * Icon of the dialog
     */
    private val icon: Drawable?,
    /**
     * The runnable to run before the app settings are opened.
     */
    private val grantedAction: Runnable?) : BaseMultiplePermissionsListener() {

    /** Dexter's builder, required to continue requesting permissions after showing the popup */
    private var builder: DexterBuilder? = null
    private var callback: PermissionCallback? = null

    /**
     * Called when the negative button is clicked
     */
    private fun onNegativeClicked(di: DialogInterface, i: Int) {
        di.dismiss()
        // Cancelling still calls onGranted, so callbacks have to check the permissions themselves
        // before acting.
        callback?.onGranted()
    }


    /**
     * Called when the positive button is clicked
     */
    private fun onRetryClicked(di: DialogInterface, i: Int) {
        // setBuilder must be called before the retry dialog can appear, otherwise this throws.
        builder!!.check()
    }

    private fun showSettingsDialog() {
        // The dialog can't be cancelled, so it only closes through one of its two buttons.
        AlertDialog.Builder(activity, Themes.dialogTheme())
            .setTitle(title)
            .setMessage(message + "\n\n" + activity.getString(
                R.string.deniedsettingshint,
                activity.getString(R.string.settings),
                activity.getString(R.string.permissions)))
            .setNegativeButton(negativeText) { di, i -> onSettingsCancelClicked(di, i) }
            .setPositiveButton(R.string.settings) { di, i -> onSettingsOpenClicked(di, i) }
            .setCancelable(false)
            .setIcon(icon)
            .show()
    }

    /**
     * Called when the negative button is clicked
     */
    private fun onSettingsCancelClicked(di: DialogInterface, i: Int) {
        di.dismiss()
        // This works like the retry dialog's cancel: the callback runs and has to check the
        // permissions itself.
        callback?.onGranted()
    }

    /**
     * Called when the settings button is clicked
     */
    private fun onSettingsOpenClicked(di: DialogInterface, i: Int) {
        // grantedAction runs before the settings screen opens. The callback is not called on this
        // path.
        grantedAction?.run()
        PermissionHelper.openAppSettings(activity)
    }


    private fun showDialog() {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(negativeText) { di, i -> onNegativeClicked(di, i) }
            .setPositiveButton(R.string.retry) { di, i -> onRetryClicked(di, i) }
            .setCancelable(false)
            .setIcon(icon)
            .show()

    }

    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
        super.onPermissionsChecked(report)
        // A null report throws here. When every denied permission is permanently denied, asking
        // again would do nothing, so the user is sent to the settings dialog instead.
        if (report!!.deniedPermissionResponses.size > 0) {
            if (report.deniedPermissionResponses.none { !it.isPermanentlyDenied }) {
                showSettingsDialog()
                return
            }
        }

        // This is reached if nothing was denied or at least one denial can still be asked again.
        // Here the callback runs only when every permission is granted.
        if (!report.areAllPermissionsGranted()) {
            showDialog()
        } else {
            callback?.onGranted()
        }
    }

    fun setBuilder(builder: DexterBuilder) {
        this.builder = builder
    }

    fun setCallback(callback: PermissionCallback?) {
        this.callback = callback
    }

    /**
     * Builder for the dialog listener
     */
    class DialogBuilder private constructor(private val activity: Activity) {
        private var title: String? = null
        private var message: String? = null
        private var negativeText: String? = null
        private var icon: Drawable? = null
        private var grantedAction: Runnable? = null

        /**
         * Returns a new dialog listener instance
         */
        fun build(): DialogPermissionListener {
            // Missing title, message or button text become empty strings, while icon and
            // grantedAction stay null.
            return DialogPermissionListener(activity, title ?: "", message
                    ?: "", negativeText ?: "", icon, grantedAction)
        }


        /**
         * Sets the dialog title
         *
         * @param title The title message to be shown in the dialog
         */
        fun setTitle(title: String): DialogBuilder {
            this.title = title
            return this
        }

        /**
         * Sets the dialog message
         *
         * @param messageResId The content message to be shown in the dialog
         */
        fun setMessage(messageResId: Int): DialogBuilder {
            message = activity.getString(messageResId)
            return this
        }

        fun setNegativeButton(textResId: Int): DialogBuilder {
            negativeText = activity.getString(textResId)
            return this
        }
        fun setGrantedAction(runnable: Runnable?): DialogBuilder {
            grantedAction = runnable
            return this
        }

        companion object {
            /**
             * Creates a new instance of the dialog listener builder
             *
             * @param context The activity where the dialog will be running
             */
            fun create(context: Activity): DialogBuilder {
                return DialogBuilder(context)
            }
        }
    }
}
