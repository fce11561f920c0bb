/*
 * GraphEvent variant that also carries a removal marker, bound by Jackson from the JSON property
 * "@removed".
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

import org.codehaus.jackson.annotate.JsonProperty;

@Keep
public final class DeltaGraphEvent extends GraphEvent {

	@JsonProperty("@removed")
	private GraphRemoved removed;

	public final GraphRemoved getRemoved() {
		return this.removed;
	}

	public final void setRemoved(GraphRemoved value) {
		this.removed = value;
	}
}
