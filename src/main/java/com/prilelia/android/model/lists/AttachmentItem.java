/*
 * One detail row per attachment, labelled by its title or else by its file URL, whose intent views
 * that URL.
 */
package com.prilelia.android.model.lists;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.prilelia.android.model.Attachment;

/** A file attached to the event; a click opens it. */
public class AttachmentItem extends DetailItem {

    protected final Attachment attachment;

    public AttachmentItem(Attachment attachment) {
        // A null title falls back to the file URL.
        super(attachment.title != null ? attachment.title : attachment.fileUrl);
        this.attachment = attachment;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    @Override
    public Intent getIntent(Context context) {
        // ACTION_VIEW lets the system pick an app that can show the URI.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(attachment.fileUrl));
    }
}
