/*
 * Builds a settings row with one button that opens another activity. A click creates an explicit
 * Intent for requestClass from the given activity and starts it.
 */
package app.preferences;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.prilelia.android.model.lists.ButtonRowItem;

public class ActivityLinkRow extends ButtonRowItem {
    private Class requestClass;

    public ActivityLinkRow(Integer settingId, String text, final Class requestClass, final Activity activity) {
        super(new ButtonRowItem.ButtonEntry[]{
            new ButtonRowItem.ButtonEntry(text, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, requestClass);
                    activity.startActivity(intent);
                }
            })});
        this.requestClass = requestClass;
        // A null settingId leaves the inherited setting id untouched instead of storing null.
        if (settingId != null) {
            this.setSettingId(settingId);
        }
    }

    /**
     * Shortcut for a row with no setting id.
     */
    public ActivityLinkRow(String text, final Class requestClass, final Activity activity) {
        this(null, text, requestClass, activity);
    }
}
