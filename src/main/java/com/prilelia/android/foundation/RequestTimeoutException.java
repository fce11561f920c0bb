/*
 * An IOException subclass, so callers catching IOException handle timeouts too.
 */
package com.prilelia.android.foundation;

import java.io.IOException;

/**
 * A request got no answer in time.
 */
public class RequestTimeoutException extends IOException {
	public RequestTimeoutException(String message) {
		super(message);
	}
}
