/*
 * Picks the platform's device-default alert dialog style, light or dark, from the light-theme
 * preference on each call.
 */
package com.prilelia.android.model;

import com.prilelia.android.persistency.Preferences;

/** Themes that follow the light/dark setting. */
public class Themes {
    public static int dialogTheme() {
        return Preferences.isLightTheme() ? android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Dialog_Alert;
    }
}
