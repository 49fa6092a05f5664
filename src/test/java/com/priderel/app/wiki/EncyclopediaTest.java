package com.priderel.app.wiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.BusinessOpportunityActivity;
import com.priderel.app.infox.activity.LoginActivity;
import com.priderel.app.infox.activity.MyCollectionActivity;
import com.priderel.app.infox.activity.WikiClassActivity;
import com.priderel.app.infox.activity.WikiContentListActivity;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import backend.Model.Member;

/** The plant encyclopaedia of the 发现 page: classes, entries, an entry's page and its favourite. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class EncyclopediaTest {

	/** Titles of the seeded entries of a class, newest first, as the server pages them. */
	static List<String> entries(String cid) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject row : Backend.server().state().seedRows("wiki.json")) {
			if (cid.equals(row.getString("cid"))) {
				rows.add(row);
			}
		}
		// Rows with the smallest ago come first, matching newest first; a row without ago reads as
		// 0 and sorts to the front, and List.sort is stable, so equal ages keep seed order.
		// Example: ago 5, 1, 30 gives the titles in the order 1, 5, 30.
		rows.sort((a, b) -> Long.compare(a.optLong("ago"), b.optLong("ago")));
		List<String> out = new ArrayList<String>();
		for (JSONObject row : rows) {
			out.add(row.getString("title"));
		}
		return out;
	}

	/**
	 * Used both for the top-level classes and for one class's "sub" array, always in seed order.
	 */
	static List<String> titles(JSONArray classes) throws Exception {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < classes.length(); i++) {
			out.add(classes.getJSONObject(i).getString("title"));
		}
		return out;
	}

	@Test
	public void browsesClassesSubClassesAndEntries() throws Exception {
		Activity plant = Wiki.encyclopaedia(App.mainScreen());
		JSONArray classes = (JSONArray) Backend.server().state().seed("wiki_classes.json");
		List<String> shown = App.texts(plant.getWindow().getDecorView());
		assertTrue(shown.containsAll(titles(classes)));
		// Before any tap, the right-hand list holds the sub-classes of the first seed class.
		assertEquals(titles(classes.getJSONObject(0).getJSONArray("sub")), App.texts(Wiki.rightList(plant)));

		// a class on the left shows its sub-classes on the right; a sub-class with sub-classes opens them
		Wiki.row(plant.findViewById(R.id.id_plant_leftlistview), "蔬菜").findViewById(R.id.tv_title).performClick();
		Backend.settle();
		// After 蔬菜 is tapped, the right-hand list must equal the sub-classes of the second seed
		// class, so 蔬菜 has to be that class.
		assertEquals(titles(classes.getJSONObject(1).getJSONArray("sub")), App.texts(Wiki.rightList(plant)));
		Activity sub = Wiki.tap(plant, Wiki.row(Wiki.rightList(plant), "茄果类").findViewById(R.id.ll_btn_goto));
		assertTrue(sub instanceof WikiClassActivity);
		// The texts are read from the whole window, so the title-bar text 百科内容 is part of the
		// expected list, and any extra text fails the equality.
		assertEquals(Arrays.asList("百科内容", "番茄", "辣椒"), App.texts(sub.getWindow().getDecorView()));

		// a leaf lists its entries
		Activity list = Wiki.tap(sub, Wiki.row(sub.findViewById(R.id.listView), "番茄").findViewById(R.id.ll_btn_goto));
		assertEquals(entries("842"), Wiki.titles(list.findViewById(R.id.pullToRefresh)));

		// a leaf class on the left opens its entries at once
		Activity leaf = Wiki.tap(plant, Wiki.row(plant.findViewById(R.id.id_plant_leftlistview), "肥料知识")
				.findViewById(R.id.tv_title));
		// 肥料知识 has no sub-classes, so its tap is expected to open the entry list directly rather
		// than a WikiClassActivity.
		assertTrue(leaf instanceof WikiContentListActivity);
		assertEquals(entries("858"), Wiki.titles(leaf.findViewById(R.id.pullToRefresh)));
	}

	@Test
	public void readsAnEntryKeepsItAsFavouriteAndSharesIt() throws Exception {
		String mobile = Backend.newMember("123456");
		Activity main = App.mainScreen();
		App.signIn(mobile, "123456");
		Member me = Backend.server().state().memberBy("mobile", mobile);
		Activity plant = Wiki.encyclopaedia(main);
		Activity list = Wiki.tap(plant, Wiki.row(Wiki.rightList(plant), "小麦").findViewById(R.id.ll_btn_goto));
		// This is the first title in entries order, so it is on the first page, and Wiki.row,
		// which only searches shown rows, can find it without paging.
		String title = entries("832").get(0);
		Activity entry = Wiki.tap(list, Wiki.row(list.findViewById(R.id.pullToRefresh), title).findViewById(R.id.ll_btn_goto));
		assertTrue(entry instanceof BusinessOpportunityActivity);
		assertEquals(title, ((TextView) entry.findViewById(R.id.id_business_title)).getText().toString());

		ActivityTitle bar = entry.findViewById(R.id.infox_businiss_Title);
		// On this screen the bar's titleSearch button toggles the favourite; settling lets the
		// request reach the server before the check.
		bar.titleSearch.performClick();
		Backend.settle();
		String id = entryId(title);
		assertTrue(me.isFavorite("5", id));

		// the favourite is listed under 我的收藏 and comes back as such in the entry list
		Activity me2 = App.tab(main, R.id.infox_main_tab_personal);
		Activity mine = Wiki.tap(me2, me2.findViewById(R.id.personalMyCollection));
		assertTrue(mine instanceof MyCollectionActivity);
		assertTrue(App.texts(mine.getWindow().getDecorView()).contains(title));
		// The list is reopened from the same encyclopaedia screen, and the entry opened from it is
		// expected to carry a true "fav" extra now that the server holds the favourite.
		list = Wiki.tap(plant, Wiki.row(Wiki.rightList(plant), "小麦").findViewById(R.id.ll_btn_goto));
		Activity again = Wiki.tap(list, Wiki.row(list.findViewById(R.id.pullToRefresh), title).findViewById(R.id.ll_btn_goto));
		assertTrue(again.getIntent().getBooleanExtra("fav", false));
		((ActivityTitle) again.findViewById(R.id.infox_businiss_Title)).titleSearch.performClick();
		Backend.settle();
		assertFalse(me.isFavorite("5", id));

		// share: the share sheet posts the entry's title with the app's link
		((ActivityTitle) again.findViewById(R.id.infox_businiss_Title)).titleOther.performClick();
		// The share sheet is a PopupWindow, taken as the latest one recorded by the application
		// shadow.
		PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		sheet.getContentView().findViewById(R.id.shareToWeixin).performClick();
		Backend.settle();
		List<UMSocialService.Post> posts = UMServiceFactory.getUMSocialService("com.umeng.share").getPostedShares();
		// Only the last post is checked, so earlier posts on the same service don't matter; the
		// content must start with the title and a space.
		assertTrue(posts.get(posts.size() - 1).content.startsWith(title + " "));
	}

	/**
	 * The first seed row with this title wins; a title that is not found throws an AssertionError
	 * naming it.
	 */
	static String entryId(String title) throws Exception {
		for (JSONObject row : Backend.server().state().seedRows("wiki.json")) {
			if (title.equals(row.getString("title"))) {
				return row.getString("id");
			}
		}
		throw new AssertionError(title);
	}

	@Test
	public void entryListsPageEmptyClassAndGuestFavourite() throws Exception {
		Activity plant = Wiki.encyclopaedia(App.mainScreen());
		Activity list = Wiki.tap(plant, Wiki.row(Wiki.rightList(plant), "小麦").findViewById(R.id.ll_btn_goto));
		PullToRefreshListView rows = list.findViewById(R.id.pullToRefresh);
		List<String> all = entries("832");
		// With pages of 10, these two checks pass only when cid 832 has 10 to 20 entries: fewer
		// than 10 makes subList throw, and more than 20 would need a third load.
		assertEquals(all.subList(0, 10), Wiki.titles(rows));
		App.loadNext(rows);
		assertEquals(all, Wiki.titles(rows));
		App.loadNext(rows); // past the end: nothing more, nothing lost
		assertEquals(all, Wiki.titles(rows));

		// a class without entries yet says so
		Activity sub = Wiki.tap(plant, Wiki.row(Wiki.rightList(plant), "杂粮").findViewById(R.id.ll_btn_goto));
		Activity empty = Wiki.tap(sub, Wiki.row(sub.findViewById(R.id.listView), "薯类").findViewById(R.id.ll_btn_goto));
		// A class with no entries shows the noresult view and hides the list itself.
		assertEquals(View.VISIBLE, empty.findViewById(R.id.noresult).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.pullToRefresh).getVisibility());

		// a guest's favourite tap goes to sign-in
		Activity entry = Wiki.tap(list, Wiki.row(rows, all.get(0)).findViewById(R.id.ll_btn_goto));
		((ActivityTitle) entry.findViewById(R.id.infox_businiss_Title)).titleSearch.performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
