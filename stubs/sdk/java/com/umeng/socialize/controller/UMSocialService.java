/*
 * Stand-in for the Umeng share SDK's share service. It reaches no platform and no network: postShare
 * records the share (platform and the current share text) in getPostedShares() and tells the
 * listener, if any: onStart at once, then onComplete with StatusCode.ST_CODE_SUCCESSED on the main
 * looper, meaning the stand-in has taken the share (nothing leaves the device).
 */
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.StatusCode;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.ArrayList;
import java.util.List;

public class UMSocialService {

	/**
	 * Stand-in only: one recorded share.
	 */
	public static class Post {
		public final SHARE_MEDIA platform;
		public final String content;

		Post(SHARE_MEDIA platform, String content) {
			this.platform = platform;
			this.content = content;
		}
	}

	private final SocializeEntity entity;
	private final List<Post> posted = new ArrayList<Post>();
	private String shareContent;

	UMSocialService(String descriptor) {
		this.entity = new SocializeEntity(descriptor);
	}

	public void setShareContent(String content) {
		this.shareContent = content;
	}

	public void postShare(Context context, final SHARE_MEDIA platform, final SocializeListeners.SnsPostListener listener) {
		synchronized (posted) {
			posted.add(new Post(platform, shareContent));
		}
		if (listener == null) {
			return;
		}
		listener.onStart();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(platform, StatusCode.ST_CODE_SUCCESSED, entity);
			}
		});
	}

	/**
	 * Stand-in only: every share posted through this service, oldest first.
	 */
	public List<Post> getPostedShares() {
		synchronized (posted) {
			return new ArrayList<Post>(posted);
		}
	}
}
