/*
 * Bean whose only content is one GraphAttachmentItem, stored and returned by reference.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

@Keep
public final class GraphCreateUploadSession {

	private GraphAttachmentItem attachmentItem;

	public final GraphAttachmentItem getAttachmentItem() {
		return this.attachmentItem;
	}

	public final void setAttachmentItem(GraphAttachmentItem value) {
		this.attachmentItem = value;
	}
}
