/*
 * Reports whether the device has a network connection, using the ConnectivityManager's active
 * network.
 */
package roman10.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class EnvUtils {
	/**
	 * True when the device has a connected network.
	 */
	public static boolean isOnline(Context pContext) {
		ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, which counts as offline.
		return info != null && info.isConnected();
	}
}
