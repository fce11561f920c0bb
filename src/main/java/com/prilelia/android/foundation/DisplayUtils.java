/*
 * Helpers for screens. Density turns dp into pixels, the intent check runs before an intent is
 * started, and applyTheme picks the light or dark style whose background colour the bar setups
 * then read.
 */
package com.prilelia.android.foundation;

import com.prilelia.androidtrial.R;
import com.prilelia.android.persistency.Preferences;
import androidx.appcompat.app.AppCompatActivity;
import android.content.res.TypedArray;
import android.app.Activity;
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
		// Multiply dp values by this to get pixels: 40 dp at density 2 gives 80 px.
		return context.getResources().getDisplayMetrics().density;
	}

	/** True when some activity can handle the intent. */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		return intent.resolveActivity(context.getPackageManager()) != null;
	}

	/** Gives the activity the app's theme, light or dark (setting "darktheme"). */
	public static void applyTheme(Activity activity) {
		// A theme set on an activity applies only to views inflated afterwards, so this call goes
		// before setContentView.
		activity.setTheme(Preferences.isDarkTheme() ? R.style.PrileLiaThemeDark : R.style.PrileLiaTheme);
	}

	public static void applyAppCompatTheme(AppCompatActivity activity) {
		applyTheme(activity);
	}

	/** The status bar takes the theme's background colour. */
	public static void setupStatusBar(Activity activity) {
		// Reads the activity's current theme, so this runs after applyTheme to pick up the dark
		// background.
		WindowHelper.setStatusBarColor(activity.getWindow(), themeBackground(activity));
	}

	/** The navigation bar takes the theme's background colour. */
	public static void setupNavigationBar(AppCompatActivity activity) {
		activity.getWindow().setNavigationBarColor(themeBackground(activity));
	}

	private static int themeBackground(Activity activity) {
		TypedArray a = activity.obtainStyledAttributes(new int[]{R.attr.backgroundwhite});
		// White is the fallback when the theme lacks the attribute. recycle hands the array back
		// for reuse.
		int color = a.getColor(0, Color.WHITE);
		a.recycle();
		return color;
	}
}
