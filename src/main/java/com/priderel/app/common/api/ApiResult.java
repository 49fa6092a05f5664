package com.priderel.app.common.api;

import com.lidroid.xutils.http.ResponseInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 接口返回结果。
 * <p>
 * An API answer is the envelope {"code":100, "msg":"", "time":..., "data":{...}} or
 * {..., "datas":[...]}; only code 100 means success. A data-host document is plain JSON: a top-level
 * object is exposed as getData(), a top-level array as getDatas(), both with code 100. A body that is
 * not JSON makes the constructor throw.
 */
public class ApiResult {

	private int code;
	private String msg;
	private long time;
	private JSONObject data;
	private JSONArray datas;

	public ApiResult(ResponseInfo<String> responseInfo) throws JSONException {
		String body = responseInfo.result == null ? "" : responseInfo.result.trim();
		Object json = new JSONTokener(body).nextValue();
		if (json instanceof JSONArray) {
			code = 100;
			datas = (JSONArray) json;
		} else if (json instanceof JSONObject) {
			JSONObject obj = (JSONObject) json;
			if (obj.opt("code") instanceof Number) {
				code = obj.getInt("code");
				msg = obj.optString("msg", null);
				time = obj.optLong("time", 0);
				Object d = obj.opt("data");
				if (d instanceof JSONObject) {
					data = (JSONObject) d;
				} else if (d instanceof JSONArray) {
					datas = (JSONArray) d;
				}
				if (obj.opt("datas") instanceof JSONArray) {
					datas = obj.getJSONArray("datas");
				}
				// A list answer has no data object: the whole envelope stands in for it, so
				// getData() == null only when nothing was answered at all.
				if (data == null && datas != null) {
					data = obj;
				}
			} else {
				code = 100;
				data = obj;
			}
		} else {
			throw new JSONException("not a JSON document: " + body);
		}
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public long getTime() {
		return time;
	}

	public JSONObject getData() {
		return data;
	}

	public JSONArray getDatas() {
		return datas;
	}
}
