/*
 * Serializable model of a selectable tag with a string id and title, a background and two side
 * drawable resource ids, and a checked flag.
 */
package com.priderel.app.infox.myview;

import java.io.Serializable;

/**
 * 表示一个标签，可序列化
 */
public class Tag implements Serializable
{

	/**
	 * A fixed UID keeps serialized tags readable after changes to the class that keep the fields
	 * compatible.
	 */
	private static final long serialVersionUID = 2684657309332033242L;

	private String id;
	// 文本
	private String title;
	/**
	 * Resource ids stay 0 until set, and the no-argument constructor leaves id and title null.
	 */
	private int backgroundResId;

	// 左侧的drawable
	private int leftDrawableResId;
	// 右侧的drawable
	private int rightDrawableResId;

	private boolean isChecked;

	public Tag()
	{}

	public Tag(String id, String title)
	{
		this.id = id;
		this.title = title;
	}

	public int getBackgroundResId()
	{
		return backgroundResId;
	}

	public String getId()
	{
		return id;
	}

	public int getLeftDrawableResId()
	{
		return leftDrawableResId;
	}

	public int getRightDrawableResId()
	{
		return rightDrawableResId;
	}

	public String getTitle()
	{
		return title;
	}

	public boolean isChecked()
	{
		return isChecked;
	}

	public void setBackgroundResId(int backgroundResId)
	{
		this.backgroundResId = backgroundResId;
	}

	public void setChecked(boolean isChecked)
	{
		this.isChecked = isChecked;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setLeftDrawableResId(int leftDrawableResId)
	{
		this.leftDrawableResId = leftDrawableResId;
	}

	public void setRightDrawableResId(int rightDrawableResId)
	{
		this.rightDrawableResId = rightDrawableResId;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
}
