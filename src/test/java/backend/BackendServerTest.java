/*
 * Tests BackendServer end to end over real HTTP. Each request goes through an HTTP proxy at the
 * server's loopback port, using an absolute URL on the API or data host, a Token header ("guest"
 * when anonymous) and, for POST, a URL-encoded form body. One server starts on a free port from
 * the seed directory before the class and stops after it, so state carries over between test
 * methods. The static helpers are reused by the other backend test classes through the static
 * server field.
 */
package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stand-in server's rules, through HTTP as the app sends it (proxy, absolute-form request, Token header, form body). */
public class BackendServerTest {
	/**
	 * Package-visible and static, so the other backend test classes can store their own server
	 * here. register and open always read this field.
	 */
	static BackendServer server;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the server pick a free port, which open reads back through server.port().
		server = BackendServer.start(0, Paths.get("stubs/server/data"));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void tokenNamesItsMember() throws Exception {
		// A freshly registered member's token opens member endpoints, while the literal "guest"
		// token gets Fail.LOGIN.
		String token = register("13900000001", "secret1").getString("token");
		JSONObject details = call("GET", "me/details", token);
		assertEquals(100, details.getInt("code"));
		// The expected default name ends in the last four digits of the registered mobile number.
		assertEquals("农友0001", details.getJSONObject("data").getString("name"));
		assertEquals(Fail.LOGIN, call("GET", "me/details", "guest").getInt("code"));

		assertEquals(100, call("POST", "me/update", token, "apiver", "2", "nickname", "老张").getInt("code"));
		// Logging in again returns uid and rid. The rid names the member's info document on the
		// data host, whose title must show the updated nickname.
		JSONObject profile = call("POST", "login", "guest", "mobile", "13900000001", "password", State.md5("secret1"))
				.getJSONObject("data");
		assertEquals("老张", ((JSONObject) data("member/info/r_" + profile.getString("rid") + ".json")).getString("title"));
		assertEquals(100, call("POST", "valid", token, "uid", profile.getString("uid")).getInt("code"));

		// Action "1" adds a favourite, which then leads the favourites list with its id and type.
		call("POST", "me/favorite", token, "id", "103", "type", "3", "action", "1");
		JSONArray favorites = call("GET", "me/favorites", token, "page", "1").getJSONArray("datas");
		assertEquals("103", favorites.getJSONObject(0).getString("id"));
		assertEquals(3, favorites.getJSONObject(0).getInt("type"));

		call("POST", "logout", token, "uid", profile.getString("uid"));
		// After logout the old token is refused with HTTP 403 rather than a JSON code. open is
		// used directly because request asserts 200. The token from the second login still works,
		// so logout ended only the calling session.
		assertEquals(403, open("GET", "http://api.service.example/me/details", token, "").getResponseCode());
		assertEquals(100, call("GET", "me/details", profile.getString("token")).getInt("code"));
	}

	@Test
	public void wrongCaptchaOrPasswordIsRefused() throws Exception {
		JSONObject captcha = call("POST", "mobilecaptcha", "guest", "phone", "13900000002", "type", "register")
				.getJSONObject("data");
		// Reads the real code from server state and picks a different six-digit value, so the
		// registration fails only on the captcha.
		String wrong = server.state().captchaCode(captcha.getString("captcha_id")).equals("000000") ? "111111" : "000000";
		JSONObject refused = call("POST", "register", "guest", "mobile", "13900000002", "password", State.md5("pw1234"),
				"captcha", wrong, "captcha_id", captcha.getString("captcha_id"));
		// A refusal is an ordinary 200 response carrying a failure code and a non-empty message.
		assertEquals(Fail.CAPTCHA, refused.getInt("code"));
		assertFalse(refused.getString("msg").isEmpty());

		JSONObject badLogin = call("POST", "login", "guest", "mobile", "13800000001", "password", State.md5("nope"));
		assertEquals(Fail.PASSWORD, badLogin.getInt("code"));
		assertFalse(badLogin.getString("msg").isEmpty());
		assertEquals("1", call("POST", "login", "guest", "mobile", "13800000001", "password", State.md5("123456"))
				.getJSONObject("data").getString("uid"));
	}

