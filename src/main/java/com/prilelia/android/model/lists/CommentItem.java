/*
 * Keeps an event's comment in two forms: as plain text for the row and as the original
 * CharSequence for styled display.
 */
package com.prilelia.android.model.lists;

import android.app.Activity;

import com.prilelia.android.model.Event;
import com.prilelia.android.persistency.CalendarData;

/** The event's comment. */
public class CommentItem extends DetailItem {

    private final CharSequence comment;

    public CommentItem(CharSequence comment, Activity activity, Event event, CalendarData calendarData, String origComment) {
        // The comment must not be null, because toString is called on it. The plain copy becomes
        // the row's text, and the original is kept in comment.
        super(comment.toString());
        this.comment = comment;
    }

    public CharSequence getComment() {
        return comment;
    }
}
