/*
 * Sets a status bar colour after adjusting the window flags the colour depends on.
 */
package com.prilelia.android.foundation;

import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar colouring.
 */
public class WindowHelper {

	/** Colours the status bar; the window draws the bar background itself, not translucent. */
	public static void setStatusBarColor(Window window, int color) {
		// The colour shows only while the window draws the bar background and the bar is not
		// translucent, so both flag changes come first.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(color);
	}
}
