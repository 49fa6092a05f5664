/*
 * Drives the column page, ColumnNameActivity, through Robolectric as a user would, reaching it
 * three ways: from the 订阅 channel's more-subscriptions list, from a direct intent, and from the
 * circle page's featured columns. Each test builds its screens with App and Subscribe, waits on
 * the backend with Backend.settle or Backend.await, and reads what the views show. The first test
 * keeps the news activity alive under the column it opens. Each subscribe or cancel on the column
 * is then checked again in the news page's own list once that list reloads. The second test
 * replaces the details response for one opening, and the third runs as a guest.
 */
package com.priderel.app.subscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.ColumnNameActivity;
import com.priderel.app.infox.activity.InformationalContentActivity;
import com.priderel.app.infox.activity.LoginActivity;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

import backend.Json;

/** A column's page: its header, its articles, subscribing and cancelling, sharing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class ColumnPageTest {
	/**
	 * The article list's id. Rows are read through Subscribe, which unwraps the list adapter so
	 * the pull-to-refresh header is not counted.
	 */
	private static final int ARTICLES = R.id.pullToRefresh;

	@Test
	public void aColumnShowsItsArticlesAndSubscribingListsItInMySubscriptions() throws Exception {
		// The news activity stays in use after the column opens: its my-subscriptions list is
		// polled below to see the column appear and then vanish.
		Activity news = Subscribe.subscriptionChannel(Subscribe.signedInMainScreen());
		news.findViewById(R.id.subscriptionMore).performClick();
		Activity more = App.next(news);
		Subscribe.tapRow(more, R.id.SubscriptionList, 0);
		Activity column = App.next(more);
		assertTrue(column instanceof ColumnNameActivity);
		assertEquals("老张说农技", App.text(column, R.id.tv_title));
		// The count is read from the shown text rather than fixed, because Backend's server state
		// is shared by every test in the JVM and others may already follow this column; 1286 is
		// only a floor.
		int followers = Subscribe.number(App.text(column, R.id.tv_count));
		assertTrue(followers >= 1286);
		assertEquals("张建国，县农技推广站高级农艺师，从事基层农技推广二十年。", App.text(column, R.id.authorBriefIntroduction));
		assertEquals("订阅", App.text(column, R.id.tv_subscription));
		assertEquals(10, Subscribe.rows(column, ARTICLES).size());
		// The first page holds 10 articles; one pull-up appends the next page, which brings 2
		// more, so 12 in all.
		Subscribe.pullUp(column, ARTICLES);
		assertEquals(12, Subscribe.rows(column, ARTICLES).size());
		// Index 11 is the last appended row; tapRow adds 1 for the header, so list position 12 is
		// clicked, and the started intent must carry that article's id 752.
		Subscribe.tapRow(column, ARTICLES, 11);
		Intent article = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(InformationalContentActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("752", article.getStringExtra("newsId"));

		// Subscribing flips the button to 取消订阅 and adds one to the shown count, e.g. 1286
		// followers becomes "1287人订阅".
		column.findViewById(R.id.tv_subscription).performClick();
		Backend.settle();
		assertEquals("取消订阅", App.text(column, R.id.tv_subscription));
		assertEquals((followers + 1) + "人订阅", App.text(column, R.id.tv_count));
		// The news page's list reloads on its own after the change, so the test polls for up to 20
		// s instead of asserting at once; exactly one row holds because this fresh member follows
		// nothing else.
		Backend.await("my subscriptions reloaded", () -> Subscribe.rows(news, R.id.mySubscriptionlistView).size() == 1);
		assertEquals(Arrays.asList("老张说农技"), Subscribe.titles(news, R.id.mySubscriptionlistView));

		// A second tap cancels: button text and count return to their values from before
		// subscribing, and the news list empties.
		column.findViewById(R.id.tv_subscription).performClick();
		Backend.settle();
		assertEquals("订阅", App.text(column, R.id.tv_subscription));
		assertEquals(followers + "人订阅", App.text(column, R.id.tv_count));
		Backend.await("my subscriptions emptied", () -> Subscribe.rows(news, R.id.mySubscriptionlistView).isEmpty());

		((ActivityTitle) column.findViewById(R.id.ColumnNameActivityTitle)).titleOther.performClick();
		// Tapping the title bar's titleOther button shows a share popup; its copy-link item puts
		// on the clipboard a URL built from the member's stored invite code and member id.
		PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(share.isShowing());
		share.getContentView().findViewById(R.id.shareCopyLink).performClick();
		ClipboardManager clip = (ClipboardManager) column.getSystemService(Context.CLIPBOARD_SERVICE);
		// The expected link uses the same SharedPreferences keys, so the check follows whatever
		// values signing in stored.
		assertEquals("http://info.example/app?code=" + SharedPreferencesKit.getString(column, "inviteVode") + "&mid="
				+ SharedPreferencesKit.getString(column, "user.mid"), clip.getPrimaryClip().getItemAt(0).getText());
	}

	@Test
	public void aColumnWithoutSubscribersCountsTheFirstAndAFailedTapTurnsBack() throws Exception {
		Activity main = Subscribe.signedInMainScreen();
		// Only the details response is replaced, and only while the page opens; the finally
		// removes it so later requests and tests get the server's usual data.
		Backend.server().replaced.put("columnist/details", c -> c.ok(Json.obj("id", "708", "title", "天气与农事", "count", 0,
				"memo", "", "writerMemo", "", "image", "", "isSubscribes", "false"))); // nobody subscribes yet
		Activity column;
		try {
			column = App.open(new Intent(main, ColumnNameActivity.class).putExtra("cid", "708"));
		} finally {
			Backend.server().replaced.remove("columnist/details");
		}
		// With a count of 0 the count text is INVISIBLE rather than GONE, so it keeps its place in
		// the layout.
		assertEquals(View.INVISIBLE, column.findViewById(R.id.tv_count).getVisibility());
		column.findViewById(R.id.tv_subscription).performClick();
		Backend.settle();
		assertEquals(View.VISIBLE, column.findViewById(R.id.tv_count).getVisibility());
		// The first subscriber makes the count visible and counts from 0 to 1.
		assertEquals("1人订阅", App.text(column, R.id.tv_count));

		// While offline every request fails to connect, so this cancel never reaches the server
		// and the button keeps 取消订阅.
		Backend.offline(() -> {
			column.findViewById(R.id.tv_subscription).performClick(); // 取消订阅, not sent
			Backend.settle();
		});
		assertEquals("取消订阅", App.text(column, R.id.tv_subscription));
		// Back online, the same tap goes through, showing the failed tap left the page ready to
		// try again.
		column.findViewById(R.id.tv_subscription).performClick();
		Backend.settle();
		assertEquals("订阅", App.text(column, R.id.tv_subscription));
	}

	@Test
	public void aColumnWithoutArticlesOrAuthorAndAGuestsTap() throws Exception {
		// Only App.mainScreen is used, so no member is signed in for this test.
		Activity featured = Subscribe.featuredColumns(App.mainScreen());
		// Row 7 of the featured columns is 天气与农事, which has no articles and no author text; its
		// article list is GONE and the empty view shows 暂无数据.
		Subscribe.tapRow(featured, R.id.mySubscriptionlistView, 7);
		Activity column = App.next(featured);
		assertEquals("天气与农事", App.text(column, R.id.tv_title));
		assertEquals("暂无作者信息", App.text(column, R.id.authorBriefIntroduction));
		assertEquals("暂无数据", App.text(column, R.id.emptyView));
		assertEquals(View.GONE, column.findViewById(ARTICLES).getVisibility());
		// Tapping lookMoreMemo expands the memo, after which its own label reads 收起简介.
		column.findViewById(R.id.lookMoreMemo).performClick();
		assertEquals("收起简介", App.text(column, R.id.lookMoreMemo));

		// A guest's subscribe tap starts LoginActivity instead, and the button is left at 订阅.
		column.findViewById(R.id.tv_subscription).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertEquals("订阅", App.text(column, R.id.tv_subscription));
	}
}
