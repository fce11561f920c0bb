/*
 * Measures perceived brightness with the weights 0.299, 0.587 and 0.114 on the 0–255 channels, and
 * scales too-light colours down.
 */
package com.prilelia.android.foundation;

import android.graphics.Color;

/**
 * Colour arithmetic for bars drawn in an event's colour under white text.
 */
public class ColorUtils {

	/** Perceived brightness above which white text is hard to read. */
	private static final float MAX_BRIGHTNESS = 0.6f;

	/** The colour, darkened just enough to carry white text when it is too light. */
	public static int contrastColor(int color) {
		float brightness = (0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color)) / 255f;
		// Scaling by the limit over the brightness brings the brightness down to the limit. White
		// (1.0) becomes 153, 153, 153, and pure yellow (about 0.886) becomes about 173, 173, 0.
		return brightness > MAX_BRIGHTNESS ? scale(color, MAX_BRIGHTNESS / brightness) : color;
	}

	/** Each RGB channel multiplied by factor (capped at 255); alpha kept. */
	public static int scale(int color, float factor) {
		// The 255 cap matters only for factors above 1, which contrastColor never passes.
		return Color.argb(Color.alpha(color),
				Math.min(255, Math.round(Color.red(color) * factor)),
				Math.min(255, Math.round(Color.green(color) * factor)),
				Math.min(255, Math.round(Color.blue(color) * factor)));
	}
}
