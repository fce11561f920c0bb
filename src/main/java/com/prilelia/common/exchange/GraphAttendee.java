/*
 * Bean for one meeting attendee, combining an email address, a response status, a type string and
 * a proposed new time slot. The nested values are other exchange types, held by reference.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

@Keep
public final class GraphAttendee {

	private GraphEmailAddress emailAddress;
	private GraphResponseStatus status;
	private String type;
	/**
	 * Stays null unless set.
	 */
	private GraphTimeSlot proposedNewTime;


	public final GraphEmailAddress getEmailAddress() {
		return this.emailAddress;
	}

	public final GraphResponseStatus getStatus() {
		return this.status;
	}

	public final String getType() {
		return this.type;
	}

	public final GraphTimeSlot getProposedNewTime() {
		return this.proposedNewTime;
	}

	public final void setEmailAddress(GraphEmailAddress value) {
		this.emailAddress = value;
	}

	public final void setStatus(GraphResponseStatus value) {
		this.status = value;
	}

	public final void setType(String value) {
		this.type = value;
	}

	public final void setProposedNewTime(GraphTimeSlot value) {
		this.proposedNewTime = value;
	}
}
