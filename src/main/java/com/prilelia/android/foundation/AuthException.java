/*
 * An IOException subclass, so code catching IOException also catches it. The account form puts the
 * username in the message.
 */
package com.prilelia.android.foundation;

import com.prilelia.android.model.TasksAccount;

import java.io.IOException;

/**
 * The server refused the account's credentials (HTTP 401 or 403).
 */
public class AuthException extends IOException {
	public AuthException() {
	}

	public AuthException(TasksAccount account) {
		super("Authentication failed: " + account.getUsername());
	}
}
