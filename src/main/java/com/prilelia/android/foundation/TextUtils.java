/*
 * Builds display text for settings rows: a grey-spanned copy for disabled entries and a
 * comma-joined string.
 */
package com.prilelia.android.foundation;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.List;

/** Text helpers of the settings rows. */
public class TextUtils {

    /** The text in the hint colour, as disabled entries show. */
    public static CharSequence toDisabledText(String text) {
        SpannableString s = new SpannableString(text);
        // The span covers the whole text. EXCLUSIVE_EXCLUSIVE leaves text later inserted at either
        // end uncoloured.
        s.setSpan(new ForegroundColorSpan(Color.GRAY), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /** The items separated by ", ". */
    public static String join(List<String> items) {
        return android.text.TextUtils.join(", ", items);
    }
}
