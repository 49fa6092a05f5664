/*
 * Stand-in for the xUtils 2 HTTP library: the open response of HttpUtils.sendSync (status and body
 * stream).
 */
package com.lidroid.xutils.http;

import java.io.InputStream;

public class ResponseStream {
	private final int statusCode;
	private final InputStream baseStream;

	public ResponseStream(int statusCode, InputStream baseStream) {
		this.statusCode = statusCode;
		this.baseStream = baseStream;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public InputStream getBaseStream() {
		return baseStream;
	}
}
