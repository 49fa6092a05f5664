/*
 * Stand-in for the xUtils 2 HTTP library (no registry serves it). It performs each request with
 * java.net.HttpURLConnection, which honours the JVM proxy properties (http.proxyHost/http.proxyPort).
 * send() runs the request on a worker thread and reports on the main looper; sendSync() blocks.
 * GET: query fields go into the URL. POST: body fields are sent as multipart/form-data when any file is
 * present, otherwise as application/x-www-form-urlencoded (UTF-8). A status >= 300 is an HttpException
 * with that status; an I/O error is an HttpException with code 0.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.Header;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpUtils {

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "HttpUtils");
			t.setDaemon(true);
			return t;
		}
	});

	/** Requests sent by send() whose answer is not yet posted to the main looper (read by tests to know when the app is settled). */
	private static final AtomicInteger OPEN = new AtomicInteger();

	private final int timeoutMs;

	public static int openRequests() {
		return OPEN.get();
	}

	/**
	 * @param connTimeoutMs used as both the connect and the read timeout
	 */
	public HttpUtils(int connTimeoutMs) {
		this.timeoutMs = connTimeoutMs;
	}

	/**
	 * No-op: this stand-in keeps no response cache, so every request reaches the server.
	 */
	public void configCurrentHttpCacheExpiry(long expiryMs) {
	}

	/**
	 * Returns at once. onStart runs on the main looper before the request is sent (at once when the
	 * caller is on the main thread); onSuccess or onFailure follows on the main looper.
	 */
	public void send(final HttpMethod method, final String url, final RequestParams params, final RequestCallBack<String> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		if (Looper.myLooper() == Looper.getMainLooper()) {
			callBack.onStart();
		} else {
			main.post(new Runnable() {
				@Override
				public void run() {
					callBack.onStart();
				}
			});
		}
		OPEN.incrementAndGet();
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					ResponseInfo<String> info = null;
					HttpException error = null;
					HttpURLConnection conn = null;
					try {
						conn = open(method, url, params);
						String body = readAll(conn.getInputStream());
						List<Header> headers = new ArrayList<Header>();
						for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
							if (e.getKey() == null) {
								continue; // status line
							}
							for (String v : e.getValue()) {
								headers.add(new Header(e.getKey(), v));
							}
						}
						info = new ResponseInfo<String>(conn.getResponseCode(), headers, body);
					} catch (HttpException e) {
						error = e;
					} catch (IOException e) {
						error = transportError(e);
					} finally {
						if (conn != null) {
							conn.disconnect();
						}
					}
					final ResponseInfo<String> fInfo = info;
					final HttpException fError = error;
					main.post(new Runnable() {
						@Override
						public void run() {
							if (fError != null) {
								callBack.onFailure(fError, fError.getMessage());
							} else {
								callBack.onSuccess(fInfo);
							}
						}
					});
				} finally {
					OPEN.decrementAndGet();
				}
			}
		});
	}

	/**
	 * Blocks until the response status is in; the body stays open in the returned stream. Must not be
	 * called on the main thread.
	 */
	public ResponseStream sendSync(HttpMethod method, String url, RequestParams params) throws HttpException {
		try {
			HttpURLConnection conn = open(method, url, params);
			return new ResponseStream(conn.getResponseCode(), conn.getInputStream());
		} catch (IOException e) {
			throw transportError(e);
		}
	}

	private static HttpException transportError(IOException e) {
		HttpException he = new HttpException(0, String.valueOf(e.getMessage()));
		he.initCause(e);
		return he;
	}

	/**
	 * Sends the request and reads the status. A status >= 300 throws HttpException (the connection is
	 * closed first).
	 */
	private HttpURLConnection open(HttpMethod method, String url, RequestParams params) throws IOException, HttpException {
		StringBuilder target = new StringBuilder(url);
		if (params != null && !params.getQueryParams().isEmpty()) {
			target.append(url.indexOf('?') < 0 ? '?' : '&');
			appendForm(target, params.getQueryParams());
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(target.toString()).openConnection();
		conn.setConnectTimeout(timeoutMs);
		conn.setReadTimeout(timeoutMs);
		conn.setUseCaches(false);
		conn.setRequestMethod(method.name());
		if (params != null) {
			for (RequestParams.HeaderItem hi : params.getHeaders()) {
				conn.setRequestProperty(hi.header.getName(), hi.header.getValue());
			}
		}
		if (method == HttpMethod.POST) {
			byte[] body;
			String contentType;
			List<Object[]> fields = params != null ? params.getBodyParams() : new ArrayList<Object[]>();
			if (hasFile(fields)) {
				String boundary = "----xutils" + UUID.randomUUID().toString().replace("-", "");
				contentType = "multipart/form-data; boundary=" + boundary;
				body = multipart(fields, boundary);
			} else {
				contentType = "application/x-www-form-urlencoded; charset=UTF-8";
				List<String[]> pairs = new ArrayList<String[]>();
				for (Object[] f : fields) {
					pairs.add(new String[] { (String) f[0], (String) f[1] });
				}
				StringBuilder sb = new StringBuilder();
				appendForm(sb, pairs);
				body = sb.toString().getBytes("UTF-8");
			}
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
		}
		int status = conn.getResponseCode();
		if (status >= 300) {
			String reason = conn.getResponseMessage();
			conn.disconnect();
			throw new HttpException(status, reason != null ? reason : String.valueOf(status));
		}
		return conn;
	}

	private static boolean hasFile(List<Object[]> fields) {
		for (Object[] f : fields) {
			if (f[1] instanceof File) {
				return true;
			}
		}
		return false;
	}

	private static void appendForm(StringBuilder sb, List<String[]> pairs) throws IOException {
		for (int i = 0; i < pairs.size(); i++) {
			if (i > 0) {
				sb.append('&');
			}
			String[] p = pairs.get(i);
			sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=');
			if (p[1] != null) {
				sb.append(URLEncoder.encode(p[1], "UTF-8"));
			}
		}
	}

	private static byte[] multipart(List<Object[]> fields, String boundary) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object[] f : fields) {
			StringBuilder head = new StringBuilder();
			head.append("--").append(boundary).append("\r\n");
			head.append("Content-Disposition: form-data; name=\"").append(f[0]).append('"');
			if (f[1] instanceof File) {
				File file = (File) f[1];
				head.append("; filename=\"").append(file.getName()).append("\"\r\n");
				head.append("Content-Type: application/octet-stream\r\n\r\n");
				out.write(head.toString().getBytes("UTF-8"));
				InputStream in = new FileInputStream(file);
				try {
					copy(in, out);
				} finally {
					in.close();
				}
			} else {
				head.append("\r\n");
				head.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
				out.write(head.toString().getBytes("UTF-8"));
				if (f[1] != null) {
					out.write(((String) f[1]).getBytes("UTF-8"));
				}
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copy(in, out);
		} finally {
			in.close();
		}
		return new String(out.toByteArray(), "UTF-8");
	}
}
