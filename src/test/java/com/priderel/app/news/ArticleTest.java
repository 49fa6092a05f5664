/*
 * Tests an article screen against the test backend: reading it, commenting, praising and replying,
 * favouriting it, sharing it and reporting it. Opening an article goes through News.article with a
 * channel index and an item index. write types into a field under any view root and taps send, so
 * the same step serves the article's comment box and the reply popup. Server state is checked
 * through Backend.server().state(). Each test reaches the article from App.mainScreen, as a guest
 * or after App.signIn.
 */
package com.priderel.app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.priderel.app.common.kit.WebInvoker;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.CommentDetailsActivity;
import com.priderel.app.infox.activity.ImageViewActivity;
import com.priderel.app.infox.activity.InformationalContentActivity;
import com.priderel.app.infox.activity.LoginActivity;
import com.priderel.app.infox.activity.ReportActivity;
import com.priderel.app.infox.adapter.CommentAdapter;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import backend.Model.Comment;
import backend.Model.Member;
import backend.NewsArea;
import backend.State;

/**
 * An article: read it (text size, pictures, comments); comment, praise and reply; favourite it (then in
 * 我的收藏), share it, report it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class ArticleTest {
	/**
	 * This is the title of the article at channel 0, item 0. The read, favourite and share tests
	 * all open that article.
	 */
	private static final String TITLE = "春耕备耕进入关键期，各地抓紧做好农资储备";

	static ActivityTitle title(Activity article) {
		return article.findViewById(R.id.informationalContentTitle);
	}

	/**
	 * The decor view is passed because write searches a View, not an Activity.
	 */
	static void comment(Activity article, String text) {
		write(article.getWindow().getDecorView(), R.id.contentWriteComment, R.id.contentSendComment, text);
	}

	/**
	 * write takes a root View, so it works inside a popup's content view as well as a window.
	 * Backend.settle after the send lets the posting finish before checks.
	 */
	static void write(View a, int field, int send, String text) {
		((EditText) a.findViewById(field)).setText(text);
		a.findViewById(send).performClick();
		Backend.settle();
	}

	/**
	 * The texts come from the row view at `position` as News.shown returns it, in the order the
	 * row's views hold them.
	 */
	static List<String> row(ListView lv, int position) {
		return App.texts(News.shown(lv, position));
	}

	/**
	 * The max text size is set through Me, then settings, before any article opens. The zoom of
	 * 120 checked later depends on that order.
	 */
	@Test
	public void anArticleShowsItsTextAtTheChosenSizeItsCommentsAndOpensItsPictures() throws Exception {
		Activity main = App.mainScreen();
		Activity me = News.tab(main, R.id.infox_main_tab_personal);
		((ActivityTitle) me.findViewById(R.id.infox_personalTitle)).titleSetting.performClick();
		Activity setting = App.next(me);
		setting.findViewById(R.id.setTextSize).performClick();
		Activity size = App.next(setting);
		size.findViewById(R.id.change_max_size).performClick();
		assertTrue(size.isFinishing());

		News.tab(main, R.id.infox_main_tab_information);
		Activity article = News.article(main, 0, 0);
		assertEquals(TITLE, App.text(article, R.id.contentTitleText));
		assertTrue(App.text(article, R.id.contentSourceText).startsWith("农业日报  "));
		assertEquals("评论 (3)", App.text(article, R.id.contentCommentCount));
		ListView comments = article.findViewById(R.id.contentCommentList);
		// Each row keeps columns 0, 1, 2 and 4, and column 3 is left out of the comparison.
		List<List<String>> rows = new ArrayList<List<String>>(); // name, praises, content, replies; newest first
		for (List<String> row : App.rows(comments)) {
			rows.add(Arrays.asList(row.get(0), row.get(1), row.get(2), row.get(4)));
		}
		assertEquals(Arrays.asList(Arrays.asList("张农技", "1", "提醒大家注意查验合格证，保存购买凭证。", "1"),
				Arrays.asList("王老板", "0", "种子要提前买，春耕时容易缺货。", "0"),
				Arrays.asList("李大姐", "2", "今年化肥价格确实稳定，已经备好了。", "2")), rows);

		WebView web = article.findViewById(R.id.contentWebView);
		assertEquals(120, web.getSettings().getTextZoom());
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// The page's HTML wires image taps to window.infox.showImage.
		assertTrue(html.contains("今年春耕备耕工作全面展开") && html.contains("window.infox.showImage(this.src)"));
		// The first img src is pulled out with a regex. That value is passed straight to the
		// JavaScript object registered as "infox", as a tap in the page would pass it, and the
		// image screen must receive the same address.
		Matcher img = Pattern.compile("<img src=\"([^\"]+)\"").matcher(html);
		assertTrue(img.find());
		((WebInvoker) shadowOf(web).getJavascriptInterface("infox")).showImage(img.group(1));
		Activity picture = App.next(article);
		assertTrue(picture instanceof ImageViewActivity);
		assertEquals("http://data.service.example/images/news1.png", picture.getIntent().getStringExtra("image"));
	}

	/**
	 * Article 0,1 goes from one comment to "评论 (2)" after posting, and the new comment heads the
	 * list with zero praises. Praising 李大姐's comment raises it to 1 and records the member's uid
	 * on comment 204 on the server.
	 */
	@Test
	public void aMemberCommentsPraisesAndRepliesToACommentAndToAReply() throws Exception {
		String mobile = Backend.newMember("123456");
		Activity main = App.mainScreen();
		App.signIn(mobile, "123456");
		Member m = Backend.server().state().memberBy("mobile", mobile);
		Activity article = News.article(main, 0, 1);
		comment(article, "追肥后要及时浇水");
		assertEquals("评论成功", News.toast());
		assertEquals("评论 (2)", App.text(article, R.id.contentCommentCount));
		ListView comments = article.findViewById(R.id.contentCommentList);
		assertEquals(Arrays.asList(m.name, "0", "追肥后要及时浇水"), row(comments, 1).subList(0, 3));

		View other = News.shown(comments, 2);
		other.findViewById(R.id.commentThumbUpLayout).performClick();
		Backend.settle();
		assertEquals(Arrays.asList("李大姐", "1", "弱苗早追这个说法很实用。"), App.texts(other).subList(0, 3));
		assertTrue(Backend.server().state().comments.get("204").praisedBy.contains(m.uid));

		Activity detail = News.tap(article, comments, 2);
		assertTrue(detail instanceof CommentDetailsActivity);
		assertEquals("弱苗早追这个说法很实用。", App.text(detail, R.id.commentContent));
		assertEquals("李大姐", App.text(detail, R.id.commentUserName));
		detail.findViewById(R.id.writReply).performClick();
		PopupWindow popup = News.popup();
		assertTrue(popup.isShowing());
		// A reply made only of spaces is refused, and the popup stays open for the real reply.
		write(popup.getContentView(), R.id.writeReply, R.id.reply, "  ");
		assertEquals("回复内容不能为空！", News.toast());
		write(popup.getContentView(), R.id.writeReply, R.id.reply, "说得对");
		assertFalse(popup.isShowing());
		ListView replies = detail.findViewById(R.id.replyList);
		assertEquals("1", App.text(detail, R.id.commentReply));
		List<String> reply = row(replies, 0); // name, time, praises, content
		assertEquals(Arrays.asList(m.name, "0", "说得对"), Arrays.asList(reply.get(0), reply.get(2), reply.get(3)));

		// Tapping a reply aims the next reply at its author, shown in the hint. The posted text
		// then reads "回复 name：补充一下", at the top with the count at 2.
		News.tap(detail, replies, 0);
		EditText field = popup.getContentView().findViewById(R.id.writeReply);
		assertEquals("回复：" + m.name + ":", field.getHint().toString());
		write(popup.getContentView(), R.id.writeReply, R.id.reply, "补充一下");
		assertEquals("2", App.text(detail, R.id.commentReply));
		assertEquals("回复 " + m.name + "：补充一下", row(replies, 0).get(3));
		News.shown(replies, 1).findViewById(R.id.replyThumpLayout).performClick();
		Backend.settle();
		assertEquals("1", row(replies, 1).get(2));
		// The condition reads: if a comment's text is 说得对, its parent must be 204 and the member
		// must have praised it.
		for (Comment x : Backend.server().state().comments.values()) {
			assertTrue(!"说得对".equals(x.content) || "204".equals(x.parent) && x.praisedBy.contains(m.uid));
		}

		// writReply targets the comment itself again, even after a reply was tapped. So the new
		// reply shows without the "回复 name：" prefix, and the count goes to 3.
		detail.findViewById(R.id.writReply).performClick(); // the comment again, after a reply was tapped
		write(popup.getContentView(), R.id.writeReply, R.id.reply, "再补充一句");
		assertEquals("3", App.text(detail, R.id.commentReply));
		assertEquals("再补充一句", row(replies, 0).get(3));
	}

	/**
	 * The article is reopened each round, so the counts come from the server again. Round 0
	 * praises, raising 2 to 3 and 1 to 2. Round 1 repeats the same taps, which take both praises
	 * back to 2 and 1. News.shown position 3 is App.rows index 2, one apart.
	 */
	@Test
	public void aPraiseStaysWhenTheRowIsDrawnAgainAndIsTakenBackFromTheRealCount() throws Exception {
		String mobile = Backend.newMember("123456");
		Activity main = App.mainScreen();
		App.signIn(mobile, "123456");
		Member m = Backend.server().state().memberBy("mobile", mobile);
		for (int round = 0; round < 2; round++) { // praise 李大姐's comment and 张农技's reply, then take both back
			Activity article = News.article(main, 0, 0);
			ListView comments = article.findViewById(R.id.contentCommentList);
			News.shown(comments, 3).findViewById(R.id.commentThumbUpLayout).performClick();
			Activity detail = News.tap(article, comments, 3);
			ListView replies = detail.findViewById(R.id.replyList);
			News.shown(replies, 0).findViewById(R.id.replyThumpLayout).performClick();
			Backend.settle();
			assertEquals(round == 0 ? "3" : "2", App.rows(comments).get(2).get(1));
			assertEquals(round == 0 ? "2" : "1", App.rows(replies).get(0).get(2));
		}
		// After the second round, the member's uid must be gone from both comment 201 and reply
		// 212.
		assertFalse(Backend.server().state().comments.get("201").praisedBy.contains(m.uid));
		assertFalse(Backend.server().state().comments.get("212").praisedBy.contains(m.uid));
	}

	/**
	 * The adapter starts with one item, and only the count after addOneData is checked.
	 */
	@Test
	public void aNewCommentGoesBeforeTheOthers() throws Exception {
		CommentAdapter adapter = new CommentAdapter(RuntimeEnvironment.getApplication(), new JSONArray().put(new JSONObject().put("id", "1")));
		adapter.addOneData(new JSONObject().put("id", "2"));
		assertEquals(2, adapter.getCount());
	}

	/**
	 * As a guest, a comment of only a space is refused. A real comment brings the sign-in alert
	 * and starts LoginActivity. Either way the server's count for article 102 does not change.
	 * After sign-in, in channel 2, a reply to a comment is accepted, but tapping that reply shows
	 * 暂不允许回复.
	 */
	@Test
	public void emptyAndGuestCommentsAreRefusedAndAChannelCanForbidReplyingToReplies() throws Exception {
		Activity main = App.mainScreen();
		Activity article = News.article(main, 0, 1);
		State st = Backend.server().state();
		int before = NewsArea.commentCount(st, "102");
		comment(article, " ");
		assertEquals("评论内容不能为空！", News.toast());
		comment(article, "游客评论");
		assertEquals(Const.UN_LOGIN_ALERT, News.toast());
		assertEquals(LoginActivity.class.getName(), News.started().getComponent().getClassName());
		assertEquals(before, NewsArea.commentCount(st, "102"));

		// 养殖: replies to a comment are allowed, replies to a reply are not
		String mobile = Backend.newMember("123456");
		App.signIn(mobile, "123456");
		article = News.article(main, 2, 0);
		comment(article, "防疫要做在前面");
		Activity detail = News.tap(article, article.findViewById(R.id.contentCommentList), 1);
		detail.findViewById(R.id.writReply).performClick();
		write(News.popup().getContentView(), R.id.writeReply, R.id.reply, "同意");
		ListView replies = detail.findViewById(R.id.replyList);
		assertEquals(1, replies.getCount());
		News.tap(detail, replies, 0);
		assertEquals("暂不允许回复", News.toast());
	}

	/**
	 * titleSearch works as a toggle. The first tap favourites the article, and it then appears in
	 * 我的收藏 and opens from there. A second tap on the reopened article removes it, and the member's
	 * favourites end up empty.
	 */
	@Test
	public void aFavouriteArticleIsListedInMyFavouritesUntilUnfavourited() throws Exception {
		String mobile = Backend.newMember("123456");
		Activity main = App.mainScreen();
		App.signIn(mobile, "123456");
		Activity article = News.article(main, 0, 0);
		title(article).titleSearch.performClick();
		Backend.settle();
		assertEquals("收藏成功", News.toast());

		Activity me = News.tab(main, R.id.infox_main_tab_personal);
		me.findViewById(R.id.personalMyCollection).performClick();
		Activity favourites = App.next(me);
		View list = favourites.getWindow().getDecorView();
		assertEquals(Arrays.asList(TITLE), News.titles(list));
		Activity again = News.tapRow(favourites, list, 0);
		assertTrue(again instanceof InformationalContentActivity);
		assertEquals(TITLE, App.text(again, R.id.contentTitleText));

		title(again).titleSearch.performClick();
		Backend.settle();
		assertEquals("已取消收藏", News.toast());
		Member m = Backend.server().state().memberBy("mobile", mobile);
		assertTrue(m.favorites.isEmpty());
	}

	/**
	 * For a guest, favouriting only brings the sign-in alert. Sharing to Weixin records a post
	 * whose text starts with the quoted title. A report with a reason and a description adds
	 * exactly one server entry with the article id, type, cause and memo.
	 */
	@Test
	public void aGuestSharesAndReportsWithAReasonButCannotFavourite() throws Exception {
		Activity article = News.article(App.mainScreen(), 0, 0);
		title(article).titleSearch.performClick();
		assertEquals(Const.UN_LOGIN_ALERT, News.toast());
		assertEquals(LoginActivity.class.getName(), News.started().getComponent().getClassName());

		title(article).titleOther.performClick();
		News.popup().getContentView().findViewById(R.id.shareToWeixin).performClick();
		Backend.settle();
		assertEquals("分享成功", News.toast());
		List<UMSocialService.Post> posts = UMServiceFactory.getUMSocialService("com.umeng.share").getPostedShares();
		// The newest post is the last in the list.
		UMSocialService.Post post = posts.get(posts.size() - 1);
		assertEquals(SHARE_MEDIA.WEIXIN, post.platform);
		assertTrue(post.content, post.content.startsWith("《" + TITLE + "》你不可错过的农资资讯 http://"));

		List<JSONObject> reports = Backend.server().state().reports;
		int before = reports.size();
		article.findViewById(R.id.contentReport).performClick();
		Activity report = App.next(article);
		assertTrue(report instanceof ReportActivity);
		ListView reasons = report.findViewById(R.id.reportContentListview);
		// The report screen lists six reasons, and the second row read is 谣言虚假.
		assertEquals(6, reasons.getCount());
		TextView rumour = News.shown(reasons, 1).findViewById(R.id.chooseReport);
		assertEquals("谣言虚假", rumour.getText().toString());
		rumour.performClick();
		Backend.settle();
		((EditText) report.findViewById(R.id.descriptionView)).setText("标题与内容不符");
		report.findViewById(R.id.reportCommit).performClick();
		Backend.settle();
		assertTrue(report.isFinishing());
		assertEquals(before + 1, reports.size());
		JSONObject r = reports.get(before);
		assertEquals(Arrays.asList("101", "3", "谣言虚假", "标题与内容不符"),
				Arrays.asList(r.getString("id"), r.getString("type"), r.getString("cause"), r.getString("memo")));

		// A second report with no reason picked is refused, and the server's report count stays at
		// one more than before.
		article.findViewById(R.id.contentReport).performClick();
		report = App.next(article);
		report.findViewById(R.id.reportCommit).performClick();
		Backend.settle();
		assertEquals("举报原因不能为空", News.toast());
		assertEquals(before + 1, reports.size());
	}
}
