/*
 * Adapts the xUtils string callback into the app's handleSuccess and handleFailure hooks. Unless
 * customProgress is set, onStart shows a modal progress dialog, which success or failure later
 * dismisses. On failure, HTTP codes map to toasts, or to clearing the user info for 403, before
 * handleFailure runs with a fixed message. On success, a freshness header is recorded and the
 * response is wrapped in an ApiResult; an exception while wrapping or handling is routed to
 * handleFailure.
 */
package com.priderel.app.common.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.priderel.app.common.kit.AppKit;
import com.priderel.app.common.kit.ToastKit;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

public abstract class ApiCallback extends RequestCallBack<String> {
	protected static final String TAG = Api.TAG;

	protected Context mContext;
	/**
	 * Set only when customProgress is false, and only once onStart has run.
	 */
	ProgressDialog dialog;
	/**
	 * Stays null until a success whose response carries a Last-Modified, ETag or Date header.
	 */
	String lastModified;

	boolean customProgress;

	/**
	 * ApiCallback Constructor.
	 *
	 * @param context
	 *            the context
	 */
	public ApiCallback(Context context) {
		this.mContext = context;
		this.customProgress = false;
	}

	public abstract void handleSuccess(ApiResult result);

	public abstract void handleFailure(Exception error, String msg);

	/**
	 * ApiCallback Constructor.
	 *
	 * @param context
	 *            the context
	 * @param customProgress
	 *            true if the caller shows its own loading progress, false
	 *            to show the default progress dialog
	 */
	public ApiCallback(Context context, boolean customProgress) {
		this.mContext = context;
		this.customProgress = customProgress;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!customProgress) {
			// ProgressDialog needs a context that can host a window, so callers relying on the
			// default progress should pass an Activity.
			dialog = ProgressDialog.show(mContext, "正在请求网络数据", "请等候", true);
		}
	}

	@Override
	public void onFailure(HttpException error, String msg) {

		if (!customProgress && dialog != null) {
			dialog.dismiss();
		}
		if (error.getExceptionCode() == 403) {
			AppKit.cleanUserInfo(mContext);
		} else if (error.getExceptionCode() == 500) {
			if (mContext instanceof Activity) {
				ToastKit.showShort(mContext, "服务器繁忙，请稍后再试");
			} else {
				ToastKit.showShort(mContext, "服务器繁忙，请稍后再试");
			}
		} else if (error.getExceptionCode() == 401) {
			if (mContext instanceof Activity) {
				ToastKit.showShort(mContext, "请求失败");
			} else {
				ToastKit.showShort(mContext, "请求失败");
			}
		} else if (error.getExceptionCode() == 400) {
			if (mContext instanceof Activity) {
				ToastKit.showShort(mContext, "请求失败");
			} else {
				ToastKit.showShort(mContext, "请求失败");
			}
		} else if (error.getExceptionCode() == 504) {
			if (mContext instanceof Activity) {
				ToastKit.showShort(mContext, "服务器响应超时");
			} else {
				ToastKit.showShort(mContext, "服务器响应超时");
			}
		}
		// Subclasses receive this fixed message rather than the library's msg, which only goes to
		// the log.
		handleFailure(error, "网络请求失败");

		Log.e(TAG, "HTTP Code: " + error.getExceptionCode() + "  MSG: " + msg, error);
	}

	@Override
	public void onSuccess(ResponseInfo<String> responseInfo) {
		Log.d(TAG, "Result:" + responseInfo.result);
		// Last-Modified is preferred, then ETag, then Date; with none of them the value from an
		// earlier success is kept.
		if (responseInfo.getFirstHeader("Last-Modified") != null) {
			lastModified = responseInfo.getFirstHeader("Last-Modified").getValue();
		} else if (responseInfo.getFirstHeader("ETag") != null) {
			lastModified = responseInfo.getFirstHeader("ETag").getValue();
		} else if (responseInfo.getFirstHeader("Date") != null) {
			lastModified = responseInfo.getFirstHeader("Date").getValue();
		}
		// A failed dismiss is ignored so that result handling below still runs.
		if (!customProgress && dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {

			}
		}
		// Exceptions thrown by handleSuccess itself also land here, so handleFailure can run after
		// a partly completed handleSuccess.
		try {
			ApiResult result = new ApiResult(responseInfo);
			handleSuccess(result);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			handleFailure(e, "遇到火星文了!-_-");
		}
	}

	public String getLastModified() {
		return lastModified;
	}

}
