package com.priderel.app.me;

import static com.priderel.app.me.MeSteps.member;
import static com.priderel.app.me.MeSteps.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.InformationalContentActivity;
import com.priderel.app.infox.activity.LoginActivity;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;
import com.umeng.message.PushAgent;

import backend.Model.Captcha;
import backend.State;

/** 设置: the switches, text size, cache, update check, about, password and sign-out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class SettingsTest {

	static Activity settings(Activity me) throws Exception {
		((ActivityTitle) me.findViewById(R.id.infox_personalTitle)).titleSetting.performClick();
		return App.next(me);
	}

	static CheckBox box(Activity settings, int row) {
		return (CheckBox) settings.findViewById(row).findViewById(R.id.mSettingCbItem_checkBox);
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		Backend.settle();
	}

	static boolean local(String key) {
		return SharedPreferencesKit.getBoolean(RuntimeEnvironment.getApplication(), key);
	}

	@Test
	public void switchesAreKeptSentAndReadBackAtTheNextStart() throws Exception {
		String mobile = Backend.newMember("abc123");
		Activity s = settings(MeSteps.page(MeSteps.signedIn(mobile, "abc123")));
		Map<Integer, String> rows = new LinkedHashMap<Integer, String>();
		rows.put(R.id.indox_setting_nightStyle, "NIGHT_MODE");
		rows.put(R.id.indox_setting_slidingChangePager, "SWIPE_LOOP");
		rows.put(R.id.indox_setting_wifi, "PIC_ONLY_WIFI");
		rows.put(R.id.indox_setting_receiveNotification, "ALLOW_PUSH");
		rows.put(R.id.indox_setting_WhenTheSubscriptionShare, "SUB_SHARE");
		rows.put(R.id.indox_setting_PayAttentionToShare, "FOL_SHARE");
		rows.put(R.id.indox_setting_WhenCollectionShare, "FAV_SHARE");
		rows.put(R.id.indox_setting_WhenAssessmentShare, "CMT_SHARE");
		assertTrue(box(s, R.id.indox_setting_receiveNotification).isChecked()); // push is on after sign-in
		for (int row : rows.keySet()) {
			box(s, row).performClick();
		}
		Backend.settle();
		for (Map.Entry<Integer, String> e : rows.entrySet()) {
			boolean on = !"ALLOW_PUSH".equals(e.getValue());
			assertEquals(e.getValue(), on, local(e.getValue()));
			assertEquals(e.getValue(), String.valueOf(on), member(mobile).settings.get(e.getValue()));
		}
		assertFalse(PushAgent.getInstance(s).isEnabled());

		for (String key : rows.values()) { // this device forgets them; the next start reads them back
			SharedPreferencesKit.putBoolean(s, key, "ALLOW_PUSH".equals(key));
		}
		App.mainScreen();
		for (Map.Entry<Integer, String> e : rows.entrySet()) {
			assertEquals(e.getValue(), !"ALLOW_PUSH".equals(e.getValue()), local(e.getValue()));
		}
		s = App.open(new Intent(s, s.getClass()));
		assertTrue(box(s, R.id.indox_setting_nightStyle).isChecked());
		assertFalse(box(s, R.id.indox_setting_receiveNotification).isChecked());
	}

	@Test
	public void textSizeIsSentAndTheArticleUsesIt() throws Exception {
		String mobile = Backend.newMember("abc123");
		Activity s = settings(MeSteps.page(MeSteps.signedIn(mobile, "abc123")));
		tap(s, R.id.setTextSize);
		Activity size = App.next(s);
		tap(size, R.id.change_max_size);
		assertTrue(size.isFinishing());
		assertEquals("max", member(mobile).settings.get("textSize"));
		assertEquals("max", SharedPreferencesKit.getString(s, "textSize"));
		Intent i = new Intent(s, InformationalContentActivity.class).putExtra("newsId", "101");
		WebView article = (WebView) App.open(i).findViewById(R.id.contentWebView);
		assertEquals(120, article.getSettings().getTextZoom());
	}

	@Test
	public void guestSettingsStayOnTheDeviceAndTheSmallEntriesWork() throws Exception {
		Activity s = settings(MeSteps.mePage(App.mainScreen()));
		ActivityTitle title = (ActivityTitle) s.findViewById(R.id.infox_settingTitle);
		assertEquals("登录", title.rightText.getText().toString());
		tap(s, R.id.setTextSize);
		tap(App.next(s), R.id.change_min_size);
		assertEquals("您当前尚未登录，设置信息无法同步", toast());
		assertEquals("min", SharedPreferencesKit.getString(s, "textSize"));

		File cached = new File(s.getCacheDir(), "img/1.jpg");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		tap(s, R.id.indox_setting_clearData);
		assertEquals("已清除缓存", toast());
		assertEquals(0, s.getCacheDir().list().length);
		tap(s, R.id.indox_setting_version);
		assertEquals("当前已经是最新版本", toast());

		tap(s, R.id.indox_setting_aboutInfox);
		Activity about = App.next(s);
		assertTrue(((TextView) about.findViewById(R.id.tv_version)).getText().toString().startsWith("金草帽 ver "));
		String html = shadowOf((WebView) about.findViewById(R.id.id_about_webview)).getLastLoadData().data;
		assertTrue(html, html.contains("客服电话"));

		title.rightText.performClick();
		assertEquals(LoginActivity.class.getName(), App.next(s).getClass().getName());
	}

	@Test
	public void passwordChangeNeedsTheSmsCodeThenOnlyTheNewPasswordSignsIn() throws Exception {
		String mobile = Backend.newMember("abc123");
		Activity main = MeSteps.signedIn(mobile, "abc123");
		Activity s = settings(MeSteps.page(main));
		tap(s, R.id.editPsd);
		Activity pwd = App.next(s);
		tap(pwd, R.id.infox_findPsd_getCode);
		((EditText) pwd.findViewById(R.id.infox_findPsd_inputNewPsd)).setText("new456");
		((EditText) pwd.findViewById(R.id.editText1)).setText("new457");
		((EditText) pwd.findViewById(R.id.infox_findPsd_textcode)).setText("000000");
		tap(pwd, R.id.button1);
		assertEquals("两次输入密码不一致", toast());
		((EditText) pwd.findViewById(R.id.editText1)).setText("new456");
		tap(pwd, R.id.button1);
		assertEquals("服务器忙，稍后重试", toast()); // a wrong code
		((EditText) pwd.findViewById(R.id.infox_findPsd_textcode)).setText(sms(mobile));
		tap(pwd, R.id.button1);
		assertEquals("修改密码成功", toast());
		assertTrue(pwd.isFinishing());

		ActivityTitle title = (ActivityTitle) s.findViewById(R.id.infox_settingTitle);
		title.rightText.performClick(); // 注销
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Backend.await("signed out", () -> SharedPreferencesKit.getString(s, "user.id").isEmpty());
		assertEquals("登录", title.rightText.getText().toString());
		synchronized (Backend.server().state()) {
			assertFalse(Backend.server().state().sessions.values().stream().anyMatch(x -> x.uid.equals(member(mobile).uid)));
		}
		MeSteps.back(main);
		assertEquals(View.VISIBLE, MeSteps.page(main).findViewById(R.id.NoLoginLayout).getVisibility());

		App.signIn(mobile, "abc123");
		assertEquals("手机号或密码错误", toast());
		App.signIn(mobile, "new456");
		assertEquals(member(mobile).uid, SharedPreferencesKit.getString(s, "user.id"));
	}

	/** The code the SMS would have brought for the member's last password-change captcha. */
	static String sms(String mobile) {
		State st = Backend.server().state();
		synchronized (st) {
			Captcha last = null;
			for (Captcha c : st.captchas.values()) {
				if (c.phone.equals(mobile) && c.type.equals("update") && (last == null || c.expire >= last.expire)) {
					last = c;
				}
			}
			return last.code;
		}
	}
}
