/*
 * An attachment row whose getIntent returns null, so DetailItem.onEntryClick starts nothing when
 * it is clicked.
 */
package com.prilelia.android.model.lists;

import android.content.Context;
import android.content.Intent;

import com.prilelia.android.model.Attachment;

/** A file attached to an Exchange event (stored on the server, not at a URL). */
public class ExchangeAttachmentItem extends AttachmentItem {
    public ExchangeAttachmentItem(Attachment attachment, Context context) {
        super(attachment);
    }

    @Override
    public Intent getIntent(Context context) {
        return null;
    }
}
