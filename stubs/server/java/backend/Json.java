/*
 * Stand-in for the app's backend (test scope): small org.json helpers used by the stand-in server.
 */
package backend;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Json {
	private Json() {
	}

	/** An object from key/value pairs: obj("id", "1", "n", 2). */
	public static JSONObject obj(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		}
		return o;
	}

	public static JSONArray arr(Collection<?> values) {
		JSONArray a = new JSONArray();
		for (Object v : values) {
			a.put(v);
		}
		return a;
	}

	public static List<String> strings(JSONArray a) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; a != null && i < a.length(); i++) {
			out.add(a.optString(i));
		}
		return out;
	}

	public static List<JSONObject> objects(JSONArray a) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; a != null && i < a.length(); i++) {
			out.add(a.optJSONObject(i));
		}
		return out;
	}

	/** Parses a body that is an object or an array. */
	public static Object parse(String text) throws JSONException {
		String t = text.trim();
		return t.startsWith("[") ? new JSONArray(t) : new JSONObject(t);
	}
}
