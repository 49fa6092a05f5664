/*
 * Robolectric tests that drive the news page from the main screen through the News helper: they
 * tap channels, pull lists and read row titles, then check them against what the test backend
 * serves. Results are read back from Backend.server().state() and from Robolectric's shadows,
 * which record started intents, toasts, popups and registered receivers. Tests that change shared
 * things, such as a newly published item or the device's network, restore them in a finally block
 * so that later tests see the seeded data again. RECOMMEND is the first channel's first page in
 * list order.
 */
package com.priderel.app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.InformationActivity;
import com.priderel.app.infox.activity.InformationalContentActivity;
import com.priderel.app.infox.activity.LoginActivity;
import com.priderel.app.infox.fragment.CopyOfNewsFragment;
import com.priderel.app.infox.fragment.NewsFragment;
import com.priderel.app.infox.myview.VerticalViewPager;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

import backend.Model.Member;
import backend.State;

/** Reading a channel's news: the channel strip, a channel's pages, the hot-news strip and the header row. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class ChannelNewsTest {
	/**
	 * Several tests compare against slices of this list, e.g. subList(1, 10) once the first row is
	 * hidden.
	 */
	private static final List<String> RECOMMEND = Arrays.asList("春耕备耕进入关键期，各地抓紧做好农资储备", "小麦返青期如何科学追肥",
			"玉米种子选购五大要点", "今年农产品价格走势分析", "番茄晚疫病的识别与防治", "节水灌溉技术助力旱区增收", "大棚黄瓜高产管理技术",
			"合作社带动小农户发展现代农业", "果树春季修剪注意事项", "化肥减量增效技术要点");

	@Test
	public void theFirstChannelListsItsNewsPageByPageUnderTheHotStripAndOpensThem() throws Exception {
		// When the main screen first opens, its local activity manager shows the news page, so
		// that is what News.page returns here.
		Activity news = News.page(App.mainScreen());
		// The index of a label in this strip is the index that News.channel taps.
		assertEquals(Arrays.asList("推荐", "种植", "养殖", "订阅"), App.texts(news.findViewById(R.id.infox_information_channels)));
		View page = News.channel(news, 0);
		assertEquals(RECOMMEND, News.titles(page));
		// The texts of the first data row after its first text: the hot label and then the source
		// name.
		assertEquals(Arrays.asList("热点", "农业日报"), App.texts(News.rowView(page, 0)).subList(1, 3));
		// The check-in and invite header row belongs to this channel only; the next test sees it
		// gone on another channel.
		assertEquals(Arrays.asList("每日签到", "邀请好友"), App.texts(page.findViewById(R.id.inviteFriend)));

		// the hot strip turns every 5 s through the hot news (101, 104, 112, 115), newest first
		VerticalViewPager hot = page.findViewById(R.id.hotnews_viewpager);
		assertEquals(4, hot.getAdapter().getCount());
		// Taken before the clock moves and wrapped: if the current item is 3, the next one is 0.
		int next = (hot.getCurrentItem() + 1) % 4;
		// Moving the main looper's clock forward by 5000 ms runs the strip's timed turn exactly
		// once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(next, hot.getCurrentItem());
		View shown = hot.getChildAt(hot.getChildCount() - 1); // the page sliding in
		// Both expected lists are indexed by next, and so is the id list below. For example, next
		// = 2 expects "水稻育秧技术要点" here and newsId "112" after the tap.
		assertEquals(Arrays.asList("热点", Arrays.asList(RECOMMEND.get(0), RECOMMEND.get(3), "水稻育秧技术要点", "苹果花期防冻措施").get(next)),
				App.texts(shown));
		shown.performClick();
		// News.started reads the intent the tap fired without opening the article.
		assertEquals(Arrays.asList("101", "104", "112", "115").get(next), News.started().getStringExtra("newsId"));

		// A pull up, passed as true, appends the second page under the ten first-page rows.
		App.pull(News.list(page), true);
		List<String> titles = News.titles(page);
		assertEquals(RECOMMEND, titles.subList(0, 10));
		assertEquals(Arrays.asList("农机购置补贴政策解读", "水稻育秧技术要点"), titles.subList(10, 12));
		// 11 is a data-row index; tapRow adds the list's header count before tapping.
		Activity article = News.tapRow(news, page, 11);
		assertTrue(article instanceof InformationalContentActivity);
		assertEquals("水稻育秧技术要点", App.text(article, R.id.contentTitleText));

		// Check-in while signed out sends the member to LoginActivity and shows the not-logged-in
		// toast.
		page.findViewById(R.id.informationSignin).performClick();
		assertEquals(LoginActivity.class.getName(), News.started().getComponent().getClassName());
		assertEquals(Const.UN_LOGIN_ALERT, News.toast());
	}

	@Test
	public void otherChannelsHaveNoHeaderRowAndAPullDownThatBringsNewNewsSaysSo() throws Exception {
		Activity news = News.page(App.mainScreen());
		View planting = News.channel(news, 1);
		assertEquals(Arrays.asList("设施蔬菜连作障碍如何破解", "辣椒育苗关键技术", "苹果花期防冻措施"), News.titles(planting));
		// Both the header row and the hot strip are GONE on this channel, not just empty.
		assertEquals(View.GONE, planting.findViewById(R.id.inviteFriend).getVisibility());
		assertEquals(View.GONE, planting.findViewById(R.id.hotnews_viewpager).getVisibility());

		// Switching back so that the pull below reaches the first channel's list.
		View page = News.channel(news, 0);
		State st = Backend.server().state();
		backend.Model.News n = new backend.Model.News(); // published meanwhile, withdrawn after the test
		// Writes to the shared State hold its monitor, the same lock the finally block takes when
		// it removes the item.
		synchronized (st) {
			n.id = st.nextId();
			n.cid = "1";
			n.title = "夏粮收购工作全面启动";
			n.time = st.now();
			st.news.put(n.id, n);
		}
		try {
			// A pull down, passed as false, reloads the page; the new item comes first because it
			// is the newest.
			App.pull(News.list(page), false);
			assertEquals(n.title, News.titles(page).get(0));
			PopupWindow popup = News.popup();
			assertEquals(Arrays.asList("已为您加载新数据"), App.texts(popup.getContentView()));
			// The popup is still open right after the pull and is closed once 3000 ms have been
			// settled.
			Backend.settle(3000);
			assertFalse(popup.isShowing());
		} finally {
			synchronized (st) {
				st.news.remove(n.id);
			}
		}
	}

	@Test
	public void notInterestedHidesTheRowAndWhatItsReasonsNameFromTheMember() throws Exception {
		String mobile = Backend.newMember("123456");
		Activity news = News.page(App.mainScreen());
		View page = News.channel(news, 0);
		// While signed out, confirming "not interested" only shows the alert, and all ten rows
		// remain.
		News.rowView(page, 0).findViewById(R.id.newsClose).performClick();
		News.popup().getContentView().findViewById(R.id.onInterest).performClick();
		assertEquals(Const.UN_LOGIN_ALERT, News.toast());
		assertEquals(RECOMMEND, News.titles(page));

		App.signIn(mobile, "123456");
		News.rowView(page, 0).findViewById(R.id.newsClose).performClick();
		// The reasons are fetched after the tap, so they appear only once the backend has settled.
		Backend.settle();
		View popup = News.popup().getContentView();
		GridView reasons = popup.findViewById(R.id.reasonGridview);
		// Two fixed reasons, then the row's source and its tags.
		assertEquals(Arrays.asList("重复、旧闻", "内容质量差", "农业日报", "春耕", "农资"), App.texts(reasons));
		// Child 2 is the source, "农业日报", so choosing it blocks that source.
		reasons.getChildAt(2).findViewById(R.id.reasonItem).performClick();
		assertEquals("已选1个理由", ((TextView) popup.findViewById(R.id.choseItem)).getText().toString());
		popup.findViewById(R.id.onInterest).performClick();
		Backend.settle();
		assertEquals("将减少类似内容推荐", News.toast());
		assertEquals(RECOMMEND.subList(1, 10), News.titles(page));
		Member m = Backend.server().state().memberBy("mobile", mobile);
		// The dismissed item 101 lands in the member's trash, and the chosen source s1 is added to
		// the blocked sources.
		assertTrue(m.trashed.contains("101") && m.blockedSources.contains("s1"));

		// The reloaded first page leaves out item 101 and the rows from the blocked source, and
		// takes in a later item to fill the page.
		App.pull(News.list(page), false);
		assertEquals(Arrays.asList("小麦返青期如何科学追肥", "番茄晚疫病的识别与防治", "节水灌溉技术助力旱区增收", "大棚黄瓜高产管理技术",
				"果树春季修剪注意事项", "化肥减量增效技术要点", "水稻育秧技术要点"), News.titles(page));
	}

	@Test
	public void aPullUpThatFailsEndsAndTheNextOneLoadsTheSamePage() throws Exception {
		Activity news = News.page(App.mainScreen());
		View page = News.channel(news, 0);
		PullToRefreshListView list = News.list(page);
		ConnectivityManager cm = (ConnectivityManager) page.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// A null active network makes the device look offline to the app.
		shadowOf(cm).setActiveNetworkInfo(null); // no network on the device
		try {
			App.pull(list, true);
			// Without a network the pull-up must still end its refreshing state rather than spin.
			assertFalse(list.isRefreshing());
		} finally {
			shadowOf(cm).setActiveNetworkInfo(net);
		}
		// This time the device is online but the request itself fails.
		Backend.offline(() -> App.pull(list, true)); // the request fails
		App.pull(list, true);
		List<String> titles = News.titles(page);
		// Rows 10 onward are exactly the second page, so the failed attempts neither skipped a
		// page nor appended one twice.
		assertEquals(Arrays.asList("农机购置补贴政策解读", "水稻育秧技术要点"), titles.subList(10, titles.size()));

		// Leaving the channel and coming back resets it to a single first page; nothing stays
		// appended.
		News.channel(news, 1); // and back: the channel shows its first page again, once
		assertEquals(RECOMMEND, News.titles(News.channel(news, 0)));
	}

	@Test
	public void theNewsPageComesBackWhenTheSystemRecreatesItAndLeavesNoReceiverBehind() throws Exception {
		App.mainScreen();
		ActivityController<InformationActivity> c = Robolectric.buildActivity(InformationActivity.class).setup();
		Backend.settle();
		// Visiting channel 3 and then channel 0 creates their fragments, and with them their
		// receivers, before the count is taken.
		News.channel(c.get(), 3);
		News.channel(c.get(), 0);
		int receivers = newsReceivers();
		c.recreate();
		Backend.settle();
		assertTrue(App.texts(c.get().findViewById(R.id.infox_information_viewpager)).contains(RECOMMEND.get(0)));
		// Equal counts mean the destroyed fragments unregistered what the recreated ones
		// registered again.
		assertEquals(receivers, newsReceivers());
	}

	@Test
	public void theSpareNewsPageComesBackWhenRecreatedAndEndsAPullUpWithoutNetwork() throws Exception {
		Backend.server();
		ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
		// The arguments the fragment reads: the channel's text, its id and the sort order.
		Bundle args = new Bundle();
		args.putString("text", "种植");
		args.putString("id", "2");
		args.putString("sort", "Time");
		CopyOfNewsFragment f = new CopyOfNewsFragment(c.get());
		f.setArguments(args);
		// Adding under the tag "news" lets the restored fragment be found again after recreate().
		c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, f, "news").commit();
		Backend.settle();
		c.recreate();
		Backend.settle();
		View page = c.get().getSupportFragmentManager().findFragmentByTag("news").getView();
		// The same first title the planting channel shows in the other test.
		assertEquals("设施蔬菜连作障碍如何破解", News.titles(page).get(0));
		ConnectivityManager cm = (ConnectivityManager) page.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null); // no network on the device
		try {
			App.pull(News.list(page), true);
			// As on the main news page, a pull-up without a network must end.
			assertFalse(News.list(page).isRefreshing());
		} finally {
			shadowOf(cm).setActiveNetworkInfo(net);
		}
	}

	/** The news pages' receivers of "reflash" now registered. */
	private static int newsReceivers() {
		int n = 0;
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			// Counts only the news fragments' ReflashBroadcast receivers; other receivers the app
			// registers are ignored.
			n += w.broadcastReceiver instanceof NewsFragment.ReflashBroadcast ? 1 : 0;
		}
		return n;
	}

	@Test
	public void aRowViewOfAReadItemShowsTheNextUnreadItemInTheUsualColour() throws Exception {
		Activity news = News.page(App.mainScreen());
		View page = News.channel(news, 0);
		// Opening row 0 marks item 101 as read.
		News.tapRow(news, page, 0); // 101 is read now
		ListView lv = News.list(page).getRefreshableView();
		// Unwrapping the header adapter makes positions data positions, so 0 is item 101.
		ListAdapter adapter = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		View row = adapter.getView(0, null, lv);
		TextView title = row.findViewById(R.id.newsListItemName);
		assertEquals(Color.GRAY, title.getCurrentTextColor());
		// The same row view is reused as convertView, so the adapter has to set the title colour
		// back. Otherwise the grey from the read item would carry over.
		adapter.getView(1, row, lv); // 102, unread, in the same view
		assertEquals(news.getResources().getColor(R.color.deepBlackTextcolor), title.getCurrentTextColor());
	}
}
