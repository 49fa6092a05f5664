// Stand-in for the RongCloud IM SDK: input that takes a photo with the camera app and sends it as an ImageMessage.
package io.rong.imkit.widget.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import io.rong.imkit.RongContext;
import io.rong.message.ImageMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraInputProvider extends InputProvider.ExtendProvider {
	private static final int REQUEST_CAPTURE = 2;

	public CameraInputProvider(RongContext context) {
		super(context);
	}

	@Override
	public String getTitle(Context context) {
		return "拍照";
	}

	@Override
	public void onPluginClick(View view) {
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE);
	}

	/** The camera app returns either a picture URI or, with no output file asked for, a small bitmap that is saved first. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CAPTURE || resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		Uri uri = data.getData();
		if (uri == null && data.getParcelableExtra("data") instanceof Bitmap) {
			Bitmap bitmap = data.getParcelableExtra("data");
			File file = new File(getContext().getCacheDir(), "rong_photo_" + System.currentTimeMillis() + ".jpg");
			try {
				FileOutputStream out = new FileOutputStream(file);
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				} finally {
					out.close();
				}
				uri = Uri.fromFile(file);
			} catch (IOException e) {
				Log.e("CameraInputProvider", e.getMessage(), e);
			}
		}
		if (uri != null) {
			publish(ImageMessage.obtain(uri, uri, uri.equals(data.getData())));
		}
	}
}
