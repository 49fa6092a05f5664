/*
 * Settings screen that saves eight on/off preferences locally and, when a user id is stored, also
 * sends them to the server through "me/setting". The title bar's right-hand text is both label and
 * login state. initVIew sets it to "注销" when "user.id" is non-empty and to "登录" otherwise, and the
 * click handler branches on that text to either confirm and run loginOut or open LoginActivity.
 * The five plain rows are routed through onClick by view id. initVIew runs in onCreate and again
 * on every onResume, so the label and switches are re-read from preferences each time the screen
 * returns.
 */
package com.priderel.app.infox.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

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
import com.priderel.app.infox.myview.SettingCheckboxView;
import com.umeng.message.PushAgent;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import io.rong.imkit.RongIM;

/**
 * 设置 Activity
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener{
	
	static final String TAG = "SettingActivity";
	/**
	 * Each checkbox row is tied to one boolean preference key, read in initVIew and written in
	 * setCheckBoxListener.
	 */
	private SettingCheckboxView nightStyle;
	private SettingCheckboxView slidingChangePager;
	private SettingCheckboxView wifi;
	private SettingCheckboxView receiveNotification;
	private SettingCheckboxView WhenTheSubscriptionShare;
	private SettingCheckboxView PayAttentionToShare;
	private SettingCheckboxView WhenCollectionShare;
	private SettingCheckboxView WhenAssessmentShare;
	private ActivityTitle settingTitle;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_setting);
		initVIew();
		// The handler compares the right text with its exact labels, so changing the strings
		// passed to setRightTextViewText means changing these checks too.
		settingTitle.rightText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (settingTitle.rightText.getText().toString().equals("注销")) {
					// Logging out needs confirmation first; the negative button only closes the
					// dialog.
					new AlertDialog.Builder(SettingActivity.this)
					.setMessage("您确定要退出当前用户吗")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							loginOut();
						}
					})
					.setNegativeButton("取消",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// 点击“取消”后的操作,这里什么都不做
							}
						}).show();
				}
				
				else if (settingTitle.rightText.getText().toString().equals("登录")) {
					Intent intent=new Intent(SettingActivity.this,LoginActivity.class);
					startActivity(intent);
				}
			}
		});
	}
	
	private void loginOut(){
		// Both ids are read before the request, and before any cleanup runs, and held as finals
		// for use in the callback and the worker thread.
		final String uid = SharedPreferencesKit.getString(SettingActivity.this, "user.id");
        final String mid = SharedPreferencesKit.getString(SettingActivity.this, "user.mid");
		// Only uid is sent. All local logout steps wait for a successful answer, so a failure
		// leaves the stored user info and the "注销" label as they were.
		Api.post("logout",
				ApiParam.create().addParam("uid", uid),
				new ApiCallback(SettingActivity.this) {
					@Override
					public void handleFailure(Exception e, String msg) {
					}

					@Override
					public void handleSuccess(ApiResult result) {
						// Switching the label first makes the next tap open LoginActivity instead
						// of the logout dialog.
						settingTitle.setRightTextViewText("登录");
						// Teardown runs on a new thread in this order: IM logout, removal of the
						// uid alias of type "AID" and the mid alias of type "MID", clearing stored
						// user info, then the FINISHLOGIN broadcast. An exception in any step
						// skips all later steps, including the broadcast, and is only logged.
						new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
									RongIM.getInstance().logout();
									PushAgent.getInstance(getApplicationContext()).removeAlias(uid, "AID");
                            		PushAgent.getInstance(getApplicationContext()).removeAlias(mid, "MID");
                                    AppKit.cleanUserInfo(getApplicationContext());
                                    sendBroadcast(new Intent(Const.FINISHLOGIN));
                                } catch (Exception ex) {
                                    Log.e("Api", ex.getMessage(), ex);
                                }
                            }
                        }).start();
					}
		}, SettingActivity.this);
	}
	
	/**
	 * 初始化按钮
	 */
	private void initVIew() {
		settingTitle=(ActivityTitle) findViewById(R.id.infox_settingTitle);
		settingTitle.setTitle("设置");
		settingTitle.setViewVersible(settingTitle.titleBack,settingTitle.rightText);
		settingTitle.setViewGone(settingTitle.titleMsg,settingTitle.titleRefresh);
		// An empty or missing user id counts as logged out.
		if (TextUtils.isEmpty(SharedPreferencesKit.getString(this, "user.id"))) {
			settingTitle.setRightTextViewText("登录");
		}else {
			settingTitle.setRightTextViewText("注销");
		}
		nightStyle = (SettingCheckboxView) findViewById(R.id.indox_setting_nightStyle);
		slidingChangePager = (SettingCheckboxView) findViewById(R.id.indox_setting_slidingChangePager);
		wifi = (SettingCheckboxView) findViewById(R.id.indox_setting_wifi);
		receiveNotification = (SettingCheckboxView) findViewById(R.id.indox_setting_receiveNotification);
		WhenTheSubscriptionShare = (SettingCheckboxView) findViewById(R.id.indox_setting_WhenTheSubscriptionShare);
		PayAttentionToShare = (SettingCheckboxView) findViewById(R.id.indox_setting_PayAttentionToShare);
		WhenCollectionShare = (SettingCheckboxView) findViewById(R.id.indox_setting_WhenCollectionShare);
		WhenAssessmentShare = (SettingCheckboxView) findViewById(R.id.indox_setting_WhenAssessmentShare);
				
		// These five rows are plain clicks handled by this activity's own onClick.
		findViewById(R.id.editPsd).setOnClickListener(this);
		findViewById(R.id.setTextSize).setOnClickListener(this);
		findViewById(R.id.indox_setting_clearData).setOnClickListener(this);
		findViewById(R.id.indox_setting_version).setOnClickListener(this);
		findViewById(R.id.indox_setting_aboutInfox).setOnClickListener(this);
		
		//设置所有的监听
		setCheckBoxListener();
		
		// Each switch is set from its preference key after the listeners are attached. These keys
		// must match the ones written in setCheckBoxListener, or a row will not show what was
		// saved.
		nightStyle.setChecked(SharedPreferencesKit.getBoolean(SettingActivity.this, "NIGHT_MODE"));
		slidingChangePager.setChecked(SharedPreferencesKit.getBoolean(SettingActivity.this, "SWIPE_LOOP"));
		wifi.setChecked(SharedPreferencesKit.getBoolean(SettingActivity.this, "PIC_ONLY_WIFI"));
		receiveNotification.setChecked(SharedPreferencesKit.getBoolean(SettingActivity.this, "ALLOW_PUSH"));
		WhenTheSubscriptionShare.setChecked(SharedPreferencesKit.getBoolean(SettingActivity.this, "SUB_SHARE"));
		PayAttentionToShare.setChecked(SharedPreferencesKit.getBoolean(SettingActivity.this, "FOL_SHARE"));
		WhenCollectionShare.setChecked(SharedPreferencesKit.getBoolean(SettingActivity.this, "FAV_SHARE"));
		WhenAssessmentShare.setChecked(SharedPreferencesKit.getBoolean(SettingActivity.this, "CMT_SHARE"));
		
	}
	
	/**
	 * 调用自定义控件的设置方法
	 */
	private void setCheckBoxListener () {
		// Every listener saves the new value locally first and then calls commitSettingData. The
		// local copy is therefore kept even when the user is logged out or the request fails.
		nightStyle.setOnclickedListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferencesKit.putBoolean(SettingActivity.this, "NIGHT_MODE", isChecked);
				commitSettingData("NIGHT_MODE",isChecked);
			}
		});
		
		slidingChangePager.setOnclickedListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferencesKit.putBoolean(SettingActivity.this, "SWIPE_LOOP", isChecked);
				commitSettingData("SWIPE_LOOP",isChecked);
			}
		});
		
		wifi.setOnclickedListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferencesKit.putBoolean(SettingActivity.this, "PIC_ONLY_WIFI", isChecked);
				commitSettingData("PIC_ONLY_WIFI",isChecked);
			}
		});
		
		receiveNotification.setOnclickedListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				System.out.println("监听");
				SharedPreferencesKit.putBoolean(SettingActivity.this, "ALLOW_PUSH", isChecked);
				// Reads back the value just written, falling back to true, and enables or disables
				// the push agent to match before syncing.
				if (SharedPreferencesKit.getBoolean(getApplicationContext(), "ALLOW_PUSH", true)) {
					PushAgent.getInstance(getApplicationContext()).enable();
				}else {
					PushAgent.getInstance(getApplicationContext()).disable();
				}
				commitSettingData("ALLOW_PUSH",isChecked);
			}
		});
		
		WhenTheSubscriptionShare.setOnclickedListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferencesKit.putBoolean(SettingActivity.this, "SUB_SHARE", isChecked);
				commitSettingData("SUB_SHARE",isChecked);
			}
		});
		
		PayAttentionToShare.setOnclickedListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferencesKit.putBoolean(SettingActivity.this, "FOL_SHARE", isChecked);
				commitSettingData("FOL_SHARE",isChecked);
			}
		});
		WhenCollectionShare.setOnclickedListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferencesKit.putBoolean(SettingActivity.this, "FAV_SHARE", isChecked);
				commitSettingData("FAV_SHARE",isChecked);
			}
		});
		WhenAssessmentShare.setOnclickedListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferencesKit.putBoolean(SettingActivity.this, "CMT_SHARE", isChecked);
				commitSettingData("CMT_SHARE",isChecked);
			}
		});
	}
	
	/**
	 * 设置点击事件
	 */
	@Override
	public void onClick(View view) {
		// Only the five rows registered in initVIew reach this switch.
		switch (view.getId()) {
		case R.id.editPsd:
			// Changing the password needs a stored user id. Without one, the user sees the
			// not-logged-in alert and is sent to LoginActivity instead.
			if (TextUtils.isEmpty(SharedPreferencesKit.getString(SettingActivity.this, "user.id"))) {
				Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
				ToastKit.showShort(SettingActivity.this, Const.UN_LOGIN_ALERT);
				startActivity(intent);
			} else {
				Intent intent = new Intent(SettingActivity.this, ChangePasswordActivity.class);
				startActivity(intent);
			}
			break;

		case R.id.setTextSize:
			Intent setTextSizeIntent=new Intent(this,TextSizeActivity.class);
			startActivity(setTextSizeIntent);
			break;

		case R.id.indox_setting_clearData:
			// Clearing has two parts: AppKit.cleanCache, then the "infoxDataCache" preferences
			// file. That file is emptied with commit, which writes synchronously, and the toast
			// appears before this second part runs.
			AppKit.cleanCache(this);
			ToastKit.showShort(this, "已清除缓存");
			
			SharedPreferences dataCache = this.getSharedPreferences("infoxDataCache", Context.MODE_PRIVATE);
			dataCache.edit().clear().commit();
			break;
		case R.id.indox_setting_version:
			// Turns off the Wi-Fi-only restriction before this manual check.
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			// The listener is installed before update() so this check's result is reported through
			// it.
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
				@Override
	            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
	                switch (updateStatus) {
	                case 0: // has update
	                    // The update dialog is shown first, and its button listener is set right
	                    // after.
	                    UmengUpdateAgent.showUpdateDialog(getApplicationContext(), updateInfo);
	                    UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {
							
							@Override
							public void onClick(int status) {
								 // Only status 5 changes state, by storing firstOpen as false;
								 // status 2 and any other value do nothing.
								 switch (status) {
					                    case 2:
					                        break;
					                    case 5:
					                        SharedPreferencesKit.putBoolean(getApplicationContext(), "firstOpen", false);
					                        break;
					                }
								
							}
						});
	                    break;
	                case 1: // has no update
	                     ToastKit.showShort(getApplicationContext(), "当前已经是最新版本");
	                    break;
	                case 2: // none wifi
	                     ToastKit.showShort(getApplicationContext(), "当前没有Wifi连接，请在Wifi环境下进行更新");
	                    break;
	                case 3: // time out
	                     ToastKit.showShort(getApplicationContext(), "检测更新超时，请查看当前网络是否正常");
	                    break;
	                }
	            }

	        });
			// Starts the check with the application context; the result arrives through the
			// listener set above.
			UmengUpdateAgent.update(getApplicationContext());
			break;

		case R.id.indox_setting_aboutInfox:
			Intent aboutInfoxIntent=new Intent(this,AboutActivity.class);
			startActivity(aboutInfoxIntent);
			break;
			
		default:
			break;
		}
	}
	
	
	
	@Override
	protected void onResume() {
		// Re-running initVIew here re-reads login state and every switch on each resume, for
		// example after returning from LoginActivity or ChangePasswordActivity. It also attaches
		// all listeners again.
		initVIew();
		super.onResume(); 
	}

	/**
	 * 已登录时将设置项同步到服务器
	 */
	private void commitSettingData(String key, boolean value) {
		// Logged in means a non-empty "user.id"; otherwise nothing is sent and the change stays
		// only in local preferences. The value is sent as the string "true" or "false", and both
		// callbacks here do nothing.
		if (!TextUtils.isEmpty(SharedPreferencesKit.getString(SettingActivity.this, "user.id"))) {
			Api.post("me/setting",
					ApiParam.create().addParam("key", key).addParam("value", String.valueOf(value)),
					new ApiCallback(SettingActivity.this, true) {

						@Override
						public void handleFailure(Exception e, String msg) {
							
						}

						@Override
						public void handleSuccess(ApiResult result) {
							
						}
			}, SettingActivity.this);
		}
	}
	
	
	
	
}
