/*
 * A checked exception with no message, separate from the IOException-based AuthException.
 */
package com.prilelia.android.foundation;

/**
 * Signing in to a calendar or tasks server failed.
 */
public class AuthenticationException extends Exception {
	public AuthenticationException() {
	}
}
