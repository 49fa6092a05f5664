/*
 * Hub screen for the circle section: a title bar with an unread-message badge and a drop-down
 * popup, plus entry tiles that onClick routes to other screens or to a not-finished notice. Two
 * receivers are registered in onCreate and removed in onDestroy. "changecount" refreshes the badge
 * from Const.UNREADMESSAGE, and "barCode" opens an event detail screen when a scanned text carries
 * the event-details link prefix. The apply tiles need a stored user.id, then ask apply/applyState
 * through applyTest, and only state 1 opens the apply screen.
 */
package com.priderel.app.infox.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.base.AbstractActivity;
import com.priderel.app.common.core.Application;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.zxing.CaptureActivity;

import org.json.JSONException;

/**
 * 
 * @description 圈子
 * 
 */

public class CircleActivity extends AbstractActivity implements View.OnClickListener {

	private ActivityTitle title;
	private PopupWindow mPopupWindow;
	private ChangeBroadcast changeBroadcast;
	private BarCode receiveBroadCast;
	/**
	 * Request code passed with the CaptureActivity launch from the popup's scan entry.
	 */
	private final int SCANER_CODE=1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Adds this screen to the activity list kept by the Application instance.
		Application.getInstance().addActivity(this);
		setContentView(R.layout.infox_activity_circle);
		title = (ActivityTitle) findViewById(R.id.infox_cricleTitle);
		title.setTitle("圈子");
		title.setViewVersible(title.rightLayout, title.titleMsg);
		title.setViewGone(title.titleSetting, title.titleRefresh,title.titleSearch);

		changeBroadcast = new ChangeBroadcast();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("changecount");
		// Registered on this Context, so each receiver must be unregistered in onDestroy or it
		// leaks with the activity.
		registerReceiver(changeBroadcast, intentFilter);
		
