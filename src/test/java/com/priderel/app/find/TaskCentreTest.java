package com.priderel.app.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.ApplyBeSpecialist;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

import backend.Model.Member;

/** 积分商城 (任务中心): the day's sign-in, points and coins, the task rows, the calendar and the apply links. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class TaskCentreTest {

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void signsInOnceADayAndShowsTheTasks() throws Exception {
		String mobile = Backend.newMember("123456");
		Activity find = Find.page(Find.signedIn(mobile));
		Member me = Find.member(mobile);
		int before = me.integral;
		Activity tasks = Find.tap(find, R.id.id_integral_gold_settingview);
		JSONArray list = Backend.server().state().tasks().getJSONArray("tasks");
		int obtainable = 0;
		for (int i = 0; i < list.length(); i++) {
			JSONObject t = list.getJSONObject(i);
			boolean signIn = "TodaySignIntegral".equals(t.getString("integralCode"));
			obtainable += signIn ? 0 : t.getInt("limit") * t.getInt("score");
			int[] rows = { R.id.inviteFriend, R.id.read, R.id.goodReputation, R.id.question, R.id.answer, R.id.social,
					R.id.shareRead, R.id.reward, R.id.Praise, R.id.CommentsOnTheThumbUp };
			String done = signIn ? "1" : "0", limit = t.getInt("limit") == 0 ? "无限制" : done + "/" + t.getInt("limit");
			int score = t.getInt("score"), got = signIn ? score : 0;
			assertEquals(Arrays.asList(t.getString("title"), limit, "+" + score + ",+" + got + "积分"),
					App.texts(tasks.findViewById(rows[i])));
			if (signIn) {
				assertEquals("今日签到+" + score + "积分", text(tasks, R.id.textView5));
				assertEquals(before + score, me.integral);
			}
		}
		assertEquals(String.valueOf(obtainable), text(tasks, R.id.textView3));
		assertEquals(String.valueOf(me.coin), text(tasks, R.id.textView1));
		assertEquals(Backend.server().state().tasks().getString("scoreChangeGold"), text(tasks, R.id.textView8));

		// a second visit the same day signs in no more
		int after = me.integral;
		Find.tap(find, R.id.id_integral_gold_settingview);
		assertEquals(after, me.integral);

		// the calendar pages by month
		ViewPager calendar = (ViewPager) tasks.findViewById(R.id.vp_calendar);
		Calendar next = Calendar.getInstance();
		next.add(Calendar.MONTH, 1);
		calendar.setCurrentItem(499);
		assertEquals(next.get(Calendar.YEAR) + "年" + (next.get(Calendar.MONTH) + 1) + "月", text(tasks, R.id.tvCurrentMonth));
		calendar.setCurrentItem(498);
		Calendar now = Calendar.getInstance();
		assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月", text(tasks, R.id.tvCurrentMonth));

		// the apply links: a member who never applied may apply
		assertTrue(Find.tap(tasks, R.id.applyForExpert) instanceof ApplyBeSpecialist);
	}

	@Test
	public void aGuestIsNotSignedIn() throws Exception {
		Activity tasks = Find.tap(Find.page(App.mainScreen()), R.id.id_integral_gold_settingview);
		List<String> shown = App.texts(tasks.getWindow().getDecorView());
		assertTrue(shown.toString(), text(tasks, R.id.textView5).isEmpty() && text(tasks, R.id.textView3).isEmpty());
	}
}
