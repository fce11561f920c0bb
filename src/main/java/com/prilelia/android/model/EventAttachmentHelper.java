/*
 * Reads and strips the "[key:value]" items embedded in note text, and picks the colour an event is
 * drawn in. parseNote finds the item of one key and returns the note without it. getEventColor
 * chooses between the provider's original calendar colour, the calendar's current colour and a
 * default.
 */
package com.prilelia.android.model;

import android.graphics.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The items the app embeds in notes as "[key:value]" (e.g. "[rr:2;W;0]" for a task's recurrence). */
public class EventAttachmentHelper {

    /** A note without its parent item, and that item's value (null when the note has none). */
    public static class ParsedNote {
        public String parentId;
        public String note;
    }

    private static Pattern item(String key) {
        // The key is quoted, so any regex characters in it match literally. The value runs to the
        // first "]", and the newline before an item is removed with it so no empty line is left
        // behind.
        return Pattern.compile("\\n?\\[" + Pattern.quote(key) + ":([^\\]]*)\\]");
    }

    public static ParsedNote parseNote(String key, String note) {
        ParsedNote parsed = new ParsedNote();
        parsed.note = note;
        if (note != null) {
            Matcher m = item(key).matcher(note);
            // Only the first item's value is kept, but removeMarker drops every item of the key:
            // parseNote("rr", "Buy\n[rr:2;W;0]") gives parentId "2;W;0" and note "Buy".
            if (m.find()) {
                parsed.parentId = m.group(1);
                parsed.note = removeMarker(key, note);
            }
        }
        return parsed;
    }

    /** The note without its items of key; null stays null. */
    public static String removeMarker(String key, String note) {
        return note == null ? null : item(key).matcher(note).replaceAll("");
    }

    /**
     * Called by the Exchange download once an event holds its server fields and attachments. The
     * app keeps nothing else of an event's attachments (no flag or embedded item), so there is
     * nothing to bring up to date.
     */
    public static void updateEvent(Event event, android.content.Context context, com.prilelia.android.persistency.CalendarData calendarData) {
    }

    /** Colour of events whose calendar is unknown. */
    public static int getDefaultColor() {
        return Color.rgb(66, 133, 244);
    }

    /**
     * The colour an event is drawn in: its calendar's, or with proprietaryColors the colour its
     * provider gave the calendar when there is one; without a calendar the default.
     */
    public static int getEventColor(Event event, boolean proprietaryColors, Calendar calendar, int defaultColor) {
        if (calendar == null) {
            return defaultColor;
        }
        // The OR of the three channels is zero only when all of them are zero, so a black original
        // colour counts as none and the current colour is used.
        if (proprietaryColors && (calendar.getOrigColorR() | calendar.getOrigColorG() | calendar.getOrigColorB()) != 0) {
            return Color.rgb(calendar.getOrigColorR(), calendar.getOrigColorG(), calendar.getOrigColorB());
        }
        return calendar.getColorInt();
    }
}
