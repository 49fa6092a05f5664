/*
 * Stand-in for the Umeng push SDK: handles messages that reach the device (on the main looper). The
 * default handling does nothing: the stand-in posts no system notification.
 */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

	public void dealWithCustomMessage(Context context, UMessage msg) {
	}

	public void dealWithNotificationMessage(Context context, UMessage msg) {
	}
}
