/*
 * Static fields through which the sign-in activity hands freshly exchanged tokens to its
 * subclass's fetchUserEmail.
 */
package com.prilelia.android.controller.tasks;

import java.util.Date;

/**
 * The tokens of the Microsoft sign-in in progress (OAuth2LoginExchangeBrowserActivity): its
 * subclass reads the access token to ask Graph for the user's address.
 */
public final class OAuthTokenStore {

	public static String accessToken;

	public static String refreshToken;

	public static Date expiresOn;

	private OAuthTokenStore() {
	}
}
