package com.priderel.app.account;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import java.util.Random;

import com.priderel.app.infox.R;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;

import backend.Model.Captcha;
import backend.State;

/** The taps the account tests share: the way to the sign-in screen, the SMS a person reads, rows on a screen. */
final class AccountSteps {
	private static final Random random = new Random();

	private AccountSteps() {
	}

	/** The Me page ("我" in the bottom bar) of the main screen. */
	static Activity mePage(Activity main) {
		return App.tab(main, R.id.infox_main_tab_personal);
	}

	/** From the app's start: the main screen, "我", then the login entry; returns the sign-in screen. */
	static Activity loginScreen() throws Exception {
		Activity me = mePage(App.mainScreen());
		me.findViewById(R.id.login).performClick();
		return App.next(me);
	}

	/** The code of the last captcha of that type sent to the phone (what the SMS would say). */
	static String smsCode(String phone, String type) {
		State st = Backend.server().state();
		synchronized (st) {
			Captcha last = null;
			for (Captcha c : st.captchas.values()) {
				if (c.phone.equals(phone) && c.type.equals(type) && (last == null || c.expire >= last.expire)) {
					last = c;
				}
			}
			return last == null ? null : last.code;
		}
	}

	/** A mobile number no member has. */
	static String freePhone() {
		State st = Backend.server().state();
		synchronized (st) {
			while (true) {
				String phone = "137" + String.format("%08d", random.nextInt(100000000));
				if (st.memberBy("mobile", phone) == null) {
					return phone;
				}
			}
		}
	}

	/** The shown TextView with this text. */
	static TextView text(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView t = text(((ViewGroup) root).getChildAt(i), text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** The view `id` in the list row that shows `text`. */
	static View inRow(Activity a, String text, int id) {
		View v = text(a.getWindow().getDecorView(), text);
		for (ViewParent p = v.getParent(); p instanceof View; p = p.getParent()) {
			View found = ((View) p).findViewById(id);
			if (found != null) {
				return found;
			}
		}
		throw new AssertionError("no row shows " + text);
	}
}
