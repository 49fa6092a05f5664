/*
 * Robolectric tests that drive the forgotten-password form through its fields and buttons against
 * the test backend, reading the SMS code straight from the backend's captcha state through
 * AccountSteps.smsCode. Every tap is followed by Backend.settle before anything is asserted. One
 * test resets the password and then signs in on the sign-in screen that opened the form. The other
 * feeds refused inputs one after another, then checks that the stored hash is unchanged and the
 * form is still open.
 */
package com.priderel.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.FindPasswordActivity;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

import backend.Model.Member;
import backend.State;

/** A forgotten password is reset with an SMS code from the sign-in screen; then only the new one signs in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class FindPasswordTest {
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		Backend.settle();
	}

	/**
	 * Fills phone, code and new password in the form's order and presses submit last; the phone is
	 * typed each time, so every call stands on its own.
	 */
	private static void reset(Activity find, String phone, String code, String password) {
		type(find, R.id.infox_findpsd_userPhone, phone);
		type(find, R.id.infox_findPsd_textcode, code);
		type(find, R.id.infox_findPsd_inputNewPsd, password);
		tap(find, R.id.findPassWordLogin);
	}

	private static void signIn(Activity login, String phone, String password) {
		type(login, R.id.loginPhone, phone);
		type(login, R.id.loginPassword, password);
		tap(login, R.id.loginButton);
	}

	@Test
	public void resetThenSignInWithTheNewPassword() throws Exception {
		// newMember takes the password and returns the phone number; the test relies on m being
		// the stored member, since its password is read after the reset.
		String phone = Backend.newMember("old111");
		Member m = Backend.server().state().memberBy("mobile", phone);
		Activity login = AccountSteps.loginScreen();
		tap(login, R.id.loginForgetPassword);
		Activity find = App.next(login);
		assertTrue(find instanceof FindPasswordActivity);

		type(find, R.id.infox_findpsd_userPhone, phone);
		tap(find, R.id.infox_findPsd_getCode);
		// smsCode picks, for this phone, the "forget" captcha with the latest expiry, so it has to
		// run after the getCode tap has settled.
		reset(find, phone, AccountSteps.smsCode(phone, "forget"), "new222");
		assertEquals("密码设置成功，请登录", ShadowToast.getTextOfLatestToast());
		assertTrue(find.isFinishing());
		// The member keeps an MD5 hash, so the expected value is State.md5 of the new password,
		// not the typed text.
		assertEquals(State.md5("new222"), m.password);

		// login is still the sign-in screen under the finished form: the old password is refused
		// first, then the new one is accepted.
		signIn(login, phone, "old111");
		assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
		signIn(login, phone, "new222");
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());
	}

	@Test
	public void refusesUnknownPhoneWrongCodeAndShortPassword() throws Exception {
		String phone = Backend.newMember("keep11");
		Member m = Backend.server().state().memberBy("mobile", phone);
		// Opens the form directly, without the sign-in screen, because only the form's own
		// refusals are tested here.
		Activity find = App.open(new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), FindPasswordActivity.class));

		// freePhone draws "137" plus eight random digits until no member has the number, so the
		// server has to answer that it is not registered.
		type(find, R.id.infox_findpsd_userPhone, AccountSteps.freePhone());
		tap(find, R.id.infox_findPsd_getCode);
		assertEquals("该手机号未注册", ShadowToast.getTextOfLatestToast());

		type(find, R.id.infox_findpsd_userPhone, phone);
		tap(find, R.id.infox_findPsd_getCode);
		String code = AccountSteps.smsCode(phone, "forget");
		// The code is right here, so only the three-character password can cause the refusal.
		reset(find, phone, code, "abc");
		assertEquals("密码为6到20位数字或字母", ShadowToast.getTextOfLatestToast());
		// The wrong code is whichever of 000000 and 111111 differs from the real one, so it is
		// wrong whatever code was drawn.
		reset(find, phone, code.equals("000000") ? "111111" : "000000", "new333");
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());

		// Neither refusal touched the stored hash, and the form stayed open.
		assertEquals(State.md5("keep11"), m.password);
		assertFalse(find.isFinishing());
	}
}
