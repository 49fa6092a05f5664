/*
 * Stand-in for the Umeng share SDK's log helper: writes to android.util.Log.
 */
package com.umeng.socialize.utils;

public class Log {

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Exception e) {
		android.util.Log.e(tag, msg, e);
	}
}
