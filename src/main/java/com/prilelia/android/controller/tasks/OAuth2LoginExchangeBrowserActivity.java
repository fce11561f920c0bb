/*
 * Runs an OAuth2 authorization-code sign-in inside a WebView and turns its result into a saved
 * tasks account. onCreate loads the authorize page with the client id, the scopes from getScopes()
 * and the redirect address. The WebViewClient waits for the redirect, then either passes the code
 * to signIn on a new thread or reports the error through failed. signIn exchanges the code for
 * tokens and puts them in OAuthTokenStore before calling fetchUserEmail, which reads them from
 * there. It then saves the account and finishes the activity on the UI thread.
 */
package com.prilelia.android.controller.tasks;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.prilelia.android.controller.BackgroundSync;
import com.prilelia.android.foundation.DebugLog;
import com.prilelia.android.model.TasksAccount;
import com.prilelia.androidtrial.R;

import java.io.IOException;
import java.util.Date;

import tasks.OAuthHelper;

/**
 * Signs a Microsoft To Do (Office 365, Graph) tasks account in. The Microsoft identity platform's
 * authorize page for getScopes() opens in a WebView; the authorization code of its redirect is
 * exchanged at the token endpoint for the access and refresh tokens (kept in OAuthTokenStore),
 * fetchUserEmail() reads the user's address off the main thread, and the account is stored
 * through the app's TasksController. A refused or failed sign-in adds nothing and shows the error.
 */
public abstract class OAuth2LoginExchangeBrowserActivity extends Activity {

	public static final String AUTHORIZE_URI = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize";

	/** The redirect the token request names (OAuthHelper.fetchToken). */
	private static final String REDIRECT_URI = "http://localhost";

	protected abstract String getScopes();

	/** The signed-in user's address, read with OAuthTokenStore.accessToken; called off the main thread. */
	protected abstract String fetchUserEmail();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any address outside the redirect is loaded normally (false), so the sign-in
				// pages can navigate freely; only the redirect is intercepted.
				if (!url.startsWith(REDIRECT_URI)) {
					return false;
				}
				Uri redirect = Uri.parse(url);
				String code = redirect.getQueryParameter("code");
				if (code != null) {
					// The token exchange and fetchUserEmail do network work, so they run on a
					// fresh thread; signIn posts back with runOnUiThread.
					new Thread(() -> signIn(code)).start();
				} else {
					String description = redirect.getQueryParameter("error_description");
					// The readable error_description is preferred for the toast; without it the
					// short error code is shown.
					failed(description != null ? description : redirect.getQueryParameter("error"));
				}
				// Returning true keeps the WebView from loading the redirect address itself.
				return true;
			}
		});
		setContentView(webView);
		// response_mode=query puts the code in the query string, where getQueryParameter finds it.
		// The scope list is encoded because it may hold spaces.
		webView.loadUrl(AUTHORIZE_URI + "?client_id=" + OAuthHelper.MICROSOFT_CLIENT_ID + "&response_type=code&response_mode=query"
				+ "&redirect_uri=" + Uri.encode(REDIRECT_URI) + "&scope=" + Uri.encode(getScopes()));
	}

	private void signIn(String code) {
		try {
			OAuthHelper.TokenResponse token = OAuthHelper.fetchToken(code, null, OAuthHelper.MICROSOFT_CLIENT_ID, null, OAuthHelper.MICROSOFT_TOKEN_URI);
			// A missing response becomes an IOException, so it takes the same failure path as a
			// network error.
			if (token == null) {
				throw new IOException("no access token for the code");
			}
			// These must be set before fetchUserEmail below, which reads the access token from the
			// store.
			OAuthTokenStore.accessToken = token.accessToken;
			OAuthTokenStore.refreshToken = token.refreshToken;
			// expiresIn counts seconds: 3600 gives now plus 3,600,000 ms, and the long factor
			// keeps the product from overflowing int.
			OAuthTokenStore.expiresOn = new Date(System.currentTimeMillis() + token.expiresIn * 1000L);
			TasksAccount account = new TasksAccount();
			account.setAccountType(TasksAccount.AccountType.OFFICE365_GRAPH_API);
			account.setUsername(fetchUserEmail());
			account.setOauth2accesstoken(OAuthTokenStore.accessToken, getContentResolver());
			account.setOauth2refreshtoken(OAuthTokenStore.refreshToken, getContentResolver());
			account.setOauth2expireson(OAuthTokenStore.expiresOn);
			BackgroundSync.getCalendarData(this).getTasksController().saveAccount(account);
			// signIn runs off the main thread, so finishing and the toast are posted to the UI
			// thread.
			runOnUiThread(this::finish);
		} catch (IOException e) {
			DebugLog.logException(e);
			runOnUiThread(() -> failed(e.getMessage()));
		}
	}

	/**
	 * Reached only on the UI thread, from the WebView callback or through runOnUiThread, so the
	 * Toast is shown from the main thread.
	 */
	private void failed(String error) {
		Toast.makeText(this, getString(R.string.signinfailed, error), Toast.LENGTH_LONG).show();
		finish();
	}
}
