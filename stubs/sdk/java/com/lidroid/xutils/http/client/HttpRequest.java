/*
 * Stand-in for the xUtils 2 HTTP library (no registry serves it). Only the nested HttpMethod enum is
 * used by the app; HttpUtils sends the request itself.
 */
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		GET, POST
	}
}
