/*
 * Stand-in for the Umeng analytics SDK. Nothing is sent, so there is nothing to encrypt: a no-op.
 */
package com.umeng.analytics;

public class AnalyticsConfig {

	public static void enableEncrypt(boolean enable) {
	}
}
