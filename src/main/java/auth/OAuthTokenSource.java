/*
 * Three methods: read the access token through a ContentResolver, renew it (which may fail with
 * IOException), and read the token type.
 */
package auth;

import android.content.ContentResolver;

import java.io.IOException;

/**
 * Something that holds an OAuth 2 access token and can renew it.
 */
public interface OAuthTokenSource {
	String getOauth2accesstoken(ContentResolver contentResolver);

	void authenticateOAuth2(ContentResolver contentResolver, boolean authFromLogo) throws IOException;

	String getOauth2tokentype();
}
