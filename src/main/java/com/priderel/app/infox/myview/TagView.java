/*
 * CheckBox restyled as a tag chip. Each constructor runs init, which removes the check mark and
 * the text, so the background resource alone draws the view.
 */
package com.priderel.app.infox.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.priderel.app.infox.R;

public class TagView extends CheckBox
{
	Context mContext;

	public TagView(Context context)
	{
		super(context);
		mContext = context;
		init();
	}

	public TagView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		init();
	}

	public TagView(Context context, AttributeSet attrs, int defStyle)
	{
		// Always passes 0 as defStyleAttr, whatever defStyle holds.
		super(context, attrs, 0);
		mContext = context;
		init();
	}

	private void init()
	{
		// 设置Button的图片为透明的
		setButtonDrawable(android.R.color.transparent);
		// 设置Button的文本为空
		setText("");
		// 设置Button的背景
		setBackgroundResource(R.drawable.infox_tag_bg);
	}
}
