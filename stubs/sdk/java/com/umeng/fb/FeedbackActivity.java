/*
 * Stand-in for the Umeng feedback SDK's feedback screen: a title and a text field, built in code. It
 * sends nothing anywhere.
 */
package com.umeng.fb;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FeedbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("意见反馈");

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(this);
		title.setText("意见反馈");
		title.setTextSize(18);
		root.addView(title);

		EditText content = new EditText(this);
		content.setHint("请输入您的意见或建议");
		root.addView(content);

		setContentView(root);
	}
}
