/*
 * Drives the profile screens reached from the Me page through Robolectric and checks each value
 * that is sent against the test backend's member record and against what the Me page then shows.
 * Each test registers a fresh member with Backend.newMember and signs in, so the server record is
 * looked up by that mobile number. dialogButton, pickPhoto and tags are shared steps: pickPhoto
 * chains a tap, the gallery choice and two answered results, and tags collects the tag views a
 * picker screen draws.
 */
package com.priderel.app.me;

import static com.priderel.app.me.MeSteps.*;
import static com.priderel.app.testing.App.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.AlertInfoActivity;
import com.priderel.app.infox.myview.TagView;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

import backend.Model.Member;

/** 完善资料, 修改资料 and the nickname from the avatar: what is sent is what the server and the Me page then show. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class ProfileTest {

	/**
	 * `which` is one of the DialogInterface.BUTTON_* constants. Backend.settle runs after the
	 * click, as in MeSteps.tap, so the caller's next check sees what the click set going.
	 */
	static void dialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		Backend.settle();
	}

	/** Picks a photo from the gallery for the tapped image and crops it, as the system screens answer. */
	static void pickPhoto(Activity a, int id) {
		// The order matters. The tap opens a chooser dialog whose negative button is the gallery.
		// The first answer returns a content Uri to the gallery request. The second answers the
		// crop request with a 250x250 bitmap in the "data" extra. answer replies to the newest
		// request with a code of 0 or more, so the crop can only be answered after the gallery
		// result has caused it.
		tap(a, id);
		dialogButton(DialogInterface.BUTTON_NEGATIVE); // 相册
		answer(a, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		answer(a, new Intent().putExtra("data", Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888))); // the crop
	}

	/**
	 * The walk is depth-first and adds a view before its children, so `out` holds the tags in the
	 * order they sit in the tree. tags.get(0) and tags.get(1) below rely on that order. Because
	 * the loop tests instanceof on each pass, a view that is not a group skips it.
	 */
	static void tags(View v, List<TagView> out) {
		if (v instanceof TagView) {
			out.add((TagView) v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			tags(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/**
	 * The nickname checks come first. A nine-character name is refused as too long and an empty
	 * one is refused. After that, every field is filled, the form is saved once, and the same
	 * values are read from the server's member record.
	 */
	@Test
	public void perfectInformationIsSavedAndTheMePageShowsIt() throws Exception {
		String mobile = Backend.newMember("abc123");
		Activity main = signedIn(mobile, "abc123");
		Activity me = page(main);
		String avatar = member(mobile).header;
		tap(me, R.id.personalPerfectInformation);
		Activity form = App.next(me);
		// The form opens with the server's current name already filled in.
		assertEquals(member(mobile).name, text(form, R.id.perfectInformationUserName));
		type(form, R.id.perfectInformationUserName, "一二三四五六七八九");
		done(form, R.id.perfectInformationTitle);
		assertEquals("输入的昵称过长", toast());
		type(form, R.id.perfectInformationUserName, "");
		done(form, R.id.perfectInformationTitle);
		assertEquals("请输入昵称", toast());
		type(form, R.id.perfectInformationUserName, "老王");
		type(form, R.id.perfectInformationUserJobName, "王家农场");
		tap(form, R.id.chooseJob);
		// The job chooser is a popup window, not a screen. The last child of its root is the
		// confirm button, and pressing it without turning the wheel sets 种植户.
		ViewGroup wheel = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.mRootView);
		wheel.getChildAt(wheel.getChildCount() - 1).performClick(); // 确定
		assertEquals("种植户", text(form, R.id.perfectInformationUserJob));

		tap(form, R.id.chooseArea);
		// The area picker is started for a result, and the test runs it itself with the requested
		// intent. It hands the picker's own result code and intent back to the form. answer is not
		// used here because it always sends RESULT_OK with data made by the caller.
		IntentForResult req = shadowOf(form).getNextStartedActivityForResult();
		Activity city = App.open(req.intent);
		((ListView) city.findViewById(R.id.listView3)).performItemClick(null, 1, 1);
		assertTrue(city.isFinishing());
		shadowOf(form).receiveResult(req.intent, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
		// The extra key "adress" is read as the picker writes it, and the form must show exactly
		// that text.
		String area = shadowOf(city).getResultIntent().getStringExtra("adress");
		assertEquals(area, text(form, R.id.perfectInformationUserArea));

		tap(form, R.id.choosePlant);
		Activity plants = App.next(form);
		List<TagView> tags = new ArrayList<TagView>();
		tags(plants.getWindow().getDecorView(), tags);
		tags.get(0).performClick();
		tags.get(1).performClick();
		done(plants, R.id.choosePlantTitle);
		App.back(form);
		// The two picked tags are expected joined by a comma with no space, for example "A,B".
		String crops = tags.get(0).getText() + "," + tags.get(1).getText();
		assertEquals(crops, text(form, R.id.perfectInformationUserLikePlants));

		pickPhoto(form, R.id.perfectInformationUserIcon);
		done(form, R.id.perfectInformationTitle);
		assertTrue(form.isFinishing());
		Member m = member(mobile);
		assertEquals("老王", m.name);
		// All four info fields are compared as one bracketed string, so a failure shows every
		// field at once.
		assertEquals("[种植户, 王家农场, " + area + ", " + crops + "]", "[" + m.info.get("profession") + ", " + m.info.get("company")
				+ ", " + m.info.get("area") + ", " + m.info.get("cropNames") + "]");
		// The header saved before the edit must differ, which shows that the cropped photo
		// replaced the avatar.
		assertFalse(avatar.equals(m.header));
		App.back(main);
		assertEquals("老王", text(me, R.id.userName));
	}

	/**
	 * The backend is offline only while the form opens, so its job-list request fails. The finally
	 * block brings it back even if opening throws. The later tap then finds no job list and shows
	 * no popup.
	 */
	@Test
	public void theJobChooserWaitsForTheJobList() throws Exception {
		Activity me = page(signedIn(Backend.newMember("abc123"), "abc123"));
		Activity form;
		Backend.offline(true);
		try {
			tap(me, R.id.personalPerfectInformation);
			form = App.next(me); // the job list does not come
		} finally {
			Backend.offline(false);
		}
		tap(form, R.id.chooseJob);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	/**
	 * Tapping the avatar opens a name screen filled in from the server. Saving must change both
	 * the Me page's name and the server's record.
	 */
	@Test
	public void theAvatarTapSetsTheNickname() throws Exception {
		String mobile = Backend.newMember("abc123");
		Activity main = signedIn(mobile, "abc123");
		Activity me = page(main);
		tap(me, R.id.userImg);
		Activity name = App.next(me);
		assertEquals(member(mobile).name, text(name, R.id.setNameAndIconUserName));
		type(name, R.id.setNameAndIconUserName, "种粮大户");
		done(name, R.id.setNameAndIconTitle);
		assertTrue(name.isFinishing());
		App.back(main);
		assertEquals("种粮大户", text(me, R.id.userName));
		assertEquals("种粮大户", member(mobile).name);
	}

	/**
	 * The checks run in order. A card number ending in 1 is refused. The one ending in X passes,
	 * but saving still stops until a front photo is picked, and the server's "title" stays empty,
	 * so nothing was sent. With both photos picked, the save goes through.
	 */
	@Test
	public void alertInfoSendsTheRealNameCardPhotosAndContacts() throws Exception {
		String mobile = Backend.newMember("abc123");
		Activity main = signedIn(mobile, "abc123");
		Activity form = App.open(new Intent(main, AlertInfoActivity.class)); // nothing in the app opens it
		type(form, R.id.alertInfoUserName, "王大力");
		tap(form, R.id.birthDayLayout);
		// The positive button accepts the date the dialog opens on, which the form shows as
		// 1980年10月31日.
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1980年10月31日", text(form, R.id.userBirthday));
		type(form, R.id.alertInfoActivitCardNumber, "110105194912310021");
		type(form, R.id.alertInfoMemo, "种粮二十年");
		tap(form, R.id.rbFemale);
		done(form, R.id.infox_alertInfoActivity_title);
		assertEquals("请输入正确的身份证号码", toast());
		type(form, R.id.alertInfoActivitCardNumber, "11010519491231002X");
		type(form, R.id.alertInfoAddress, "山东省寿光市");
		type(form, R.id.alertInfoEmail, "wang@example.com");
		type(form, R.id.alertInfoQQ, "123456");
		done(form, R.id.infox_alertInfoActivity_title);
		assertEquals("请选择证件照正面", toast());
		assertEquals("", member(mobile).info.get("title"));

		pickPhoto(form, R.id.cardImgFrontage);
		pickPhoto(form, R.id.cardImgback);
		done(form, R.id.infox_alertInfoActivity_title);
		assertTrue(form.isFinishing());
		Member m = member(mobile);
		// Each pair is an info key and the value expected under it. kv[0] is passed as the
		// assertion message so a failure names the key; "f" follows from tapping rbFemale.
		String[][] sent = { { "title", "王大力" }, { "sex", "f" }, { "bir", "1980年10月31日" }, { "memo", "种粮二十年" },
				{ "addr", "山东省寿光市" }, { "mail", "wang@example.com" }, { "qq", "123456" } };
		for (String[] kv : sent) {
			assertEquals(kv[0], kv[1], m.info.get(kv[0]));
		}
		assertEquals("11010519491231002X", m.identity);
		// Both photo fields must hold uploaded paths, which contain "/upload/".
		assertTrue(m.info.get("pic1").contains("/upload/") && m.info.get("pic2").contains("/upload/"));
		form = App.open(new Intent(main, AlertInfoActivity.class)); // opened again: the saved values
		assertEquals("王大力", text(form, R.id.alertInfoUserName));

		// The edit holds the lock of the server's state object while it changes the stored record.
		synchronized (Backend.server().state()) {
			m.info.put("pic2", ""); // the server has no back photo: a new one is picked, the front stays
		}
		form = App.open(new Intent(main, AlertInfoActivity.class));
		type(form, R.id.alertInfoActivitCardNumber, "11010519491231002X");
		pickPhoto(form, R.id.cardImgback);
		done(form, R.id.infox_alertInfoActivity_title);
		assertTrue(form.isFinishing());
		// `m` is the record edited above and is not fetched again, so this relies on the server
		// updating that same record.
		assertTrue(m.info.get("pic2").contains("/upload/"));
	}
}
