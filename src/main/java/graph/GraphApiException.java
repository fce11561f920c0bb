/*
 * Wraps a GraphAPIError: its toString() becomes the message, and getError returns the object
 * itself.
 */
package graph;

import com.prilelia.common.exchange.GraphAPIError;

import java.io.IOException;

/**
 * An error object that Microsoft Graph returned in place of the created or updated item. An
 * IOException, so the task upload's per-task catch keeps the task for the next sync.
 */
public class GraphApiException extends IOException {

	private final GraphAPIError error;

	public GraphApiException(GraphAPIError error) {
		// The error must be non-null, because toString() is called on it here.
		super(error.toString());
		this.error = error;
	}

	public GraphAPIError getError() {
		return error;
	}
}
