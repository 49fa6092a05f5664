/*
 * Stand-in for the Umeng update SDK (no registry serves it). There is no update server, so an update
 * check always answers "no update" (the SDK's status 1, UpdateStatus.No, with no UpdateResponse) to
 * the listener, on the main looper. The update dialog is therefore never needed: showUpdateDialog does
 * nothing.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
	private static final int STATUS_NO_UPDATE = 1;

	private static UmengUpdateListener updateListener;

	/** No-op: no download ever happens. */
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	/** No-op: no dialog is shown, so no button is ever reported. */
	public static void setDialogListener(UmengDialogButtonListener listener) {
	}

	/** No-op: there is never an update to show. */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
	}

	public static void update(Context context) {
		final UmengUpdateListener listener = updateListener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onUpdateReturned(STATUS_NO_UPDATE, null);
				}
			}
		});
	}
}
