/*
 * Stand-in for the xUtils 2 HTTP library: a finished response handed to RequestCallBack.onSuccess
 * (status, headers and the body as result).
 */
package com.lidroid.xutils.http;

import java.util.List;

public class ResponseInfo<T> {
	public final T result;
	public final int statusCode;
	private final List<Header> headers;

	public ResponseInfo(int statusCode, List<Header> headers, T result) {
		this.statusCode = statusCode;
		this.headers = headers;
		this.result = result;
	}

	/**
	 * The first response header of that name (without case), or null.
	 */
	public Header getFirstHeader(String name) {
		for (Header h : headers) {
			if (h.getName().equalsIgnoreCase(name)) {
				return h;
			}
		}
		return null;
	}
}
