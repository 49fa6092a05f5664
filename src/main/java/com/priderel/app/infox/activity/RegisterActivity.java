/*
 * Runs phone-number registration in two steps: a captcha request to "mobilecaptcha", then a
 * "register" post. A successful captcha reply stores the captcha_id in codeId and a countdown
 * length in time, disables the get-code button, and starts a one-second timer. Each tick posts
 * message 328 to the main-thread handler, which counts time down on the button and re-enables it
 * at zero. Register sends the phone number, the MD5 of the password, the typed code and codeId. On
 * success it stores the login and user data, sets up push aliases on a worker thread, opens
 * SetNameAndIconActivity and closes this screen.
 */
package com.priderel.app.infox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.tools.RegexKit;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * 注册界面
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	static final String TAG = "RegisterActivity";
	/** 手机号码 */
	private EditText phoneNumberEditText;
	/** 验证码 */
	private EditText codeEditText;
	/** 密码 */
	private EditText psdEditText;
	/** 重复密码 */
	private EditText ensurePsd;
	/** 获取校验码 */
	private Button getcodeButton;
	/** 注册 */
	private Button registerbButton;

	private ActivityTitle title;
	/** 密码 */
	private String password;
	/**
	 * Shared by task() and the handler: a countdown that reaches zero cancels it and replaces it
	 * with a new Timer, and a successful registration cancels it too.
	 */
	private Timer timer;
	/**
	 * Built in intint() on the UI thread, so messages 327 and 328 sent from the timer thread
	 * update the button on the main thread.
	 */
	private Handler handler;
	/** 验证码获取的时间 */
	private int time = 0;

	/**
	 * Set from captcha_id only after a captcha reply with code 100, and sent with register so the
	 * typed code can be matched to that request; null until then.
	 */
	private String codeId = null;
	private EditText inviteNumberEditText;
	/**
	 * Re-read from the field at the start of every onClick; the register success callback reuses
	 * it as the stored login key.
	 */
	private String phonenumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.infox_activity_register);
		title = (ActivityTitle) findViewById(R.id.infox_registerActivity_title);
		title.setTitle("注册新用户");
		title.setViewVersible(title.titleBack, title.rightText);
		title.setViewGone(title.titleMsg, title.titleRefresh);
		title.setRightTextViewText("取消");
		// Must run after setContentView and after title is bound, because intint() attaches a
		// listener to title.rightText.
		intint();
	}

	private void intint() {
		phoneNumberEditText = (EditText) findViewById(R.id.infox_register_userPhone);
		codeEditText = (EditText) findViewById(R.id.infox_register_textcode);
		psdEditText = (EditText) findViewById(R.id.edittextpsd);
		ensurePsd = (EditText) findViewById(R.id.editNewPsdAgain);
		getcodeButton = (Button) findViewById(R.id.button1);
		registerbButton = (Button) findViewById(R.id.infox_register_btnRegister);
		timer = new Timer();
		inviteNumberEditText = (EditText) findViewById(R.id.invitedit);

		getcodeButton.setOnClickListener(this);
		registerbButton.setOnClickListener(this);
		findViewById(R.id.infox_register_aggrement).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(RegisterActivity.this,
								RegisterAgreeActivity.class);
						startActivity(intent);
					}
				});

		// 327 shows the starting count once, right after the captcha reply; 328 is one timer tick.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 327:
					// With a zero count there is nothing to show, so the button text is left
					// unchanged.
					if (time == 0)
						return;
					getcodeButton.setText(new StringBuilder().append(time)
							.append("s后重新获取").toString());
					break;
				// Worked example with time 60: 327 shows "60s后重新获取", the first tick shows 59, the
				// sixtieth shows 0, and the sixty-first sees 0 and resets the button, about 61
				// seconds after the reply.
				case 328:
					if (time <= 0) {
						timer.cancel();
						// a cancelled Timer cannot schedule again, so prepare a fresh one for resending
						timer = new Timer();
						getcodeButton.setText("重新发送");
						getcodeButton.setClickable(true);
						getcodeButton.setBackgroundResource(R.drawable.infox_content_comment_bg);
					} else {
						time--;
						getcodeButton.setText(new StringBuilder().append(time)
								.append("s后重新获取").toString());
					}

					break;
				}

			}
		};
		// The right title text reads "取消" and simply closes the screen.
		title.rightText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	public void onClick(View v) {
		phonenumber = phoneNumberEditText.getText().toString();
		// Both buttons need a non-empty number that RegexKit.isMobile accepts; otherwise only the
		// toast at the end is shown.
		if (!TextUtils.isEmpty(phonenumber)
				&& RegexKit.isMobile(phonenumber)) {
			switch (v.getId()) {
			case R.id.button1:
				Api.post("mobilecaptcha",
						ApiParam.create().addParam("phone", phonenumber).addParam(
								"type", "register"), new ApiCallback(this) {

							@Override
							public void handleSuccess(ApiResult result) {
								try {
									if (result.getCode() == 100) {
										codeId = result.getData().getString("captcha_id");
										// Countdown length in seconds, as given by the server; it
										// drives the 327/328 messages.
										time = result.getData().getInt("time");
										// Kept unclickable until the countdown reaches zero, so a
										// second captcha request cannot be made while the timer is
										// ticking.
										getcodeButton.setClickable(false);
										getcodeButton.setBackgroundResource(R.drawable.infox_register_btn_gettextcode_bg);
										handler.sendEmptyMessage(327);
										task();
									} else {
										ToastKit.showShort(RegisterActivity.this, TextUtils.isEmpty(result.getMsg()) ? "获取验证码失败" : result.getMsg());
									}
								} catch (JSONException e) {
									// If captcha_id or time is missing, the button stays enabled,
									// because the clickable change comes after both reads.
									Log.e("Api", e.getMessage(), e);
								}

							}

							private void task() {
								// First tick after one second, then one tick every second until
								// the handler cancels the timer.
								timer.schedule(new TimerTask() {

									@Override
									public void run() {
										handler.sendEmptyMessage(328);
									}

								}, 1000, 1000);
							}

							@Override
							public void handleFailure(Exception e, String msg) {
							}
						}, this);
				break;
			case R.id.infox_register_btnRegister:
				registerbButton.setClickable(false);
				if (!codeEditText.getText().toString().equals("")
						&& codeEditText.getText().toString() != null) {// 验证码不为空
					// Checks run in order (password format, confirmation present, confirmation
					// equal), and only the first failure is shown as a toast.
					if (!RegexKit.isPassword(psdEditText.getText().toString())) {
						ToastKit.showShort(this, "密码为6到20位数字或字母");
					} else if (TextUtils.isEmpty(ensurePsd.getText().toString())) {
						ToastKit.showShort(this, "请再次确认密码");
					} else if (!ensurePsd.getText().toString().equals(psdEditText.getText().toString())) {
						ToastKit.showShort(this, "两次密码输入不一致");
					} else {
						// The password leaves the device only as its MD5 digest; captcha_id is the
						// one from the most recent successful captcha request.
						ApiParam param = ApiParam.create().addParam("mobile",
								phonenumber).addParam("password",
								AppKit.md5(psdEditText.getText().toString())).addParam("captcha",
								codeEditText.getText().toString()).addParam("captcha_id", codeId);
						// The invitation code is optional and is added only when the field is
						// non-empty.
						if (!inviteNumberEditText.getText().toString().equals("")
								&& inviteNumberEditText.getText().toString() != null) {
							param.addParam("invitationCode", inviteNumberEditText.getText().toString());
						}
						Api.post("register", param, new ApiCallback(
								this) {
									@Override
									public void handleSuccess(ApiResult result) {
										if (result.getCode() == 100) {
											try {
												// Saves the phone number and the MD5 password under
												// the last-login keys, in the same form as they were
												// sent.
												SharedPreferencesKit.putString(getApplicationContext(), "app.last_login_key", phonenumber);
												SharedPreferencesKit.putString(getApplicationContext(), "app.last_login_pwd", AppKit.md5(psdEditText.getText().toString()));
												AppKit.storeUserInfo(getApplicationContext(), result.getData());
												AppKit.connectRongIM(getApplicationContext(), result.getData().getString("rtoken"));

												ToastKit.showLong(RegisterActivity.this, "注册成功");
												// Stops any countdown still running before the
												// screen closes.
												timer.cancel();

												// Read from preferences after storeUserInfo has run
												// on the returned data.
												final String uid = SharedPreferencesKit.getString(mContext, "user.id");
												final String mid = SharedPreferencesKit.getString(mContext, "user.mid");
												// Push alias and setting calls run off the UI
												// thread, and any exception there is only logged.
												new Thread(new Runnable() {
													@Override
													public void run() {
														try {
															PushAgent.getInstance(getApplicationContext()).addAlias(uid, "AID");
															PushAgent.getInstance(getApplicationContext()).addAlias(mid, "MID");
															// An unset ALLOW_PUSH counts as allowed: it is
															// written back as true and synced through
															// "me/setting", and push is restarted; a stored
															// false only disables push.
															if (SharedPreferencesKit.getBoolean(getApplicationContext(), "ALLOW_PUSH", true)) {
																SharedPreferencesKit.putBoolean(getApplicationContext(), "ALLOW_PUSH", true);
																Api.post("me/setting", ApiParam.create().addParam("key", "ALLOW_PUSH").addParam("value", String.valueOf(true)), new ApiCallback(RegisterActivity.this, true) {

																	@Override
																	public void handleSuccess(ApiResult result) {
																	}

																	@Override
																	public void handleFailure(Exception e, String msg) {
																	}
																}, RegisterActivity.this);
																// An agent that is already enabled is disabled
																// first, so enable() always starts it afresh.
																if (PushAgent.getInstance(getApplicationContext()).isEnabled()) {
																	PushAgent.getInstance(getApplicationContext()).disable();
																}
																PushAgent.getInstance(getApplicationContext()).enable();
																Log.d("Api", "RegistrationId --> " + UmengRegistrar.getRegistrationId(mContext));
															} else if (PushAgent.getInstance(getApplicationContext()).isEnabled()) {
																PushAgent.getInstance(getApplicationContext()).disable();
															}
														} catch (Exception e) {
															Log.e("Api", e.getMessage(), e);
														}
													}
												}).start();
											} catch (Exception e) {
												Log.e("Api", e.getMessage(), e);
											}
											// Outside the try, so navigation still happens even if
											// storing the data or connecting threw.
											Intent intent = new Intent(RegisterActivity.this, SetNameAndIconActivity.class);
											startActivity(intent);
											registerbButton.setClickable(true);
											finish();
										} else {
											ToastKit.showShort(RegisterActivity.this, TextUtils.isEmpty(result.getMsg()) ? "注册失败" : result.getMsg());
											// A non-100 reply shows the server message, or "注册失败"
											// when that is empty, and lets the user try again.
											registerbButton.setClickable(true);
										}
									}

									@Override
									public void handleFailure(Exception e, String msg) {
										ToastKit.showShort(RegisterActivity.this, msg.toString());
										registerbButton.setClickable(true);
									}

								}, this);
					}
				} else {
					ToastKit.showShort(this, "验证码不能为空");
				}


				registerbButton.setClickable(true);
				break;

			default:
				break;
			}
		} else {
			ToastKit.showShort(this, "请输入正确手机号");
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
