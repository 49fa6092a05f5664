/*
 * Opens a system date picker preset from a date string and writes the picked date back into a
 * TextView in the same yyyy年MM月dd日 form, so that text can serve as the next start date.
 */
package com.priderel.app.infox.tools;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 日期选择对话框：从初始日期开始，确定后把所选日期按 yyyy年MM月dd日 写入目标控件。
 */
public class DateTimePickDialogUtil {
	private static final String PATTERN = "yyyy年MM月dd日";

	private final Activity activity;
	private final String initDateTime;

	public DateTimePickDialogUtil(Activity activity, String initDateTime) {
		this.activity = activity;
		this.initDateTime = initDateTime;
	}

	public DatePickerDialog dateTimePicKDialog(final TextView target) {
		Calendar calendar = Calendar.getInstance();
		try {
			// Text that fails to parse, null included, leaves the calendar at the current date.
			calendar.setTime(new SimpleDateFormat(PATTERN, Locale.CHINA).parse(initDateTime));
		} catch (Exception e) {
			// 无法解析时从今天开始
		}
		DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				// The picker's month is 0-based, so 1 is added: 2015, 5, 3 becomes 2015年06月03日.
				target.setText(String.format(Locale.CHINA, "%04d年%02d月%02d日", year, month + 1, dayOfMonth));
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dialog.show();
		return dialog;
	}
}
