/*
 * Stand-in for the app's backend (test scope): one request to the stand-in server as the app sends it
 * (query string, urlencoded or multipart body, Token header), with the envelope and paging helpers.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

import backend.Model.Member;

public class Call {
	public static final int PAGE_SIZE = 10;

	public final BackendServer server;
	public final State state;
	public final String method, host, path, token;
	/** For a document registered by prefix: the part of the path after the prefix. */
	public String rest = "";
	public final Map<String, String> params = new LinkedHashMap<String, String>();
	public final Map<String, Upload> files = new LinkedHashMap<String, Upload>();
	Member member;

	public static class Upload {
		public String filename, contentType;
		public byte[] bytes;

		public String extension() {
			int dot = filename == null ? -1 : filename.lastIndexOf('.');
			return dot < 0 ? "jpg" : filename.substring(dot + 1).toLowerCase();
		}
	}

	/** Builds one JSON row of a list. */
	public interface Row<T> {
		JSONObject of(T item) throws Exception;
	}

	Call(BackendServer server, HttpExchange ex, String host) throws IOException {
		this.server = server;
		this.state = server.state();
		this.method = ex.getRequestMethod();
		this.host = host;
		this.path = ex.getRequestURI().getPath();
		this.token = ex.getRequestHeaders().getFirst("Token");
		form(ex.getRequestURI().getRawQuery());
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (body.length > 0 && type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			multipart(body, type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"));
		} else if (body.length > 0) {
			form(new String(body, StandardCharsets.UTF_8));
		}
	}

	// ---- parameters

	public String param(String key) {
		String v = params.get(key);
		return v == null ? "" : v.trim();
	}

	public boolean has(String key) {
		return params.containsKey(key);
	}

	public int intParam(String key, int def) {
		try {
			return Integer.parseInt(param(key));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public long longParam(String key, long def) {
		try {
			return Long.parseLong(param(key));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public Upload file(String key) {
		return files.get(key);
	}

	/** The member the Token header names; a guest gets the logical failure 101 "请先登录". */
	public Member member() {
		if (member == null) {
			throw new Fail(Fail.LOGIN, "请先登录");
		}
		return member;
	}

	public Member memberOrNull() {
		return member;
	}

	// ---- envelope (API host)

	public JSONObject ok(JSONObject data) throws Exception {
		return Json.obj("code", 100, "msg", "", "time", state.now(), "data", data);
	}

	public JSONObject ok() throws Exception {
		return ok(new JSONObject());
	}

	/** A list answer: "datas" always present, no "data". */
	public JSONObject list(JSONArray datas) throws Exception {
		return Json.obj("code", 100, "msg", "", "time", state.now(), "datas", datas);
	}

	// ---- paging: page is 1-based; on page >= 2 a "time" > 0 keeps the items created at or before it

	public int page() {
		return Math.max(1, intParam("page", 1));
	}

	public long anchor() {
		long time = longParam("time", 0);
		return page() >= 2 && time > 0 ? time : Long.MAX_VALUE;
	}

	/** One page of the items, newest first (equal times: last added first), anchored by "time". */
	public <T> JSONArray page(List<T> items, final ToLongFunction<T> created, Row<T> row) throws Exception {
		List<T> sorted = new ArrayList<T>();
		long anchor = anchor();
		for (T t : items) {
			if (created.applyAsLong(t) <= anchor) {
				sorted.add(t);
			}
		}
		Collections.reverse(sorted);
		Collections.sort(sorted, Collections.reverseOrder(Comparator.comparingLong(created)));
		return slice(sorted, row);
	}

	/** One page of the items in their given order ("size" overrides the page size). */
	public <T> JSONArray slice(List<T> items, Row<T> row) throws Exception {
		long size = intParam("size", PAGE_SIZE) > 0 ? intParam("size", PAGE_SIZE) : PAGE_SIZE;
		JSONArray out = new JSONArray();
		for (long i = (page() - 1) * size; i < items.size() && i < page() * size; i++) {
			out.put(row.of(items.get((int) i)));
		}
		return out;
	}

	// ---- body parsing

	private void form(String raw) throws IOException {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	private void multipart(byte[] body, String boundary) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2;
			int next = indexOf(body, delim, start);
			int headEnd = indexOf(body, blank, start);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			String name = null, filename = null, type = null;
			for (String line : head.split("\r\n")) {
				if (line.toLowerCase().startsWith("content-type:")) {
					type = line.substring(13).trim();
				}
				for (String attr : line.split(";")) {
					attr = attr.trim();
					if (attr.startsWith("name=")) {
						name = attr.substring(5).replace("\"", "");
					} else if (attr.startsWith("filename=")) {
						filename = attr.substring(9).replace("\"", "");
					}
				}
			}
			if (name != null && filename != null) {
				Upload u = new Upload();
				u.filename = filename;
				u.contentType = type;
				u.bytes = content;
				files.put(name, u);
			} else if (name != null) {
				params.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
