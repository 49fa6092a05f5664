package com.priderel.app.me;

import static com.priderel.app.me.MeSteps.answer;
import static com.priderel.app.me.MeSteps.member;
import static com.priderel.app.me.MeSteps.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.AlertInfoActivity;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.myview.TagView;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

import backend.Model.Member;

/** 完善资料, 修改资料 and the nickname from the avatar: what is sent is what me/details and the member's card show. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class ProfileTest {

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		Backend.settle();
	}

	static void done(Activity a, int titleId) {
		((ActivityTitle) a.findViewById(titleId)).rightText.performClick();
		Backend.settle();
	}

	/** Picks a photo from the gallery for the tapped image and crops it, as the system screens answer. */
	static void pickPhoto(Activity a, int id) {
		tap(a, id);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 相册
		Backend.settle();
		assertEquals(Intent.ACTION_PICK, answer(a, new Intent().setData(Uri.parse("content://media/external/images/media/7"))).getAction());
		Bitmap photo = Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888);
		assertEquals("com.android.camera.action.CROP", answer(a, new Intent().putExtra("data", photo)).getAction());
	}

	static void collect(View v, List<TagView> out) {
		if (v instanceof TagView) {
			out.add((TagView) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	@Test
	public void perfectInformationIsSavedAndTheMePageShowsIt() throws Exception {
		String mobile = Backend.newMember("abc123");
		Activity main = MeSteps.signedIn(mobile, "abc123");
		Activity me = MeSteps.page(main);
		String avatar = member(mobile).header;
		tap(me, R.id.personalPerfectInformation);
		Activity form = App.next(me);
		assertEquals(member(mobile).name, text(form, R.id.perfectInformationUserName));
		type(form, R.id.perfectInformationUserName, "老王");
		type(form, R.id.perfectInformationUserJobName, "王家农场");

		tap(form, R.id.chooseJob);
		PopupWindow jobs = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup wheel = (ViewGroup) jobs.getContentView().findViewById(R.id.mRootView);
		wheel.getChildAt(wheel.getChildCount() - 1).performClick(); // 确定
		assertEquals("种植户", text(form, R.id.perfectInformationUserJob));

		tap(form, R.id.chooseArea);
		IntentForResult req = shadowOf(form).getNextStartedActivityForResult();
		Activity city = App.open(req.intent);
		ListView districts = (ListView) city.findViewById(R.id.listView3);
		districts.performItemClick(null, 1, 1);
		assertTrue(city.isFinishing());
		shadowOf(form).receiveResult(req.intent, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
		String area = shadowOf(city).getResultIntent().getStringExtra("adress");
		assertEquals(area, text(form, R.id.perfectInformationUserArea));

		tap(form, R.id.choosePlant);
		Activity plants = App.next(form);
		List<TagView> tags = new java.util.ArrayList<TagView>();
		collect(plants.getWindow().getDecorView(), tags);
		tags.get(0).performClick();
		tags.get(1).performClick();
		done(plants, R.id.choosePlantTitle);
		MeSteps.back(form);
		String crops = tags.get(0).getText() + "," + tags.get(1).getText();
		assertEquals(crops, text(form, R.id.perfectInformationUserLikePlants));

		pickPhoto(form, R.id.perfectInformationUserIcon);
		done(form, R.id.perfectInformationTitle);
		assertTrue(form.isFinishing());
		Member m = member(mobile);
		assertEquals("老王", m.name);
		assertEquals("种植户", m.info.get("profession"));
		assertEquals("王家农场", m.info.get("company"));
		assertEquals(area, m.info.get("area"));
		assertEquals(crops, m.info.get("cropNames"));
		assertFalse(avatar.equals(m.header));

		MeSteps.back(main);
		assertEquals("老王", text(me, R.id.userName));
	}

	@Test
	public void nicknameRulesAndTheNameFromTheAvatarTap() throws Exception {
		String mobile = Backend.newMember("abc123");
		Activity main = MeSteps.signedIn(mobile, "abc123");
		Activity me = MeSteps.page(main);
		tap(me, R.id.personalPerfectInformation);
		Activity form = App.next(me);
		type(form, R.id.perfectInformationUserName, "一二三四五六七八九");
		done(form, R.id.perfectInformationTitle);
		assertEquals("输入的昵称过长", toast());
		type(form, R.id.perfectInformationUserName, "");
		done(form, R.id.perfectInformationTitle);
		assertEquals("请输入昵称", toast());
		assertFalse(form.isFinishing());

		tap(me, R.id.userImg);
		Activity name = App.next(me);
		assertEquals(member(mobile).name, text(name, R.id.setNameAndIconUserName));
		type(name, R.id.setNameAndIconUserName, "种粮大户");
		done(name, R.id.setNameAndIconTitle);
		assertTrue(name.isFinishing());
		MeSteps.back(main);
		assertEquals("种粮大户", text(me, R.id.userName));
		assertEquals("种粮大户", member(mobile).name);
	}

	@Test
	public void alertInfoSendsTheRealNameCardPhotosAndContacts() throws Exception {
		String mobile = Backend.newMember("abc123");
		Activity main = MeSteps.signedIn(mobile, "abc123");
		Activity form = App.open(new Intent(main, AlertInfoActivity.class)); // nothing in the app opens it
		type(form, R.id.alertInfoUserName, "王大力");
		tap(form, R.id.birthDayLayout);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Backend.settle();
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
		assertEquals("王大力", m.info.get("title"));
		assertEquals("f", m.info.get("sex"));
		assertEquals("1980年10月31日", m.info.get("bir"));
		assertEquals("种粮二十年", m.info.get("memo"));
		assertEquals("山东省寿光市", m.info.get("addr"));
		assertEquals("wang@example.com", m.info.get("mail"));
		assertEquals("123456", m.info.get("qq"));
		assertEquals("11010519491231002X", m.identity);
		assertTrue(m.info.get("pic1").contains("/upload/") && m.info.get("pic2").contains("/upload/"));

		form = App.open(new Intent(main, AlertInfoActivity.class)); // opened again: the saved values
		assertEquals("王大力", text(form, R.id.alertInfoUserName));
		assertTrue(((android.widget.RadioButton) form.findViewById(R.id.rbFemale)).isChecked());
	}
}
