package com.priderel.app.infox.tools;

import android.app.Activity;
import android.text.TextUtils;

import com.priderel.app.common.kit.ToastKit;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.StatusCode;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * 友盟分享：setMyShareContent sets the text and link, isShareSuccess shares them to one platform.
 */
public class InitShare {
	static final String DESCRIPTOR = "com.umeng.share";

	private final Activity activity;
	private final UMSocialService mController;
	private boolean success;

	public InitShare(Activity activity) {
		this.activity = activity;
		this.mController = UMServiceFactory.getUMSocialService(DESCRIPTOR);
	}

	/** 分享内容与链接；内容可为空 */
	public void setMyShareContent(String content, String url) {
		mController.setShareContent(TextUtils.isEmpty(content) ? url : content + " " + url);
	}

	/**
	 * Shares to the platform. The outcome arrives later and is toasted; the value returned is that
	 * of the last share that has completed (false before any).
	 */
	public boolean isShareSuccess(SHARE_MEDIA platform) {
		mController.postShare(activity, platform, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				success = eCode == StatusCode.ST_CODE_SUCCESSED;
				ToastKit.showShort(activity, success ? "分享成功" : "分享失败");
			}
		});
		return success;
	}
}
