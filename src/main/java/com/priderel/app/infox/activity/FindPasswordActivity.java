/*
 * Password reset screen: the user enters a phone number, asks the server for a verification code,
 * then sends that code with a new password. Both buttons share one onClick, which checks the phone
 * number before either request goes out. A successful "mobilecaptcha" request stores captcha_id in
 * codeId and starts a TimeCount countdown that keeps the get-code button disabled for the number
 * of seconds the server returned. The reset request to "me/forgotPwd" sends codeId back with the
 * typed code, and codeId stays null until a code request has succeeded. onDestroy cancels any
 * running countdown.
 */
package com.priderel.app.infox.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.tools.RegexKit;

import org.json.JSONException;

public class FindPasswordActivity extends BaseActivity implements
		View.OnClickListener {

	private ActivityTitle title;// 标题栏
	private EditText phoneNumberEditText;// 输入手机号码
	private EditText psdEditText;// 填写新密码
	private EditText codeEditText;// 输入验证码

	private Button getcodeButton;// 获取验证码

	/**
	 * Read again on every click, so the reset request uses whatever number is in the field when it
	 * is submitted.
	 */
	private String phonenumber;
	/**
	 * Countdown length in seconds, taken from the code response.
	 */
	private int time = 0;
	private String codeId;
	/**
	 * Kept in a field so onDestroy can cancel a countdown that is still running.
	 */
	private TimeCount timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.infox_activity_findpassword);

		title = (ActivityTitle) findViewById(R.id.infox_findPsdActivity_title);
		title.setTitle("找回密码");
		title.setViewVersible(title.titleBack, title.rightText);
		title.setViewGone(title.titleMsg, title.titleRefresh);
		// The right-hand text acts as a cancel button and is wired to finish() in intint.
		title.setRightTextViewText("取消");

		intint();
	}

	private void intint() {
		phoneNumberEditText = (EditText) findViewById(R.id.infox_findpsd_userPhone);
		codeEditText = (EditText) findViewById(R.id.infox_findPsd_textcode);
		psdEditText = (EditText) findViewById(R.id.infox_findPsd_inputNewPsd);

		getcodeButton = (Button) findViewById(R.id.infox_findPsd_getCode);

		findViewById(R.id.findPassWordLogin).setOnClickListener(this);
		getcodeButton.setOnClickListener(this);

		title.rightText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FindPasswordActivity.this.finish();
			}
		});
	}

	
	/**
	 * The get-code and submit buttons both arrive here, so a valid mobile number is required
	 * before either request is sent.
	 */
	public void onClick(View v) {
		phonenumber = phoneNumberEditText.getText().toString();
		if (TextUtils.isEmpty(phonenumber) || !RegexKit.isMobile(phonenumber)) {
			ToastKit.showShort(FindPasswordActivity.this, "请输入正确手机号");
			return;
		}
		switch (v.getId()) {
		case R.id.infox_findPsd_getCode:
			Api.post("mobilecaptcha", ApiParam.create()
					.addParam("phone", phonenumber)
					.addParam("type",
							"forget"), new ApiCallback(this) {

				@Override
				public void handleSuccess(ApiResult response) {
					try {
						// Code 100 means success in both requests; for any other code the server
						// message is shown, or a default text if it is empty.
						if (response.getCode() == 100) {
							codeId = response.getData().getString("captcha_id");
							time = response.getData().getInt("time");
							// A response time of 60 gives a 60000 ms timer that ticks every 1000
							// ms.
							timer = new TimeCount(time * 1000, 1000);

							// Disabled right away so the button cannot be pressed again before the
							// first onTick runs.
							getcodeButton.setClickable(false);
							getcodeButton
									.setBackgroundResource(R.drawable.infox_register_btn_gettextcode_bg);
							timer.start();
						} else {
							ToastKit.showShort(
									FindPasswordActivity.this,
									TextUtils.isEmpty(response.getMsg()) ? "获取验证码失败"
											: response.getMsg());
						}

					} catch (JSONException e) {
						// If a key is missing from the data, the error is only logged and no
						// countdown starts.
						Log.e("Api", e.getMessage(), e);
					}
				}

				@Override
				public void handleFailure(Exception e, String message) {
					// On a network failure the button is re-enabled and relabelled so the user can
					// ask for a new code.
					getcodeButton.setClickable(true);
					getcodeButton.setText("重新发送");
				}
			}, this);
			break;
		case R.id.findPassWordLogin:
			// Reset needs a non-empty code and a password that passes RegexKit.isPassword; either
			// check shows a toast and stops.
			if (codeEditText.getText().toString().equals("")
					|| codeEditText.getText().toString() == null) {
				ToastKit.showShort(this, "请输入验证码");
				return;
			} else if (!RegexKit.isPassword(psdEditText.getText().toString())) {
				ToastKit.showShort(this, "密码为6到20位数字或字母");
				return;
			}
			// The new password goes out as the AppKit.md5 hash of the typed text, together with
			// the captcha_id returned by the earlier code request.
			Api.post(
					"me/forgotPwd",
					ApiParam.create()
							.addParam("phone", phonenumber)
							.addParam(
									"newpass",
									AppKit.md5(psdEditText.getText().toString()))
							.addParam("captcha",
									codeEditText.getText().toString())
							.addParam("captcha_id", codeId), new ApiCallback(
							this) {

						@Override
						public void handleSuccess(ApiResult response) {
							if (response.getCode() == 100) {
								ToastKit.showShort(FindPasswordActivity.this,
										"密码设置成功，请登录");
								// On success the screen closes and the user returns to log in.
								FindPasswordActivity.this.finish();
							} else {
								ToastKit.showShort(
										FindPasswordActivity.this,
										TextUtils.isEmpty(response.getMsg()) ? "重设密码失败"
												: response.getMsg());
							}
						}

						@Override
						public void handleFailure(Exception e, String message) {
							ToastKit.showShort(FindPasswordActivity.this, message.toString());
						}
					}, this);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so onTick and onFinish no longer touch the button after the activity
		// is gone.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Inner, not static, so it can update getcodeButton directly.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onFinish() {
			// When the countdown ends, the button is re-enabled and gets its normal background
			// back.
			getcodeButton.setText("重新发送");
			getcodeButton.setClickable(true);
			getcodeButton.setBackgroundResource(R.drawable.infox_content_comment_bg);
		}

		public void onTick(long millisUntilFinished) {
			getcodeButton.setClickable(false); // 防止重复点击
			// Integer division drops the fraction: 59500 ms left shows 59.
			getcodeButton.setText(millisUntilFinished / 1000 + "秒后重新获取");
		}
	}
}
