/*
 * Settings row that inflates a label and a checkbox into itself. The attribute-reading
 * constructors set the label, and callers then attach a change listener and set the initial state.
 * The checkbox holds a single OnCheckedChangeListener, so setOnclickedListener and
 * setOnclickedListener2 each replace whichever listener was set before.
 */
package com.priderel.app.infox.myview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.tools.MyCheckBoxListener;

/**
 * Settings row with a label and a checkbox. The label comes from the checkboxItemName
 * attribute.
 */
public class SettingCheckboxView extends RelativeLayout {

	private TextView item;
	private CheckBox chockBox;
	private Context context;
	public String name;

	/**
	 * Inflates the row but reads no attributes, and setItemName is private, so the label stays as
	 * the layout defines it.
	 */
	public SettingCheckboxView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initView(context);
	}

	/**
	 * Reads only checkboxItemName, the same as the two-argument constructor.
	 */
	public SettingCheckboxView(Context context, AttributeSet attrs, String name, boolean icheckc) {
		super(context, attrs);
		this.context = context;
		initView(context);
		TypedArray typearray = context.obtainStyledAttributes(attrs,
				R.styleable.SettingCheckboxView);
		String itemName = typearray.getString(R.styleable.SettingCheckboxView_checkboxItemName);
		setItemName(itemName);
		typearray.recycle();
		
	}

	public SettingCheckboxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView(context);
		TypedArray typearray = context.obtainStyledAttributes(attrs,
				R.styleable.SettingCheckboxView);
		String itemName = typearray.getString(R.styleable.SettingCheckboxView_checkboxItemName);
		setItemName(itemName);
		typearray.recycle();
	}

	private boolean isChecked() {
		return chockBox.isChecked();
	}

	private void setItemName(String itemName) {
		item.setText(itemName);
	}

	public SettingCheckboxView(Context context) {
		super(context);
		this.context = context;
		initView(context);

	}

	private void initView(Context context) {
		// Passing this as root attaches the layout under this RelativeLayout and returns this, so
		// findViewById searches this view's own children.
		View v = View.inflate(context, R.layout.infox_myview_checkboxview, this);
		item = (TextView) v.findViewById(R.id.mSettingCbItem_name);
		item.setTextSize(16);
		chockBox = (CheckBox) v.findViewById(R.id.mSettingCbItem_checkBox);

	}

	/**
	 * <p>
	 * 此方法只能引用外部监听器
	 * </p>
	 * @param listener
	 */
	public void setOnclickedListener(CompoundButton.OnCheckedChangeListener listener) {
		chockBox.setOnCheckedChangeListener(listener);
	}

	/**
	 * Each change is stored as a boolean through SharedPreferencesKit, under whatever name
	 * MyCheckBoxListener passes to check.
	 */
	public void setOnclickedListener2() {
		MyCheckBoxListener listener = new MyCheckBoxListener() {

			@Override
			public void check(String name, boolean check) {
				SharedPreferencesKit.putBoolean(context, name, check);
			}

			@Override
			public String getName(String name) {
				return null;
			}
		};
		chockBox.setOnCheckedChangeListener(listener);
	}
	
	/**
	 * CheckBox.setChecked calls the installed listener when the state actually changes, so after
	 * setOnclickedListener2 this also writes the preference.
	 */
	public void setChecked(boolean flag){
		chockBox.setChecked(flag);
	}

}
