/*
 * Robolectric tests for search, opened from the search button in the news page's title. The
 * search() and keywords() helpers let both tests reach the search screen and read its hot
 * keywords. The tests tap a keyword, pull further result pages, open each kind of result, and
 * check that an empty keyword is refused and that a keyword without matches shows the empty state.
 */
package com.priderel.app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.BusinessOpportunityActivity;
import com.priderel.app.infox.activity.InformationalContentActivity;
import com.priderel.app.infox.activity.QuestionContentActivity;
import com.priderel.app.infox.activity.SearchActivity;
import com.priderel.app.infox.activity.SearchResultActivity;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

/** Search: hot keywords by type, results page by page, each result opening its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class SearchTest {

	static Activity search() throws Exception {
		// The search button sits in the news page's title; App.next returns the screen started
		// from the news page.
		Activity news = News.page(App.mainScreen());
		((ActivityTitle) news.findViewById(R.id.infox_informationTitle)).titleSearch.performClick();
		Activity search = App.next(news);
		assertTrue(search instanceof SearchActivity);
		return search;
	}

	/** The hot keywords shown (each row: rank, keyword). */
	static List<String> keywords(Activity search) {
		List<String> out = new ArrayList<String>();
		for (List<String> row : App.rows(search.findViewById(R.id.searchList))) {
			// Element 0 of each row is the rank, so the keyword is element 1.
			out.add(row.get(1));
		}
		return out;
	}

	@Test
	public void aHotKeywordFindsNewsQuestionsAndEntriesPageByPageAndEachOpensItsScreen() throws Exception {
		Activity search = search();
		// Compared as sets, so the order of the ranking is not checked.
		assertEquals(new HashSet<String>(Arrays.asList("小麦", "玉米", "化肥", "病虫害", "价格")), new HashSet<String>(keywords(search)));
		ListView hot = search.findViewById(R.id.searchList);
		// News.tap takes a raw list position with no header offset, unlike tapRow.
		Activity results = News.tap(search, hot, keywords(search).indexOf("小麦"));
		assertTrue(results instanceof SearchResultActivity);
		assertEquals("小麦", ((EditText) results.findViewById(R.id.etKeyword)).getText().toString());

		// The decor view is used as the page so that News.list finds the result list by its
		// pullToRefresh id.
		View page = results.getWindow().getDecorView();
		assertEquals(10, News.titles(page).size());
		Backend.offline(() -> App.pull(News.list(page), true)); // the network is down: the pull ends, the page is asked again
		App.pull(News.list(page), true);
		List<String> titles = News.titles(page);
		// More than ten rows and no duplicates show that the retried page was added once.
		assertTrue(titles.size() > 10 && new HashSet<String>(titles).size() == titles.size());
		Activity article = News.tapRow(results, page, titles.indexOf("小麦返青期如何科学追肥"));
		assertTrue(article instanceof InformationalContentActivity);
		// Each kind of result opens its own screen: news carries newsId, while questions and
		// entries carry id.
		assertEquals("102", article.getIntent().getStringExtra("newsId"));
		Activity question = News.tapRow(results, page, titles.indexOf("小麦返青后叶尖发黄，要不要现在追肥？"));
		assertTrue(question instanceof QuestionContentActivity);
		assertEquals("402", question.getIntent().getStringExtra("id"));
		Activity entry = News.tapRow(results, page, titles.indexOf("小麦的生长习性"));
		assertTrue(entry instanceof BusinessOpportunityActivity);
		assertEquals("861", entry.getIntent().getStringExtra("id"));
	}

	@Test
	public void anEmptyKeywordIsRefusedAndAKeywordWithoutMatchesSaysSo() throws Exception {
		Activity search = search();
		search.findViewById(R.id.btnSearch).performClick();
		assertEquals("请输入您要搜索的内容", News.toast());
		// A refused search starts no screen at all.
		assertNull(News.started());

		// Switching the hot-keyword type replaces the keyword list once the backend settles.
		search.findViewById(R.id.farm_machinery).performClick();
		Backend.settle();
		assertEquals(new HashSet<String>(Arrays.asList("拖拉机", "收割机", "播种机", "植保无人机")), new HashSet<String>(keywords(search)));
		ListView hot = search.findViewById(R.id.searchList);
		Activity results = News.tap(search, hot, keywords(search).indexOf("拖拉机"));
		assertEquals(View.VISIBLE, results.findViewById(R.id.noresult).getVisibility());
		// Without matches the empty-state view is shown and the list itself is GONE.
		assertEquals(View.GONE, results.findViewById(R.id.pullToRefresh).getVisibility());
	}
}
