/*
 * Turns a list of Tag values into TagView chips that flow left to right and break onto a new line
 * when a row is full. setTags builds one child per tag and stores the Tag as the view's tag
 * object, which both the click callback and getViewByTag depend on. onMeasure and onLayout wrap
 * with the same test and an 8dp gap between chips and lines.
 */
package com.priderel.app.infox.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.priderel.app.infox.R;

import java.util.List;

/**
 * 标签列表：一个 Tag 一个 TagView，排满一行后换行。
 */
public class TagListView extends ViewGroup {

	private OnTagClickListener onTagClickListener;
	/**
	 * Gap between chips and between lines: 8dp converted to pixels.
	 */
	private final int spacing;

	public interface OnTagClickListener {
		/** Called after the tap has toggled tagView. */
		void onTagClick(TagView tagView, Tag tag);
	}

	public TagListView(Context context) {
		this(context, null);
	}

	public TagListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		spacing = (int) (8 * getResources().getDisplayMetrics().density);
	}

	public void setOnTagClickListener(OnTagClickListener listener) {
		this.onTagClickListener = listener;
	}

	/**
	 * Replaces the tags shown. Each TagView carries its Tag, which getViewByTag looks up.
	 */
	public void setTags(List<Tag> tags) {
		removeAllViews();
		// Horizontal padding is 1.5 gaps and vertical half a gap; at density 2 the gap is 16,
		// giving 24 and 8 px.
		int padH = spacing + spacing / 2;
		int padV = spacing / 2;
		for (Tag tag : tags) {
			TagView tagView = new TagView(getContext());
			tagView.setText(tag.getTitle());
			tagView.setTextColor(getResources().getColor(R.color.deepBlackTextcolor));
			tagView.setChecked(tag.isChecked());
			// A resource id of 0 means none, so the default background and no drawables are kept.
			if (tag.getBackgroundResId() != 0) {
				tagView.setBackgroundResource(tag.getBackgroundResId());
			}
			tagView.setPadding(padH, padV, padH, padV);
			if (tag.getLeftDrawableResId() != 0 || tag.getRightDrawableResId() != 0) {
				tagView.setCompoundDrawablesWithIntrinsicBounds(tag.getLeftDrawableResId(), 0,
						tag.getRightDrawableResId(), 0);
			}
			// This Tag object is what findViewWithTag matches in getViewByTag and what the click
			// listener hands back.
			tagView.setTag(tag);
			tagView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onTagClickListener != null) {
						onTagClickListener.onTagClick((TagView) v, (Tag) v.getTag());
					}
				}
			});
			addView(tagView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * findViewWithTag compares with equals, so this returns the first chip whose Tag equals the
	 * argument, or null.
	 */
	public View getViewByTag(Tag tag) {
		return findViewWithTag(tag);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An unspecified width means no limit, so every chip goes on one line.
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0, lineHeight = 0, height = 0, width = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Chips are measured at natural size, so one wider than the row overflows instead of
			// shrinking.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// Wraps only when the line already holds a chip, so an oversize chip gets its own line
			// without an empty one before it.
			if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
				height += lineHeight + spacing;
				x = 0;
				lineHeight = 0;
			}
			x += child.getMeasuredWidth() + spacing;
			// x carries a trailing gap, removed here; chips 50 and 60 wide with gap 16 leave x at
			// 142 and width 126.
			width = Math.max(width, x - spacing);
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
		height += lineHeight;
		setMeasuredDimension(
				resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// Same wrap test as onMeasure, shifted by the left padding.
			if (x > getPaddingLeft() && x + w > maxRight) {
				x = getPaddingLeft();
				y += lineHeight + spacing;
				lineHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + spacing;
			lineHeight = Math.max(lineHeight, h);
		}
	}
}
