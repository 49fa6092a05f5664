/*
 * Stand-in for the Umeng push SDK: handles a tap on a push notification with a custom action. The
 * stand-in posts no notifications, so nothing calls it; PushAgent keeps it as set.
 */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {

	public void dealWithCustomAction(Context context, UMessage msg) {
	}
}
