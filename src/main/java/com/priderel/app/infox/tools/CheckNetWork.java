/*
 * Reports whether the system has an active network that is connected, showing nothing to the user.
 */
package com.priderel.app.infox.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络检测；不提示，由调用者自行提示。
 */
public class CheckNetWork {

	/** 当前有已连接的网络时为 true */
	@SuppressWarnings("deprecation")
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		// No active network gives null, which counts as offline.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
