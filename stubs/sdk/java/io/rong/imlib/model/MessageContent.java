// Stand-in for the RongCloud IM SDK: base of every message content. A content type carries @MessageTag, has a
// (byte[]) constructor that decodes what encode() produced, and is Parcelable.
package io.rong.imlib.model;

import android.os.Parcelable;

public abstract class MessageContent implements Parcelable {

	public abstract byte[] encode();
}
