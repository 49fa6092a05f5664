/*
 * Shows the user's profile screen and sends each tap to the screen behind it. An empty or absent
 * "user.id" preference means logged out, and that choice decides which of two layouts is visible.
 * onCreate, onResume and the ReflashBroadcast receiver each repeat this check, so the screen
 * follows login and logout. For a logged-in user, initData requests the profile details and a
 * member info file. Those replies fill the counters, avatar and rank, and they set imgurl, qrCode
 * and friendCode, which the click handlers and QrCodeDialog read later. Two receivers are
 * registered while the activity is created and unregistered in onDestroy.
 */
package com.priderel.app.infox.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.base.AbstractActivity;
import com.priderel.app.common.core.Application;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.myview.InvitedFriendDialog;
import com.priderel.app.infox.myview.SettingImgView;
import com.umeng.fb.FeedbackAgent;

import org.json.JSONException;

/***
 * 个人信息界面
 * 
 */
public class PersonalActivity extends AbstractActivity implements
		OnClickListener {

	private ActivityTitle title;
	private TextView uesrName;
	private SettingImgView personalPerfectInformation;
	private SettingImgView personalMyPrescription;

	/**
	 * Receiver for the "changecount" broadcast; initView registers it and onDestroy unregisters
	 * it, so the two calls must stay paired.
	 */
	private ChangeBroadcast changeBroadcast;
	private SettingImgView personalMyMessage, personalMyCollection,
			personalInviredFriend, personalPrizeFeedBack,
			personalGoodAssessment, personalMyAnswer, personFriendCode;
	private ImageView userIcon, rankImage, mQrCode;
	private TextView rankName, inviteCode, goleCount, integral, answer, accept,
			aggree;
	/**
	 * Avatar URL from the last "me/details" reply; it is null until that reply arrives and is
	 * passed as the "icon" extra to the name/icon and information screens.
	 */
	private String imgurl;
	private RelativeLayout noLoginLayout;
	private RelativeLayout loginLayout;
	/**
	 * QR image address from "me/details"; QrCodeDialog reads it when the dialog is built, so a
	 * dialog opened before the reply gets the field's current value, null at first.
	 */
	private String qrCode;
	private ReflashBroadcast reflashBroadcast;
	/**
	 * Invitation code the user has already entered, read from "oinvitationCoded"; when it is
	 * non-empty the friend-code row stops being clickable and shows the code.
	 */
	private String friendCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.getInstance().addActivity(this);
		setContentView(R.layout.infox_activity_personal);
		initView();
		reflashBroadcast = new ReflashBroadcast();
		// Registered after initView so that the views it updates already exist; it switches the
		// layouts when Const.FINISHLOGIN is broadcast.
		registerReceiver(reflashBroadcast, new IntentFilter(Const.FINISHLOGIN));
	}

	private void initView() {
		// 初始化Title
		title = (ActivityTitle) findViewById(R.id.infox_personalTitle);
		title.setTitle("我");
		// Shows the message and setting icons and hides the right layout and refresh control of
		// the shared title bar.
		title.setViewVersible(title.titleMsg, title.titleSetting);
		title.setViewGone(title.rightLayout, title.titleRefresh);

		changeBroadcast = new ChangeBroadcast();
		IntentFilter intent = new IntentFilter();
		intent.addAction("changecount");
		// This receiver stays registered for the activity's whole life, until onDestroy.
		registerReceiver(changeBroadcast, intent);

		mQrCode = (ImageView) findViewById(R.id.myQrCord);
		noLoginLayout = (RelativeLayout) findViewById(R.id.NoLoginLayout);
		loginLayout = (RelativeLayout) findViewById(R.id.LoginLayout);
		uesrName = (TextView) findViewById(R.id.userName);
		inviteCode = (TextView) findViewById(R.id.inviteCode);
		goleCount = (TextView) findViewById(R.id.goldCount);
		integral = (TextView) findViewById(R.id.integralCount);
		userIcon = (ImageView) findViewById(R.id.userImg);
		rankName = (TextView) findViewById(R.id.rankName);
		rankImage = (ImageView) findViewById(R.id.rankImg);
		answer = (TextView) findViewById(R.id.answerCount);
		accept = (TextView) findViewById(R.id.acceptCount);
		aggree = (TextView) findViewById(R.id.agreeCount);
		personalGoodAssessment = (SettingImgView) findViewById(R.id.personalGoodAssessment);
		personalMyAnswer = (SettingImgView) findViewById(R.id.personalMyAnswer);
		personalMyCollection = (SettingImgView) findViewById(R.id.personalMyCollection);
		personalMyMessage = (SettingImgView) findViewById(R.id.personalMyMessage);
		personalInviredFriend = (SettingImgView) findViewById(R.id.personalInviredFriend);
		personalPrizeFeedBack = (SettingImgView) findViewById(R.id.personalPrizeFeedBack);
		personFriendCode = (SettingImgView) findViewById(R.id.personalFeiendCode);
		// 判断是否登录
		findViewById(R.id.login).setOnClickListener(this);
		personFriendCode.setOnClickListener(this);

		// Picks the starting layout; for a logged-in user the cached "user.name" is shown until
		// the server reply replaces it.
		if (TextUtils.isEmpty(SharedPreferencesKit
				.getString(PersonalActivity.this, "user.id"))) {
			noLoginLayout.setVisibility(View.VISIBLE);
			loginLayout.setVisibility(View.GONE);
		} else {
			noLoginLayout.setVisibility(View.GONE);
			loginLayout.setVisibility(View.VISIBLE);
			uesrName.setText(SharedPreferencesKit.getString(
					PersonalActivity.this, "user.name"));
		}
		// setOnclick ends by calling initData, so the network fetch already starts during
		// onCreate.
		setOnclick();

		title.titleSetting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(PersonalActivity.this,
						SettingActivity.class);
				PersonalActivity.this.startActivity(intent);

			}
		});
		// A new dialog is built on each tap, so it always shows the qrCode value held at that
		// moment.
		mQrCode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				QrCodeDialog qrCodeDialog = new QrCodeDialog(
						PersonalActivity.this, R.style.CustomDialog);
				qrCodeDialog.show();

			}
		});
	}

	/**
	 * Attaches the click handlers, then starts initData. onResume calls this again for logged-in
	 * users, which reattaches the same listeners and fetches the profile again.
	 */
	private void setOnclick() {
		findViewById(R.id.copyCode).setOnClickListener(
				new OnClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void onClick(View v) {
						// Copying needs a login; a logged-out user gets a toast and is sent to
						// LoginActivity instead.
						if (TextUtils.isEmpty(SharedPreferencesKit.getString(
								PersonalActivity.this, "user.id"))) {
							Intent intent = new Intent(PersonalActivity.this,
									LoginActivity.class);
							ToastKit.showShort(PersonalActivity.this,Const.UN_LOGIN_ALERT);
							PersonalActivity.this.startActivity(intent);
						} else {

							ClipboardManager clip = (ClipboardManager) PersonalActivity.this
									.getSystemService(Context.CLIPBOARD_SERVICE);
							// ClipData and setPrimaryClip exist from API 11, and older devices use
							// setText. The copied text is whatever inviteCode shows, which is the
							// server "code" once the profile has loaded.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // API 11 or later
								ClipData clipData = ClipData
										.newPlainText("邀请码", inviteCode.getText());
								clip.setPrimaryClip(clipData);
							} else {

								clip.setText(inviteCode.getText());
							}
							ToastKit.showShort(
									PersonalActivity.this.getApplicationContext(),
									"已复制");
						}
					}
				});

		personalGoodAssessment.setOnClickListener(this);

		personalMyAnswer.setOnClickListener(this);

		personalMyCollection.setOnClickListener(this);
		findViewById(R.id.personalPerfectInformation).setOnClickListener(this);
		personalMyMessage.setOnClickListener(this);
		findViewById(R.id.personalMyChat).setOnClickListener(
				this);
		personalInviredFriend.setOnClickListener(this);
		personalPrizeFeedBack.setOnClickListener(this);
		userIcon.setOnClickListener(this);
		initData();
	}

	/**
	 * Does nothing when logged out. Otherwise it fires two independent requests whose replies may
	 * arrive in either order: the details reply fills the views, and the member info reply only
	 * stores the profession.
	 */
	private void initData() {
		if (!TextUtils.isEmpty(SharedPreferencesKit.getString(
				PersonalActivity.this, "user.id"))) {
			Api.get("me/details", null, new ApiCallback(PersonalActivity.this,true) {

				@Override
				public void handleSuccess(ApiResult result) {
					// All reads share one try, so a missing key stops the update at that point.
					// Views set before that key keep their new values, and the rest keep their old
					// ones.
					try {
						uesrName.setText(result.getData().getString("name"));
						integral.setText(result.getData().getInt("integral")+"");
						goleCount.setText(result.getData().getInt("coin")+"");
						inviteCode.setText(result.getData().getString("code"));
						// The invite code is cached under the key "inviteVode", spelled exactly
						// so.
						SharedPreferencesKit.putString(PersonalActivity.this, "inviteVode",result.getData().getString("code"));
						accept.setText(result.getData().getInt("accept")+"");
						aggree.setText(result.getData().getInt("agree")+"");
						answer.setText(result.getData().getInt("answer")+"");
						imgurl = result.getData().getString("header");
					
						System.out.println("头像地址"+imgurl);
						qrCode = result.getData().getString("myQrCode");
						friendCode = result.getData().getString("oinvitationCoded");
						SharedPreferencesKit.putString(PersonalActivity.this,
								"user.header", imgurl);
						AppKit.SetUserImg(imgurl, userIcon);
						// Only a "type" equal to "Specialist", in any letter case, shows a rank
						// name and image; other types clear the name and hide the image while
						// keeping its space (INVISIBLE).
						if ("Specialist".equalsIgnoreCase(result.getData().getString("type")
								)) {
							rankImage.setVisibility(View.VISIBLE);
							rankName.setText(result.getData().getString("rank"));
							AppKit.SetNormalImg(result.getData().getString("rankImage"), rankImage);
						
						} else {
							rankName.setText("");
							rankImage.setVisibility(View.INVISIBLE);
						}
						// An empty or absent code leaves the row clickable so the user can still
						// enter one through SetFriendInvitedCode.
						if (!TextUtils.isEmpty(friendCode)) {
							personFriendCode.setClickable(false);
							personFriendCode.setItemName("您已经填写邀请码："+friendCode);
						}else {
							personFriendCode.setClickable(true);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				// Failures are ignored; the views keep the cached name and the previous values.
				@Override
				public void handleFailure(Exception e, String msg) {

				}
			}, this);
			// The path is built from the stored id; for example, id 42 requests
			// "member/info/m_42.json".
			Api.data(
					"member/info/m_"
							+ SharedPreferencesKit.getString(
									PersonalActivity.this, "user.id")
							+ ".json", new ApiCallback(PersonalActivity.this,
							true) {

						@Override
						public void handleSuccess(ApiResult result) {
							System.out.println(result.getData().toString());
							try {
								String profession = result.getData().getString(
										"profession");
								// Saves the profession under Const.PROFESSION; this is the only
								// use made of this reply here.
								SharedPreferencesKit.putString(
										PersonalActivity.this,
										Const.PROFESSION, profession);
							} catch (JSONException e) {

								e.printStackTrace();
							}

						}

						@Override
						public void handleFailure(Exception e, String msg) {

						}
					}, this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("", "进入Me");
		// Any non-zero shared count, such as 3, shows "3" on the badge; zero hides the badge
		// without reserving its space.
		if (Const.UNREADMESSAGE != 0) {
			title.messagenumber.setText(Const.UNREADMESSAGE + "");
			title.messagenumber.setVisibility(View.VISIBLE);
		} else {
			title.messagenumber.setVisibility(View.GONE);
		}
		// Login and logout can happen on other screens, so the layout is chosen again on every
		// resume.
		if (TextUtils.isEmpty(SharedPreferencesKit.getString(
				PersonalActivity.this, "user.id"))) {
			noLoginLayout.setVisibility(View.VISIBLE);
			loginLayout.setVisibility(View.GONE);
		} else {
			
			personalGoodAssessment.setClickable(true);
			personalMyCollection.setClickable(true);
			personalMyMessage.setClickable(true);
			findViewById(R.id.personalMyChat).setClickable(true);
			personalInviredFriend.setClickable(true);
			personalPrizeFeedBack.setClickable(true);
			// Reattaches the listeners and, through initData, fetches the profile again on every
			// resume while logged in.
			setOnclick();
			noLoginLayout.setVisibility(View.GONE);
			loginLayout.setVisibility(View.VISIBLE);
			uesrName.setText(SharedPreferencesKit.getString(
					PersonalActivity.this, "user.name"));
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		// Every row except login, feedback and store rating first checks "user.id" and sends a
		// logged-out user to LoginActivity with a toast.
		switch (v.getId()) {
		case R.id.login:
			Intent intent = new Intent(PersonalActivity.this,
					LoginActivity.class);
			startActivity(intent);
			break;
		case R.id.userImg:
			if (TextUtils.isEmpty(SharedPreferencesKit.getString(
					PersonalActivity.this, "user.id"))) {
				Intent loginIntent = new Intent(PersonalActivity.this,
						LoginActivity.class);
				ToastKit.showShort(PersonalActivity.this,Const.UN_LOGIN_ALERT);
				PersonalActivity.this.startActivity(loginIntent);
			} else {
				// Passes imgurl, which is null before the profile loads, and the name currently
				// displayed.
				intent = new Intent(PersonalActivity.this,
						SetNameAndIconActivity.class);
				intent.putExtra("personActivity", "person");
				intent.putExtra("icon", imgurl);
				intent.putExtra("name", uesrName.getText().toString());
				startActivity(intent);
			}
			break;
		case R.id.personalPerfectInformation:
			if (TextUtils.isEmpty(SharedPreferencesKit.getString(
					PersonalActivity.this, "user.id"))) {
				Intent loginIntent = new Intent(PersonalActivity.this,
						LoginActivity.class);
				ToastKit.showShort(PersonalActivity.this,Const.UN_LOGIN_ALERT);
				PersonalActivity.this.startActivity(loginIntent);
			} else {
				intent = new Intent(PersonalActivity.this,
						PerfectInformationActivity.class);
				intent.putExtra("icon", imgurl);
				intent.putExtra("name", uesrName.getText().toString());
				startActivity(intent);
			}
			break;
		case R.id.personalInviredFriend:
			if (TextUtils.isEmpty(SharedPreferencesKit.getString(
					PersonalActivity.this, "user.id"))) {
				Intent loginIntent = new Intent(PersonalActivity.this,
						LoginActivity.class);
				ToastKit.showShort(PersonalActivity.this,Const.UN_LOGIN_ALERT);
				PersonalActivity.this.startActivity(loginIntent);
			} else {
				InvitedFriendDialog dialog = new InvitedFriendDialog(
						this,R.style.CustomDialog);
				dialog.setShareContent("农资想做好，带上金草帽！");
				dialog.show();
			}
			break;
		case R.id.personalMyAnswer:
			if (TextUtils.isEmpty(SharedPreferencesKit.getString(
					PersonalActivity.this, "user.id"))) {
				Intent loginIntent = new Intent(PersonalActivity.this,
						LoginActivity.class);
				ToastKit.showShort(PersonalActivity.this,Const.UN_LOGIN_ALERT);
				PersonalActivity.this.startActivity(loginIntent);
			} else {
				Intent answerIntent = new Intent(PersonalActivity.this,
						MyQuestionAndAnswerActivity.class);
				answerIntent.putExtra("title", "我的问答");
				PersonalActivity.this.startActivity(answerIntent);
			}
			break;
		case R.id.personalMyMessage:
			if (TextUtils.isEmpty(SharedPreferencesKit.getString(
					PersonalActivity.this, "user.id"))) {
				Intent loginIntent = new Intent(PersonalActivity.this,
						LoginActivity.class);
				ToastKit.showShort(PersonalActivity.this,Const.UN_LOGIN_ALERT);
				PersonalActivity.this.startActivity(loginIntent);
			} else {
				Intent messageIntent = new Intent(PersonalActivity.this,
						MyMassageActivity.class);
				messageIntent.putExtra("title", "我的消息");
				PersonalActivity.this.startActivity(messageIntent);
			}
			break;
		case R.id.personalMyChat:
			if (TextUtils.isEmpty(SharedPreferencesKit.getString(
					PersonalActivity.this, "user.id"))) {
				Intent loginIntent = new Intent(PersonalActivity.this,
						LoginActivity.class);
				ToastKit.showShort(PersonalActivity.this,Const.UN_LOGIN_ALERT);
				PersonalActivity.this.startActivity(loginIntent);
			} else {
				Intent chatIntent = new Intent(PersonalActivity.this,
						ConversationListActivity.class);
				chatIntent.putExtra("title", "我的会话");
				PersonalActivity.this.startActivity(chatIntent);
			}
			break;
		case R.id.personalMyCollection:
			if (TextUtils.isEmpty(SharedPreferencesKit.getString(
					PersonalActivity.this, "user.id"))) {
				Intent loginIntent = new Intent(PersonalActivity.this,
						LoginActivity.class);
				ToastKit.showShort(PersonalActivity.this,Const.UN_LOGIN_ALERT);
				PersonalActivity.this.startActivity(loginIntent);
			} else {
				intent = new Intent(PersonalActivity.this,
						MyCollectionActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.personalFeiendCode:
			if (TextUtils.isEmpty(SharedPreferencesKit.getString(
					PersonalActivity.this, "user.id"))) {
				Intent loginIntent = new Intent(PersonalActivity.this,
						LoginActivity.class);
				ToastKit.showShort(PersonalActivity.this,Const.UN_LOGIN_ALERT);
				PersonalActivity.this.startActivity(loginIntent);
			} else {
				Intent friendCodeIntent = new Intent(PersonalActivity.this,
						SetFriendInvitedCode.class);
				PersonalActivity.this.startActivity(friendCodeIntent);
			}
			break;
		case R.id.personalPrizeFeedBack:
			// Feedback opens without any login check.
			FeedbackAgent agent = new FeedbackAgent(this);
			agent.startFeedbackActivity();
			break;
		case R.id.personalGoodAssessment:
			// Opens this app's store page by package name. If no app handles the market: URI,
			// startActivity throws ActivityNotFoundException, which is caught here to show a
			// toast.
			try {
				Intent marketIntent = new Intent(
						Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("market://details?id="
						+ getPackageName()));
				startActivity(marketIntent);
			} catch (Exception e) {
				ToastKit.showShort(PersonalActivity.this,
						"没有找到市场");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Repeats onResume's badge logic when "changecount" arrives, so the badge updates while the
	 * screen is open.
	 */
	public class ChangeBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("changecount")) {
				if (Const.UNREADMESSAGE != 0) {
					title.messagenumber.setText(Const.UNREADMESSAGE + "");
					title.messagenumber.setVisibility(View.VISIBLE);
				} else {
					title.messagenumber.setVisibility(View.GONE);
				}

			}
		}
	}

	/**
	 * Untitled dialog that shows the image at qrCode; tapping the image dismisses it.
	 * requestWindowFeature runs before setContentView, the order the Dialog API requires.
	 */
	class QrCodeDialog extends Dialog {
		private ImageView img;

		public QrCodeDialog(Context context, int theme) {
			super(context, theme);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setCustomDialog();

		}

		public QrCodeDialog(Context context) {
			super(context);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setCustomDialog();
		}

		private void setCustomDialog() {
			View mView = LayoutInflater.from(PersonalActivity.this).inflate(
					R.layout.infox_activity_person_bigqrcode, null);
			initView(mView);
			super.setContentView(mView);
		}

		private void initView(View view) {
			img = (ImageView) view.findViewById(R.id.mBigQrCode);
			AppKit.SetNormalImg(qrCode, img);
			img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dismiss();
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Unregisters both receivers registered during creation; each must be unregistered exactly
		// once, because unregisterReceiver throws for a receiver that is not registered.
		unregisterReceiver(reflashBroadcast);
		unregisterReceiver(changeBroadcast);
		super.onDestroy();
	}

	/**
	 * On Const.FINISHLOGIN it checks "user.id" again. When logged out, it resets the answer,
	 * accept and agree counts to "0" and shows the login prompt. When logged in, it shows the
	 * cached "user.name" and leaves the fetch to the next onResume.
	 */
	public class ReflashBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Const.FINISHLOGIN)) {
				System.out.println("刷新");
				if (TextUtils.isEmpty(SharedPreferencesKit.getString(
						PersonalActivity.this, "user.id"))) {
					personalGoodAssessment.setClickable(false);
					personalMyCollection.setClickable(false);
					personalMyMessage.setClickable(false);
					findViewById(R.id.personalMyChat).setClickable(true);
					personalInviredFriend.setClickable(false);
					personalPrizeFeedBack.setClickable(false);
					answer.setText("0");
					accept.setText("0");
					aggree.setText("0");
					noLoginLayout.setVisibility(View.VISIBLE);
					loginLayout.setVisibility(View.GONE);
				} else {
					noLoginLayout.setVisibility(View.GONE);
					loginLayout.setVisibility(View.VISIBLE);
					uesrName.setText(SharedPreferencesKit.getString(
							PersonalActivity.this, "user.name"));
				}
			}
		}
	}
}
