/*
 * Stand-in for the Baidu map SDK (no registry serves it). The stand-in map needs no set-up, so
 * initialize is a no-op and may be called any number of times.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context context) {
	}
}
