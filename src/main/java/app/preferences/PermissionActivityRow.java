/*
 * A button row that opens an activity only after runtime permissions are granted. A click asks
 * PermissionHelper to request the listed permissions with a fixed rationale string. Its callback
 * checks the permissions again, then either starts requestClass or shows a short toast.
 */
package app.preferences;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.prilelia.android.model.lists.ButtonRowItem;
import com.prilelia.androidtrial.R;
import app.permission.PermissionHelper;

public class PermissionActivityRow extends ButtonRowItem {
    private Class requestClass;

    public PermissionActivityRow(Integer settingId, String text, final Class requestClass, final Activity activity, final String... permissions) {
        super(new ButtonRowItem.ButtonEntry[]{
                new ButtonRowItem.ButtonEntry(text, view -> requestPermissionThenStart(activity, permissions, requestClass, view))});

        this.requestClass = requestClass;
        // A null settingId keeps the inherited id.
        if (settingId != null) {
            this.setSettingId(settingId);
        }
    }

    private static void startIfPermitted(Activity activity, String[] permissions, Class requestClass) {
        // Because of this re-check, the activity starts only when hasPermissions reports the
        // permissions as held.
        if (PermissionHelper.INSTANCE.hasPermissions(activity, permissions)) {
            Intent intent = new Intent(activity, requestClass);
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, "Missing permissions", Toast.LENGTH_SHORT).show();
        }
    }

    private static void requestPermissionThenStart(Activity activity, String[] permissions, Class requestClass, View view) {
        // The clicked view is not needed; only the activity, the permissions and the target class
        // reach the callback.
        PermissionHelper.INSTANCE.requestWithCallback(activity, R.string.permissionExternalStorageBackups,
                () -> startIfPermitted(activity, permissions, requestClass), permissions);
    }
}
