/*
 * Bean for an attachment's metadata: content type, id, inline flag, last-modified time, name and
 * size. It is read and written only through its accessors, which do no checks or conversion.
 * Unlike the other beans shown, the class is not final.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

@Keep
public class GraphAttachment {

	private String contentType;
	private String id;
	private Boolean isInline;
	/**
	 * Kept as the raw string, with no date parsing here.
	 */
	private String lastModifiedDateTime;
	private String name;
	/**
	 * Boxed, so an unset size stays null instead of 0.
	 */
	private Integer size;

 	public final String getContentType() {
		return this.contentType;
	}

	public final String getId() {
		return this.id;
	}

	public final String getLastModifiedDateTime() {
		return this.lastModifiedDateTime;
	}

	public final String getName() {
		return this.name;
	}

	public final Integer getSize() {
		return this.size;
	}

	public final Boolean isInline() {
		return this.isInline;
	}

	public final void setContentType(String value) {
		this.contentType = value;
	}

	public final void setId(String value) {
		this.id = value;
	}

	public final void setInline(Boolean value) {
		this.isInline = value;
	}

	public final void setLastModifiedDateTime(String value) {
		this.lastModifiedDateTime = value;
	}

	public final void setName(String value) {
		this.name = value;
	}

	public final void setSize(Integer value) {
		this.size = value;
	}

}
