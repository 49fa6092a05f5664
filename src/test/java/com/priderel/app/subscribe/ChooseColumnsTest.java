/*
 * Checks two column pickers against the test backend: the featured columns list, and the fuller
 * subscription list reached from the subscription channel. Subscribe helpers supply a signed-in
 * main screen, open each screen and read its rows as lists of texts. A featured row holds a title,
 * a description, a follower count and the subscribe label. Paging goes through App.loadNext and
 * Subscribe.pullUp, and taps go through Subscribe.tapRow. Each tap is checked by the class of the
 * started screen and its cid extra.
 */
package com.priderel.app.subscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.ColumnNameActivity;
import com.priderel.app.infox.activity.CompanyPagesActivity;
import com.priderel.app.infox.activity.SelectAColumnActivity;
import com.priderel.app.infox.activity.SubscriptionListActivity;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

/** Choosing columns in 精选专栏 (SelectAColumnActivity) and 订阅更多 (SubscriptionListActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class ChooseColumnsTest {
	@Test
	public void featuredColumnsReloadWhenAColumnIsSubscribed() throws Exception {
		Activity featured = Subscribe.featuredColumns(Subscribe.signedInMainScreen());
		assertTrue(featured instanceof SelectAColumnActivity);
		int list = R.id.mySubscriptionlistView;
		List<List<String>> rows = Subscribe.rows(featured, list);
		assertEquals(10, rows.size());
		assertEquals(Arrays.asList("果园那些事", "果树修剪、疏花疏果、采后管理实用技巧。"), rows.get(2).subList(0, 2));
		assertEquals("订阅", rows.get(2).get(3));
		// The follower count is read from the row's third text, so the later check can expect
		// exactly one more.
		int followers = Subscribe.number(rows.get(2).get(2));

		Subscribe.tapRow(featured, list, 2);
		Activity column = App.next(featured);
		assertTrue(column instanceof ColumnNameActivity);
		column.findViewById(R.id.tv_subscription).performClick();
		// Subscribing happens on the column's screen, so the featured list reloads later on its
		// own. The test waits until row 2 shows 已订阅.
		Backend.await("the featured list reloaded", () -> Subscribe.rows(featured, list).get(2).contains("已订阅"));
		// The title and description stay the same, the count rises by one and the label changes.
		assertEquals(Arrays.asList("果园那些事", "果树修剪、疏花疏果、采后管理实用技巧。", "订阅人数：" + (followers + 1), "已订阅"),
				Subscribe.rows(featured, list).get(2));
	}

	@Test
	public void aFeaturedPageThatFailedToLoadIsAskedForAgain() throws Exception {
		Activity featured = Subscribe.featuredColumns(Subscribe.signedInMainScreen());
		int list = R.id.mySubscriptionlistView;
		// The offline load fails, and the next load must still fetch page 2. That gives 12 rows:
		// 10 from page one plus 2 more.
		Backend.offline(() -> App.loadNext(featured.findViewById(list)));
		App.loadNext(featured.findViewById(list));
		assertEquals(12, Subscribe.rows(featured, list).size());
	}

	@Test
	public void moreSubscriptionsPagesThroughEveryAccountOfTheChannel() throws Exception {
		Activity news = Subscribe.subscriptionChannel(Subscribe.signedInMainScreen());
		news.findViewById(R.id.subscriptionMore).performClick();
		Activity more = App.next(news);
		assertTrue(more instanceof SubscriptionListActivity);
		int list = R.id.SubscriptionList;
		assertEquals(10, Subscribe.rows(more, list).size());

		// With pages of ten, the first two pulls reach 20 and then 23 rows, and the third finds
		// nothing more. So 23 is every account in the channel.
		Subscribe.pullUp(more, list);
		Subscribe.pullUp(more, list);
		Subscribe.pullUp(more, list);
		List<String> titles = Subscribe.titles(more, list);
		assertEquals(23, titles.size());
		assertEquals(Arrays.asList("乡村手艺人", "绿丰农业"), titles.subList(11, 13));

		// Row 21 is a company account and opens CompanyPagesActivity. Row 11 is a column and opens
		// ColumnNameActivity. Each passes its id as cid.
		Subscribe.tapRow(more, list, 21);
		Intent company = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CompanyPagesActivity.class.getName(), company.getComponent().getClassName());
		assertEquals("730", company.getStringExtra("cid"));
		Subscribe.tapRow(more, list, 11);
		Intent column = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ColumnNameActivity.class.getName(), column.getComponent().getClassName());
		assertEquals("712", column.getStringExtra("cid"));
	}
}
