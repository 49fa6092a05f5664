package com.priderel.app.me;

import static com.priderel.app.me.MeSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.InformationalContentActivity;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

/** 我的收藏: the member's favourites, newest first, paged; a news row opens its article. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class FavouritesTest {

	/** Fixture: the signed-in member adds a favourite, as the app's client does from the content screens. */
	static void favourite(Activity a, String type, String id) {
		JSONObject r = Api.post("me/favorite", ApiParam.create().addParam("id", id).addParam("type", type).addParam("action", "1"), a);
		assertEquals(100, r.optInt("code"));
	}

	static Activity open(Activity me) throws Exception {
		me.findViewById(R.id.personalMyCollection).performClick();
		return App.next(me);
	}

	@Test
	public void favouritesAreListedNewestFirstAndANewsRowOpensTheArticle() throws Exception {
		String mobile = Backend.newMember("abc123");
		Activity me = MeSteps.page(MeSteps.signedIn(mobile, "abc123"));
		String question = Backend.server().state().questions.keySet().iterator().next();
		favourite(me, "3", "101");
		favourite(me, "4", question);
		favourite(me, "5", "861");

		Activity list = open(me);
		assertEquals(Arrays.asList(Arrays.asList("小麦的生长习性"), Arrays.asList(Backend.server().state().questions.get(question).content),
				Arrays.asList("春耕备耕进入关键期，各地抓紧做好农资储备")), rows(list));
		MeSteps.tapRow(list, 0); // a wiki favourite: the list opens news only (types 1-3)
		assertNull(App.next(list));
		MeSteps.tapRow(list, 2);
		Activity article = App.next(list);
		assertEquals(InformationalContentActivity.class, article.getClass());
		assertEquals("101", article.getIntent().getStringExtra("newsId"));
	}

	@Test
	public void emptyListShowsItsLabelAndMoreFavouritesComeInPages() throws Exception {
		String mobile = Backend.newMember("abc123");
		Activity me = MeSteps.page(MeSteps.signedIn(mobile, "abc123"));
		Activity list = open(me);
		assertEquals(View.VISIBLE, list.findViewById(R.id.noCollection).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.minelistView).getVisibility());

		List<String> news = new ArrayList<String>(Backend.server().state().news.keySet()).subList(0, 12);
		for (String id : news) {
			favourite(me, "3", id);
		}
		list = open(me);
		assertEquals(10, rows(list).size());
		assertEquals(Arrays.asList(Backend.server().state().news.get(news.get(11)).title), rows(list).get(0));
		MeSteps.pullUp(list);
		assertEquals(12, rows(list).size());
		assertEquals(Arrays.asList(Backend.server().state().news.get(news.get(0)).title), rows(list).get(11));
		MeSteps.pullUp(list);
		assertEquals(12, rows(list).size());
		assertEquals("数据加载完毕", MeSteps.toast());
		MeSteps.tapRow(list, 11);
		Intent article = App.next(list).getIntent();
		assertEquals(news.get(0), article.getStringExtra("newsId"));
	}
}
