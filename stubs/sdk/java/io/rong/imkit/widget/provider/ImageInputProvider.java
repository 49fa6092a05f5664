// Stand-in for the RongCloud IM SDK: input that sends a picture chosen from the device as an ImageMessage.
package io.rong.imkit.widget.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import io.rong.imkit.RongContext;
import io.rong.message.ImageMessage;

public class ImageInputProvider extends InputProvider.ExtendProvider {
	private static final int REQUEST_PICK = 1;

	public ImageInputProvider(RongContext context) {
		super(context);
	}

	@Override
	public String getTitle(Context context) {
		return "图片";
	}

	@Override
	public void onPluginClick(View view) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_PICK);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PICK && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			Uri uri = data.getData();
			publish(ImageMessage.obtain(uri, uri, true));
		}
	}
}
