/*
 * Reads the active network from ConnectivityManager to tell whether the device is online and
 * whether that network is mobile or Wi-Fi. Each call queries the system service again.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
	/**
	 * A network that is still connecting counts as connected. With no active network the result is
	 * false.
	 */
	public static boolean isInternetConnected(Context context) {
		boolean connected = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNW = cm.getActiveNetworkInfo();
		if (activeNW != null) {
			connected = activeNW.isConnectedOrConnecting();
		}
		return connected;
	}

	public static boolean isMobileNetwork(Context context) {
		// With no active network the result is -1, so both checks return false.
		return getActiveNetworkType(context) == ConnectivityManager.TYPE_MOBILE;
	}
	
	public static boolean isWifiNetwork(Context context) {
		return getActiveNetworkType(context) == ConnectivityManager.TYPE_WIFI;
	}	
	/**
	 * The result is one of the ConnectivityManager TYPE_ constants, which the two checks above
	 * compare directly.
	 */
	public static int getActiveNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNW = cm.getActiveNetworkInfo();
		// -1 when there is no active network
		return activeNW != null ? activeNW.getType() : -1;
	}
}
