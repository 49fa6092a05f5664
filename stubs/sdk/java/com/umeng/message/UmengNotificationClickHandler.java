/*
 * Stand-in for the Umeng push SDK: handles a tap on a push notification with a custom action. The
 * stand-in posts no notifications; PushAgent.tapNotification stands for the user's tap on one.
 */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {

	public void dealWithCustomAction(Context context, UMessage msg) {
	}
}
