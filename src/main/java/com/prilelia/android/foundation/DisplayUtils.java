package com.prilelia.android.foundation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

/**
 * Screen density and intent checks for the views.
 */
public class DisplayUtils {

	/** Text colour of hint rows. */
	public static final int hintColor = Color.GRAY;

	/** The screen's logical density (1 at 160 dpi). */
	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/** True when some activity can handle the intent. */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		return intent.resolveActivity(context.getPackageManager()) != null;
	}
}
