/*
 * Bottom sheet of share targets for inviting friends. show() refuses to open when no "user.id" is
 * stored and sends the user to LoginActivity instead. Each platform button hands InitShare the
 * text from setShareContent plus a download link built from stored preferences, and the copy
 * button puts that same link on the clipboard.
 */
package com.priderel.app.infox.myview;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.LoginActivity;
import com.priderel.app.infox.tools.InitShare;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * 邀请朋友：分享面板。The link carries the member's invite code, so a guest is sent to log in
 * instead of seeing the panel.
 */
public class InvitedFriendDialog extends Dialog implements View.OnClickListener {

	final String TAG = "InvitedFriendDialog";
	private Activity activity;
	private InitShare share;
	private String shareContent = "";

	public InvitedFriendDialog(Context context, int themeResId) {
		super(context, themeResId);
		// The context must be an Activity or this cast throws; the share helper, the toasts and
		// the login intent all use it.
		this.activity = (Activity) context;
		share = new InitShare(activity);
		setContentView(R.layout.infox_activity_content_share_popu);
		findViewById(R.id.shareToWeixin).setOnClickListener(this);
		findViewById(R.id.shareToFriendCircle).setOnClickListener(this);
		findViewById(R.id.shareToMessage).setOnClickListener(this);
		findViewById(R.id.shareToQQ).setOnClickListener(this);
		findViewById(R.id.shareToWeb).setOnClickListener(this);
		findViewById(R.id.shareEmail).setOnClickListener(this);
		findViewById(R.id.transpond).setOnClickListener(this);
		findViewById(R.id.shareCopyLink).setOnClickListener(this);
		findViewById(R.id.cancle).setOnClickListener(this);
		// 底部弹出，铺满宽度
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void setShareContent(String content) {
		this.shareContent = content;
	}

	@Override
	public void show() {
		// A missing or empty user id counts as logged out, and the dialog then never appears.
		if (TextUtils.isEmpty(SharedPreferencesKit.getString(activity, "user.id"))) {
			ToastKit.showShort(activity, Const.UN_LOGIN_ALERT);
			activity.startActivity(new Intent(activity, LoginActivity.class));
			return;
		}
		super.show();
	}

	// 下载地址带上邀请码
	private String getDownloadUrl() {
		// Fallback link, returned when building the real one throws.
		String downloadUrl = "http://info.example/app";
		try {
			// Builds downAppUrl?code=<invite code>&mid=<member id>, read from preferences on every
			// call so each share sees the current values.
			downloadUrl = new StringBuilder().append(SharedPreferencesKit
					.getJsonObject(activity, "app.config_json").getString("downAppUrl"))
					.append("?code=").append(SharedPreferencesKit.getString(activity, "inviteVode"))
					.append("&mid=").append(SharedPreferencesKit.getString(activity, "user.mid")).toString();
		} catch (Exception e) {
			// Any exception while building the link is only logged.
			Log.e(TAG, e.getMessage(), e);
		}
		return downloadUrl;
	}

	private void shareTo(SHARE_MEDIA media) {
		// Content is set again before every post, so a later setShareContent applies on the next
		// tap; the returned flag is ignored because the outcome arrives later.
		share.setMyShareContent(shareContent, getDownloadUrl());
		share.isShareSuccess(media);
	}

	@Override
	public void onClick(View v) {
		// Share targets leave the dialog open; only the cancel button dismisses it.
		switch (v.getId()) {
		case R.id.cancle:
			dismiss();
			break;
		case R.id.shareToWeb:   //新浪微博
			shareTo(SHARE_MEDIA.SINA);
			break;
		case R.id.shareToMessage:   //短信
			shareTo(SHARE_MEDIA.SMS);
			break;
		case R.id.shareEmail:   //邮箱
			shareTo(SHARE_MEDIA.EMAIL);
			break;
		case R.id.shareToWeixin:   //微信
			shareTo(SHARE_MEDIA.WEIXIN);
			break;
		case R.id.shareToFriendCircle:   //朋友圈
			shareTo(SHARE_MEDIA.WEIXIN_CIRCLE);
			break;
		case R.id.shareToQQ:   //QQ
			shareTo(SHARE_MEDIA.QQ);
			break;
		case R.id.transpond:   //转发
			ToastKit.showShort(activity, Const.UN_FINISH_ALERT);
			break;
		case R.id.shareCopyLink:   //复制链接
			// Copies the same invite link the shares use, with no toast and without closing the
			// dialog.
			ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			clip.setPrimaryClip(ClipData.newPlainText("App下载链接", getDownloadUrl()));
			break;
		default:
			break;
		}
	}
}
