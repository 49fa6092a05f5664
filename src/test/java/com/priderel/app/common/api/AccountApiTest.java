/*
 * Registers a fresh member with a captcha, signs in, and checks the session through the app's
 * `Api`. The captcha code is read straight from the backend state by captcha id rather than from
 * any message. The signed-in profile goes through `AppKit.storeUserInfo`. After that, "valid" must
 * succeed, and the stored token must map to the same member on the server. `call` posts one
 * request and blocks in `Backend.await` until the success callback has filled a one-slot array.
 */
package com.priderel.app.common.api;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.priderel.app.common.kit.AppKit;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.testing.Backend;

import backend.BackendServer;

/** Registration with a captcha, sign-in and the session check, through the app's Api against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void registerWithCaptchaThenSignInAndValidate() throws Exception {
		BackendServer server = Backend.server();
		String mobile;
		// The loop builds "137" plus the last eight digits of the microsecond clock and repeats
		// until no member has that number; for example, nanoTime/1000 = 123456789012 gives
		// 13756789012.
		synchronized (server.state()) {
			do {
				mobile = "137" + String.format("%08d", (System.nanoTime() / 1000) % 100000000L);
			} while (server.state().memberBy("mobile", mobile) != null);
		}

		ApiResult captcha = call("mobilecaptcha", ApiParam.create().addParam("phone", mobile).addParam("type", "register"));
		assertEquals(100, captcha.getCode());
		String captchaId = captcha.getData().getString("captcha_id");
		// The backend state keeps the code it issued for each captcha id, so the test can answer
		// the captcha without reading an SMS.
		String code = server.state().captchaCode(captchaId);

		ApiResult registered = call("register", ApiParam.create().addParam("mobile", mobile).addParam("password", AppKit.md5("abc123"))
				.addParam("captcha", code).addParam("captcha_id", captchaId));
		assertEquals(100, registered.getCode());
		String uid = registered.getData().getString("uid");

		ApiResult login = call("login", ApiParam.create().addParam("mobile", mobile).addParam("password", AppKit.md5("abc123")));
		assertEquals(100, login.getCode());
		JSONObject profile = login.getData();
		assertEquals(uid, profile.getString("uid"));
		// Storing the profile saves the token under "user.token", which later requests send.
		AppKit.storeUserInfo(ctx, profile);

		// the stored token now goes with every request and names the member
		assertEquals(100, call("valid", ApiParam.create().addParam("uid", uid)).getCode());
		assertEquals(uid, server.state().memberOf(SharedPreferencesKit.getString(ctx, "user.token")).uid);
	}

	private ApiResult call(String endpoint, ApiParam param) {
		// The one-element array lets the anonymous callback hand its result back to this method.
		final ApiResult[] out = new ApiResult[1];
		Api.post(endpoint, param, new ApiCallback(ctx, true) {
			@Override
			public void handleSuccess(ApiResult result) {
				out[0] = result;
			}

			@Override
			public void handleFailure(Exception e, String msg) {
				// A failure callback becomes an AssertionError that names the endpoint and the
				// server's message.
				throw new AssertionError(endpoint + ": " + msg, e);
			}
		}, ctx);
		// The endpoint name labels the wait, which ends once `handleSuccess` has stored a result.
		Backend.await(endpoint, () -> out[0] != null);
		return out[0];
	}
}
