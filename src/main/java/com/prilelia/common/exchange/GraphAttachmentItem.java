/*
 * Bean describing one attachment item: its attachment type, content id, content type, inline flag,
 * name and size. The values are held as strings or boxed types and are stored as given.
 * GraphCreateUploadSession wraps exactly one of these.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

@Keep
public final class GraphAttachmentItem {

	private String attachmentType;
	private String contentId;
	private String contentType;
	private Boolean isInline;
	private String name;
	private Integer size;

	public final String getAttachmentType() {
		return this.attachmentType;
	}

	public final String getContentId() {
		return this.contentId;
	}

	public final String getContentType() {
		return this.contentType;
	}

	public final String getName() {
		return this.name;
	}

	/**
	 * Boxed, so an unset size stays null instead of 0.
	 */
	public final Integer getSize() {
		return this.size;
	}

	public final Boolean isInline() {
		return this.isInline;
	}

	public final void setAttachmentType(String value) {
		this.attachmentType = value;
	}

	public final void setContentId(String value) {
		this.contentId = value;
	}

	public final void setContentType(String value) {
		this.contentType = value;
	}

	public final void setInline(Boolean value) {
		this.isInline = value;
	}

	public final void setName(String value) {
		this.name = value;
	}

	public final void setSize(Integer value) {
		this.size = value;
	}
}
