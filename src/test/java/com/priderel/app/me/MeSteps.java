package com.priderel.app.me;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.MainActivity;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;

import backend.Model.Member;

/** The steps the Me-page tests share: the way to the page, taps, coming back to a screen, results and lists. */
final class MeSteps {
	private MeSteps() {
	}

	/** From the app's start, signed in through the sign-in screen: the main screen showing "我". */
	static Activity signedIn(String mobile, String password) throws Exception {
		Activity main = App.mainScreen();
		App.signIn(mobile, password);
		mePage(main);
		return main;
	}

	/** Taps "我" in the bottom bar; returns the Me page. */
	static Activity mePage(Activity main) {
		return App.tab(main, R.id.infox_main_tab_personal);
	}

	static Activity page(Activity main) {
		return ((MainActivity) main).getLocalActivityManager().getCurrentActivity();
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		Backend.settle();
	}

	/** Taps the right-hand text of the screen's title bar (完成, 提交, 注销 ...). */
	static void done(Activity a, int titleId) {
		((ActivityTitle) a.findViewById(titleId)).rightText.performClick();
		Backend.settle();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The next screen the app asked for, not opened. */
	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Answers the screen's latest request for a result with RESULT_OK and `data`; returns the request. */
	static Intent answer(Activity a, Intent data) {
		IntentForResult req = null;
		for (IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null;) {
			req = r.requestCode >= 0 ? r : req; // plain starts are kept here too, with code -1
		}
		shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, data);
		Backend.settle();
		return req.intent;
	}

	static Member member(String mobile) {
		return Backend.server().state().memberBy("mobile", mobile);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The texts of each row the list's adapter holds. */
	static List<List<String>> rows(Activity a) {
		return App.rows(((PullToRefreshListView) a.findViewById(R.id.minelistView)).getRefreshableView());
	}

	/** Taps data row `index` (the list's header is position 0). */
	static void tapRow(Activity a, int index) {
		((PullToRefreshListView) a.findViewById(R.id.minelistView)).getRefreshableView().performItemClick(null, index + 1, index);
		Backend.settle();
	}

	/** Drags the list up from its end, as a finger does, so it loads the next page. */
	static void pullUp(Activity a) {
		App.pull((PullToRefreshListView) a.findViewById(R.id.minelistView), true);
	}
}
