package com.prilelia.android.foundation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.IOException;

import app.http.HttpClientFactory;

/**
 * Network state for the "sync only on Wi-Fi" setting, and plain downloads.
 */
public class NetworkUtils {

	/** True when the active network goes over Wi-Fi. */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
		return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
	}

	/** Downloads the text at url through the app's HTTP client (with its proxy settings). */
	public static String fetch(String url, String authorization) throws IOException {
		return HttpClientFactory.fetchString(url, authorization);
	}
}
