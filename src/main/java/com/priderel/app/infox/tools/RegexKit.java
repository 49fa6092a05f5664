/*
 * Validates mobile numbers, passwords, e-mail addresses and 15- or 18-digit ID numbers with
 * precompiled patterns. ID numbers also get a strict calendar check of their embedded birth date
 * and, for 18 digits, a weighted checksum.
 */
package com.priderel.app.infox.tools;

import java.util.regex.Pattern;

/**
 * 正则校验
 */
public class RegexKit {

	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	private static final Pattern PASSWORD = Pattern.compile("^[A-Za-z0-9]{6,20}$");
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	private static final Pattern ID18 = Pattern.compile("^\\d{17}[\\dXx]$");
	private static final Pattern ID15 = Pattern.compile("^\\d{15}$");
	private static final int[] ID_WEIGHT = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final String ID_CHECK = "10X98765432";

	/** 手机号：1 开头 11 位 */
	public static boolean isMobile(String str) {
		// Surrounding whitespace is trimmed here and in isEmail but not in isPassword, so a
		// password with a trailing space fails.
		return str != null && MOBILE.matcher(str.trim()).matches();
	}

	/** 密码：6 到 20 位数字或字母 */
	public static boolean isPassword(String str) {
		return str != null && PASSWORD.matcher(str).matches();
	}

	public static boolean isEmail(String str) {
		return str != null && EMAIL.matcher(str.trim()).matches();
	}

	/** 身份证号：15 位，或 18 位（含出生日期与校验位） */
	public static boolean personIdValidation(String str) {
		if (str == null) {
			return false;
		}
		String id = str.trim();
		if (ID15.matcher(id).matches()) {
			// The 15-digit form holds a two-digit year at positions 6 to 11, so "19" is put in
			// front to make yyyyMMdd. This form has no check character.
			return validDate("19" + id.substring(6, 12));
		}
		// The pattern is tested first, so substring(6, 14) always has 18 characters to read.
		if (!ID18.matcher(id).matches() || !validDate(id.substring(6, 14))) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (id.charAt(i) - '0') * ID_WEIGHT[i];
		}
		// The remainder, 0 to 10, indexes ID_CHECK. A remainder of 2, for example, needs 'X', and
		// 'x' passes too because the character is upper-cased first.
		return Character.toUpperCase(id.charAt(17)) == ID_CHECK.charAt(sum % 11);
	}

	private static boolean validDate(String yyyyMMdd) {
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.CHINA);
		// Non-lenient parsing rejects a month 13 or a 30 February instead of rolling it into the
		// next month.
		f.setLenient(false);
		try {
			return f.parse(yyyyMMdd) != null;
		} catch (java.text.ParseException e) {
			return false;
		}
	}
}
