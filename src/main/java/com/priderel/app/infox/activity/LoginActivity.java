/*
 * Signs a user in with phone number and password, then records the session locally and moves on.
 * "Signed in" here means a non-empty stored SP_KEY_USER_ID, which onCreate, onRestart and leave's
 * callers all test through isLoggedIn. The login method validates the form and posts to "login"
 * with AppKit.md5 of the password. On code 100 it stores the phone, the hashed password and the
 * returned user data, and calls connectRongIM with "rtoken". It then starts push setup on a worker
 * thread, sends the FINISHLOGIN and REFLASH broadcasts, and leaves.
 */
package com.priderel.app.infox.activity;

import android.content.Intent;
import android.os.Bundle;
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
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.tools.RegexKit;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

/**
 * 登录界面
 * <p>
 * Opened by Splash as the root of the task it goes on to MainActivity after signing in; opened from
 * any other screen it only finishes, and that screen re-reads "user.id" when it resumes.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	static final String TAG = "LoginActivity";
	private ActivityTitle title;
	/** 手机号码 */
	private EditText phoneEditText;
	/** 密码 */
	private EditText psdEditText;
	/** 登录 */
	private Button loginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Splash opens this screen whenever guests are not allowed, even with a stored user.
		if (isLoggedIn() && isTaskRoot()) {
			// With a stored user at task root the form is skipped. MainActivity starts and this
			// screen finishes before setContentView, so none of the view fields below are set. The
			// return keeps the rest of onCreate from touching them.
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.infox_activity_login);
		title = (ActivityTitle) findViewById(R.id.loginTitle);
		title.setTitle("登录");
		title.setViewVersible(title.titleBack);
		title.setViewGone(title.titleMsg, title.titleRefresh, title.rightLayout);

		phoneEditText = (EditText) findViewById(R.id.loginPhone);
		psdEditText = (EditText) findViewById(R.id.loginPassword);
		loginButton = (Button) findViewById(R.id.loginButton);
		String lastPhone = SharedPreferencesKit.getString(this, Const.SP_KEY_LAST_LOGIN_KEY);
		phoneEditText.setText(lastPhone);
		// Placing the cursor at the length of the prefilled number puts it at the end, so typing
		// continues the stored phone.
		phoneEditText.setSelection(lastPhone.length());

		loginButton.setOnClickListener(this);
		findViewById(R.id.loginRegister).setOnClickListener(this);
		findViewById(R.id.loginForgetPassword).setOnClickListener(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back here after registering (the onboarding chain ran on top of this screen): the user is
		// signed in already, so this screen goes on as after a login.
		if (isLoggedIn()) {
			// leave always finishes this screen, but starts MainActivity only when it is the task
			// root.
			leave();
		}
	}

	private boolean isLoggedIn() {
		// null and "" both count as signed out.
		return !TextUtils.isEmpty(SharedPreferencesKit.getString(this, Const.SP_KEY_USER_ID));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loginRegister:
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		case R.id.loginForgetPassword:
			startActivity(new Intent(this, FindPasswordActivity.class));
			break;
		case R.id.loginButton:
			login();
			break;
		default:
			break;
		}
	}

	private void login() {
		// Only the phone is trimmed. The password is taken as typed, so any spaces in it are part
		// of what gets hashed.
		final String phone = phoneEditText.getText().toString().trim();
		final String password = psdEditText.getText().toString();
		// The checks run in order and stop at the first failure. An invalid phone is reported even
		// when the password is empty too.
		if (TextUtils.isEmpty(phone) || !RegexKit.isMobile(phone)) {
			ToastKit.showShort(this, "请输入正确手机号");
			return;
		}
		if (TextUtils.isEmpty(password)) {
			ToastKit.showShort(this, "请输入密码");
			return;
		}
		// The button is disabled until a callback runs, so repeated taps cannot send a second
		// request. Both handleSuccess and handleFailure re-enable it first.
		loginButton.setClickable(false);
		Api.post("login", ApiParam.create().addParam("mobile", phone).addParam("password", AppKit.md5(password)), new ApiCallback(this) {

			@Override
			public void handleSuccess(ApiResult result) {
				loginButton.setClickable(true);
				// Any code other than 100 is a rejection. The server message is shown, or "登录失败"
				// when that message is empty.
				if (result.getCode() != 100) {
					ToastKit.showShort(LoginActivity.this, TextUtils.isEmpty(result.getMsg()) ? "登录失败" : result.getMsg());
					return;
				}
				// The writes run in this order. If reading the user data or "rtoken" throws, the
				// writes already made stay stored, a failure toast shows, and no push setup,
				// broadcasts or navigation follow.
				try {
					SharedPreferencesKit.putString(getApplicationContext(), Const.SP_KEY_LAST_LOGIN_KEY, phone);
					SharedPreferencesKit.putString(getApplicationContext(), Const.SP_KEY_LAST_LOGIN_PWD, AppKit.md5(password));
					AppKit.storeUserInfo(getApplicationContext(), result.getData());
					AppKit.connectRongIM(getApplicationContext(), result.getData().getString("rtoken"));
				} catch (Exception e) {
					Log.e("Api", e.getMessage(), e);
					ToastKit.showShort(LoginActivity.this, "登录失败");
					return;
				}
				ToastKit.showShort(LoginActivity.this, "登录成功");
				// startPush reads the stored user id and mid, so it is called only after the user
				// data has been stored above.
				startPush();
				sendBroadcast(new Intent(Const.FINISHLOGIN));
				sendBroadcast(new Intent(Const.REFLASH));
				leave();
			}

			@Override
			public void handleFailure(Exception e, String msg) {
				loginButton.setClickable(true);
				ToastKit.showShort(LoginActivity.this, msg);
			}
		}, this);
	}

	/** Push aliases and the ALLOW_PUSH setting, as after a register. */
	private void startPush() {
		// Both values are read on the UI thread before the worker starts, so the thread uses them
		// as they are at this moment.
		final String uid = SharedPreferencesKit.getString(this, Const.SP_KEY_USER_ID);
		final String mid = SharedPreferencesKit.getString(this, Const.SP_KEY_USER_MID);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					PushAgent.getInstance(getApplicationContext()).addAlias(uid, "AID");
					PushAgent.getInstance(getApplicationContext()).addAlias(mid, "MID");
					// Push counts as on when the setting was never stored. The default is then
					// written back and sent to "me/setting" under the same key.
					if (SharedPreferencesKit.getBoolean(getApplicationContext(), Const.SP_ACCEPTINFOMATION, true)) {
						SharedPreferencesKit.putBoolean(getApplicationContext(), Const.SP_ACCEPTINFOMATION, true);
						Api.post("me/setting", ApiParam.create().addParam("key", Const.SP_ACCEPTINFOMATION).addParam("value", String.valueOf(true)), new ApiCallback(LoginActivity.this, true) {

							@Override
							public void handleSuccess(ApiResult result) {
							}

							@Override
							public void handleFailure(Exception e, String msg) {
							}
						}, LoginActivity.this);
						// An already enabled agent is disabled first, so enable() is always called
						// on a disabled agent.
						if (PushAgent.getInstance(getApplicationContext()).isEnabled()) {
							PushAgent.getInstance(getApplicationContext()).disable();
						}
						PushAgent.getInstance(getApplicationContext()).enable();
						Log.d("Api", "RegistrationId --> " + UmengRegistrar.getRegistrationId(getApplicationContext()));
					} else if (PushAgent.getInstance(getApplicationContext()).isEnabled()) {
						PushAgent.getInstance(getApplicationContext()).disable();
					}
				} catch (Exception e) {
					// A failure in the worker is only logged; login has already completed by then.
					Log.e("Api", e.getMessage(), e);
				}
			}
		}).start();
	}

	/** Splash's path goes on to the main screen; every other caller is simply returned to. */
	private void leave() {
		// Only a screen at the bottom of its task goes on to MainActivity. Any other caller is
		// uncovered by finish() and re-reads the stored user id when it resumes.
		if (isTaskRoot()) {
			startActivity(new Intent(this, MainActivity.class));
		}
		finish();
	}
}
