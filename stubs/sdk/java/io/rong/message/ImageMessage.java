// Stand-in for the RongCloud IM SDK: an image message (thumbnail and local picture URIs).
// Wire form: {"thumbUri":..., "localUri":..., "full":..., "extra":...}.
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RC:ImgMsg", flag = 3)
public class ImageMessage extends MessageContent {
	private Uri thumbUri;
	private Uri localUri;
	private boolean full;
	private String extra;

	private ImageMessage(Uri thumbUri, Uri localUri, boolean full) {
		this.thumbUri = thumbUri;
		this.localUri = localUri;
		this.full = full;
	}

	public ImageMessage(byte[] data) {
		try {
			JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
			String thumb = json.optString("thumbUri", null);
			String local = json.optString("localUri", null);
			thumbUri = thumb == null ? null : Uri.parse(thumb);
			localUri = local == null ? null : Uri.parse(local);
			full = json.optBoolean("full");
			extra = json.optString("extra", null);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static ImageMessage obtain(Uri thumbUri, Uri localUri, boolean isFull) {
		return new ImageMessage(thumbUri, localUri, isFull);
	}

	public Uri getThumUri() {
		return thumbUri;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	/**
	 * Only the picture URIs go into the wire form here, so a receiver gets paths on the sender's
	 * device, while the SDK puts the thumbnail itself in the wire form as Base64 "content".
	 */
	@Override
	public byte[] encode() {
		JSONObject json = new JSONObject();
		try {
			json.put("thumbUri", thumbUri == null ? null : thumbUri.toString());
			json.put("localUri", localUri == null ? null : localUri.toString());
			json.put("full", full);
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
