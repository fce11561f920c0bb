/*
 * Renderer variant whose only override reads default padding from the Preferences field.
 */
package app.eventview;

import com.prilelia.android.persistency.Preferences;

public class DefaultThemeStyle extends EventDetailBuilder {
    @Override
    public int getDefaultPadding() {
        return Preferences.defaultPadding;
    }
}
