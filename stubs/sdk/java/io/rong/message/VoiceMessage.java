// Stand-in for the RongCloud IM SDK: a voice message (an audio file and its length in seconds).
// Wire form: {"uri":..., "duration":..., "extra":...}.
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RC:VcMsg", flag = 3)
public class VoiceMessage extends MessageContent {
	private Uri uri;
	private int duration;
	private String extra;

	private VoiceMessage(Uri uri, int duration) {
		this.uri = uri;
		this.duration = duration;
	}

	public VoiceMessage(byte[] data) {
		try {
			JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
			String u = json.optString("uri", null);
			uri = u == null ? null : Uri.parse(u);
			duration = json.optInt("duration");
			extra = json.optString("extra", null);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static VoiceMessage obtain(Uri uri, int duration) {
		return new VoiceMessage(uri, duration);
	}

	public Uri getUri() {
		return uri;
	}

	public int getDuration() {
		return duration;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	/**
	 * Only the file URI goes into the wire form here, so a receiver gets a path on the sender's
	 * device, while the SDK sends the audio itself as Base64 "content".
	 */
	@Override
	public byte[] encode() {
		JSONObject json = new JSONObject();
		try {
			json.put("uri", uri == null ? null : uri.toString());
			json.put("duration", duration);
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
