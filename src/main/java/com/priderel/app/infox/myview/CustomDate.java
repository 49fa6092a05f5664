package com.priderel.app.infox.myview;

import java.util.Calendar;

/**
 * 日期：year, month (1-12) and day.
 */
public class CustomDate {

	public final int year;
	public final int month;
	public final int day;

	public CustomDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	/** Today. */
	public CustomDate() {
		Calendar c = Calendar.getInstance();
		this.year = c.get(Calendar.YEAR);
		this.month = c.get(Calendar.MONTH) + 1;
		this.day = c.get(Calendar.DAY_OF_MONTH);
	}

	/** The first day of the month that lies offset months from this one. */
	public CustomDate addMonths(int offset) {
		int index = year * 12 + (month - 1) + offset;
		return new CustomDate(index / 12, index % 12 + 1, 1);
	}

	/** 例如 "2015年6月" */
	@Override
	public String toString() {
		return year + "年" + month + "月";
	}
}
