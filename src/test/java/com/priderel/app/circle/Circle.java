package com.priderel.app.circle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.robolectric.RuntimeEnvironment;

import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.MainActivity;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;

/** Steps the circle tests share. */
final class Circle {
	private Circle() {
	}

	/** The main screen's circle page (a child activity of MainActivity). */
	static Activity page(Activity main) {
		return App.tab(main, R.id.infox_main_tab_circle);
	}

	/** A fresh member signed in through the app, on the circle page. */
	static Activity signedInPage(String password) throws Exception {
		String mobile = Backend.newMember(password);
		Activity main = App.mainScreen();
		App.signIn(mobile, password);
		return page(main);
	}

	/** The title's "+" popup; taps "+" unless it shows already. */
	static PopupWindow popup(Activity circle) {
		PopupWindow shown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (shown == null || !shown.isShowing()) {
			((ActivityTitle) circle.findViewById(R.id.infox_cricleTitle)).titleOther.performClick();
		}
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The class name of the next activity the app asked for (not started), or null. */
	static String started() {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	/** Waits until the app asks for an activity (after a request it makes first); that intent. */
	static Intent awaitStarted() {
		Intent[] got = new Intent[1];
		Backend.await("a screen", () -> (got[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return got[0];
	}

	/** Waits until the list has its rows (its request answered). */
	static ListView loaded(ListView list) {
		Backend.await("the list", () -> list.getAdapter() != null && list.getCount() > 0);
		return list;
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		Backend.settle();
	}

	/** The row view of `position`, laid out. */
	static ViewGroup row(ListView list, int position) {
		shadowOf(list).populateItems();
		return (ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The first list of the screen (the IM kit's messages or conversations), laid out. */
	static ListView list(Activity a) {
		ListView list = App.find(a.getWindow().getDecorView(), ListView.class, null);
		shadowOf(list).populateItems();
		return list;
	}
}
