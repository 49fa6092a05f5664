/*
 * Draws a month as a 7-by-7 grid: weekday names fill the first row, and day d sits at cell
 * firstWeekday() + d - 1 below it. leftSlide and rightSlide move the shared month and report it
 * through changeDate. A touch that moves less than the touch slop is mapped back to a cell and
 * reported through clickDate when it lands on a day.
 */
package com.priderel.app.infox.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Calendar;

/**
 * 日历卡片：one month as a grid of day cells under a week header. A tap on a day calls clickDate.
 */
public class CalendarCard extends View {

	private static final int COLUMNS = 7;
	private static final int ROWS = 7; // week header + up to 6 weeks
	private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };

	/**
	 * The month on show, shared by the cards of one pager: the pager reuses a few cards and
	 * slides whichever one comes into view.
	 */
	private static CustomDate showDate;

	public interface OnCellClickListener {
		void clickDate(CustomDate date);

		void changeDate(CustomDate date);
	}

	private OnCellClickListener listener;
	private CustomDate month;
	private final CustomDate today = new CustomDate();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint todayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int touchSlop;
	private float downX, downY;

	public CalendarCard(Context context, OnCellClickListener listener) {
		super(context);
		this.listener = listener;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
		todayPaint.setColor(Color.parseColor("#FF9900"));
		// Creating a card sets the shared month back to the current month for every card.
		showDate = today.addMonths(0);
		month = showDate;
	}

	public void leftSlide() {
		showDate = showDate.addMonths(-1);
		update();
	}

	public void rightSlide() {
		showDate = showDate.addMonths(1);
		update();
	}

	private void update() {
		month = showDate;
		invalidate();
		if (listener != null) {
			listener.changeDate(month);
		}
	}

	private int firstWeekday() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(month.year, month.month - 1, 1);
		// Calendar numbers Sunday as 1, so a month starting on a Wednesday (4) gives 3, and day 1
		// lands in the fourth column.
		return c.get(Calendar.DAY_OF_WEEK) - 1; // 0 = 星期日
	}

	private int daysInMonth() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(month.year, month.month - 1, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cellW = getWidth() / (float) COLUMNS;
		float cellH = getHeight() / (float) ROWS;
		// ascent is negative, so subtracting this average moves the baseline down by half the text
		// height and centres each label on its cell centre.
		float textOffset = (textPaint.descent() + textPaint.ascent()) / 2;
		textPaint.setColor(Color.parseColor("#999999"));
		for (int i = 0; i < COLUMNS; i++) {
			canvas.drawText(WEEK[i], cellW * (i + 0.5f), cellH / 2 - textOffset, textPaint);
		}
		int first = firstWeekday();
		int days = daysInMonth();
		for (int d = 1; d <= days; d++) {
			int cell = first + d - 1;
			float cx = cellW * (cell % COLUMNS + 0.5f);
			// The +1.5 skips the header row. With first = 3, day 5 is cell 7, which is column 0 of
			// the second week row. A 31-day month starting on a Saturday reaches cell 36, in the
			// sixth week row.
			float cy = cellH * (cell / COLUMNS + 1.5f);
			boolean isToday = month.year == today.year && month.month == today.month && d == today.day;
			if (isToday) {
				canvas.drawCircle(cx, cy, Math.min(cellW, cellH) * 0.4f, todayPaint);
			}
			textPaint.setColor(isToday ? Color.WHITE : Color.parseColor("#333333"));
			canvas.drawText(String.valueOf(d), cx, cy - textOffset, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			// Returning true on ACTION_DOWN is what makes the later ACTION_UP of the same gesture
			// arrive here.
			return true;
		case MotionEvent.ACTION_UP:
			if (Math.abs(event.getX() - downX) < touchSlop && Math.abs(event.getY() - downY) < touchSlop) {
				int col = (int) (event.getX() / (getWidth() / (float) COLUMNS));
				int row = (int) (event.getY() / (getHeight() / (float) ROWS)) - 1;
				// Inverts the drawing formula: row 0, column 3 with first = 3 gives day 1. A tap
				// in the header yields row -1, and a blank cell gives d out of range; both are
				// rejected below.
				int d = row * COLUMNS + col - firstWeekday() + 1;
				if (row >= 0 && col < COLUMNS && d >= 1 && d <= daysInMonth() && listener != null) {
					listener.clickDate(new CustomDate(month.year, month.month, d));
				}
			}
			return true;
		}
		return true;
	}
}
