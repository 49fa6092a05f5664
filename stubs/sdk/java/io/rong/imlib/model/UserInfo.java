// Stand-in for the RongCloud IM SDK: a chat user's profile as the app's UserInfoProvider gives it.
package io.rong.imlib.model;

import android.net.Uri;

public class UserInfo {
	private final String userId;
	private final String name;

	/** The portrait is accepted for the SDK's signature; the stand-in shows no portraits. */
	public UserInfo(String id, String name, Uri portraitUri) {
		this.userId = id;
		this.name = name;
	}

	public String getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}
}
