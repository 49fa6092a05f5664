/*
 * Stand-in for the xUtils 2 HTTP library: headers, query fields and body fields (text or file) of one
 * request. HttpUtils turns them into the request.
 */
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

	public static class HeaderItem {
		public final Header header;

		public HeaderItem(Header header) {
			this.header = header;
		}
	}

	private final List<HeaderItem> headers = new ArrayList<HeaderItem>();
	private final List<String[]> queryParams = new ArrayList<String[]>();
	// Each entry is {name, value}; value is a String or a File.
	private final List<Object[]> bodyParams = new ArrayList<Object[]>();

	/**
	 * Replaces a header of the same name (names compare without case) in its place; otherwise adds it
	 * at the end.
	 */
	public void setHeader(String name, String value) {
		HeaderItem item = new HeaderItem(new Header(name, value));
		for (int i = 0; i < headers.size(); i++) {
			if (headers.get(i).header.getName().equalsIgnoreCase(name)) {
				headers.set(i, item);
				return;
			}
		}
		headers.add(item);
	}

	public List<HeaderItem> getHeaders() {
		return headers;
	}

	public void addQueryStringParameter(String name, String value) {
		queryParams.add(new String[] { name, value });
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new Object[] { name, value });
	}

	public void addBodyParameter(String name, File file) {
		bodyParams.add(new Object[] { name, file });
	}

	/** Read by HttpUtils. */
	public List<String[]> getQueryParams() {
		return queryParams;
	}

	/** Read by HttpUtils. */
	public List<Object[]> getBodyParams() {
		return bodyParams;
	}
}
