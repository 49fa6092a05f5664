package com.priderel.app.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.LoginActivity;
import com.priderel.app.infox.activity.MainActivity;
import com.priderel.app.infox.bean.ChannelManage;

/**
 * Test harness: plays the host system under Robolectric. It starts the launcher activity named by the manifest
 * and builds each activity the app asks for, against the backend stand-in (see Backend).
 */
public final class App {
	private App() {
	}

	/** Starts the launcher activity of the manifest, as a device's launcher does. */
	public static Activity launch() throws Exception {
		Backend.server();
		// A launch starts a new process, whose statics start empty (Splash appends the guest channels to these).
		ChannelManage.defaultUserChannels.clear();
		ChannelManage.defaultOtherChannels.clear();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return open(intent);
	}

	/** Creates, starts and resumes the activity that `intent` names (explicitly or through the manifest's filters). */
	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) throws Exception {
		String name;
		if (intent.getComponent() != null) {
			name = intent.getComponent().getClassName();
		} else {
			ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			name = ri.activityInfo.name;
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent);
		// The host's task: an activity is its root when every activity opened before it has finished.
		task.removeIf(t -> t.getApplication() != RuntimeEnvironment.getApplication() || t.isFinishing() || t.isDestroyed());
		shadowOf(c.get()).setIsTaskRoot(task.isEmpty());
		task.add(c.get());
		Activity a = c.setup().get();
		Backend.settle();
		return a;
	}

	/** The activities opened so far in this test's application (see open). */
	private static final List<Activity> task = new ArrayList<Activity>();

	/** The next activity the app started (from any screen), created and resumed; null when it started none. */
	public static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : open(intent);
	}

	/** Launches the app and goes on to the main screen as a person does: on a first run through the guide's button. */
	public static Activity mainScreen() throws Exception {
		Activity a = follow(launch(), 5000);
		if (a.findViewById(R.id.infox_guide_enter) != null) {
			a.findViewById(R.id.infox_guide_enter).performClick();
			a = follow(a, 5000);
		}
		return a;
	}

	/** Follows the started activities from `a`, running timers for up to `ms` on each, until one starts nothing more. */
	public static Activity follow(Activity a, long ms) throws Exception {
		for (int i = 0; i < 10; i++) {
			Backend.settle(ms);
			Activity n = next(a);
			if (n == null) {
				return a;
			}
			a = n;
		}
		return a;
	}

	/** Signs in through the app's sign-in screen, as a person does; returns the screen (finished on success). */
	public static Activity signIn(String mobile, String password) throws Exception {
		Activity login = open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		((EditText) login.findViewById(R.id.loginPhone)).setText(mobile);
		((EditText) login.findViewById(R.id.loginPassword)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
		Backend.settle();
		return login;
	}

	/** Taps a tab of the main screen's bottom bar; returns the page it shows (a child activity of MainActivity). */
	public static Activity tab(Activity main, int tab) {
		main.findViewById(tab).performClick();
		Backend.settle();
		return ((MainActivity) main).getLocalActivityManager().getCurrentActivity();
	}

	/** The screen goes to the background and comes back (another screen opened over it has closed). */
	public static void back(Activity a) {
		Instrumentation in = ReflectionHelpers.getField(a, "mInstrumentation");
		in.callActivityOnPause(a);
		in.callActivityOnResume(a);
		Backend.settle();
	}

	/** The first view of `type` under `v`, depth first, whose shown texts hold `text` (any, when null). */
	public static <T extends View> T find(View v, Class<T> type, String text) {
		if (type.isInstance(v) && (text == null || texts(v).contains(text))) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The text of the TextView `id` in `a`. */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The texts of the shown TextViews under `v`, in layout order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** The texts of each row the list's adapter holds (headers excluded). */
	public static List<List<String>> rows(ListView lv) {
		ListAdapter adapter = lv.getAdapter() instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter() : lv.getAdapter();
		List<List<String>> out = new ArrayList<List<String>>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			out.add(texts(adapter.getView(i, null, lv)));
		}
		return out;
	}

	/** Drags the list up from its end or down from its top, as a finger does. */
	public static void pull(PullToRefreshListView p, boolean up) {
		ListView lv = p.getRefreshableView();
		if (up) {
			lv.setSelection(lv.getCount() - 2); // the last row (the footer cannot be selected)
		} else {
			lv.scrollListBy(-100 * lv.getHeight()); // above the first row (headers cannot be selected)
		}
		Backend.settle(200);
		float x = p.getWidth() / 2f, y = up ? p.getHeight() - 10 : 10, dir = up ? -40 : 40;
		long t = SystemClock.uptimeMillis();
		p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			p.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dir * i, 0));
		}
		p.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y + dir * 10, 0));
		Backend.settle(1000);
	}

	/** Pulls a pull-to-refresh list up past its end: its pull-up handler loads the next page. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void loadNext(View list) throws Exception {
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener2) f.get(list)).onPullUpToRefresh((PullToRefreshBase) list);
		Backend.settle();
	}

	/** Draws the activity's window into a PNG file (Robolectric's native graphics mode renders it). */
	public static void snapshot(Activity a, File png) throws Exception {
		View root = a.getWindow().getDecorView();
		int w = 480, h = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
