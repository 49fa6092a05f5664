/*
 * Settings row of an icon, a label and an optional right-side image. The two-argument constructor
 * fills all three from XML attributes, and the getters let callers change the child views later.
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

public class SettingImgView extends RelativeLayout {

	private TextView item;
	private ImageView itemImg;
	private ImageView rightImg;

	/**
	 * Inflates nothing, so the fields stay null and setItemName and the getters need one of the
	 * other constructors.
	 */
	public SettingImgView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Reads only the label; the icon and the right image keep what the layout defines.
	 */
	public SettingImgView(Context context, AttributeSet attrs, String name, boolean icheckc) {
		super(context, attrs);
		initView(context);
		TypedArray typearray = context.obtainStyledAttributes(attrs,
				R.styleable.SettingImgView);
		String itemName = typearray.getString(R.styleable.SettingImgView_imgItemName);
		setItemName(itemName);
		typearray.recycle();
		
	}

	public SettingImgView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context);

		// imgItemName is the label and imgItemIcon is the icon drawable.
		TypedArray typearray = context.obtainStyledAttributes(attrs,
				R.styleable.SettingImgView);
		String itemName = typearray.getString(R.styleable.SettingImgView_imgItemName);
		itemImg.setImageDrawable(typearray.getDrawable(R.styleable.SettingImgView_imgItemIcon));
		// imgItemFlag controls the right image: 0 shows it, and any other value, including the
		// default 2, hides it.
		int flag = typearray.getInt(R.styleable.SettingImgView_imgItemFlag, 2);
		if (flag == 0) {
			rightImg.setVisibility(View.VISIBLE);
		} else {
			rightImg.setVisibility(View.GONE);
		}
		setItemName(itemName);
		typearray.recycle();

	}

	public void setItemName(String itemName) {
		item.setText(itemName);
	}

	/**
	 * <p>创建一个SettingImgView的方法</p><br>
	 * <p>Settting Img View</p>
	 * @param context
	 */
	public SettingImgView(Context context) {
		super(context);
		initView(context);
	}
	
	private void initView(Context context) {
		// Inflating with this as root attaches the row under this layout, so the lookups below
		// find its children.
		View v = View.inflate(context, R.layout.infox_myview_imgitem, this);
		item = (TextView) v.findViewById(R.id.mSettingImgItem);
		item.setTextSize(16);
		itemImg = (ImageView) v.findViewById(R.id.mSettingImgPath);
		rightImg = (ImageView) v.findViewById(R.id.mSettingImgRight);
	}
	
	/**
	 * The getters return the live child views, so changes made through them show at once.
	 */
	public TextView getItem(){
		return item;
	}
	
	public ImageView getItemImg(){
		return itemImg;
	}
	
	public ImageView getRightImg(){
		return rightImg;
	}

}
