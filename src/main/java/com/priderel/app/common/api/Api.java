/*
 * Sends HTTP requests to two fixed base addresses, either asynchronously through an ApiCallback or
 * synchronously with parsed JSON as the return value. Both paths build a fresh HttpUtils with a
 * 10000 ms timeout and cache expiry. Both also run wrapParams, which adds signed headers built
 * from the stored user token, the cached location city code, a nonce, device details and the time,
 * then copies ApiParam entries into the body or the query string. The synchronous path reads the
 * whole body as UTF-8 and returns a JSONObject or JSONArray. It returns null for any other
 * outcome, after mapping HTTP errors to toasts or to clearing the user info.
 */
package com.priderel.app.common.api;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.priderel.app.common.kit.AppKit;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.common.kit.StrKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.tools.CheckNetWork;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Api {
	static final String TAG = "Api";

	public static void post(String apiUrl, ApiParam param, ApiCallback callback, Context context) {
		request(HttpMethod.POST, "http://api.service.example/" + apiUrl, param, callback, context);
	}

	public static void get(String apiUrl, ApiParam param, ApiCallback callback, Context context) {
		request(HttpMethod.GET, "http://api.service.example/" + apiUrl, param, callback, context);
	}

	public static void data(String apiUrl, ApiCallback callback, Context context) {
		request(HttpMethod.GET, "http://data.service.example/api/" + apiUrl, null, callback, context);
	}

	/**
	 * The caller picks T by assignment; the cast is unchecked, so assigning a JSONArray result to
	 * a JSONObject variable fails with ClassCastException at the call site.
	 */
	public static <T> T post(String apiUrl, ApiParam param, Context context) {
		return syncRequest(HttpMethod.POST, "http://api.service.example/" + apiUrl, param, context);
	}

	public static <T> T get(String apiUrl, ApiParam param, Context context) {
		return syncRequest(HttpMethod.GET, "http://api.service.example/" + apiUrl, param, context);
	}

	public static <T> T data(String apiUrl, Context context) {
		return syncRequest(HttpMethod.GET, "http://data.service.example/api/" + apiUrl, null, context);
	}

	/**
	 * Blocks the calling thread until the response is read. It returns null when the status is not
	 * 200, the body is empty or does not start with a brace or bracket, or any exception occurs.
	 */
	@SuppressWarnings("unchecked")
	static <T> T syncRequest(HttpMethod method, String apiUrl, ApiParam param, Context context) {
		CheckNetWork.isConnected(context);
		Log.d(TAG, "Url : " + apiUrl + " ; Method : " + method.name());

		HttpUtils _http = new HttpUtils(10000);
		_http.configCurrentHttpCacheExpiry(10000L);

		try {
			ResponseStream rs = _http.sendSync(method, apiUrl, wrapParams(method, param, context));
			int status = rs.getStatusCode();
			String resp = isToString(rs.getBaseStream(), "UTF-8");
			Log.d(TAG, "Result:" + status + " >> " + resp);
			// The trim comes after the emptiness check, so a whitespace-only body trims to "" and
			// falls through to null, while "  [1,2] " becomes a JSONArray.
			if (status == 200 && !TextUtils.isEmpty(resp)) {
				resp = resp.trim();
				if (resp.startsWith("{")) {
					return (T) new JSONObject(resp);
				} else if (resp.startsWith("[")) {
					return (T) new JSONArray(resp);
				}
			}
		} catch (HttpException e) {
			// A 403 clears the stored user info without a toast; codes other than the five listed
			// are only logged.
			if (e.getExceptionCode() == 403) {
				AppKit.cleanUserInfo(context);
			} else if (e.getExceptionCode() == 500) {
				if (context instanceof Activity) {
					ToastKit.showShort(context, "服务器繁忙，请稍后再试");
				} else {
					ToastKit.showShort(context, "服务器繁忙，请稍后再试");
				}
			} else if (e.getExceptionCode() == 401) {
				if (context instanceof Activity) {
					ToastKit.showShort(context, "请求失败");
				} else {
					ToastKit.showShort(context, "请求失败");
				}
			} else if (e.getExceptionCode() == 400) {
				if (context instanceof Activity) {
					ToastKit.showShort(context, "请求失败");
				} else {
					ToastKit.showShort(context, "请求失败");
				}
			} else if (e.getExceptionCode() == 504) {
				if (context instanceof Activity) {
					ToastKit.showShort(context, "服务器响应超时");
				} else {
					ToastKit.showShort(context, "服务器响应超时");
				}
			}
			Log.e(TAG, "HTTP Code: " + e.getExceptionCode() + "  MSG: " + e.getMessage(), e);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Copies the stream into memory in 4096-byte chunks and decodes once at the end, so a
	 * multibyte character split across chunks still decodes correctly; the stream is not closed
	 * here.
	 */
	static String isToString(InputStream in, String encoding) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] data = new byte[4096];
		int count = -1;
		while ((count = in.read(data, 0, 4096)) != -1)
			outStream.write(data, 0, count);

		return new String(outStream.toByteArray(), encoding);

	}

	/**
	 * Returns at once; xUtils later drives the callback's onStart, onSuccess or onFailure.
	 */
	static void request(HttpMethod method, String apiUrl, ApiParam param, ApiCallback callback, Context context) {
		CheckNetWork.isConnected(context);

		Log.d(TAG, "Url : " + apiUrl + " ; Method : " + method.name());
		HttpUtils _http = new HttpUtils(10000);
		_http.configCurrentHttpCacheExpiry(10000L);
		_http.send(method, apiUrl, wrapParams(method, param, context), callback);
	}

	@SuppressWarnings("unchecked")
	static RequestParams wrapParams(HttpMethod method, ApiParam param, Context context) {
		// A missing or blank token becomes "guest", so the Token header and the signature never
		// use an empty key.
		String key = SharedPreferencesKit.getString(context, "user.token");
		if (StrKit.isBlank(key)) {
			key = "guest";
		}
		String area = null;

		// Any failure reading the cached location, such as a missing cityCode, is swallowed and
		// leaves area null.
		try {
			if (SharedPreferencesKit.getJsonObject(context, "bd.location") != null) {
				area = SharedPreferencesKit.getJsonObject(context, "bd.location").getString("cityCode");
			}
		} catch (Exception e) {
		}

		// Both a missing value and the literal text "null" are sent as "empty".
		if (TextUtils.isEmpty(area) || "null".equalsIgnoreCase(area)) {
			area = "empty";
		}
		String nonce = String.valueOf(System.nanoTime());
		String timestamp = String.valueOf(System.currentTimeMillis());
		StringBuilder sb = new StringBuilder();
		sb.append(AppKit.getPhoneModel());
		sb.append(",");
		sb.append(AppKit.getAndroidVersion());
		String client = sb.toString();
		// The signature covers key, area, nonce, client and timestamp concatenated in exactly this
		// order, each equal to the header value sent, so changing the order or any of those values
		// changes the signature.
		String sign = AppKit.md5(key + area + nonce + client + timestamp);

		RequestParams rp = new RequestParams();
		rp.setHeader("Token", key);
		rp.setHeader("Area", area);
		rp.setHeader("Nonce", nonce);
		rp.setHeader("Client", client);
		rp.setHeader("Time", timestamp);
		rp.setHeader("Sign", sign);
		rp.setHeader("HT-Channel", AppKit.getChannel(context));

		for (RequestParams.HeaderItem hi : rp.getHeaders()) {
			// the user token is not written to the log
			String headerValue = "Token".equals(hi.header.getName()) ? "***" : hi.header.getValue();
			Log.d(TAG, "Header : " + hi.header.getName() + " --> " + headerValue);
		}
		// Requests without parameters, including every data() call, carry only the headers.
		if (param == null || param.getParams().size() <= 0) {
			return rp;
		}
		try {
			for (String k : param.getParams().keySet()) {

				Object v = param.getParams().get(k);
				Log.d(TAG, "Param : " + k + " --> " + v);
				// For POST, a File is sent as one part, and each element of an ArrayList is sent
				// under the key plus its index, so "imgs" with two files becomes imgs_0 and
				// imgs_1; any other value is cast to String.
				if (method == HttpMethod.POST) {
					if (v instanceof File) {
						rp.addBodyParameter(k, (File) v);
					} else if (v instanceof ArrayList) {
						ArrayList<File> files = (ArrayList<File>) v;
						if (files != null && !files.isEmpty()) {
							for (int i = 0; i < files.size(); i++) {
								rp.addBodyParameter(k + "_" + i, files.get(i));
							}
						}
					} else {
						rp.addBodyParameter(k, (String) v);
					}

				} else if (method == HttpMethod.GET) {
					// GET values must be Strings; a non-String throws, the catch below logs it,
					// and the request goes out without that parameter or any after it. Methods
					// other than POST and GET add no parameters.
					rp.addQueryStringParameter(k, (String) v);
				}

			}

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return rp;
	}
}
