/*
 * Static wrappers around one private SharedPreferences file named by NAME. Every reader and writer
 * opens the file through sp(). Each write is committed before the method returns. JSON values are
 * stored through putString, so a null JSON value removes its key just as a null string does.
 */
package com.priderel.app.common.kit;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地配置存储。
 * <p>
 * Everything lives in one preferences file, apart from "infoxDataCache" that "clear cache" wipes.
 * An absent string reads as "", JSON values are kept as their text and read back
 * empty when absent or unreadable (callers test the length or catch the missing key), and writing
 * null removes the key.
 */
public class SharedPreferencesKit {
	static final String TAG = "SharedPreferencesKit";
	static final String NAME = "infoxSettings";

	/**
	 * Looked up on each call, so no Context is held between calls; MODE_PRIVATE keeps the file to
	 * this app.
	 */
	static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key) {
		return getString(context, key, "");
	}

	public static String getString(Context context, String key, String def) {
		return sp(context).getString(key, def);
	}

	public static void putString(Context context, String key, String value) {
		// A null value removes the key, so a later getString returns its default instead of a
		// stored value.
		if (value == null) {
			sp(context).edit().remove(key).commit();
		} else {
			// commit() writes on the calling thread and returns only when done; each setter here
			// commits its own single change.
			sp(context).edit().putString(key, value).commit();
		}
	}

	public static boolean getBoolean(Context context, String key) {
		return getBoolean(context, key, false);
	}

	public static boolean getBoolean(Context context, String key, boolean def) {
		return sp(context).getBoolean(key, def);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		sp(context).edit().putBoolean(key, value).commit();
	}

	public static int getInt(Context context, String key, int def) {
		return sp(context).getInt(key, def);
	}

	public static void putInt(Context context, String key, int value) {
		sp(context).edit().putInt(key, value).commit();
	}

	public static long getLong(Context context, String key) {
		return sp(context).getLong(key, 0L);
	}

	public static void putLong(Context context, String key, long value) {
		sp(context).edit().putLong(key, value).commit();
	}

	public static JSONObject getJsonObject(Context context, String key) {
		try {
			// An absent key reads as "{}", giving an empty object. Stored text that is not a JSON
			// object is logged and also yields an empty object, so callers never get null.
			return new JSONObject(sp(context).getString(key, "{}"));
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
			return new JSONObject();
		}
	}

	public static void putJsonObject(Context context, String key, JSONObject value) {
		putString(context, key, value == null ? null : value.toString());
	}

	public static JSONArray getJsonArray(Context context, String key) {
		try {
			// An absent key reads as "[]"; unreadable stored text is logged and gives an empty
			// array, so this never returns null.
			return new JSONArray(sp(context).getString(key, "[]"));
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
			return new JSONArray();
		}
	}

	public static void putJsonArray(Context context, String key, JSONArray value) {
		putString(context, key, value == null ? null : value.toString());
	}
}