		receiveBroadCast=new BarCode();
		IntentFilter intentFilter1=new IntentFilter();
		intentFilter1.addAction("barCode");
		registerReceiver(receiveBroadCast, intentFilter1);
		
		
		initView();
		// Built eagerly so the title button can toggle it at once; showPupop still rebuilds it if
		// it is null.
		initPupoVindow();
		title.titleOther.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Toggle: a click while it is showing closes it, otherwise the popup opens
					// under the button.
					if (mPopupWindow != null && mPopupWindow.isShowing())
						mPopupWindow.dismiss();
					else
						showPupop(v);
				}
		});
		}

	private void initView() {
		findViewById(R.id.infox_circle_groupChat).setOnClickListener(this);
		findViewById(R.id.infox_circle_buildingGroup).setOnClickListener(this);
		findViewById(R.id.infox_circle_expertOnline).setOnClickListener(this);
		findViewById(R.id.infox_circle_applyExpert).setOnClickListener(this);
		findViewById(R.id.infox_circle_Enterprise).setOnClickListener(this);
		findViewById(R.id.infox_circle_EnterpriseEntering).setOnClickListener(this);
		findViewById(R.id.infox_circle_selectColumn).setOnClickListener(this);
		findViewById(R.id.infox_circle_openColumn).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("", "进入c");
		
		System.out.println(Const.UNREADMESSAGE);
		// The same rule as ChangeBroadcast: a count of zero hides the badge, any other count is
		// shown as text, and this is re-checked each time the screen returns.
		if (Const.UNREADMESSAGE != 0) {
			title.messagenumber.setVisibility(View.VISIBLE);
			title.messagenumber.setText(Const.UNREADMESSAGE + "");
		} else {
			title.messagenumber.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onDestroy() {
		// Both receivers are removed before super.onDestroy, matching the pair registered in
		// onCreate.
		unregisterReceiver(changeBroadcast);
		unregisterReceiver(receiveBroadCast);
		super.onDestroy();
	}

	private void initPupoVindow() {
		View popupView = LayoutInflater.from(this).inflate(R.layout.infox_popupwindow_layout, null);
		mPopupWindow = new PopupWindow(popupView,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// 要为popWindow设置一个背景才有效
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 设置点击popWindow外屏幕其它地方消失
		mPopupWindow.setOutsideTouchable(true);
		popupView.findViewById(R.id.pupopWindow_GroupChart).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						ToastKit.showShort(CircleActivity.this, Const.UN_FINISH_ALERT);
					}
				});
		popupView.findViewById(R.id.pupopWindow_richscan).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent openCameraIntent = new Intent(CircleActivity.this,
								CaptureActivity.class);
					    startActivityForResult(openCameraIntent, SCANER_CODE);
						
					}

				});
	}

	private void showPupop(View v) {
		if (mPopupWindow == null) {		
			initPupoVindow();
			// Drops down under the anchor view with a 20-pixel vertical offset, the same as the
			// branch below.
			mPopupWindow.showAsDropDown(v, 0, 20);
		} else {
			if (mPopupWindow.isShowing()){
				mPopupWindow.dismiss();
			}
			else{
				mPopupWindow.showAsDropDown(v, 0, 20);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.infox_circle_groupChat:// 群聊
			ToastKit.showShort(this, Const.UN_FINISH_ALERT);
			break;
		case R.id.infox_circle_buildingGroup:// 建群
			ToastKit.showShort(this, Const.UN_FINISH_ALERT);
			break;
		case R.id.infox_circle_expertOnline:// 专家在线
			Intent intent = new Intent(this, SpecialistOnlineActivity.class);
			startActivity(intent);
			break;
		case R.id.infox_circle_applyExpert:// 成为专家
			// An empty or missing user.id means nobody is logged in, so only a login notice is
			// shown.
			if(!TextUtils.isEmpty(SharedPreferencesKit.getString(this, "user.id"))){
				// A user whose type is already Specialist gets a notice; others have their state
				// checked with apply type "1".
				if(SharedPreferencesKit.getString(this, "user.type").equals("Specialist")){
					ToastKit.showShort(this, "您已经是专家");
				}else{
					applyTest("1",ApplyBeSpecialist.class);
				}
			}else{
				ToastKit.showShort(this, Const.UN_LOGIN_ALERT);
			}
			break;
		case R.id.infox_circle_Enterprise:// 企业动态
			ToastKit.showShort(this, Const.UN_FINISH_ALERT);
			return;
		case R.id.infox_circle_EnterpriseEntering:// 企业入驻
			ToastKit.showShort(this, Const.UN_FINISH_ALERT);
			return;
		case R.id.infox_circle_selectColumn:// 精选专栏
			Intent intent2 = new Intent(this,SelectAColumnActivity.class);
			startActivity(intent2);
			break;
		case R.id.infox_circle_openColumn:// 开设专栏
			if(!TextUtils.isEmpty(SharedPreferencesKit.getString(this, "user.id"))){
				// Opening a column uses apply type "2" and needs only a login, not a user type.
				applyTest("2",ApplyForColumnActivity.class);
			}else{
				ToastKit.showShort(this, Const.UN_LOGIN_ALERT);
			}
		}
	}
	/**
	 * Asks the server for the apply state of the given type and acts on the integer "state": 1
	 * opens activityClass, and 2 to 5 each show a status notice. Any other value, a JSON error or
	 * a failed request does nothing on screen. Example: type "2" with state 1 opens
	 * ApplyForColumnActivity.
	 */
	private void applyTest(String type,final Class activityClass){
		
		Api.get("apply/applyState", ApiParam.create().addParam("type", type), new ApiCallback(CircleActivity.this, false) {

			@Override
			public void handleSuccess(ApiResult result) {
				try {
					switch (result.getData().getInt("state")) {
					case 1:
						startActivity(new Intent(CircleActivity.this,activityClass));
						break;
					case 2:
						ToastKit.showShort(CircleActivity.this.getApplicationContext(),"您的申请正在审核");
						break;
		            case 3:
		            	ToastKit.showShort(CircleActivity.this.getApplicationContext(),"您的申请已经通过");
		            	break;
		            case 4:
		            	ToastKit.showShort(CircleActivity.this.getApplicationContext(),"您的申请未通过");
		            	break;
		            case 5:
		            	ToastKit.showShort(CircleActivity.this.getApplicationContext(),"对不起，您的等级还不能申请该项");
		            	break;

					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void handleFailure(Exception e, String msg) {
				
			}
		}, CircleActivity.this);
	}
	public class ChangeBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The badge text comes from the shared Const.UNREADMESSAGE counter, not from the
			// intent.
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
	public class BarCode extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("barCode")){
				String result = intent.getStringExtra("result");
				// The event id is the text after the details link prefix, up to the first '&'; for
				// example, a suffix of "42&src=app" gives the id "42". Scans without the prefix
				// are ignored.
				if(result.contains("http://info.portal.example/act/details?id=")){
					String eventId = result.replace("http://info.portal.example/act/details?id=", "").split("&")[0];
					Intent detailIntent = new Intent(CircleActivity.this,EventDetailActivity.class);
					detailIntent.putExtra("id", eventId);
	                startActivity(detailIntent);
				}
			}
			
		}
		
	}
}
