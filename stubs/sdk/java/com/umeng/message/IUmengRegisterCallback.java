/*
 * Stand-in for the Umeng push SDK: told the registration id after PushAgent.enable().
 */
package com.umeng.message;

public interface IUmengRegisterCallback {
	void onRegistered(String registrationId);
}
