/*
 * Reads the transports of the currently active network from ConnectivityManager.
 */
package com.prilelia.android.foundation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * Network state for the "sync only on Wi-Fi" setting.
 */
public class NetworkUtils {

	/** True when the active network goes over Wi-Fi. */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
		// No active network leaves no capabilities, which counts as not on Wi-Fi. A network with
		// several transports counts when Wi-Fi is one of them.
		return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
	}
}
