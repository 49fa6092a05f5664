package com.priderel.app.common.api;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 接口请求参数。
 * <p>
 * Numbers are kept as their decimal String and Files as File, because Api sends every other value
 * as (String). Adding a key again replaces its value.
 */
public class ApiParam {

	public static final ApiParam Empty = new ApiParam(Collections.<String, Object> emptyMap());

	private final Map<String, Object> params;

	private ApiParam(Map<String, Object> params) {
		this.params = params;
	}

	public static ApiParam create() {
		return new ApiParam(new LinkedHashMap<String, Object>());
	}

	public <V> ApiParam addParam(String key, V value) {
		if (value == null || value instanceof File) {
			params.put(key, value);
		} else {
			params.put(key, String.valueOf(value));
		}
		return this;
	}

	public Map<String, Object> getParams() {
		return params;
	}
}
