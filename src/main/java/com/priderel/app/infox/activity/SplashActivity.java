/*
 * Acts as the launch screen and decides which screen opens next. It first makes the push service
 * match the stored ALLOW_PUSH flag. With a network, it fetches app_setting.json; that callback
 * checks or clears the stored login, loads the channel lists into ChannelManage, and either calls
 * start() or opens LoginActivity, depending on guest_access_switch. For a logged-in user it also
 * fetches member settings, copies them into preferences and then resyncs push. Without a network,
 * or when the config call fails, it opens MainActivity directly.
 */
package com.priderel.app.infox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.base.AbstractActivity;
import com.priderel.app.common.core.Application;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.bean.ChannelItem;
import com.priderel.app.infox.bean.ChannelManage;
import com.priderel.app.infox.tools.CheckNetWork;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import io.rong.imkit.RongIM;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 启动页面
 */
public class SplashActivity extends AbstractActivity {
	static final String TAG = "SplashActivity";
	/**
	 * Image URLs and action values of the start ads, filled by start() and passed to
	 * AdvertisementActivity as extras.
	 */
	private ArrayList<String> imgList;
	private ArrayList<String> actionValue;
	String json = "", token;
	/**
	 * Shared by every navigation branch; each branch overwrites it just before startActivity and
	 * finish.
	 */
	Intent intent;
	private boolean isSkim;
	/**
	 * Channel ids of the logged-in user, taken from me/info and read by getallchannel() when
	 * matching channels.
	 */
	private JSONArray ids;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.getInstance().addActivity(this);
		setContentView(R.layout.infox_activity_splash);
		// 推送
		if (SharedPreferencesKit.getBoolean(getApplicationContext(), "ALLOW_PUSH", true)) {
			SharedPreferencesKit.putBoolean(getApplicationContext(), "ALLOW_PUSH", true);
			// Push is switched off before it is switched on, so enable() always starts from a
			// disabled state.
			if (PushAgent.getInstance(getApplicationContext()).isEnabled()) {
				PushAgent.getInstance(getApplicationContext()).disable();
			}
			PushAgent.getInstance(getApplicationContext()).enable();
			Log.d(TAG, "RegistrationId --> " + UmengRegistrar.getRegistrationId(SplashActivity.this));
		} else {
			if (PushAgent.getInstance(getApplicationContext()).isEnabled()) {
				PushAgent.getInstance(getApplicationContext()).disable();
			}
		}

