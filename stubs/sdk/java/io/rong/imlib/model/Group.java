// Stand-in for the RongCloud IM SDK: a chat group as the app's GroupInfoProvider gives it.
package io.rong.imlib.model;

import android.net.Uri;

public class Group {
	private final String id;
	private final String name;

	/** The portrait is accepted for the SDK's signature; the stand-in shows no portraits. */
	public Group(String id, String name, Uri portraitUri) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
