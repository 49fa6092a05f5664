package com.priderel.app.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.NearAriculturalStoresActivity;
import com.priderel.app.infox.activity.PleaseWaitActivity;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

import backend.Model.Member;

/** The 发现 page: its entries, the badges of what the member has not joined yet, the entries still being built. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class DiscoverTest {

	static String badge(Member m, String kind) {
		int n = Backend.server().unjoined.get(kind).applyAsInt(m);
		return n == 0 ? null : n > 9 ? "n" : String.valueOf(n);
	}

	@Test
	public void badgesCountWhatTheMemberHasNotJoined() throws Exception {
		String mobile = Backend.newMember("123456");
		Activity find = Find.page(Find.signedIn(mobile));
		assertTrue(App.texts(find.getWindow().getDecorView()).containsAll(Arrays.asList("活动", "在线投票", "调查问卷",
				"植物百科", "今日排行", "积分商城", "邀请朋友", "附近的农资店", "参与进来", "坐享其成")));
		Member me = Find.member(mobile);
		assertEquals(badge(me, "activity"), Find.badge(find, R.id.id_event_settingImgview));
		assertEquals(badge(me, "vote"), Find.badge(find, R.id.id_vote_settingImgview));
		assertEquals(badge(me, "survey"), Find.badge(find, R.id.id_survey_settingImgview));
		assertEquals("3", Find.badge(find, R.id.id_survey_settingImgview));
	}

	@Test
	public void guestSeesNoBadgesAndUnbuiltEntriesSaySo() throws Exception {
		Activity find = Find.page(App.mainScreen());
		for (int entry : new int[] { R.id.id_event_settingImgview, R.id.id_vote_settingImgview, R.id.id_survey_settingImgview }) {
			assertNull(Find.badge(find, entry));
		}
		for (int entry : new int[] { R.id.id_findnearstores_settingImgview, R.id.id_joinin_settingimageview,
				R.id.id_havemoney_settingImgview }) {
			assertNull(Find.tap(find, entry));
			assertEquals("建设中", Find.toast());
		}
	}

	@Test
	public void storesNearbyAndPleaseWaitWorkWhenStarted() throws Exception {
		Backend.server();
		Activity stores = App.open(new Intent(RuntimeEnvironment.getApplication(), NearAriculturalStoresActivity.class));
		List<List<String>> rows = Find.rows(stores, R.id.id_nearstores_listview);
		assertEquals(Collections.nCopies(5, Arrays.asList("农资店", "距离 --", "进入")), rows);
		Activity wait = App.open(new Intent(RuntimeEnvironment.getApplication(), PleaseWaitActivity.class));
		assertEquals(Arrays.asList("该功能未上线", "该功能正在建设中，敬请期待"), App.texts(wait.getWindow().getDecorView()));
	}
}
