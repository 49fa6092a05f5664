/*
 * Inflates a three-text row into itself. The two-argument constructor copies the three attributes
 * into the text views, and the public setters change them afterwards.
 */
package com.priderel.app.infox.myview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priderel.app.infox.R;

/**
 * Row of three texts: a 16sp label plus 14sp centre and right texts, filled from the
 * thiredItemName, thiredCenterName and thiredRightName attributes.
 */
public class ThiredTextItemView extends RelativeLayout {

	private TextView ThreeTextviewItem;
	private TextView centerItem;
	private TextView rightItem;

	/**
	 * Inflates nothing, so the setters would find null text views if called after this
	 * constructor.
	 */
	public ThiredTextItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
	}

	public ThiredTextItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		TypedArray typearray = context.obtainStyledAttributes(attrs, R.styleable.ThiredTextItemView);
		// getString returns null for an absent attribute, and TextView.setText(null) shows empty
		// text.
		String itemName = typearray.getString(R.styleable.ThiredTextItemView_thiredItemName);
		String centerName = typearray.getString(R.styleable.ThiredTextItemView_thiredCenterName);
		String rightName = typearray.getString(R.styleable.ThiredTextItemView_thiredRightName);
		setItemName(itemName);
		setCentertext(centerName);
		setRighttext(rightName);
		
		
	}

	public void setRighttext(String rightName){
		rightItem.setText(rightName);
	}
	public void setCentertext(String centerName){
		centerItem.setText(centerName);
	}
	public void setItemName(String itemName){
		ThreeTextviewItem.setText(itemName);
	}
	
	
	/**
	 * Texts keep the layout's values until a setter is called.
	 */
	public ThiredTextItemView(Context context) {
		super(context);
		initView(context);
	}

	
	
	private void initView(Context context) {
		// Using this as root places the row's views under this layout.
		View v = View.inflate(context, R.layout.infox_myview_three_text, this);
		
		ThreeTextviewItem = (TextView) v.findViewById(R.id.mThreeTextviewItem);
		centerItem = (TextView) v.findViewById(R.id.mCenterTextview);
		rightItem = (TextView) v.findViewById(R.id.mRightTextview);
		
		ThreeTextviewItem.setTextSize(16);
		centerItem.setTextSize(14);
		rightItem.setTextSize(14);
	}

}
