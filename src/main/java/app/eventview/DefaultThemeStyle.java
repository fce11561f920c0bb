package app.eventview;

import android.graphics.Color;

import com.prilelia.android.persistency.Preferences;

public class DefaultThemeStyle extends EventDetailBuilder {
    @Override
    public int getDefaultPadding() {
        // Returns a colour, not a size: the dark-theme background, otherwise black.
        return Preferences.isDarkTheme() ? Preferences.darkBackground : Color.BLACK;
    }
}
