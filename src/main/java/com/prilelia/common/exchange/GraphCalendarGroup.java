/*
 * Bean for a calendar group, holding its change key, class id, id and name. All four are plain
 * strings, stored and returned exactly as given.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

@Keep
public final class GraphCalendarGroup {

	private String changeKey;
	private String classId;
	private String id;
	private String name;


	public final String getChangeKey() {
		return this.changeKey;
	}

	public final String getClassId() {
		return this.classId;
	}

	public final String getId() {
		return this.id;
	}

	public final String getName() {
		return this.name;
	}

	public final void setChangeKey(String value) {
		this.changeKey = value;
	}

	public final void setClassId(String value) {
		this.classId = value;
	}

	public final void setId(String value) {
		this.id = value;
	}

	public final void setName(String value) {
		this.name = value;
	}
}
