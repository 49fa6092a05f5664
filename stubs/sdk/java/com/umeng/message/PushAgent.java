/*
 * Stand-in for the Umeng push SDK (no registry serves it). It reaches no push server. It keeps, for
 * this process: whether push is enabled, the device's registration id (made on the first enable()),
 * the aliases added per type, and the handlers and callbacks the app sets.
 * enable()/disable() call the register/unregister callback on the main looper.
 * deliverCustomMessage(String) stands for the push server's side: it sends a custom (pass-through)
 * message to this device, which reaches the app's UmengMessageHandler.dealWithCustomMessage on the main
 * looper, only while push is enabled (as the server delivers only to enabled devices).
 * tapNotification(String) stands for the user tapping a notification: it reaches the app's
 * UmengNotificationClickHandler.dealWithCustomAction on the main looper.
 */
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.message.entity.UMessage;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PushAgent {
	private static PushAgent instance;

	private Context context;
	private boolean enabled;
	private String registrationId = "";
	private final Map<String, Set<String>> aliases = new HashMap<String, Set<String>>();
	private UmengMessageHandler messageHandler = new UmengMessageHandler();
	private UmengNotificationClickHandler notificationClickHandler;
	private IUmengRegisterCallback registerCallback;
	private IUmengUnregisterCallback unregisterCallback;

	private PushAgent() {
	}

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		instance.context = context.getApplicationContext();
		return instance;
	}

	/** No-op: the stand-in writes no SDK log. */
	public void setDebugMode(boolean debugMode) {
	}

	/** No-op: the stand-in shows no notifications to mute. */
	public void setMuteDurationSeconds(int seconds) {
	}

	/** No-op: the stand-in shows no notifications to merge. */
	public void setMergeNotificaiton(boolean merge) {
	}

	public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
		this.notificationClickHandler = handler;
	}

	public void setMessageHandler(UmengMessageHandler handler) {
		this.messageHandler = handler;
	}

	public void setRegisterCallback(IUmengRegisterCallback callback) {
		this.registerCallback = callback;
	}

	public void setUnregisterCallback(IUmengUnregisterCallback callback) {
		this.unregisterCallback = callback;
	}

	public synchronized boolean isEnabled() {
		return enabled;
	}

	public void enable() {
		final String id;
		synchronized (this) {
			enabled = true;
			if (registrationId.length() == 0) {
				registrationId = UUID.randomUUID().toString().replace("-", "");
			}
			id = registrationId;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (registerCallback != null) {
					registerCallback.onRegistered(id);
				}
			}
		});
	}

	public void disable() {
		final String id;
		synchronized (this) {
			enabled = false;
			id = registrationId;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (unregisterCallback != null) {
					unregisterCallback.onUnregistered(id);
				}
			}
		});
	}

	public synchronized boolean addAlias(String alias, String type) {
		Set<String> set = aliases.get(type);
		if (set == null) {
			set = new LinkedHashSet<String>();
			aliases.put(type, set);
		}
		return set.add(alias);
	}

	public synchronized boolean removeAlias(String alias, String type) {
		Set<String> set = aliases.get(type);
		return set != null && set.remove(alias);
	}

	/**
	 * Stand-in only: the aliases this device has under that type now.
	 */
	public synchronized Set<String> getAliases(String type) {
		Set<String> set = aliases.get(type);
		return set != null ? new LinkedHashSet<String>(set) : new LinkedHashSet<String>();
	}

	/**
	 * Stand-in only, the push server's side: sends a custom (pass-through) message with this text to
	 * the device. While push is enabled it is handed to the message handler's dealWithCustomMessage on
	 * the main looper and true is returned; while disabled nothing is delivered and false is returned.
	 */
	public boolean deliverCustomMessage(String custom) {
		if (!isEnabled()) {
			return false;
		}
		final UMessage msg = new UMessage();
		msg.custom = custom;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				messageHandler.dealWithCustomMessage(context, msg);
			}
		});
		return true;
	}

	/**
	 * Stand-in only, the device's side: the user taps a push notification whose custom action is this text. The
	 * app's UmengNotificationClickHandler.dealWithCustomAction gets it on the main looper; false when none is set.
	 */
	public boolean tapNotification(String custom) {
		final UmengNotificationClickHandler handler = notificationClickHandler;
		if (handler == null) {
			return false;
		}
		final UMessage msg = new UMessage();
		msg.custom = custom;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				handler.dealWithCustomAction(context, msg);
			}
		});
		return true;
	}

	synchronized String registrationId() {
		return registrationId;
	}
}
