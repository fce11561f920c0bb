/*
 * A list row that promotes a separate calendar app. getView fills a count caption and a prompt
 * whose wording depends on whether that app is installed. getIntent either launches the installed
 * app or opens its store page through the market: URI scheme. Both methods make the same
 * installation check, so the text and the action match while that state stays the same.
 */
package app.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilelia.android.model.lists.DetailItem;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.androidtrial.R;

import java.text.NumberFormat;

public class TrialPromptRow extends DetailItem {
    @Override
    public View getView(int position, View oldView, ViewGroup parent, LayoutInflater inflater) {
		View retval = oldView;
		// Reuses oldView only when its root id matches this layout.
		if (oldView == null || oldView.getId() != R.id.holidayssubsettingsrow) {
			retval = inflater.inflate(R.layout.holidayssubsettingsrow, parent, false);
	    }
		// The fixed count is formatted with the device locale's digit grouping before the
		// localized label is appended.
		NumberFormat format = NumberFormat.getNumberInstance();
		TextView tv = (TextView) retval.findViewById(R.id.text1);
		tv.setText(format.format(560000) + " " + inflater.getContext().getString(R.string.calendars));
		TextView promptTv = (TextView) retval.findViewById(R.id.textviewbutton);

        promptTv.setText(CalendarData.isPubcalInstalled(inflater.getContext()) ?
                inflater.getContext().getString(R.string.clickdownloadcalendars) :
                inflater.getContext().getString(R.string.clickfreetrial));

        return retval;
    }

    @Override
    public Intent getIntent(Context context) {
        Intent intent;

        if (CalendarData.isPubcalInstalled(context)) {
            PackageManager manager = context.getPackageManager();
            intent = new Intent(manager.getLaunchIntentForPackage("com.prilelia.android.pubcal"));
        } else {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.prilelia.android.pubcal"));
        }

        return intent;
    }
}
