package com.priderel.app.infox.tools;

import android.widget.CompoundButton;

/**
 * Reports each check change as check(name, isChecked). The name is getName(tag) or, when that is
 * null, the button's tag; a button with neither reports nothing.
 */
public abstract class MyCheckBoxListener implements CompoundButton.OnCheckedChangeListener {

	public abstract void check(String name, boolean check);

	public abstract String getName(String name);

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		String tag = buttonView.getTag() == null ? null : buttonView.getTag().toString();
		String name = getName(tag);
		if (name == null) {
			name = tag;
		}
		// With neither a tag nor a name there is nothing to save the state under.
		if (name != null) {
			check(name, isChecked);
		}
	}
}