	@Test
	public void listsPageByPageAndTime() throws Exception {
		// Page 1 returns 10 rows and a "time" value. Passing that value pins later pages, so page
		// 2 holds 2 rows and page 3 none, which makes twelve rows in this channel at that time.
		JSONObject first = call("GET", "channel/infos", "guest", "cid", "1", "sort", "Recommend", "page", "1");
		assertEquals(10, first.getJSONArray("datas").length());
		String time = String.valueOf(first.getLong("time"));
		assertEquals(2, call("GET", "channel/infos", "guest", "cid", "1", "page", "2", "time", time).getJSONArray("datas").length());
		assertEquals(0, call("GET", "channel/infos", "guest", "cid", "1", "page", "3", "time", time).getJSONArray("datas").length());

		String token = call("POST", "login", "guest", "mobile", "13800000002", "password", State.md5("123456"))
				.getJSONObject("data").getString("token");
		// Eleven comments are added. The list is newest first, so page 1 starts with the last one,
		// "评论10".
		for (int i = 0; i < 11; i++) {
			call("POST", "comment/add", token, "id", "110", "content", "评论" + i);
		}
		JSONObject page1 = call("GET", "comment/list", token, "id", "110", "page", "1");
		assertEquals("评论10", page1.getJSONArray("datas").getJSONObject(0).getString("content"));
		// The sleep puts the next comment strictly after page 1's time. Page 2 with that time
		// leaves the new comment out and holds only the oldest of the eleven. The item's count of
		// 12 is the eleven plus the new one.
		Thread.sleep(5);
		call("POST", "comment/add", token, "id", "110", "content", "新评论");
		JSONArray page2 = call("GET", "comment/list", token, "id", "110", "page", "2", "time",
				String.valueOf(page1.getLong("time"))).getJSONArray("datas");
		assertEquals(1, page2.length());
		assertEquals("评论0", page2.getJSONObject(0).getString("content"));
		assertEquals(12, ((JSONObject) data("news/110.json")).getInt("comments"));
	}

	/**
	 * Requests a captcha, reads its code from server state, and registers with the password's MD5
	 * as the app sends it. Asserts code 100 and returns the data object, which carries the token.
	 */
	static JSONObject register(String mobile, String password) throws Exception {
		String id = call("POST", "mobilecaptcha", "guest", "phone", mobile, "type", "register").getJSONObject("data")
				.getString("captcha_id");
		JSONObject answer = call("POST", "register", "guest", "mobile", mobile, "password", State.md5(password), "captcha",
				server.state().captchaCode(id), "captcha_id", id);
		assertEquals(100, answer.getInt("code"));
		return answer.getJSONObject("data");
	}

	/**
	 * Each API endpoint used here answers with a JSON object, which is parsed from the body.
	 */
	static JSONObject call(String method, String endpoint, String token, String... kv) throws Exception {
		return new JSONObject(request(method, "http://api.service.example/" + endpoint, token, kv));
	}

	/**
	 * Reads a document from the data host. The assertion fails when the body is an object with a
	 * "code" key, meaning an API reply instead of the document. The first character picks array or
	 * object parsing.
	 */
	static Object data(String document) throws Exception {
		String body = request("GET", "http://data.service.example/api/" + document, "guest");
		assertFalse(body.trim().startsWith("{") && new JSONObject(body).has("code"));
		return body.trim().startsWith("[") ? new JSONArray(body) : new JSONObject(body);
	}

	/**
	 * kv alternates names and values; only values are URL-encoded. For example,
	 * "page","1","sort","新" becomes page=1&sort=%E6%96%B0. GET puts this form in the query string,
	 * POST sends it as the body, and other methods send it nowhere.
	 */
	static String request(String method, String url, String token, String... kv) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection conn = open(method, "GET".equals(method) && form.length() > 0 ? url + "?" + form : url, token,
				"POST".equals(method) ? form.toString() : "");
		// Any status other than 200 fails the test here.
		assertEquals(200, conn.getResponseCode());
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8.name());
		}
	}

	static HttpURLConnection open(String method, String url, String token, String body) throws Exception {
		// The server acts as an HTTP proxy, so the URL's host is never resolved. The server
		// receives the whole absolute URL in the request line and routes on it.
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), server.port()));
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
		conn.setRequestMethod(method);
		conn.setRequestProperty("Token", token);
		// An empty body opens no output stream, so GET requests carry no body.
		if (!body.isEmpty()) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		return conn;
	}
}
