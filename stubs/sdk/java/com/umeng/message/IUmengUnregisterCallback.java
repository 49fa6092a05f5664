/*
 * Stand-in for the Umeng push SDK: told the registration id after PushAgent.disable().
 */
package com.umeng.message;

public interface IUmengUnregisterCallback {
	void onUnregistered(String registrationId);
}
