package com.priderel.app.wiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.ChoosePlantsActivity;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

/** Choosing the crops of one's profile (我 → 完善资料 → 关注作物) from plant_list.json. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class ChoosePlantsTest {

	@Test
	public void chosenCropsGoBackToTheProfileAndAreSaved() throws Exception {
		// The returned mobile is used twice: to sign in and, at the end, to look the member up on
		// the server.
		String mobile = Backend.newMember("123456");
		Activity main = App.mainScreen();
		App.signIn(mobile, "123456");
		Activity me = App.tab(main, R.id.infox_main_tab_personal);
		Activity profile = Wiki.tap(me, me.findViewById(R.id.personalPerfectInformation));
		Activity choose = Wiki.tap(profile, profile.findViewById(R.id.choosePlant));
		assertTrue(choose instanceof ChoosePlantsActivity);

		ListView groups = choose.findViewById(R.id.choosePlantListview);
		// The list mixes group headers (粮食作物, 蔬菜) with their crops, so one containsAll checks both
		// levels.
		assertTrue(App.texts(groups).containsAll(java.util.Arrays.asList("粮食作物", "小麦", "蔬菜", "番茄")));
		tag(groups, "小麦");
		tag(groups, "番茄");
		// 玉米 is tapped twice, so it ends unchosen and the expected text keeps only 小麦 and 番茄, in
		// the order they were tapped.
		tag(groups, "玉米");
		tag(groups, "玉米"); // a second tap takes it back
		((ActivityTitle) choose.findViewById(R.id.choosePlantTitle)).rightText.performClick();
		assertTrue(choose.isFinishing());

		// the profile screen comes back with the choice and saves it as crop ids
		Instrumentation in = ReflectionHelpers.getField(profile, "mInstrumentation");
		// Pausing and then resuming the profile through its own Instrumentation runs its resume
		// step again, which is what must pick up the choice of the finished chooser.
		in.callActivityOnPause(profile);
		in.callActivityOnResume(profile);
		assertEquals("小麦,番茄", ((TextView) profile.findViewById(R.id.perfectInformationUserLikePlants)).getText().toString());
		((ActivityTitle) profile.findViewById(R.id.perfectInformationTitle)).rightText.performClick();
		Backend.settle();
		assertEquals("小麦,番茄", Backend.server().state().memberBy("mobile", mobile).info.get("cropNames"));
	}

	/**
	 * A row may hold several crop labels, so only a touchable TextView whose whole text equals the
	 * title is clicked; when none matches, the AssertionError names the title.
	 */
	static void tag(ListView groups, String title) {
		View v = Wiki.row(groups, title);
		for (View t : v.getTouchables()) {
			if (t instanceof TextView && title.equals(((TextView) t).getText().toString())) {
				t.performClick();
				return;
			}
		}
		throw new AssertionError(title);
	}
}
