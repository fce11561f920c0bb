package com.prilelia.android.foundation;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed build of the app.
 */
public class AppBuildInfo {

	/** The version code of the installed app, 0 if the package manager does not know it. */
	public static int getBuildNumber(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