		if (CheckNetWork.isConnected(SplashActivity.this)) {
			// 启动接口
			Api.data("app_setting.json", new ApiCallback(this, true) {

				@Override
				public void handleSuccess(ApiResult result) {
					// The whole config object is stored before any branch runs, so it is kept even
					// if a later step fails.
					SharedPreferencesKit.putJsonObject(mContext, "app.config_json", result.getData());
					// 判断是否是登录状态
					final String uid = SharedPreferencesKit.getString(mContext, "user.id");
					final String mid = SharedPreferencesKit.getString(mContext, "user.mid");
					// With no stored user id, any leftover session is removed: chat logout, the
					// MID alias if a mid is stored, then cleanUserInfo. cleanUserInfo sits outside
					// the try, so it runs even if logout throws.
					if (TextUtils.isEmpty(uid)) {
						try {
							RongIM.getInstance().logout();
							if (!TextUtils.isEmpty(mid)) {
								PushAgent.getInstance(getApplicationContext()).removeAlias(mid, "MID");
							}
						} catch (Exception ex) {
							Log.e("Api", ex.getMessage(), ex);
						}
						AppKit.cleanUserInfo(getApplicationContext());
					} else {
						Api.post("valid", ApiParam.create().addParam("uid", uid),
								new ApiCallback(SplashActivity.this, true) {

									@Override
									public void handleSuccess(ApiResult result) {
										// Only code 100 counts as a valid session. The chat
										// connection then uses the stored rtoken, and the aliases
										// and push state are applied on a separate thread.
										if (result.getCode() == 100) {
											AppKit.connectRongIM(SplashActivity.this, SharedPreferencesKit.getString(mContext, "user.rtoken"));
											new Thread(new Runnable() {
												@Override
												public void run() {
													try {
														PushAgent.getInstance(getApplicationContext()).addAlias(uid, "AID");
														PushAgent.getInstance(getApplicationContext()).addAlias(mid, "MID");
														if (SharedPreferencesKit.getBoolean(getApplicationContext(), "ALLOW_PUSH", true)) {
															if (PushAgent.getInstance(getApplicationContext()).isEnabled()) {
																PushAgent.getInstance(getApplicationContext()).disable();
															}
															PushAgent.getInstance(getApplicationContext()).enable();
															Log.d("Api", "RegistrationId --> " + UmengRegistrar.getRegistrationId(mContext));
														} else {
															if (PushAgent.getInstance(getApplicationContext()).isEnabled()) {
																PushAgent.getInstance(getApplicationContext()).disable();
															}
														}
													} catch (Exception ex) {
														Log.e("Api", ex.getMessage(), ex);
													}
												}
											}).start();
										}
									}

									@Override
									public void handleFailure(Exception e, String msg) {
										// If a user id is still stored when validation fails, the
										// session is removed on a background thread: chat logout,
										// both aliases removed, user info cleared.
										if (!TextUtils.isEmpty(SharedPreferencesKit.getString(getApplicationContext(), "user.id"))) {
											new Thread(new Runnable() {
												@Override
												public void run() {
													try {
														RongIM.getInstance().logout();
														PushAgent.getInstance(getApplicationContext()).removeAlias(uid, "AID");
														PushAgent.getInstance(getApplicationContext()).removeAlias(mid, "MID");
														AppKit.cleanUserInfo(getApplicationContext());
													} catch (Exception ex) {
														Log.e("Api", ex.getMessage(), ex);
													}
												}
											}).start();
										}
									}
								}, SplashActivity.this);
					}
					// This block runs after the valid request is issued, whatever its outcome, so
					// routing does not depend on the validation result.
					try {
						// 免登陆switch
						isSkim = result.getData().getBoolean("guest_access_switch");
						// 栏目API
						initColumnData();
						// true免登录 false需登录
						if (isSkim) {
							start();
						} else {
							intent = new Intent(SplashActivity.this,
									LoginActivity.class);
							startActivity(intent);
							finish();
						}
					} catch (JSONException e1) {
						Log.e("Api", e1.getMessage(), e1);
						// Without a usable guest flag the app falls back to MainActivity, as when the
						// config fetch fails.
						intent = new Intent(SplashActivity.this, MainActivity.class);
						startActivity(intent);
						finish();
					}
				}

				@Override
				public void handleFailure(Exception e, String msg) {
					intent = new Intent(SplashActivity.this,
							MainActivity.class);
					startActivity(intent);
					finish();
				}

			}, this);
			// Text size is reset to "mid" on every launch with a network; the member settings
			// below replace it only if they contain textSize.
			SharedPreferencesKit.putString(this, "textSize", "mid");
			if (!TextUtils.isEmpty(SharedPreferencesKit.getString(this, "user.id"))) {
				String url = "member/setting/"
						+ SharedPreferencesKit.getString(this, "user.id") + ".json";
				// 个人中心API
				Api.data(url, new ApiCallback(SplashActivity.this, true) {

					@Override
					public void handleSuccess(ApiResult result) {
						try {
							// Each setting present in the response is stored; an absent one gets a
							// default. Boolean.valueOf is true only for "true" in any letter case,
							// so "TRUE" gives true and "1" gives false.
							if (result.getData() != null) {
								if (result.getData().has("NIGHT_MODE")) {
									SharedPreferencesKit.putBoolean(SplashActivity.this, "NIGHT_MODE", Boolean.valueOf(result.getData()
											.getString("NIGHT_MODE")));
								} else {
									SharedPreferencesKit.putBoolean(SplashActivity.this, "NIGHT_MODE", false);
								}
								if (result.getData().has("textSize")) {
									SharedPreferencesKit.putString(SplashActivity.this, "textSize", result.getData().getString("textSize"));
								} else {
									SharedPreferencesKit.putString(SplashActivity.this, "textSize", "mid");
								}
								if (result.getData().has("SWIPE_LOOP")) {
									SharedPreferencesKit.putBoolean(SplashActivity.this, "SWIPE_LOOP", Boolean.valueOf(result.getData()
											.getString("SWIPE_LOOP")));
								} else {
									SharedPreferencesKit.putBoolean(SplashActivity.this, "SWIPE_LOOP", false);
								}
								if (result.getData().has("PIC_ONLY_WIFI")) {
									SharedPreferencesKit.putBoolean(SplashActivity.this, "PIC_ONLY_WIFI", Boolean.valueOf(result.getData()
											.getString("PIC_ONLY_WIFI")));
								} else {
									// When PIC_ONLY_WIFI is absent, its default true is also sent
									// to me/setting; both callbacks ignore the result.
									SharedPreferencesKit.putBoolean(SplashActivity.this, "PIC_ONLY_WIFI", true);
									Api.post("me/setting", ApiParam.create().addParam("key", "PIC_ONLY_WIFI"
											).addParam("value", String.valueOf(true)),
											new ApiCallback(SplashActivity.this, true) {

												@Override
												public void handleSuccess(ApiResult result) {
												}

												@Override
												public void handleFailure(Exception e, String msg) {
												}
											}, SplashActivity.this);
								}
								if (result.getData().has("ALLOW_PUSH")) {
									SharedPreferencesKit.putBoolean(SplashActivity.this, "ALLOW_PUSH", Boolean.valueOf(result.getData()
											.getString("ALLOW_PUSH")));
								} else {
									// Same as above for ALLOW_PUSH: default true is stored locally
									// and sent to the server.
									SharedPreferencesKit.putBoolean(SplashActivity.this, "ALLOW_PUSH", true);
									Api.post("me/setting", ApiParam.create().addParam("key", "ALLOW_PUSH"
											).addParam("value", String.valueOf(true)),
											new ApiCallback(SplashActivity.this, true) {

												@Override
												public void handleSuccess(ApiResult result) {
												}

												@Override
												public void handleFailure(Exception e, String msg) {
												}
											}, SplashActivity.this);
								}
								if (result.getData().has("SUB_SHARE")) {
									SharedPreferencesKit.putBoolean(SplashActivity.this, "SUB_SHARE", Boolean.valueOf(result.getData()
											.getString("SUB_SHARE")));
								} else {
									SharedPreferencesKit.putBoolean(SplashActivity.this, "SUB_SHARE", false);
								}
								if (result.getData().has("FOL_SHARE")) {
									SharedPreferencesKit.putBoolean(SplashActivity.this, "FOL_SHARE", Boolean.valueOf(result.getData()
											.getString("FOL_SHARE")));
								} else {
									SharedPreferencesKit.putBoolean(SplashActivity.this, "FOL_SHARE", false);
								}
								if (result.getData().has("FAV_SHARE")) {
									SharedPreferencesKit.putBoolean(SplashActivity.this, "FAV_SHARE", Boolean.valueOf(result.getData()
											.getString("FAV_SHARE")));
								} else {
									SharedPreferencesKit.putBoolean(SplashActivity.this, "FAV_SHARE", false);
								}
								if (result.getData().has("CMT_SHARE")) {
									SharedPreferencesKit.putBoolean(SplashActivity.this, "CMT_SHARE", Boolean.valueOf(result.getData()
											.getString("CMT_SHARE")));
								} else {
									SharedPreferencesKit.putBoolean(SplashActivity.this, "CMT_SHARE", false);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Push is synced again because ALLOW_PUSH may have just changed from the
						// server settings.
						if (SharedPreferencesKit.getBoolean(getApplicationContext(), "ALLOW_PUSH", true)) {
							if (PushAgent.getInstance(getApplicationContext()).isEnabled()) {
								PushAgent.getInstance(getApplicationContext()).disable();
							}
							PushAgent.getInstance(getApplicationContext()).enable();
							Log.d("Api", "RegistrationId --> " + UmengRegistrar.getRegistrationId(mContext));
						} else {
							if (PushAgent.getInstance(getApplicationContext()).isEnabled()) {
								PushAgent.getInstance(getApplicationContext()).disable();
							}
						}
					}

					@Override
					public void handleFailure(Exception e, String msg) {

					}
				}, SplashActivity.this);
			}
		} else {
			// No network: no config, settings or channel calls are made.
			intent = new Intent(SplashActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Picks the next screen for a guest-allowed launch. The ad path runs only when firstOpen is
	 * set and the stored version is at least the current one. Otherwise this is a first run or an
	 * upgrade: the guide opens. Example: stored version 5 and current version 6 go to the guide,
	 * and a missing stored version reads as -1, which also leads to the guide.
	 */
	public void start() {
		if (SharedPreferencesKit.getBoolean(this, "firstOpen") && SharedPreferencesKit.getInt(this, "app.last_version", -1) >= AppKit.getAppVersionCode(this)) {
			Api.data("startad.json", new ApiCallback(this, true) {

				@Override
				public void handleSuccess(ApiResult result) {
					// An empty or absent ad list opens MainActivity after a 500 ms delay.
					if(result.getDatas()==null || result.getDatas().length()<=0){
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								intent = new Intent(SplashActivity.this, MainActivity.class);
								startActivity(intent);
								finish();
							}
						}, 500);
					} else {
						// 加载图片地址
						intent = new Intent(SplashActivity.this, AdvertisementActivity.class);
						imgList = new ArrayList<String>();
						actionValue = new ArrayList<String>();
						// Reads image and action.value from each ad object; a JSONException is
						// printed and the loop moves on to the next ad.
						for (int i = 0; i < result.getDatas().length(); i++) {
							try {
								imgList.add(result.getDatas().getJSONObject(i).getString("image"));
								actionValue.add(result.getDatas().getJSONObject(i).getJSONObject("action").getString("value"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						intent.putExtra("empty", false);
						intent.putStringArrayListExtra("imgs", imgList);
						intent.putStringArrayListExtra("actionValue",actionValue);
						startActivity(intent);
						finish();
					}
				}

				@Override
				public void handleFailure(Exception e, String msg) {
					intent = new Intent(SplashActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			}, this);

		} else {
			// Records the first open and the current version, so the next launch of the same
			// version takes the ad path.
			SharedPreferencesKit.putBoolean(this, "firstOpen", true);
			SharedPreferencesKit.putInt(this, "app.last_version", AppKit.getAppVersionCode(this));
			intent = new Intent(SplashActivity.this, GuideActivity.class);
			// Const.INTO_GUIDE is set to true before the guide is opened.
			Const.INTO_GUIDE = true;
			startActivity(intent);
			finish();
		}
		// Runs after both branches; on the ad path this is the only place where the stored version
		// is updated.
		SharedPreferencesKit.putInt(this, "app.last_version", AppKit.getAppVersionCode(this));
	}

	/**
	 * Guests get their channels from showchannel_list.json, all placed in the user list. Logged-in
	 * users first get their channel ids from me/info and then call getallchannel() to split the
	 * full list.
	 */
	private void initColumnData() {
		if (TextUtils.isEmpty(SharedPreferencesKit.getString(this, "user.id"))) {
			Api.data("showchannel_list.json", new ApiCallback(SplashActivity.this,true) {
				@Override
				public void handleSuccess(ApiResult result) {
					// Both lists are cleared first, so a relaunch in the same process does not
					// repeat them. Each entry keeps its list index i as its position.
					ChannelManage.defaultUserChannels.clear();
					ChannelManage.defaultOtherChannels.clear();
					// A JSONException on one entry skips only that entry; the other entries are
					// still added.
					for (int i = 0; i < result.getDatas().length(); i++) {
						String title = null;
						String id = null, sort = "", type = "", cancel = "";
						try {
							title = result.getDatas().getJSONObject(i).getString("title");
							id = result.getDatas().getJSONObject(i).getString("id");
							sort = result.getDatas().getJSONObject(i).getString("sort");
							type = result.getDatas().getJSONObject(i).getString("type");
							cancel = result.getDatas().getJSONObject(i).getString("cancel");
							ChannelItem ch = new ChannelItem(id, title, i, 1, sort, type, cancel);
							ChannelManage.defaultUserChannels.add(ch);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Runs after the lists are rebuilt, so ChannelManage starts from the list
					// contents just loaded.
					ChannelManage.getManage(Application.getInstance().getSQLHelper()).initDefaultChannel();
				}

				@Override
				public void handleFailure(Exception e, String msg) {

				}
			}, this);

		} else {
			Api.get("me/info", ApiParam.create(), new ApiCallback(SplashActivity.this,true) {

				@Override
				public void handleSuccess(ApiResult result) {
					try {
						// The ids field must be set before getallchannel() runs, because its
						// callback reads it. A missing channel array only prints the exception,
						// and getallchannel() is then skipped.
						ids = result.getData().getJSONArray("channel");
						getallchannel();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void handleFailure(Exception e, String msg) {
					Log.e("me/info", msg);
				}
			}, this);
		}
	}

	/**
	 * Splits every channel into the user list (fourth argument 1) or the other list (2), depending
	 * on whether its id is in ids. If ids is empty, every channel goes to the other list.
	 */
	protected void getallchannel() {
		// 栏目列表API
		Api.data("channel_list.json", new ApiCallback(SplashActivity.this,true) {

			@Override
			public void handleSuccess(ApiResult result) {
				// Both lists are cleared first, so reloading in the same process does not add
				// duplicates.
				ChannelManage.defaultUserChannels.clear();
				ChannelManage.defaultOtherChannels.clear();
				ChannelItem ch = null;
				for (int i = 0; i < result.getDatas().length(); i++) {
					String title = null;
					String id = null, type = "", cancel = "", sort = "";
					try {
						id = result.getDatas().getJSONObject(i).getString("id");
						title = result.getDatas().getJSONObject(i).getString("title");
						type = result.getDatas().getJSONObject(i).getString("type");
						cancel = result.getDatas().getJSONObject(i).getString("cancel");
						sort = result.getDatas().getJSONObject(i).getString("sort");
						// Example with ids ["a","b"]: channel "b" matches at j=1 and goes to the
						// user list; channel "c" finds no match, and at j=1, the last index, it
						// goes to the other list. The match uses String.equals on ids.get(j), so
						// it succeeds only for string entries. Unlike the guest path, every item
						// gets 1 as the third argument, not its index.
						for (int j = 0; j < ids.length(); j++) {
							// 比较我的栏目id是否包含在全部栏目id中
							if (id.equals(ids.get(j))) {
								ch = new ChannelItem(id, title, 1, 1, sort, type, cancel);
								ChannelManage.defaultUserChannels.add(ch);
								break;
							} else if (j == ids.length() - 1) {
								ch = new ChannelItem(id, title, 1, 2, sort, type, cancel);
								ChannelManage.defaultOtherChannels.add(ch);
							}
						}
						if (ids.length() == 0) {
							ch = new ChannelItem(id, title, 1, 2, sort, type, cancel);
							ChannelManage.defaultOtherChannels.add(ch);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Called once after both lists are complete.
				ChannelManage.getManage(Application.getInstance().getSQLHelper()).initDefaultChannel();
			}

			@Override
			public void handleFailure(Exception e, String msg) {
			}
		}, this);
	}

}
