/*
 * Formats epoch milliseconds as a date string in the device's time zone, using yyyy-MM-dd unless a
 * pattern is given.
 */
package com.priderel.app.infox.tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 毫秒时间转字符串
 */
public class LongTimeForData {

	/** 按默认格式 yyyy-MM-dd */
	public static String transferLongToDate(long millis) {
		return transferLongToDate(millis, "yyyy-MM-dd");
	}

	public static String transferLongToDate(long millis, String pattern) {
		// An invalid pattern throws IllegalArgumentException.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
	}
}
