/*
 * Stand-in for the xUtils 2 HTTP library: the failure of a request. The code is the HTTP status
 * (>= 300), or 0 when the request never got a status (connection or I/O error).
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int exceptionCode;

	public HttpException(int exceptionCode, String detailMessage) {
		super(detailMessage);
		this.exceptionCode = exceptionCode;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
