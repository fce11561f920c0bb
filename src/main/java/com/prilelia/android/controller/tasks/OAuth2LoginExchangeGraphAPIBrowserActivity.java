/*
 * Supplies the Graph scopes for the inherited browser login flow and, after login, looks up the
 * user's address. fetchUserEmail sends a blocking GET to the Graph "me" endpoint with the stored
 * access token, reads userPrincipalName from the JSON reply, and returns an empty string instead
 * of null on any failure.
 */
package com.prilelia.android.controller.tasks;

import com.prilelia.android.foundation.DebugLog;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public final class OAuth2LoginExchangeGraphAPIBrowserActivity extends OAuth2LoginExchangeBrowserActivity {

	@Override
	protected String getScopes() {
		return "offline_access User.read Tasks.ReadWrite";
	}

	@Override
	protected String fetchUserEmail() {
		String email = null;
		try {
			// The token is read from OAuthTokenStore at call time, so this must run after the
			// login flow has stored it; execute blocks the calling thread.
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder().
					url("https://graph.microsoft.com/v1.0/me").
					addHeader("Authorization", "Bearer " + OAuthTokenStore.accessToken).build();
			Response response = client.newCall(request).execute();
			ObjectMapper reader = new ObjectMapper();
			ResponseBody body = response.body();
			String contents = body != null ? body.string() : null;
			JsonNode node = reader.readTree(contents == null ? "" : contents);
			// If the field is absent, get returns null, and the resulting exception is caught
			// below, so the method returns "".
			email = node.get("userPrincipalName").getTextValue();
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logException(e);
		}
		return email != null ? email : "";
	}
	
}
