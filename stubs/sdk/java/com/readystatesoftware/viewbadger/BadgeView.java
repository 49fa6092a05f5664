/*
 * Stand-in for the BadgeView library (no registry serves it): a small text badge over a corner of a
 * target view. The constructor puts a FrameLayout where the target was in its parent (same index and
 * layout params), moves the target into it and adds the badge on top, hidden. A target already in such
 * a frame keeps it: the old badge is replaced, so re-binding a recycled row never stacks badges.
 * The target must already have a parent.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {
	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;
	public static final int POSITION_CENTER = 5;

	/** The frame a BadgeView puts around its target. */
	private static class BadgeFrame extends FrameLayout {
		BadgeFrame(Context context) {
			super(context);
		}
	}

	public BadgeView(Context context, View target) {
		super(context);
		setVisibility(View.GONE);
		ViewGroup parent = (ViewGroup) target.getParent();
		BadgeFrame frame;
		if (parent instanceof BadgeFrame) {
			frame = (BadgeFrame) parent;
			for (int i = frame.getChildCount() - 1; i >= 0; i--) {
				if (frame.getChildAt(i) instanceof BadgeView) {
					frame.removeViewAt(i);
				}
			}
		} else {
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams lp = target.getLayoutParams();
			parent.removeView(target);
			frame = new BadgeFrame(context);
			parent.addView(frame, index, lp);
			frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	public void setBadgePosition(int position) {
		int gravity;
		switch (position) {
		case POSITION_TOP_LEFT:
			gravity = Gravity.TOP | Gravity.LEFT;
			break;
		case POSITION_BOTTOM_LEFT:
			gravity = Gravity.BOTTOM | Gravity.LEFT;
			break;
		case POSITION_BOTTOM_RIGHT:
			gravity = Gravity.BOTTOM | Gravity.RIGHT;
			break;
		case POSITION_CENTER:
			gravity = Gravity.CENTER;
			break;
		default:
			gravity = Gravity.TOP | Gravity.RIGHT;
			break;
		}
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		lp.gravity = gravity;
		setLayoutParams(lp);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	/**
	 * @param animate ignored: the stand-in shows the badge at once
	 */
	public void show(boolean animate) {
		show();
	}

	/**
	 * @param animate ignored: the stand-in hides the badge at once
	 */
	public void hide(boolean animate) {
		setVisibility(View.GONE);
	}
}
