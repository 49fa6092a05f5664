/*
 * Callback that does nothing with results. Callers still get the default progress dialog, the
 * error toasts and the clearing of user info on 403 from ApiCallback.
 */
package com.priderel.app.common.api;

import android.content.Context;

public class EmptyApiCallback extends ApiCallback {

	/**
	 * EmptyApiCallback Constructor.
	 *
	 * @param context
	 *            the context
	 */
	public EmptyApiCallback(Context context) {
		super(context);
	}

	public EmptyApiCallback(Context context, boolean customProgress) {
		super(context, customProgress);
	}

	@Override
	public void handleSuccess(ApiResult result) {

	}

	@Override
	public void handleFailure(Exception error, String msg) {

	}

}
