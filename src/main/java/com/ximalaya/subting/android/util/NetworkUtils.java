/*
 * Reads the active network from ConnectivityManager to tell whether one is connected and of which
 * type.
 */
package com.ximalaya.subting.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvaliable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/** 当前网络类型，无网络时为 -1 **/
	public static int getNetType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// -1 when there is no active network; otherwise a ConnectivityManager TYPE_ value, such as
		// 0 for mobile.
		return info == null ? -1 : info.getType();
	}
}
