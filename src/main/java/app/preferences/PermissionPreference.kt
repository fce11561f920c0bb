/*
 * Shows a checkbox row bound to a stored boolean, optionally scoped by calendarId. The init block
 * registers a CheckedChangeListener: isChecked reads the stored value, and onCheckedChanged writes
 * it and then notifies dataChangedListener. When required permissions are configured and the box
 * is being turned on, the value is written only after every listed permission is held, asking for
 * them first when they are missing. The secondary constructors call the primary one first and only
 * then set their optional fields. The listener reads those fields when it is invoked, so the later
 * assignments still take effect.
 */
package app.preferences

import android.app.Activity
import android.widget.Checkable
import android.widget.TextView
import app.permission.PermissionCallback
import app.permission.PermissionHelper
import app.permission.PermissionRequirement
import com.prilelia.android.model.lists.CheckedChangeListener
import com.prilelia.android.model.lists.DataChangedListener
import com.prilelia.android.persistency.Preferences

class PermissionPreference @JvmOverloads constructor(
    label: String,
    propertyName: String,
    defaultValue: Boolean,
    // Not stored; the activity is only kept by the constructors that take required permissions.
    activity: Activity? = null,
) : CheckBoxSettingsRow(label, null) {

    /**
     * Null unless a constructor supplies it; the safe calls below then skip the notification.
     */
    private var dataChangedListener: DataChangedListener? = null
    private var textColor: Int? = null
    /**
     * Only the two constructors that take an Activity set this, and both set activity in the same
     * step. Whenever this is non-null, activity is too, which the !! uses below depend on.
     */
    private var requiredPermissions: Array<out PermissionRequirement>? = null
    /**
     * Stays null unless one of the calendarId constructors sets it; it is passed unchanged as the
     * scope of every read and write.
     */
    private var calendarId: Int? = null
    private var activity: Activity? = null

    constructor(label: String, propertyName: String, defaultValue: Boolean, dataChangedListener: DataChangedListener) : this(label, propertyName, defaultValue) {
        this.dataChangedListener = dataChangedListener
    }

    constructor(label: String, propertyName: String, defaultValue: Boolean, boldText: Boolean, dataChangedListener: DataChangedListener) : this(label, propertyName, defaultValue) {
        this.boldText = boldText
        this.dataChangedListener = dataChangedListener
    }

    constructor(label: String, propertyName: String, defaultValue: Boolean, dataChangedListener: DataChangedListener, activity: Activity, vararg requiredPermissions: PermissionRequirement) : this(label, propertyName, defaultValue) {
        this.dataChangedListener = dataChangedListener
        this.requiredPermissions = requiredPermissions
        this.activity = activity
    }

    constructor(label: String, description: String, propertyName: String, defaultValue: Boolean, dataChangedListener: DataChangedListener) : this(label, propertyName, defaultValue) {
        this.dataChangedListener = dataChangedListener
        this.description = description
    }

    constructor(label: String, description: String, propertyName: String, defaultValue: Boolean, dataChangedListener: DataChangedListener, activity: Activity, vararg requiredPermissions: PermissionRequirement) : this(label, propertyName, defaultValue) {
        this.dataChangedListener = dataChangedListener
        this.description = description
        this.requiredPermissions = requiredPermissions
        this.activity = activity
    }

    constructor(calendarId: Int?, label: String, propertyName: String, defaultValue: Boolean, dataChangedListener: DataChangedListener) : this(label, propertyName, defaultValue) {
        this.dataChangedListener = dataChangedListener
        this.calendarId = calendarId
    }

    constructor(label: String, propertyName: String, defaultValue: Boolean, description: String, dataChangedListener: DataChangedListener) : this(label, propertyName, defaultValue) {
        this.dataChangedListener = dataChangedListener
        this.description = description
    }

    constructor(label: String, propertyName: String, defaultValue: Boolean, turnOnMsg: String) : this(label, propertyName, defaultValue) {
        warningMessage = turnOnMsg
    }

    constructor(calendarId: Int?, label: String, propertyName: String, defaultValue: Boolean) : this(label, propertyName, defaultValue) {
        this.calendarId = calendarId
    }

    /**
     * Delegates to the listener constructor, then adds the color used while the box is checked.
     */
    constructor(label: String, propertyName: String, defaultValue: Boolean, dataChangedListener: DataChangedListener, textColor: Int) : this(label, propertyName, defaultValue, dataChangedListener) {
        this.textColor = textColor
    }

    init {
        setPref(object : CheckedChangeListener {
            override fun onCheckedChanged(checked: Boolean, checkBox: Checkable?) {
                // The check runs only when turning on. Turning off, or a row with no required
                // permissions, always falls to the direct write below. The permissions of all
                // requirements are flattened into one array.
                if (checked && requiredPermissions != null && !PermissionHelper.hasPermissions(this@PermissionPreference.activity!!, *requiredPermissions!!.flatMap { it.permissions.asList() }.toTypedArray())) {
                    // All permissions are requested in one call, using the first requirement's
                    // message.
                    PermissionHelper.requestWithCallback(this@PermissionPreference.activity!!, requiredPermissions!![0].messageResId, object : PermissionCallback {
                        override fun onGranted() {
                            // Re-checks every permission when the callback fires. If any is still
                            // missing, nothing is stored and the box is reset.
                            if (PermissionHelper.hasPermissions(this@PermissionPreference.activity!!, *requiredPermissions!!.flatMap { it.permissions.asList() }.toTypedArray())) {
                                Preferences.setBoolean(calendarId, propertyName, checked)
                                dataChangedListener?.onDataChanged()
                            } else {
                                // The safe call makes this a no-op when no Checkable was passed.
                                checkBox?.isChecked = false
                            }
                        }
                    }, *requiredPermissions!!.flatMap { it.permissions.asList() }.toTypedArray())
                } else {
                    Preferences.setBoolean(calendarId, propertyName, checked)
                    dataChangedListener?.onDataChanged()
                }
            }

            override fun isChecked(): Boolean {
                // The checkbox reflects the stored value, falling back to defaultValue when
                // nothing has been saved for this key and calendar.
                return Preferences.getBoolean(calendarId, propertyName, defaultValue)
            }
        })
    }

    override fun applyTextColor(tv: TextView) {
        super.applyTextColor(tv)
        val tc = textColor
        // The custom color is applied only while the stored value is true; otherwise the color set
        // by the base class is left in place.
        if (tc != null && pref.isChecked()) {
            tv.setTextColor(tc)
        }
    }
}
