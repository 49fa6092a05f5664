/*
 * Lets the logged-in user change their password, using an SMS captcha that is sent to the phone
 * number saved at login. The "get code" click posts mobilecaptcha, stores the returned captcha id
 * and starts a countdown: a Timer thread posts message 291 to a main-thread Handler every second,
 * which lowers the remaining seconds and unlocks the button at zero. The confirm click checks that
 * the code is filled in, that the new password passes RegexKit and that both entries match, then
 * posts me/pwd. A response code of 100 closes the screen, and the timer is cancelled on success
 * and in onDestroy.
 */
package com.priderel.app.infox.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {
	private ActivityTitle title;
	/**
	 * Filled in inint from the login values in SharedPreferences; the old password is sent as
	 * stored, not hashed again here.
	 */
	String phoneNumber ;
	String oldpsd;
	/**
	 * Captcha id from the latest mobilecaptcha response; it stays null until a code has been
	 * requested, and me/pwd sends whatever it holds.
	 */
	String codeId;
	Button getcodeButton;
	/**
	 * Seconds left before another code may be requested, seeded from the server's "time" field and
	 * lowered by the handler.
	 */
	int time=0;
	Button sureButton;
	private EditText codeEditText;
	private EditText newpsdEditText1;
	private EditText newpsdEditText2;
	private Handler handler;
	private Timer timers;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_changepassword);
		title=(ActivityTitle) findViewById(R.id.infox_changePsdActivity_title);
		title.setTitle("修改密码");
		title.setViewVersible(title.titleBack,title.rightText);
		title.setViewGone(title.titleMsg,title.titleRefresh);
		title.setRightTextViewText("取消");
		// Created up front so that the cancel calls in handleSuccess and onDestroy always have a
		// Timer, even if no code was ever requested.
		timers=new Timer();
		title.rightText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ChangePasswordActivity.this.finish();
			}
		});
		inint();
	}

private void inint() {
	phoneNumber=SharedPreferencesKit.getString(getApplicationContext(), "app.last_login_key");
	oldpsd= SharedPreferencesKit.getString(getApplicationContext(), "app.last_login_pwd");
		
		getcodeButton=(Button) findViewById(R.id.infox_findPsd_getCode);
		getcodeButton.setOnClickListener(this);
		sureButton=(Button) findViewById(R.id.button1);
		sureButton.setOnClickListener(this);
		codeEditText=(EditText) findViewById(R.id.infox_findPsd_textcode);
		newpsdEditText1=(EditText) findViewById(R.id.infox_findPsd_inputNewPsd);
		newpsdEditText2=(EditText) findViewById(R.id.editText1);
		// Built on the main thread, so messages sent from the TimerTask thread are handled where
		// the button may be changed.
		handler= new Handler(){
			public void handleMessage(Message msg) {
			    super.handleMessage(msg);
				switch (msg.what) {
				// Example: the server returns time 60; the first message shows "59s…", one message
				// per second follows, and when time reaches 0 the label, click and background are
				// restored and the timer is stopped.
				case 291:
					time--;
					if (time <= 0) {
						getcodeButton.setText("获取验证码");
						getcodeButton.setClickable(true);
						getcodeButton.setBackgroundResource(R.drawable.infox_content_comment_bg);
						timers.cancel();
				    } else {
						getcodeButton.setText(time + "s后重新获取");
				    }
					break;

				default:
					break;
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.infox_findPsd_getCode:
			
			Api.post("mobilecaptcha", ApiParam.create().addParam("phone",phoneNumber)
					.addParam("type", "update")
					, new ApiCallback(this) {
						public void handleSuccess(ApiResult result) {

							try {
								codeId = result.getData().getString("captcha_id");
								time = result.getData().getInt("time");
								// Sent at once so the label changes without waiting out the 1000
								// ms first delay of the schedule below.
								handler.sendEmptyMessage(291);
								getcodeButton.setClickable(false);
								getcodeButton.setBackgroundResource(R.drawable.infox_register_btn_gettextcode_bg);
								// A cancelled Timer cannot be scheduled again, so the old one is
								// dropped and replaced; this also stops an earlier countdown that
								// would otherwise lower time twice per second.
								timers.cancel();
								timers = new Timer();
								timers.schedule(new TimerTask() {
									@Override
									public void run() {
										handler.sendEmptyMessage(291);
									}
								},1000,1000);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						public void handleFailure(Exception e, String msg) {
							
						}
					}, this);
			
			break;
			
		case R.id.button1:
			sureButton.setClickable(false);
			// Order of checks: the code must not be empty, then the password format is checked,
			// then the two entries must match; only then is the request sent.
			if(!codeEditText.getText().toString().equals("")&&codeEditText.getText().toString()!=null){
                if(!RegexKit.isPassword(newpsdEditText1.getText().toString())){
                	ToastKit.showShort(ChangePasswordActivity.this, "密码为6到20位数字或字母");
                }else if(!newpsdEditText1.getText().toString().equals(newpsdEditText2.getText().toString())){
                	ToastKit.showShort(ChangePasswordActivity.this, "两次输入密码不一致");
                }else {
                	// The new password is sent as an MD5 hash, together with the captcha and the
                	// id from the last code request.
                	Api.post("me/pwd", ApiParam.create()
                			.addParam("newpass",AppKit.md5(newpsdEditText1.getText().toString()))
                			.addParam("oldpass", oldpsd)
                			.addParam("captcha",codeEditText.getText().toString())
                			.addParam("captcha_id",codeId),
                			
                			new ApiCallback(this) {
								
								@Override
								public void handleSuccess(ApiResult result) {
									// Only code 100 counts as success; any other code shows the
									// same busy message as a failed request.
									if(result.getCode()==100){
										ToastKit.showShort(ChangePasswordActivity.this, "修改密码成功");
										sureButton.setClickable(true);
										timers.cancel();
										finish();
									}
									
									else{
										sureButton.setClickable(true);
										ToastKit.showShort(ChangePasswordActivity.this, "服务器忙，稍后重试");
									}
										
								}
								
								@Override
								public void handleFailure(Exception e, String msg) {
									sureButton.setClickable(true);
									ToastKit.showShort(ChangePasswordActivity.this, "服务器忙，稍后重试");
								}
							}, this);
						}
			}else{
				ToastKit.showShort(this, "验证码不能为空");
			}
			sureButton.setClickable(true);
			break;
		
		default:
			break;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the TimerTask so it no longer posts to the handler once the screen is gone.
		timers.cancel();
	}

}
