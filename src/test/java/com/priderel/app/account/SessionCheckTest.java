/*
 * Robolectric tests of what the app does at start with a login kept in preferences.
 * signedInThenClosed signs in as the task's root, finishes the main screen and logs the IM client
 * out, so the next App.mainScreen starts with only the stored login. One test leaves the backend
 * session live. The other sets the session's expire to 0 under the state's lock before the
 * restart, then waits for the stored login to be cleared.
 */
package com.priderel.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.infox.R;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

import backend.Model.Member;
import io.rong.imlib.RongIMClient;

/** At start a stored login is checked with `valid`: a live one stays, an expired one is forgotten. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class SessionCheckTest {
	/**
	 * The stored user id; the tests treat an empty string as no stored login.
	 */
	private static String uid() {
		return SharedPreferencesKit.getString(RuntimeEnvironment.getApplication(), "user.id");
	}

	/** Signs in as the task's root, then leaves the app (screens closed, IM gone with the process) before it starts again. */
	private static Member signedInThenClosed(String password) throws Exception {
		String mobile = Backend.newMember(password);
		Activity login = App.signIn(mobile, password);
		// App.next(login) is the main screen that sign-in as root opened; finishing it closes the
		// app's screens.
		App.next(login).finish();
		RongIMClient.getInstance().logout();
		return Backend.server().state().memberBy("mobile", mobile);
	}

	@Test
	public void liveLoginStaysAndReconnects() throws Exception {
		Member m = signedInThenClosed("live11");

		Activity me = AccountSteps.mePage(App.mainScreen());

		assertEquals(m.uid, uid());
		// The IM reconnect finishes after the screen opens, so the test waits for the current IM
		// user to be the member's rid.
		Backend.await("IM reconnect", () -> m.rid.equals(RongIMClient.getInstance().getCurrentUserId()));
		assertEquals(View.VISIBLE, me.findViewById(R.id.LoginLayout).getVisibility());
	}

	@Test
	public void expiredTokenIsRefusedAndTheLoginForgotten() throws Exception {
		signedInThenClosed("gone11");
		// Locks the state the way the other readers in these tests do, then finds the session by
		// the stored token and sets its expire to 0.
		synchronized (Backend.server().state()) {
			Backend.server().state().sessions.get(SharedPreferencesKit.getString(RuntimeEnvironment.getApplication(), "user.token")).expire = 0;
		}

		Activity me = AccountSteps.mePage(App.mainScreen());

		// The stored login is cleared only after the check's reply, so the test waits for the uid
		// to become empty.
		Backend.await("login forgotten", () -> uid().isEmpty());
		assertEquals("", SharedPreferencesKit.getString(RuntimeEnvironment.getApplication(), "user.token"));
		assertNull("no IM reconnect", RongIMClient.getInstance().getCurrentUserId());
		// The Me page shows the not-signed-in layout.
		assertEquals(View.VISIBLE, me.findViewById(R.id.NoLoginLayout).getVisibility());
	}
}
