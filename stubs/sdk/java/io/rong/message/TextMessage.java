// Stand-in for the RongCloud IM SDK: a text message. Wire form: {"content":..., "extra":...}.
package io.rong.message;

import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RC:TxtMsg", flag = 3)
public class TextMessage extends MessageContent {
	private String content;
	private String extra;

	private TextMessage(String content) {
		this.content = content;
	}

	public TextMessage(byte[] data) {
		try {
			JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
			content = json.optString("content", null);
			extra = json.optString("extra", null);
		} catch (JSONException e) {
			// A malformed body throws here in this stub, unlike the SDK, whose constructor logs
			// the JSON error and leaves the fields unset.
			throw new IllegalArgumentException(e);
		}
	}

	public static TextMessage obtain(String text) {
		return new TextMessage(text);
	}

	public String getContent() {
		return content;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	@Override
	public byte[] encode() {
		JSONObject json = new JSONObject();
		try {
			json.put("content", content);
			json.put("extra", extra);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeToParcel(dest, new String(encode(), StandardCharsets.UTF_8));
	}
}
