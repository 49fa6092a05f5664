/*
 * Exercises the 发现 page through the `Find` helpers against the backend. Badge tests compare each
 * entry's badge with the backend's unjoined counts and then replace that endpoint's handler to get
 * zero counts. The ranking tests page the list, check that views are rebound correctly, and fail
 * requests on purpose to see that pages are asked for again. They also check that a late answer
 * does not land in the wrong tab. The task-centre test checks that a visit signs the member in at
 * most once a day and that each task row agrees with the backend's task list.
 */
package com.priderel.app.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.ApplyBeSpecialist;
import com.priderel.app.infox.activity.NearAriculturalStoresActivity;
import com.priderel.app.infox.activity.PleaseWaitActivity;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

import backend.Json;
import backend.Model.Member;

/** The 发现 page: its entries and badges, the entries still being built, 今日排行 and 积分商城 (the task centre). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class DiscoverTest {
	/**
	 * These entries carry unjoined-count badges, in the same order as `kinds` below.
	 */
	static final int[] BADGED = { R.id.id_event_settingImgview, R.id.id_vote_settingImgview, R.id.id_survey_settingImgview };

	@Test
	public void badgesCountWhatTheMemberHasNotJoined() throws Exception {
		String mobile = Backend.newMember("123456");
		Activity find = Find.page(mobile);
		String[] kinds = { "activity", "vote", "survey" };
		for (int i = 0; i < kinds.length; i++) {
			int n = Backend.server().unjoined.get(kinds[i]).applyAsInt(Find.member(mobile));
			// Counts above nine are shown as "n"; for example, 12 shows "n" and 3 shows "3".
			assertEquals(n > 9 ? "n" : String.valueOf(n), Find.badge(find, BADGED[i]));
		}
		// A new member starts with three unjoined surveys in the backend.
		assertEquals("3", Find.badge(find, R.id.id_survey_settingImgview));

		// the counts drop to nothing: the page comes back without badges
		Backend.server().replaced.put("me/findMeUnJoinInfo", c -> c.ok(Json.obj("survey", 0, "vote", 0, "activity", 0)));
		try {
			// Coming back to the page fetches the counts again.
			App.back(find);
		} finally {
			Backend.server().replaced.remove("me/findMeUnJoinInfo");
		}
		for (int entry : BADGED) {
			assertNull(Find.badge(find, entry));
		}
	}

	@Test
	public void guestSeesNoBadgesAndUnbuiltEntriesSaySo() throws Exception {
		Activity find = Find.page(App.mainScreen());
		for (int entry : BADGED) {
			assertNull(Find.badge(find, entry));
		}
		for (int entry : new int[] { R.id.id_findnearstores_settingImgview, R.id.id_joinin_settingimageview }) {
			// These entries start no activity; they only show a toast.
			assertNull(Find.tap(find, entry));
			assertEquals("建设中", Find.toast());
		}
		// the stores nearby and the notice work when started
		Activity stores = App.open(new Intent(RuntimeEnvironment.getApplication(), NearAriculturalStoresActivity.class));
		// The stores page shows five placeholder rows, and the first three texts of each are
		// compared.
		assertEquals(Collections.nCopies(5, Arrays.asList("农资店", "距离 --", "进入")),
				Find.rows(stores, R.id.id_nearstores_listview, 3));
		// re-created (the screen turned), it shows its list once
		stores = Robolectric.buildActivity(NearAriculturalStoresActivity.class).setup().recreate().get();
		// A single child shows the list fragment was not added a second time on re-creation.
		assertEquals(1, ((ViewGroup) stores.findViewById(R.id.id_fragmentlayout)).getChildCount());
		Activity wait = App.open(new Intent(RuntimeEnvironment.getApplication(), PleaseWaitActivity.class));
		assertEquals(Arrays.asList("该功能未上线", "该功能正在建设中，敬请期待"), App.texts(wait.getWindow().getDecorView()));
	}


	@Test
	public void ranksEnterprisesThenSpecialists() throws Exception {
		Activity ranking = Find.tap(Find.page(App.mainScreen()), R.id.id_Ranktoday_settingimageview);
		assertEquals(10, Find.titles(ranking, R.id.id_ranking_listview).size());
		// the view of the fourth row, bound again for the first, shows the first row's badge
		ListView list = ((PullToRefreshListView) ranking.findViewById(R.id.id_ranking_listview)).getRefreshableView();
		// Adapter positions include the header rows, so the fourth data row sits at
		// `getHeaderViewsCount() + 3`.
		View fourth = list.getAdapter().getView(list.getHeaderViewsCount() + 3, null, list);
		// Passing the fourth row's view as the convert view for the first row checks that
		// rebinding sets the rank badge again.
		list.getAdapter().getView(list.getHeaderViewsCount(), fourth, list);
		assertEquals(View.VISIBLE, fourth.findViewById(R.id.rankingToday_rank).getVisibility());
		App.loadNext(ranking.findViewById(R.id.id_ranking_listview));
		List<List<String>> rows = Find.rows(ranking, R.id.id_ranking_listview, 2);
		// One further page brings ten rows to eleven, and follower counts must never rise down the
		// list.
		assertEquals(11, rows.size());
		for (int i = 1; i < rows.size(); i++) {
			assertTrue(followers(rows.get(i - 1)) >= followers(rows.get(i)));
		}
		App.loadNext(ranking.findViewById(R.id.id_ranking_listview));
		// A third load has nothing more and says so in a toast.
		assertEquals("数据加载完毕", Find.toast());

		Find.tab(ranking, R.id.id_zj);
		Set<String> specialists = new HashSet<String>();
		// The expected names are every backend member whose type is "Specialist".
		for (Member m : Backend.server().state().members.values()) {
			if ("Specialist".equals(m.type)) {
				specialists.add(m.name);
			}
		}
		assertEquals(specialists, new HashSet<String>(Find.titles(ranking, R.id.id_ranking_listview)));
	}

	@Test
	public void aFailedRankingPageIsAskedForAgainAndALateAnswerStaysInItsTab() throws Exception {
		Activity ranking = Find.tap(Find.page(App.mainScreen()), R.id.id_Ranktoday_settingimageview);
		PullToRefreshListView list = ranking.findViewById(R.id.id_ranking_listview);
		// The pull fails offline, and the refresh indicator must stop anyway.
		Backend.offline(() -> App.pull(list, true));
		assertFalse(list.isRefreshing());
		App.loadNext(list);
		// Eleven rows show that the failed first page was requested again, together with the next
		// one.
		assertEquals(11, Find.titles(ranking, R.id.id_ranking_listview).size());

		// the specialists' answer comes after 企业 was chosen again (and failed to load)
		ranking.findViewById(R.id.id_zj).performClick();
		Find.answered();
		Backend.offline(() -> Find.tab(ranking, R.id.id_qy));
		assertEquals(0, Find.titles(ranking, R.id.id_ranking_listview).size());
	}

	static int followers(List<String> row) {
		// The row's second text starts with the count before "人关注"; for example, "128人关注…" gives
		// 128.
		return Integer.parseInt(row.get(1).replaceAll("人关注.*", ""));
	}

	static String text(Activity a, int id) {
		return App.texts(a.findViewById(id)).toString();
	}

	@Test
	public void signsInOnceADayAndShowsTheTasks() throws Exception {
		String mobile = Backend.newMember("123456");
		Activity find = Find.page(mobile);
		Member me = Find.member(mobile);
		int before = me.integral, obtainable = 0;
		Activity tasks = Find.tap(find, R.id.id_integral_gold_settingview);
		JSONArray list = Backend.server().state().tasks().getJSONArray("tasks");
		int[] rows = { R.id.inviteFriend, R.id.read, R.id.goodReputation, R.id.question, R.id.answer, R.id.social,
				R.id.shareRead, R.id.reward, R.id.Praise, R.id.CommentsOnTheThumbUp };
		for (int i = 0; i < list.length(); i++) {
			JSONObject t = list.getJSONObject(i);
			int score = t.getInt("score"), limit = t.getInt("limit"), done = 0;
			// Opening the task centre signs the member in, so the sign-in task counts as done
			// once.
			if ("TodaySignIntegral".equals(t.getString("integralCode"))) {
				done = 1;
				assertEquals("[今日签到+" + score + "积分]", text(tasks, R.id.textView5));
				assertEquals(before + score, me.integral);
			}
			// Points still obtainable are (limit - done) * score; for example, limit 5, score 2
			// and done 1 give 8.
			obtainable += (limit - done) * score;
			// A limit of 0 shows "无限制"; otherwise the progress shows done/limit.
			assertEquals(Arrays.asList(t.getString("title"), limit == 0 ? "无限制" : done + "/" + limit,
					"+" + score + ",+" + done * score + "积分").toString(), text(tasks, rows[i]));
		}
		assertEquals("[" + obtainable + "]", text(tasks, R.id.textView3));
		assertEquals("[" + me.coin + "]", text(tasks, R.id.textView1));

		// a second visit the same day signs in no more
		int after = me.integral;
		Find.tap(find, R.id.id_integral_gold_settingview);
		// The second visit on the same day must not add the sign-in points again.
		assertEquals(after, me.integral);

		// the calendar pages by month; a member who never applied may apply to be a specialist
		Calendar month = Calendar.getInstance();
		month.add(Calendar.MONTH, 1);
		((ViewPager) tasks.findViewById(R.id.vp_calendar)).setCurrentItem(499);
		assertEquals("[" + month.get(Calendar.YEAR) + "年" + (month.get(Calendar.MONTH) + 1) + "月]",
				text(tasks, R.id.tvCurrentMonth));
		assertTrue(Find.tap(tasks, R.id.applyForExpert) instanceof ApplyBeSpecialist);
	}
}
