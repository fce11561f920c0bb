/*
 * Bean for a checklist item: its creation time string, display name, id, checked flag and an
 * error. isChecked is public and has no accessor, so it is read and written directly.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

@Keep
public final class GraphCheckListItem {

	private String createdDateTime;
	private String displayName;
	private String id;
	public Boolean isChecked;
	/**
	 * Stays null unless set.
	 */
	private GraphAPIError error;

	public final String getCreatedDateTime() {
		return this.createdDateTime;
	}

	public final String getDisplayName() {
		return this.displayName;
	}

	public final GraphAPIError getError() {
		return this.error;
	}

	public final String getId() {
		return this.id;
	}

	public final void setCreatedDateTime(String value) {
		this.createdDateTime = value;
	}

	public final void setDisplayName(String value) {
		this.displayName = value;
	}

	public final void setError(GraphAPIError value) {
		this.error = value;
	}

	public final void setId(String value) {
		this.id = value;
	}
}
