/*
 * Robolectric tests open the store-joining screen directly and drive it the way a user would. They
 * fill its four text fields, answer each request it makes for a result (map point, album pick,
 * crop), submit through the title bar's right text, and then check the toast and whether the
 * screen finished. The helpers depend on call order: `photo` taps a slot, picks the dialog button,
 * and answers the pick request and then the crop request. `request` skips plain starts. The map
 * test sets location system properties, and `noPlace` clears them after every test.
 */
package com.priderel.app.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.JoinInStoresActivity;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

/** 加盟农资店, started directly (参与进来 is still being built): photos, a point on the map, apply/outlet. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class JoinInStoreTest {
	/**
	 * Flat key/value pairs: even indexes are keys and odd indexes their values, each set as the
	 * system property `"location." + key`. For example, `PLACE[0]` and `PLACE[1]` give
	 * `location.latitude=30.5928`.
	 */
	static final String[] PLACE = { "latitude", "30.5928", "longitude", "114.3055", "province", "湖北省", "city", "武汉市",
			"district", "洪山区", "street", "珞喻路" };

	@After
	public void noPlace() {
		// Only keys are visited, in steps of two, so the properties set by the map test do not
		// carry into the next test in the same JVM.
		for (int i = 0; i < PLACE.length; i += 2) {
			System.clearProperty("location." + PLACE[i]);
		}
	}

	/** The screen's next request for a result (plain starts skipped). */
	static IntentForResult request(Activity a) {
		IntentForResult req;
		// Pops recorded starts until one has a non-negative request code. A pending request is a
		// precondition: with none left, the shadow returns null and the loop condition throws.
		do {
			req = shadowOf(a).getNextStartedActivityForResult();
		} while (req.requestCode < 0);
		return req;
	}

	/** Answers the screen's next request for a result; returns what it asked for. */
	static String answer(Activity a, Intent data) {
		IntentForResult req = request(a);
		// The OK result goes to the exact intent the screen asked with. `settle` lets the screen's
		// posted work run before the caller checks the returned action.
		shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, data);
		Backend.settle();
		return req.intent.getAction();
	}

	/** A photo for a slot: picked from the album, then cropped. */
	static void photo(Activity join, int slot) {
		// The slot opens a chooser dialog, and its negative button leads to the album: the first
		// answered request must be `ACTION_PICK`.
		join.findViewById(slot).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Backend.settle();
		// The picked content URI is answered first. The screen then asks for a crop, which is
		// answered with a 20×20 bitmap in the `data` extra.
		assertEquals(Intent.ACTION_PICK, answer(join, new Intent().setData(Uri.parse("content://media/1"))));
		assertEquals("com.android.camera.action.CROP",
				answer(join, new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888))));
	}

	/**
	 * Opens a fresh screen and fills name, contact, phone and memo. The phone is a parameter so a
	 * test can first give an invalid one.
	 */
	static Activity form(String phone) throws Exception {
		Activity join = App.open(new Intent(RuntimeEnvironment.getApplication(), JoinInStoresActivity.class));
		int[] ids = { R.id.joinInStoresName, R.id.joinInStoresContactPerson, R.id.joinInStorescontectPhone, R.id.joinInScoresMemo };
		String[] texts = { "丰收农资", "王经理", phone, "经营化肥、农药、种子" };
		for (int i = 0; i < ids.length; i++) {
			((EditText) join.findViewById(ids[i])).setText(texts[i]);
		}
		return join;
	}

	static void submit(Activity join) {
		((ActivityTitle) join.findViewById(R.id.infox_joininTitle)).rightText.performClick();
		Backend.settle();
	}

	@Test
	public void appliesWithPhotosAndAPointPickedOnTheMap() throws Exception {
		// The properties must be in place before the main screen opens, since the app takes its
		// fix at that point.
		for (int i = 0; i < PLACE.length; i += 2) {
			System.setProperty("location." + PLACE[i], PLACE[i + 1]);
		}
		App.mainScreen(); // the app keeps its location fix of this place
		App.signIn(Backend.newMember("123456"), "123456");
		Activity join = form("1381234");

		// the map opens on the device's place; confirming returns that point and its address
		join.findViewById(R.id.joinInScoresCoords).performClick();
		// The request is captured before the map activity is taken, because the map's own result
		// code and intent are handed back to it by hand two lines down.
		IntentForResult req = request(join);
		Activity map = App.next(join);
		((ActivityTitle) map.findViewById(R.id.mActivityTitle)).rightText.performClick();
		shadowOf(join).receiveResult(req.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		// After the map answers, the coordinate field shows its located label and the address is
		// province, city, district and street joined with no separator.
		assertEquals("[已定位]", App.texts(join.findViewById(R.id.joinInScoresCoords)).toString());
		assertEquals("湖北省武汉市洪山区珞喻路", ((EditText) join.findViewById(R.id.joinInScoresAddress)).getText().toString());

		photo(join, R.id.joinInScoresBusinessLicense);
		photo(join, R.id.joinInScoresUserCard);
		submit(join);
		// `"1381234"` has only seven digits, so the submit is refused with the phone message and
		// nothing is sent.
		assertEquals("请输入正确的联系手机", Find.toast());
		((EditText) join.findViewById(R.id.joinInStorescontectPhone)).setText("13812345678");
		submit(join);
		assertEquals("申请成功，审核通过后将会以短信方式通知", Find.toast());
		assertTrue(join.isFinishing());

		// a second application while the first is under review is refused
		Activity again = form("13812345678");
		((EditText) again.findViewById(R.id.joinInScoresAddress)).setText("洪山区珞喻路");
		photo(again, R.id.joinInScoresBusinessLicense);
		photo(again, R.id.joinInScoresUserCard);
		submit(again);
		assertEquals("您的申请正在审核", Find.toast());
		// The refused screen stays open, unlike the accepted first application.
		assertFalse(again.isFinishing());
	}

	@Test
	public void aCancelledPhotoIsNotCropped() throws Exception {
		Activity join = form("13812345678");
		join.findViewById(R.id.joinInScoresBusinessLicense).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Backend.settle();
		IntentForResult camera = request(join);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// mounted only now: the host's MediaStore cannot take the camera's output file
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A cancelled camera result with null data must start nothing further: no crop request
		// follows.
		shadowOf(join).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(join).getNextStartedActivityForResult());
	}
}
