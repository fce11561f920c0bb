/*
 * A row whose text is the note's title.
 */
package com.prilelia.android.model.lists;

import android.app.Activity;

import com.prilelia.android.model.Note;

/** A note linked to the event. */
public class NoteItem extends DetailItem {
    public NoteItem(Note note, Object listener, Activity activity) {
        super(note.getTitle());
    }
}
