/*
 * An account whose auth type is neither value is not OAuth2 (Account.isOAuth2).
 */
package com.prilelia.android.model;

public enum AccountAuthType { GOOGLE_NEW_CLIENT_ID, MICROSOFT_GRAPH_API }
