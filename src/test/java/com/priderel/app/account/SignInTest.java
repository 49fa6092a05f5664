/*
 * Robolectric tests of the sign-in screen against the test backend, checking toasts, preferences
 * and server sessions after each attempt. Opened from the Me page, a successful sign-in closes the
 * screen without starting another and leaves the Me page showing the member. Opened as the task's
 * root, it goes on to the main screen, and opened again while signed in it finishes at once.
 * Refused attempts must leave the screen open and nothing stored.
 */
package com.priderel.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.MainActivity;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;
import com.umeng.message.PushAgent;

import backend.Model.Member;
import backend.State;
import io.rong.imlib.RongIMClient;

/** Sign-in: from the Me page it returns there signed in; as the task's root it goes on to the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class SignInTest {
	private static String sp(String key) {
		return SharedPreferencesKit.getString(RuntimeEnvironment.getApplication(), key);
	}

	/**
	 * Types both fields, presses sign in, and settles before returning.
	 */
	private static void fill(Activity login, String mobile, String password) {
		((EditText) login.findViewById(R.id.loginPhone)).setText(mobile);
		((EditText) login.findViewById(R.id.loginPassword)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
		Backend.settle();
	}

	@Test
	public void signInFromMePageReturnsThereSignedIn() throws Exception {
		String mobile = Backend.newMember("tian88");
		Member m = Backend.server().state().memberBy("mobile", mobile);
		Activity main = App.mainScreen();
		Activity me = AccountSteps.mePage(main);
		me.findViewById(R.id.login).performClick();
		Activity login = App.next(me);

		fill(login, mobile, "tian88");

		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());
		// No new screen was started; the sign-in screen only closed over the Me page.
		assertNull("back to the Me page, no second main screen", App.next(login));
		assertEquals(m.uid, sp("user.id"));
		// The token kept in preferences is the key of a server session that belongs to this
		// member.
		assertEquals(m.uid, Backend.server().state().sessions.get(sp("user.token")).uid);
		assertEquals(mobile, sp("app.last_login_key"));
		assertEquals(State.md5("tian88"), sp("app.last_login_pwd")); // kept hashed, not as typed
		assertEquals(View.VISIBLE, me.findViewById(R.id.LoginLayout).getVisibility());
		assertEquals(m.name, ((TextView) me.findViewById(R.id.userName)).getText().toString());
		// The IM connection, the push alias and the member's ALLOW_PUSH setting finish after the
		// toast, so the test waits for all three together.
		Backend.await("IM and push", () -> m.rid.equals(RongIMClient.getInstance().getCurrentUserId())
				&& PushAgent.getInstance(login).getAliases("AID").contains(m.uid) && "true".equals(m.settings.get("ALLOW_PUSH")));
	}

	@Test
	public void refusesWrongPasswordAndBadInput() throws Exception {
		String mobile = Backend.newMember("right1");
		Activity login = AccountSteps.loginScreen();

		fill(login, mobile, "wrong1");
		assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
		// "1234" is refused as a phone number, with its own toast.
		fill(login, "1234", "right1");
		assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast());
		fill(login, mobile, "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

		assertFalse(login.isFinishing());
		// After three refusals no user id and no password hash are stored.
		assertEquals("", sp("user.id"));
		assertEquals("", sp("app.last_login_pwd"));
	}

	@Test
	public void asTaskRootGoesOnToMainScreenAndSkipsWhenSignedIn() throws Exception {
		String mobile = Backend.newMember("root11");
		// App.signIn leaves the sign-in screen as the task's root, so success starts the main
		// screen.
		Activity login = App.signIn(mobile, "root11");
		Activity main = App.next(login);
		assertTrue(main instanceof MainActivity);

		main.finish();
		// The sign-in screen's own intent, opened again while signed in, finishes at once and
		// starts the main screen.
		Activity again = App.open(login.getIntent());
		assertTrue("signed in already: straight on", again.isFinishing());
		assertTrue(App.next(again) instanceof MainActivity);
	}
}
