/*
 * Holds one string check that treats null and whitespace-only text alike.
 */
package com.priderel.app.common.kit;

/**
 * 字符串工具
 */
public class StrKit {

	/** null、空串或只含空白时为 true */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}
}
