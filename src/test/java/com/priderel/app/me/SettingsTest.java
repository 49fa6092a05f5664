/*
 * Tests the settings screen opened from the Me page's title bar. ROWS and KEYS pair each switch
 * row with its preference key, and the tests use them to flip every switch. Each switch is then
 * checked on the device, in the server's copy, and in what a new settings screen reads back. The
 * other tests cover the text size, a guest's local-only settings and the cache, version, about and
 * sign-in entries, a password change with an SMS code followed by sign-out, and the code countdown
 * under a replaced server reply.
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
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.InformationalContentActivity;
import com.priderel.app.infox.activity.LoginActivity;
import com.priderel.app.infox.myview.SettingCheckboxView;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;
import com.umeng.message.PushAgent;

import backend.Model.Captcha;

/** 设置: the switches, text size, cache, update check, about, password and sign-out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class SettingsTest {
	/**
	 * ROWS[i] belongs to KEYS[i]. Both hold eight entries in the same order, and the read-back
	 * loop indexes the two with the same i.
	 */
	static final int[] ROWS = { R.id.indox_setting_nightStyle, R.id.indox_setting_slidingChangePager, R.id.indox_setting_wifi,
			R.id.indox_setting_receiveNotification, R.id.indox_setting_WhenTheSubscriptionShare,
			R.id.indox_setting_PayAttentionToShare, R.id.indox_setting_WhenCollectionShare, R.id.indox_setting_WhenAssessmentShare };
	static final String[] KEYS = { "NIGHT_MODE", "SWIPE_LOOP", "PIC_ONLY_WIFI", "ALLOW_PUSH", "SUB_SHARE", "FOL_SHARE", "FAV_SHARE",
			"CMT_SHARE" };

	static Activity settings(Activity me) throws Exception {
		tap(me, R.id.infox_activitytitle_setting);
		return App.next(me);
	}

	/**
	 * Every row's layout uses the same checkbox id, so the lookup is scoped to the row first.
	 */
	static CheckBox box(Activity settings, int row) {
		return settings.findViewById(row).findViewById(R.id.mSettingCbItem_checkBox);
	}

	@Test
	public void switchesAreKeptSentAndReadBackAtTheNextStart() throws Exception {
		String mobile = Backend.newMember("abc123");
		Activity s = settings(page(signedIn(mobile, "abc123")));
		assertTrue(box(s, R.id.indox_setting_receiveNotification).isChecked()); // push is on after sign-in
		for (int row : ROWS) {
			box(s, row).performClick(); // push off, the others on
		}
		Backend.settle();
		// For each key, the device value and the server's string ("true" or "false") must match.
		// Then the device value is overwritten with the opposite. For example, NIGHT_MODE is true
		// in both places and is then set false locally. After the restart its box must be checked
		// again, which can only come from the server.
		for (String key : KEYS) {
			boolean on = !"ALLOW_PUSH".equals(key);
			assertEquals(key, on, SharedPreferencesKit.getBoolean(s, key));
			assertEquals(key, String.valueOf(on), member(mobile).settings.get(key));
			SharedPreferencesKit.putBoolean(s, key, !on); // this device forgets them
		}
		assertEquals(false, PushAgent.getInstance(s).isEnabled());
		// App.mainScreen starts the app again. The settings screen is then opened directly with
		// the same class to read the boxes.
		App.mainScreen(); // the next start reads them back
		s = App.open(new Intent(s, s.getClass()));
		for (int i = 0; i < KEYS.length; i++) {
			assertEquals(KEYS[i], !"ALLOW_PUSH".equals(KEYS[i]), box(s, ROWS[i]).isChecked());
		}
	}

	/**
	 * The max size must reach the server as "max", and an article's WebView must then use a text
	 * zoom of 120.
	 */
	@Test
	public void theTextSizeIsSentAndTheArticleUsesIt() throws Exception {
		String mobile = Backend.newMember("abc123");
		Activity s = settings(page(signedIn(mobile, "abc123")));
		tap(s, R.id.setTextSize);
		Activity size = App.next(s);
		tap(size, R.id.change_max_size);
		assertTrue(size.isFinishing());
		assertEquals("max", member(mobile).settings.get("textSize"));
		Activity article = App.open(new Intent(s, InformationalContentActivity.class).putExtra("newsId", "101"));
		assertEquals(120, ((WebView) article.findViewById(R.id.contentWebView)).getSettings().getTextZoom());
	}

	/**
	 * The row's switch is saved under the key held in its checkbox's tag. The test sets that tag,
	 * and attaches the second click listener, before clicking.
	 */
	@Test
	public void aRowFromTheLayoutSavesItsSwitchUnderTheCheckboxName() throws Exception {
		Activity s = settings(mePage(App.mainScreen()));
		box(s, R.id.indox_setting_wifi).setTag("PIC_ONLY_WIFI");
		((SettingCheckboxView) s.findViewById(R.id.indox_setting_wifi)).setOnclickedListener2();
		box(s, R.id.indox_setting_wifi).performClick();
		assertTrue(SharedPreferencesKit.getBoolean(s, "PIC_ONLY_WIFI"));
	}

	/**
	 * A guest's text size stays on the device, with a toast saying it can't sync. The clear-cache
	 * entry must leave the cache directory completely empty. The version, about and title-bar
	 * entries then still work without a sign-in.
	 */
	@Test
	public void aGuestsSettingsStayOnTheDeviceAndTheOtherEntriesWork() throws Exception {
		Activity s = settings(mePage(App.mainScreen()));
		tap(s, R.id.setTextSize);
		tap(App.next(s), R.id.change_min_size);
		assertEquals("您当前尚未登录，设置信息无法同步", toast());
		assertEquals("min", SharedPreferencesKit.getString(s, "textSize"));
		File cached = new File(s.getCacheDir(), "img/1.jpg");
		// mkdirs returns false if the img directory already exists, so this also asserts that the
		// cache started without it. The file gives the clear-cache entry something to remove.
		assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
		tap(s, R.id.indox_setting_clearData);
		assertEquals("已清除缓存", toast());
		assertEquals(0, s.getCacheDir().list().length);
		tap(s, R.id.indox_setting_version);
		assertEquals("当前已经是最新版本", toast());
		tap(s, R.id.indox_setting_aboutInfox);
		Activity about = App.next(s);
		assertTrue(text(about, R.id.tv_version).startsWith("金草帽 ver "));
		assertTrue(shadowOf((WebView) about.findViewById(R.id.id_about_webview)).getLastLoadData().data.contains("客服电话"));
		done(s, R.id.infox_settingTitle); // 登录
		assertEquals(LoginActivity.class, App.next(s).getClass());
	}

	/**
	 * The code is requested first, so the server holds an "update" captcha for this phone.
	 * Mismatched passwords are refused before any code check. The code 000000 is refused with the
	 * busy toast. Only the stored code lets the change through, and after sign-out only the new
	 * password works.
	 */
	@Test
	public void aPasswordChangeNeedsTheSmsCodeThenOnlyTheNewPasswordSignsIn() throws Exception {
		String mobile = Backend.newMember("abc123");
		Activity main = signedIn(mobile, "abc123");
		Activity s = settings(page(main));
		tap(s, R.id.editPsd);
		Activity pwd = App.next(s);
		tap(pwd, R.id.infox_findPsd_getCode);
		type(pwd, R.id.infox_findPsd_inputNewPsd, "new456");
		type(pwd, R.id.editText1, "new457");
		type(pwd, R.id.infox_findPsd_textcode, "000000");
		tap(pwd, R.id.button1);
		assertEquals("两次输入密码不一致", toast());
		type(pwd, R.id.editText1, "new456");
		tap(pwd, R.id.button1);
		assertEquals("服务器忙，稍后重试", toast()); // a wrong code
		// The captchas map is read while holding the state's lock. Only the entry for this phone
		// with type "update" supplies the code that is typed.
		synchronized (Backend.server().state()) {
			for (Captcha c : Backend.server().state().captchas.values()) {
				if (c.phone.equals(mobile) && c.type.equals("update")) {
					type(pwd, R.id.infox_findPsd_textcode, c.code); // the SMS
				}
			}
		}
		tap(pwd, R.id.button1);
		assertEquals("修改密码成功", toast());
		assertTrue(pwd.isFinishing());

		done(s, R.id.infox_settingTitle); // 注销
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		View guest = page(main).findViewById(R.id.NoLoginLayout);
		// Sign-out is awaited by polling until the Me page's guest layout shows, not through
		// settle.
		Backend.await("the Me page signed out", () -> guest.getVisibility() == View.VISIBLE);
		assertEquals("", SharedPreferencesKit.getString(s, "user.id"));
		assertEquals("登录", text(s, R.id.infox_activitytitle_rightText));
		// No server session may remain for the member's uid.
		assertTrue(Backend.server().state().sessions.values().stream().noneMatch(x -> x.uid.equals(member(mobile).uid)));
		App.signIn(mobile, "abc123");
		assertEquals("手机号或密码错误", toast());
		App.signIn(mobile, "new456");
		assertEquals(member(mobile).uid, SharedPreferencesKit.getString(s, "user.id"));
	}

	/**
	 * The mobilecaptcha reply is replaced with one whose time is 2, and right after the tap the
	 * label already reads "1s后重新获取". The test then waits for the label to return to 获取验证码. The
	 * second pass shows that a new request starts the countdown again. The finally block removes
	 * the replacement so later requests get the usual reply.
	 */
	@Test
	public void theCodeCountdownTicksOncePerSecondEachTimeItIsAsked() throws Exception {
		Activity s = settings(page(signedIn(Backend.newMember("abc123"), "abc123")));
		tap(s, R.id.editPsd);
		Activity pwd = App.next(s);
		Backend.server().replaced.put("mobilecaptcha", c -> new JSONObject().put("code", 100)
				.put("data", new JSONObject().put("captcha_id", "1").put("time", 2)));
		try {
			for (int i = 0; i < 2; i++) {
				tap(pwd, R.id.infox_findPsd_getCode);
				assertEquals("1s后重新获取", text(pwd, R.id.infox_findPsd_getCode));
				Backend.await("the countdown's end", () -> "获取验证码".equals(text(pwd, R.id.infox_findPsd_getCode)));
			}
		} finally {
			Backend.server().replaced.remove("mobilecaptcha");
		}
	}
}
