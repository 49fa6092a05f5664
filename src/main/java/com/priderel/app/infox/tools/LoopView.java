/*
 * Draws a wheel of strings, endless unless setNotLoop is called, whose centred row is the
 * selection. All position state is offset: onScroll changes it directly, onFling hands it to an
 * OverScroller, and computeScroll copies the scroller back. state runs FLING then SNAP, so snap()
 * rounds to the nearest row when motion stops, and when that snap ends the listener receives
 * selectItem(). Rows are twice the text size tall, so setTextSize rescales offset to keep the same
 * row selected.
 */
package com.priderel.app.infox.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * 滚轮选择控件，代码绘制，无资源。
 * <p>
 * The item at the centre line is the selected one. Dragging or flinging scrolls the wheel; when it
 * comes to rest it snaps to the nearest item and reports it to the LoopListener.
 */
public class LoopView extends View {
	/**
	 * IDLE has no animation, FLING is a free fling, SNAP is the short settle onto a row.
	 */
	private static final int IDLE = 0, FLING = 1, SNAP = 2;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final OverScroller scroller;
	private final GestureDetector detector;
	private ArrayList<String> items = new ArrayList<String>();
	private LoopListener listener;
	private boolean loop = true;
	private float itemHeight;
	/** Scroll position in pixels: item i is centred when offset == i * itemHeight. */
	private float offset;
	private int state = IDLE;
	/**
	 * Pixel offset the running snap ends at; computeScroll writes it into offset exactly once the
	 * snap finishes.
	 */
	private int target;

	public LoopView(Context context) {
		super(context);
		scroller = new OverScroller(context);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(0xffcccccc);
		linePaint.setStrokeWidth(2);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				state = IDLE;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceY is positive when the finger moves up, which raises offset and brings
				// later rows to the centre.
				offset = clamp(offset + distanceY);
				invalidate();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A looping wheel gets bounds of half the int range, effectively none; otherwise
				// the fling stops at the first and last rows.
				int min = loop ? Integer.MIN_VALUE / 2 : 0;
				int max = loop ? Integer.MAX_VALUE / 2 : (int) maxOffset();
				// The velocity is negated to match onScroll: an upward fling (negative velocityY)
				// raises offset.
				scroller.fling(0, Math.round(offset), 0, (int) -velocityY, 0, 0, min, max);
				state = FLING;
				invalidate();
				return true;
			}
		});
		setTextSize(16);
	}

	public void setNotLoop() {
		loop = false;
		// An offset reached while looping may lie outside the list, so it is pulled into range.
		offset = clamp(offset);
		invalidate();
	}

	public void setListener(LoopListener listener) {
		this.listener = listener;
	}

	public void setArrayList(ArrayList<String> list) {
		// A null list becomes empty; any other list is kept as given, so later changes to it show
		// on the next draw.
		items = list == null ? new ArrayList<String>() : list;
		offset = clamp(offset);
		invalidate();
	}

	public void setPosition(int position) {
		scroller.forceFinished(true);
		state = IDLE;
		// Example: 16sp at density 2 gives 32px text and 64px rows, so position 3 sets offset 192;
		// the listener is not called.
		offset = clamp(position * itemHeight);
		invalidate();
	}

	/** 文字大小，单位 sp */
	public void setTextSize(float size) {
		// The selection is read before the row height changes, then restored at the new height.
		int index = selectItem();
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
		itemHeight = textPaint.getTextSize() * 2f;
		offset = clamp(index * itemHeight);
		requestLayout();
		invalidate();
	}

	/** 当前居中项在列表中的下标 */
	public int selectItem() {
		// Also guards against dividing by a zero row height.
		if (items.isEmpty() || itemHeight <= 0) {
			return 0;
		}
		// With 64px rows, offset 150 rounds to row 2; looping over 5 items, offset -64 gives row
		// -1, wrapped to 4.
		int i = Math.round(offset / itemHeight);
		return loop ? Math.floorMod(i, items.size()) : Math.max(0, Math.min(items.size() - 1, i));
	}

	private float maxOffset() {
		return Math.max(0, items.size() - 1) * itemHeight;
	}

	private float clamp(float value) {
		return loop ? value : Math.max(0, Math.min(maxOffset(), value));
	}

	private void snap() {
		// Rounds to the nearest row, then clamps, so a bounded wheel never snaps past its ends.
		target = Math.round(clamp(Math.round(offset / itemHeight) * itemHeight));
		int from = Math.round(offset);
		state = SNAP;
		scroller.startScroll(0, from, 0, target - from, 200);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		detector.onTouchEvent(event);
		int action = event.getActionMasked();
		// A release without a fling snaps at once; after a fling, computeScroll snaps when the
		// fling ends.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && state != FLING) {
			snap();
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			offset = clamp(scroller.getCurrY());
			invalidate();
		} else if (state == FLING) {
			// Fling finished: settle onto the nearest row.
			snap();
		} else if (state == SNAP) {
			state = IDLE;
			// Snap finished: land exactly on the target, then report the row, so the listener
			// fires only after motion ends.
			offset = target;
			invalidate();
			if (listener != null && !items.isEmpty()) {
				listener.onItemSelect(selectItem());
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// Five rows tall when the height is not fixed.
		int height = resolveSize((int) (itemHeight * 5), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerY = getHeight() / 2f;
		float half = itemHeight / 2f;
		// Two lines frame the centre row, one row height apart.
		canvas.drawLine(0, centerY - half, getWidth(), centerY - half, linePaint);
		canvas.drawLine(0, centerY + half, getWidth(), centerY + half, linePaint);
		if (items.isEmpty()) {
			return;
		}
		// Shifts the baseline so the text is centred vertically on each row's y.
		float baseline = -(textPaint.ascent() + textPaint.descent()) / 2f;
		// Row numbers visible around the centre, plus one extra on each side; while looping they
		// are wrapped into the list below.
		int first = (int) Math.floor((offset - centerY) / itemHeight) - 1;
		int last = (int) Math.ceil((offset + centerY) / itemHeight) + 1;
		for (int i = first; i <= last; i++) {
			int index = loop ? Math.floorMod(i, items.size()) : i;
			if (index < 0 || index >= items.size()) {
				continue;
			}
			// Row i sits where offset equals i rows; offset 192 with 64px rows puts row 3 on the
			// centre line.
			float y = centerY + i * itemHeight - offset;
			float distance = Math.min(1f, Math.abs(y - centerY) / Math.max(centerY, 1f));
			// A row within half a row of the centre is dark; others are grey and fade with
			// distance, down to alpha 76 at the edge.
			textPaint.setColor(distance < 0.5f * itemHeight / Math.max(centerY, 1f) ? 0xff333333 : Color.argb((int) (255 * (1f - 0.7f * distance)), 0x99, 0x99, 0x99));
			String text = items.get(index);
			canvas.drawText(text == null ? "" : text, getWidth() / 2f, y + baseline, textPaint);
		}
	}
}
