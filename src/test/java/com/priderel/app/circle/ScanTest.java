/*
 * Drives the scan entry of the circle page's popup into CaptureActivity and feeds that activity
 * camera frames directly through its preview callback. The `show` helper builds each frame, and
 * `Backend.settle` lets the result play out. A blank frame leaves the screen open. Plain decoded
 * text is broadcast with action "barCode" and extra "result", and the circle page starts nothing.
 * An event-detail link instead makes the circle page open EventDetailActivity for the link's id.
 * Each decode finishes the capture screen, so `scan` must be called again before the next code.
 */
package com.priderel.app.circle;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.EventDetailActivity;
import com.priderel.app.infox.zxing.CaptureActivity;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

/**
 * 扫一扫 from the circle page's popup. The camera is the device's part: the test hands the scan screen's preview
 * callback NV21 frames of the camera's preview size, showing a QR code it made.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class ScanTest {
	@Test
	public void aCodeIsBroadcastAndAnEventLinkOpensTheEvent() throws Exception {
		Activity circle = Circle.page(App.mainScreen());
		Activity scan = scan(circle);
		// A null text gives an all-white frame with nothing to decode, so the capture screen must
		// stay open.
		show(scan, null);
		assertFalse(scan.isFinishing());
		show(scan, "种子批次 2024-03 合格");
		assertTrue(scan.isFinishing());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the newest broadcast is checked, because the shadow application keeps every intent
		// broadcast so far in that list.
		assertEquals(asList("barCode", "种子批次 2024-03 合格"), asList(sent.get(sent.size() - 1).getAction(),
				sent.get(sent.size() - 1).getStringExtra("result")));
		assertNull(Circle.started()); // not an event link: the circle page opens nothing

		// The first capture screen has finished, so a fresh one is opened from the same circle
		// page.
		scan = scan(circle);
		show(scan, "http://info.portal.example/act/details?id=903&from=qr");
		assertTrue(scan.isFinishing());
		Activity event = App.next(circle);
		assertTrue(event instanceof EventDetailActivity);
		assertEquals("903", event.getIntent().getStringExtra("id"));
		assertEquals("测土配方施肥体验活动", App.text(event, R.id.eventDetailTitle));
	}

	private static Activity scan(Activity circle) throws Exception {
		// `App.next` returns the activity this tap started, which must be the capture screen.
		Circle.popup(circle).getContentView().findViewById(R.id.pupopWindow_richscan).performClick();
		Activity scan = App.next(circle);
		assertTrue(scan instanceof CaptureActivity);
		return scan;
	}

	/** One preview frame (NV21) of the device's preview size: a QR code of `text` on white, or only white. */
	private static void show(Activity scan, String text) throws Exception {
		Camera.Size size = Camera.open().getParameters().getPreviewSize();
		// An NV21 frame is a full-size Y (luma) plane followed by interleaved V/U samples at a
		// quarter of that size, so it holds width*height*3/2 bytes; for 640x480 that is 307200 +
		// 153600 = 460800.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		// Luma 255 is white, and chroma 128 is neutral, so the frame is grey-scale white before
		// any module is drawn.
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
		if (text != null) {
			// The square code uses the shorter side so it fits the frame, and it is drawn from the
			// top-left corner.
			int side = Math.min(size.width, size.height);
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
					Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
			for (int y = 0; y < side; y++) {
				for (int x = 0; x < side; x++) {
					if (code.get(x, y)) {
						// Each dark module sets a luma byte to black; rows are `size.width` bytes
						// apart in the Y plane.
						frame[y * size.width + x] = 0;
					}
				}
			}
		}
		((Camera.PreviewCallback) scan).onPreviewFrame(frame, null);
		Backend.settle();
	}
}
