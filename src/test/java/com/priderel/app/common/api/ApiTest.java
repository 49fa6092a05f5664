/*
 * Records what Api actually sends by pointing the JVM's `http.proxyPort` at a loopback HttpServer
 * before each test. The server's handler copies chosen headers, the method, the path, the raw
 * query and the decoded body into a map. It replies with a success envelope and only then
 * publishes the map in `seen`. `post` and the GET test clear `seen`, send, and wait in
 * `Backend.await` until it is set again. After each test the earlier port is restored and the
 * server stopped.
 */
package com.priderel.app.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.baidu.location.BDLocation;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.testing.Backend;
import com.sun.net.httpserver.HttpServer;

/**
 * What Api puts on the wire: the signed headers and the parameters, caught by a small server the JVM proxy
 * properties point at for these tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
	private HttpServer capture;
	/**
	 * It is volatile because the handler writes it on the server's thread while the test thread
	 * polls it.
	 */
	private volatile Map<String, String> seen;
	private String proxyPort;
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void catchRequests() throws Exception {
		// The backend is set up before the current proxy port is saved, so the value put back
		// after the test is the one it set.
		Backend.server();
		proxyPort = System.getProperty("http.proxyPort");
		// Port 0 takes any free port; a backlog of 0 leaves the queue length to the system
		// default.
		capture = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		capture.createContext("/", ex -> {
			Map<String, String> r = new HashMap<String, String>();
			for (String h : new String[] { "Host", "Token", "Area", "Nonce", "Client", "Time", "Sign", "HT-Channel" }) {
				r.put(h, ex.getRequestHeaders().getFirst(h));
			}
			r.put("method", ex.getRequestMethod());
			r.put("path", ex.getRequestURI().getPath());
			r.put("query", ex.getRequestURI().getRawQuery());
			r.put("body", read(ex.getRequestBody()));
			byte[] out = "{\"code\":100,\"msg\":\"\",\"data\":{}}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(out);
			}
			// The map is published last, after the reply is written, so a waiting test sees the
			// whole request.
			seen = r;
		});
		capture.start();
		System.setProperty("http.proxyPort", String.valueOf(capture.getAddress().getPort()));
	}

	@After
	public void backToBackend() {
		// Restoring the port sends later tests' requests to the backend again.
		System.setProperty("http.proxyPort", proxyPort);
		capture.stop(0);
	}

	@Test
	public void guestRequestIsSignedWithGuestTokenAndNoArea() throws Exception {
		Map<String, String> r = post("me/info", ApiParam.create());
		assertEquals("api.service.example", r.get("Host"));
		assertEquals("/me/info", r.get("path"));
		assertEquals("guest", r.get("Token"));
		// With no stored location, the Area header carries "empty".
		assertEquals("empty", r.get("Area"));
		assertEquals(Build.MODEL + "," + Build.VERSION.RELEASE, r.get("Client"));
		assertTrue(r.get("HT-Channel") != null);
		assertSigned(r);
	}

	@Test
	public void storedTokenAndCityCodeAreSentAndSigned() throws Exception {
		SharedPreferencesKit.putString(ctx, "user.token", "5f2b9c");
		SharedPreferencesKit.putJsonObject(ctx, "bd.location", new JSONObject().put("city", "济南市").put("cityCode", "288"));
		Map<String, String> r = post("valid", ApiParam.create().addParam("uid", "1001"));
		assertEquals("5f2b9c", r.get("Token"));
		assertEquals("288", r.get("Area"));
		assertSigned(r);

		// a fix without a city code counts as no area
		SharedPreferencesKit.putJsonObject(ctx, "bd.location", new JSONObject().put("locType", BDLocation.TypeServerError));
		assertEquals("empty", post("valid", ApiParam.create()).get("Area"));
	}

	@Test
	public void numbersReachTheServerAsDecimalStrings() throws Exception {
		Map<String, String> r = post("channel/infos", ApiParam.create().addParam("cid", "1").addParam("page", 2).addParam("time", 1700000000000L));
		assertEquals("POST", r.get("method"));
		// The form body follows `addParam` order, and decoding removes percent escapes before the
		// comparison.
		assertEquals("cid=1&page=2&time=1700000000000", URLDecoder.decode(r.get("body"), "UTF-8"));

		seen = null;
		// `Integer.MAX_VALUE` must arrive as plain decimal digits in the query string.
		Api.get("qa/list", ApiParam.create().addParam("page", 3).addParam("size", Integer.MAX_VALUE), callback(), ctx);
		Backend.await("GET qa/list", () -> seen != null);
		assertEquals("GET", seen.get("method"));
		assertEquals("page=3&size=2147483647", seen.get("query"));
	}

	private Map<String, String> post(String endpoint, ApiParam param) {
		seen = null;
		Api.post(endpoint, param, callback(), ctx);
		Backend.await("POST " + endpoint, () -> seen != null);
		return seen;
	}

	private ApiCallback callback() {
		return new ApiCallback(ctx, true) {
			@Override
			public void handleSuccess(ApiResult result) {
			}

			@Override
			public void handleFailure(Exception e, String msg) {
			}
		};
	}

	private static void assertSigned(Map<String, String> r) throws Exception {
		// The signature is the MD5 of Token, Area, Nonce, Client and Time joined in that order.
		String plain = r.get("Token") + r.get("Area") + r.get("Nonce") + r.get("Client") + r.get("Time");
		byte[] md5 = MessageDigest.getInstance("MD5").digest(plain.getBytes(StandardCharsets.UTF_8));
		// `%032x` pads to 32 lowercase hex digits; `BigInteger` would otherwise drop leading
		// zeros, as for a digest starting 0x0a.
		assertEquals(String.format("%032x", new BigInteger(1, md5)), r.get("Sign"));
		// Time is epoch milliseconds and must lie within a minute of the test's clock.
		assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(r.get("Time"))) < 60000);
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reading stops when `read` returns -1, or 0, at the end of the request body.
		for (int n; (n = in.read(buf)) > 0;) {
			b.write(buf, 0, n);
		}
		return b.toString("UTF-8");
	}
}
