/*
 * Stand-in for the Umeng analytics SDK (no registry serves it). Nothing is collected or sent: every
 * call is a no-op.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void setDebugMode(boolean debug) {
	}

	public static void updateOnlineConfig(Context context) {
	}
}
