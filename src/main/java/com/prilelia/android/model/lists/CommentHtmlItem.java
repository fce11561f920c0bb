/*
 * Behaves like CommentItem and passes every argument on to it. The CharSequence it receives can
 * carry spans, and getComment returns it as given.
 */
package com.prilelia.android.model.lists;

import android.app.Activity;

import com.prilelia.android.model.Event;
import com.prilelia.android.persistency.CalendarData;

/** The event's comment with its formatting (links, bold, lists). */
public class CommentHtmlItem extends CommentItem {
    public CommentHtmlItem(CharSequence comment, Activity activity, Event event, CalendarData calendarData, String origComment) {
        super(comment, activity, event, calendarData, origComment);
    }
}
