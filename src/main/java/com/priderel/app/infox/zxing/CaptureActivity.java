/*
 * Holds the camera only while the activity is resumed and shows its preview on a SurfaceView. Each
 * preview frame goes to one reusable ZXing reader limited to QR codes. The preview has two
 * triggers, onResume and surfaceCreated, and starts on whichever finds both the camera and the
 * surface ready. onPause stops the preview and releases the camera. The done flag ends decoding
 * after the first read, which sends the text out and finishes the screen.
 */
package com.priderel.app.infox.zxing;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.BaseActivity;
import com.priderel.app.infox.myview.ActivityTitle;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * 扫一扫：shows the camera preview and decodes every preview frame (NV21) as a QR code. The first text
 * found is broadcast as Const.SCREENBARCORD with extra "result" (CircleActivity listens for it), set as
 * the result too, and the screen closes.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	static final String TAG = "CaptureActivity";

	private ActivityTitle title;
	private SurfaceHolder surfaceHolder;
	/**
	 * Set and cleared by the surface callbacks; startPreview needs a live surface to attach the
	 * preview to.
	 */
	private boolean hasSurface;
	private Camera camera;
	/**
	 * Keeps startPreview from starting twice and tells closeCamera whether stopPreview is needed.
	 */
	private boolean previewing;
	/**
	 * Read back from the camera's parameters; while either is zero, onPreviewFrame skips every
	 * frame.
	 */
	private int previewWidth;
	private int previewHeight;
	/**
	 * Its hints are set once in onCreate, and it is reset after every frame.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	private boolean done;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_capture);
		title = (ActivityTitle) findViewById(R.id.captureTitle);
		title.setTitle("扫一扫");
		title.setViewVersible(title.titleBack);
		title.setViewGone(title.titleMsg, title.titleRefresh, title.rightLayout);

		// Limiting the reader to QR_CODE spares it from trying other formats on every frame, and
		// the UTF-8 hint sets how the code's bytes become text.
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		reader.setHints(hints);

		surfaceHolder = ((SurfaceView) findViewById(R.id.capturePreview)).getHolder();
		surfaceHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the surface does not exist yet, startPreview returns early and surfaceCreated starts
		// the preview later.
		openCamera();
		startPreview();
	}

	@Override
	protected void onPause() {
		// Releasing here frees the camera while the screen is paused; onResume opens it again.
		closeCamera();
		super.onPause();
	}

	/** Opens the back camera; a device without one (or with it busy) gets a toast and no preview. */
	private void openCamera() {
		if (camera != null) {
			return;
		}
		try {
			// Camera.open() throws RuntimeException when the camera cannot be opened and returns
			// null when there is no back camera. Both cases end at the toast below.
			camera = Camera.open();
		} catch (RuntimeException e) {
			Log.e(TAG, e.getMessage(), e);
			camera = null;
		}
		if (camera == null) {
			ToastKit.showShort(this, "无法打开相机");
			return;
		}
		try {
			Camera.Parameters parameters = camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			// Continuous focus is set only when the device lists it, since setting an unsupported
			// mode makes setParameters throw.
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			// The size is read after setParameters, so previewWidth and previewHeight describe the
			// frames the callback will receive.
			Camera.Size size = camera.getParameters().getPreviewSize();
			if (size != null) {
				previewWidth = size.width;
				previewHeight = size.height;
			}
			// Only the displayed preview is rotated. Frame data stays in the camera's own
			// orientation, so decoding uses the unrotated width and height.
			camera.setDisplayOrientation(90);
			camera.setPreviewCallback(this);
		} catch (RuntimeException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/** The preview runs once both the camera and the surface are there. */
	private void startPreview() {
		if (camera == null || !hasSurface || previewing) {
			return;
		}
		try {
			// If this throws, previewing stays false, so a later onResume or surfaceCreated tries
			// again.
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
			previewing = true;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private void closeCamera() {
		if (camera == null) {
			return;
		}
		// The callback is cleared before stopping and releasing, so no frame is delivered for a
		// released camera.
		camera.setPreviewCallback(null);
		if (previewing) {
			camera.stopPreview();
			previewing = false;
		}
		camera.release();
		camera = null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/** Each preview frame (NV21, the camera's preview size) is decoded; frames without a code are dropped. */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// Frames that arrive after a successful read but before finish() takes effect are skipped
		// by done.
		if (done || data == null || previewWidth <= 0 || previewHeight <= 0) {
			return;
		}
		try {
			// The first width×height bytes of an NV21 frame are its luminance plane. The crop
			// covers the whole frame and the image is not mirrored.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth, previewHeight, 0, 0, previewWidth, previewHeight, false);
			// NotFoundException, ChecksumException and FormatException all extend ReaderException,
			// so a frame without a readable code ends in the empty catch below.
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			handleResult(result.getText());
		} catch (ReaderException e) {
			// no code in this frame
		} catch (IllegalArgumentException e) {
			// Logged rather than thrown, so a bad frame does not escape the camera callback.
			Log.e(TAG, e.getMessage(), e);
		} finally {
			// Runs for every frame, whether it decoded, found nothing or failed.
			reader.reset();
		}
	}

	private void handleResult(String text) {
		// Set before anything else so that frames still queued are ignored.
		done = true;
		sendBroadcast(new Intent(Const.SCREENBARCORD).putExtra("result", text));
		setResult(RESULT_OK, new Intent().putExtra("result", text));
		finish();
	}
}
