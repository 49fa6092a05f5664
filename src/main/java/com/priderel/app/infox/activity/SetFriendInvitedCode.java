/*
 * Lets the user submit a friend's invitation code from one text field. The title bar's right-hand
 * text, labelled "完成", acts as the submit button. A tap checks the input locally and posts it to
 * "me/addCode". The screen closes only when the server answers with code 100; any other answer
 * keeps it open and shows the server's message if one is given.
 */
package com.priderel.app.infox.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.myview.ActivityTitle;

/**
 * 填写推荐码
 *
 */
public class SetFriendInvitedCode extends BaseActivity {

	private ActivityTitle title;
	private EditText code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_setfriendinvitedcode);
		initView();
	}

	private void initView() {
		title = (ActivityTitle) findViewById(R.id.setFriendInvitedCodeTitle);
		title.setTitle("完善资料");
		// Only the back button and the right-hand text are shown, so the right text is the only
		// way to submit.
		title.setViewVersible(title.titleBack, title.rightText);
		title.setViewGone(title.titleMsg, title.titleRefresh);
		title.setRightTextViewText("完成");
		
		code = (EditText) findViewById(R.id.friendCode);
		title.rightText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				String friendCode = code.getText().toString();
				// The text is not trimmed, so input made only of spaces passes this check and is
				// sent as it is.
				if (TextUtils.isEmpty(friendCode)) {
					ToastKit.showShort(SetFriendInvitedCode.this, "邀请码不能为空");
				}else {
					// Rejects the user's own code, read from the preference key "inviteVode"; the
					// match is exact and case-sensitive.
					if (friendCode.equals(SharedPreferencesKit.getString(SetFriendInvitedCode.this, "inviteVode"))) {
						ToastKit.showShort(SetFriendInvitedCode.this, "不能填写自己的邀请码");
					}else {
						commitData(friendCode);
					}
				}
				
			}
		});
		
	}

	protected void commitData(String invitationCode) {
		Api.post("me/addCode", ApiParam.create().addParam("invitationCode", invitationCode),
				new ApiCallback(this, true) {

					@Override
					public void handleSuccess(ApiResult result) {
						// Code 100 is the only outcome that closes the screen; handleFailure adds
						// nothing of its own.
						if(result.getCode()==100){
							finish();
						}else {
							if (!TextUtils.isEmpty(result.getMsg())) {
								ToastKit.showShort(SetFriendInvitedCode.this, result.getMsg());
							}
						}
					}

					@Override
					public void handleFailure(Exception e, String msg) {
						
					}
				}, SetFriendInvitedCode.this);
	}

}
