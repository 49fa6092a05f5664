/*
 * Stand-in for the xUtils 2 HTTP library: a name/value header, in place of org.apache.http.Header,
 * which the compile target no longer has. Used for request headers (RequestParams) and response
 * headers (ResponseInfo).
 */
package com.lidroid.xutils.http;

public class Header {
	private final String name;
	private final String value;

	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
