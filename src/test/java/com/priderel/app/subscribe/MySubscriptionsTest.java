/*
 * Checks the my-subscriptions list in the news page's 订阅 channel, which holds both the columns and
 * the companies a member follows. Tests create a fresh member and set up follows straight through
 * the app's Api client with Subscribe.follow. Only then do they open the channel, so its first
 * load sees those follows. They check the newest-first order of rows and which screen each row
 * opens by its type. They also cover paging by pull-up, what a guest and a signed-out member see,
 * and that failed pull-ups retry the same page.
 */
package com.priderel.app.subscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.RadioGroup;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.priderel.app.common.kit.AppKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.ColumnNameActivity;
import com.priderel.app.infox.activity.CompanyPagesActivity;
import com.priderel.app.infox.activity.LoginActivity;
import com.priderel.app.infox.activity.SubscriptionListActivity;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

/** My subscriptions in the news page's 订阅 channel, and the rows' and "更多订阅"'s targets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class MySubscriptionsTest {
	private static final int LIST = R.id.mySubscriptionlistView;

	@Test
	public void listsWhatIFollowNewestFirstAndOpensEachByItsType() throws Exception {
		Activity main = Subscribe.signedInMainScreen();
		// Column 702 is followed before company 722; the list puts the newest first, so the
		// company is row 0.
		Subscribe.follow(main, "me/followColumnist", "702", "1");
		Subscribe.follow(main, "me/followEnterprise", "722", "1");
		Activity news = Subscribe.subscriptionChannel(main);

		List<List<String>> rows = Subscribe.rows(news, LIST);
		assertEquals(2, rows.size());
		assertEquals(Arrays.asList("金穗种业", "小麦、玉米优良品种选育与推广。"), rows.get(0).subList(0, 2));
		// In a company row, text index 3 holds the 已订阅 mark.
		assertEquals("已订阅", rows.get(0).get(3));
		assertEquals("菜园子日记", rows.get(1).get(0));

		// Row 0, a company, is opened and resumed; the column row below is only checked through
		// its started intent, which must carry the column's id as cid.
		Subscribe.tapRow(news, LIST, 0);
		Activity company = App.next(news);
		assertTrue(company instanceof CompanyPagesActivity);
		// The company page must show 好种出好苗 somewhere in its visible texts, tying it to the company
		// that was followed.
		assertTrue(App.texts(company.getWindow().getDecorView()).contains("好种出好苗"));

		Subscribe.tapRow(news, LIST, 1);
		Intent column = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ColumnNameActivity.class.getName(), column.getComponent().getClassName());
		assertEquals("702", column.getStringExtra("cid"));

		// For a signed-in member, the more-subscriptions button opens SubscriptionListActivity for
		// channel 4.
		news.findViewById(R.id.subscriptionMore).performClick();
		Intent more = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SubscriptionListActivity.class.getName(), more.getComponent().getClassName());
		assertEquals("4", more.getStringExtra("channelId"));
	}

	@Test
	public void aGuestSeesNoSubscriptionsAndIsSentToSignInForMore() throws Exception {
		// Without sign-in the list has no rows and shows 暂无数据, and the more-subscriptions button
		// starts LoginActivity instead.
		Activity news = Subscribe.subscriptionChannel(App.mainScreen());
		assertEquals(0, Subscribe.rows(news, LIST).size());
		assertTrue(App.texts(news.findViewById(LIST)).contains("暂无数据"));

		news.findViewById(R.id.subscriptionMore).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void laterPagesAppendOnlyTheirOwnRowsAndTheirTapsOpenThem() throws Exception {
		Activity main = Subscribe.signedInMainScreen();
		// Twelve columns (701 to 712) then eleven companies (721 to 731) are followed, 23 in all;
		// newest first puts the last company followed at the top.
		for (int id = 701; id <= 712; id++) {
			Subscribe.follow(main, "me/followColumnist", String.valueOf(id), "1");
		}
		for (int id = 721; id <= 731; id++) {
			Subscribe.follow(main, "me/followEnterprise", String.valueOf(id), "1");
		}
		Activity news = Subscribe.subscriptionChannel(main);
		assertEquals(10, Subscribe.rows(news, LIST).size());
		assertEquals("鲜达冷链", Subscribe.titles(news, LIST).get(0));

		// Two pull-ups load pages two and three, 10 + 10 + 3 = 23 rows; row 10 is the earliest
		// company followed and row 11 the latest column.
		Subscribe.pullUp(news, LIST);
		Subscribe.pullUp(news, LIST);
		List<String> titles = Subscribe.titles(news, LIST);
		assertEquals(23, titles.size());
		assertEquals(Arrays.asList("绿丰农业", "乡村手艺人"), titles.subList(10, 12));
		assertEquals(Arrays.asList("果园那些事", "菜园子日记", "老张说农技"), titles.subList(20, 23));
		// A further pull-up past the end adds no rows, so the count stays at 23.
		Subscribe.pullUp(news, LIST);
		assertEquals(23, Subscribe.rows(news, LIST).size());

		// Row 22 is the oldest follow, column 701, so its tap starts ColumnNameActivity with cid
		// 701.
		Subscribe.tapRow(news, LIST, 22);
		Intent column = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ColumnNameActivity.class.getName(), column.getComponent().getClassName());
		assertEquals("701", column.getStringExtra("cid"));
	}

	@Test
	public void afterSigningOutTheChannelShowsNoSubscriptionsWhenShownAgain() throws Exception {
		Activity main = Subscribe.signedInMainScreen();
		Subscribe.follow(main, "me/followColumnist", "702", "1");
		Activity news = Subscribe.subscriptionChannel(main);
		assertEquals(1, Subscribe.rows(news, LIST).size());

		// With the stored user info cleared, the list must reload as a guest when the channel is
		// shown again.
		AppKit.cleanUserInfo(news); // what signing out in the settings leaves
		((RadioGroup) news.findViewById(R.id.infox_information_channels)).getChildAt(2).performClick(); // the next channel
		Subscribe.subscriptionChannel(main);
		assertEquals(0, Subscribe.rows(news, LIST).size());
	}

	@Test
	public void aPullUpThatFailsEndsAndTheNextOneLoadsTheSamePage() throws Exception {
		Activity main = Subscribe.signedInMainScreen();
		// Eleven follows make a second page of one row. The first pull-up meets a device with no
		// network and the second a failed request; the third must still load page two, giving 10 +
		// 1 = 11 rows.
		for (int id = 701; id <= 711; id++) {
			Subscribe.follow(main, "me/followColumnist", String.valueOf(id), "1");
		}
		Activity news = Subscribe.subscriptionChannel(main);
		ConnectivityManager cm = (ConnectivityManager) news.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null); // no network on the device
		try {
			Subscribe.pullUp(news, LIST);
		} finally {
			// Restoring the saved NetworkInfo in finally keeps the device online for the later
			// steps even if the pull-up throws.
			shadowOf(cm).setActiveNetworkInfo(net);
		}
		Backend.offline(() -> Subscribe.pullUp(news, LIST)); // the request fails
		Subscribe.pullUp(news, LIST);
		assertEquals(11, Subscribe.rows(news, LIST).size());
	}
}
