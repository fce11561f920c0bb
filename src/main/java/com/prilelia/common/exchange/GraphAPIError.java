/*
 * Jackson-bound holder for an error reported by the Graph service: code, message, date and two
 * request ids, plus a nested innerError of the same type, so errors can form a chain. toString
 * prints every field and recurses into the inner error.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

import org.codehaus.jackson.annotate.JsonProperty;

@Keep
public final class GraphAPIError {

	private String code;
	private String message;
	private String date;
	/**
	 * JSON names with hyphens cannot be Java identifiers, so they are mapped onto camel-case
	 * fields.
	 */
	@JsonProperty("request-id")
	private String requestId;
	@JsonProperty("client-request-id")
	private String clientRequestId;
	/**
	 * Same type as the outer error, so the depth of the chain follows the received data.
	 */
	private GraphAPIError innerError;

	public final String getClientRequestId() {
		return this.clientRequestId;
	}

	public final String getCode() {
		return this.code;
	}

	public final String getDate() {
		return this.date;
	}

	public final GraphAPIError getInnerError() {
		return this.innerError;
	}

	public final String getMessage() {
		return this.message;
	}

	public final String getRequestId() {
		return this.requestId;
	}

	public final void setClientRequestId(String value) {
		this.clientRequestId = value;
	}

	public final void setCode(String value) {
		this.code = value;
	}

	public final void setDate(String value) {
		this.date = value;
	}

	public final void setInnerError(GraphAPIError value) {
		this.innerError = value;
	}

	public final void setMessage(String value) {
		this.message = value;
	}

	public final void setRequestId(String value) {
		this.requestId = value;
	}

	@Override
	public String toString() {
		// String concatenation prints null fields as "null" and renders innerError through its own
		// toString.
		return "GraphAPIError(code=" + this.code + ", message=" + this.message + ", date=" + this.date + ", requestId=" + this.requestId + ", clientRequestId=" + this.clientRequestId + ", innerError=" + this.innerError + ")";
	}
}
