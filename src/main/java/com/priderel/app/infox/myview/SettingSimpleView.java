/*
 * Settings row with a label and a right-side image, configured from the simpleItemName and
 * simpleItemFlag attributes.
 */
package com.priderel.app.infox.myview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priderel.app.infox.R;

public class SettingSimpleView extends RelativeLayout {

	private ImageView imgRight;
	private TextView simpleItem;

	/**
	 * Inflates nothing, so setItemName would find a null text view if called after this
	 * constructor.
	 */
	public SettingSimpleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public SettingSimpleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		TypedArray typearray = context.obtainStyledAttributes(attrs, R.styleable.SettingSimpleView);
		String itemName = typearray.getString(R.styleable.SettingSimpleView_simpleItemName);
		// Here the default 2 shows the image and any other value hides it, the reverse of
		// SettingImgView, where only 0 shows it. For example, an absent flag leaves the image
		// visible and a flag of 0 removes it.
		int visible = typearray.getInt(R.styleable.SettingSimpleView_simpleItemFlag, 2);
		if(visible ==2){
			imgRight.setVisibility(VISIBLE);
		}else{
			imgRight.setVisibility(View.GONE);
		}
		setItemName(itemName);
		typearray.recycle();

	}


	private void setItemName(String itemName) {
		simpleItem.setText(itemName);
	}

	/**
	 * 创建一个SettingSimpleView类
	 * @param context
	 */
	public SettingSimpleView(Context context) {
		super(context);
		initView(context);

	}

	private void initView(Context context) {
		View v = View.inflate(context, R.layout.infox_myview_simpleitem, this);
		simpleItem = (TextView) v.findViewById(R.id.mSettingSmpItem);
		imgRight = (ImageView) v.findViewById(R.id.imgRight);
		simpleItem.setTextSize(16);
	}
	
	
}
