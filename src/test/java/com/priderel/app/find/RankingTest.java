package com.priderel.app.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.priderel.app.infox.R;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

import backend.Model.Member;

/** 今日排行: enterprises by followers, specialists by their answers; a second page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class RankingTest {

	@Test
	public void ranksEnterprisesThenSpecialists() throws Exception {
		Activity ranking = Find.tap(Find.page(App.mainScreen()), R.id.id_Ranktoday_settingimageview);
		List<List<String>> rows = Find.rows(ranking, R.id.id_ranking_listview);
		assertEquals(10, rows.size());
		Find.pullUp(ranking, R.id.id_ranking_listview);
		rows = Find.rows(ranking, R.id.id_ranking_listview);
		assertEquals(11, rows.size());
		List<Integer> followers = new ArrayList<Integer>();
		for (List<String> row : rows) {
			followers.add(Integer.parseInt(row.get(1).replaceAll("人关注.*", "")));
		}
		for (int i = 1; i < followers.size(); i++) {
			assertTrue(followers.get(i - 1) >= followers.get(i));
		}
		Find.pullUp(ranking, R.id.id_ranking_listview);
		assertEquals("数据加载完毕", Find.toast());

		ranking.findViewById(R.id.id_zj).performClick();
		Backend.settle();
		Set<String> specialists = new HashSet<String>();
		for (Member m : Backend.server().state().members.values()) {
			if ("Specialist".equals(m.type)) {
				specialists.add(m.name);
			}
		}
		assertEquals(specialists, new HashSet<String>(Find.titles(ranking, R.id.id_ranking_listview)));
	}
}
