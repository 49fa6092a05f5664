/*
 * Shows one article. A header with the title, the source and age, the comment count, a report link
 * and the HTML body in a WebView sits above a comment ListView whose rows come from paged
 * comment/list requests. The article document is fetched first, and comment page 1 is requested
 * only after it arrives. The array field mirrors the adapter's rows so that a tapped row's index
 * can be looked up to open CommentDetailsActivity. The page, time, loading and noMore fields drive
 * the scroll-triggered paging. Share and favourite buttons appear once the article is shown.
 * Favouriting, and commenting when the channel's rules ask for it, send the user to login if no
 * user id is stored.
 */
package com.priderel.app.infox.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.common.kit.WebInvoker;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.CommentAdapter;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.tools.InitShare;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资讯详情
 * <p>
 * Extra "newsId". The article is the data document news/&lt;id&gt;.json: id, title, source, time, image,
 * type ("1" video, "2" audio, "3" text), author, content (HTML), comments (count), fav (the caller's
 * favourite), categoryConfig (the comment rules of its channel, kept in prefs "categoryConfig" for
 * CommentDetailsActivity). Comments: comment/list (id, page, time), comment/add (id, content).
 */
public class InformationalContentActivity extends BaseActivity implements View.OnClickListener {
	/** Name of the WebInvoker object the article's image taps call (window.infox.showImage(src)). */
	static final String JS_NAME = "infox";

	private ActivityTitle title;
	private WebView webView;
	private TextView titleText;
	private TextView sourceText;
	private TextView commentCount;
	private ListView commentList;
	private EditText writeComment;
	private CommentAdapter adapter;
	/**
	 * Created anew by each share tap before it is shown.
	 */
	private PopupWindow mPopupWindow;
	private InitShare share;

	private String newsId;
	/** The article's type, sent with favourite and report */
	private String type = "3";
	/**
	 * Whether the current user has favourited the article; it picks both the favourite action sent
	 * and the icon shown.
	 */
	private boolean fav;
	/**
	 * Comment count shown in the header; raised locally by one after each comment is posted.
	 */
	private int comments;
	/** The rows shown, in the adapter's order */
	private JSONArray array = new JSONArray();
	/**
	 * 1-based number of the comment page last requested. The scroll listener moves it forward, and
	 * it is moved back when a later page fails or comes back empty.
	 */
	private int page = 1;
	/** Envelope time of comment page 1, the anchor of the later pages */
	private long time = 0;
	/**
	 * True while a comment/list request is in flight, so scrolling cannot start a second one.
	 */
	private boolean loading;
	/**
	 * Set when a later page comes back empty, and stops further paging until page 1 is loaded
	 * again.
	 */
	private boolean noMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_content);
		newsId = getIntent().getStringExtra("newsId");

		title = (ActivityTitle) findViewById(R.id.informationalContentTitle);
		title.setTitle("资讯详情");
		title.setViewVersible(title.titleBack);
		title.setViewGone(title.titleMsg, title.titleSetting, title.titleRefresh, title.rightLayout);
		share = new InitShare(this);

		// Inflated without a parent; ListView.addHeaderView supplies its layout parameters.
		View header = LayoutInflater.from(this).inflate(R.layout.infox_activity_content_header, null);
		titleText = (TextView) header.findViewById(R.id.contentTitleText);
		sourceText = (TextView) header.findViewById(R.id.contentSourceText);
		commentCount = (TextView) header.findViewById(R.id.contentCommentCount);
		webView = (WebView) header.findViewById(R.id.contentWebView);
		header.findViewById(R.id.contentReport).setOnClickListener(this);
		initWebView();

		commentList = (ListView) findViewById(R.id.contentCommentList);
		// Added as a non-selectable header before setAdapter. ListView positions then count the
		// header, so the click handler subtracts getHeaderViewsCount() to get the comment's index
		// in array.
		commentList.addHeaderView(header, null, false);
		adapter = new CommentAdapter(this);
		commentList.setAdapter(adapter);
		commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openComment(position - commentList.getHeaderViewsCount());
			}
		});
		commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Reaching the last comment asks for the next page.
				if (!loading && !noMore && array.length() > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
					// totalItemCount includes the header row, so with 20 comments it is 21, and
					// the page advances once the last item is on screen. The array.length() > 0
					// test keeps an empty or not-yet-loaded first page from triggering it.
					page++;
					loadComments();
				}
			}
		});

		writeComment = (EditText) findViewById(R.id.contentWriteComment);
		findViewById(R.id.contentSendComment).setOnClickListener(this);
		// Comments are not requested here; loadNews asks for them once the article has arrived.
		loadNews();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void initWebView() {
		WebSettings settings = webView.getSettings();
		// JavaScript must be on for the image-tap script added in showNews and for the interface
		// registered below.
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("utf-8");
		// 字体大小：TextSizeActivity stores min / mid / max / max_big
		String textSize = SharedPreferencesKit.getString(this, Const.SP_TEXTSIZE);
		// Any stored value other than min, max and max_big, including an unset one, gives 100%.
		if ("min".equalsIgnoreCase(textSize)) {
			settings.setTextZoom(85);
		} else if ("max".equalsIgnoreCase(textSize)) {
			settings.setTextZoom(120);
		} else if ("max_big".equalsIgnoreCase(textSize)) {
			settings.setTextZoom(140);
		} else {
			settings.setTextZoom(100);
		}
		// Exposes WebInvoker to page script under JS_NAME; the script that showNews appends to the
		// body calls its showImage.
		webView.addJavascriptInterface(new WebInvoker(this), JS_NAME);
	}

	private void loadNews() {
		// ApiResult exposes a top-level JSON object as getData() with code 100, so a plain article
		// document passes the check below.
		Api.data("news/" + newsId + ".json", new ApiCallback(this) {

			@Override
			public void handleSuccess(ApiResult result) {
				JSONObject news = result.getData();
				// A non-100 code, or an array body that leaves getData() null, shows a toast and
				// leaves the comment list unloaded.
				if (result.getCode() != 100 || news == null) {
					ToastKit.showShort(InformationalContentActivity.this, "资讯不存在");
					return;
				}
				showNews(news);
				// Comment page 1 is requested only after the article is shown.
				loadComments();
			}

			@Override
			public void handleFailure(Exception e, String msg) {
				ToastKit.showShort(InformationalContentActivity.this, msg);
			}
		}, this);
	}

	private void showNews(JSONObject news) {
		// Defaults to "3" when absent; it is sent later with favourite and report.
		type = news.optString("type", "3");
		fav = news.optBoolean("fav");
		comments = news.optInt("comments");
		titleText.setText(news.optString("title"));
		long t = news.optLong("time");
		String source = news.optString("source");
		// Source and relative time are joined by two spaces; with no source, only the time is
		// shown.
		sourceText.setText(TextUtils.isEmpty(source) ? AppKit.timeToBeforeStr(t) : source + "  " + AppKit.timeToBeforeStr(t));
		showCommentCount();
		// The comment rules of the article's channel, read by CommentDetailsActivity.
		if (news.optJSONObject("categoryConfig") != null) {
			// Overwrites the stored config for each article that carries one. An article without
			// it leaves the previous article's rules in place.
			SharedPreferencesKit.putJsonObject(this, Const.CategoryConfig, news.optJSONObject("categoryConfig"));
		}

		// Every picture of the article opens the big image viewer when tapped.
		String html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
				+ "<style>img{max-width:100%;height:auto;}</style></head><body>" + news.optString("content")
				+ "<script>(function(){var imgs=document.getElementsByTagName('img');for(var i=0;i<imgs.length;i++){"
				+ "imgs[i].onclick=function(){window." + JS_NAME + ".showImage(this.src);};}})();</script></body></html>";
		// A null base URL loads the composed page as data; the viewport meta and the max-width
		// rule keep pictures within the screen width.
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

		// Share and favourite buttons are shown only here, so they are not offered before an
		// article has loaded.
		title.setViewVersible(title.rightLayout);
		title.setOtherImg(R.drawable.infox_title_share);
		title.titleOther.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initSharePupoVindow();
				showPupop();
			}
		});
		showFav();
		// The title's search slot is used here as the favourite button.
		title.titleSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				favorite();
			}
		});
	}

	private void showFav() {
		title.setSecondImg(fav ? R.drawable.infox_content_collection_perss : R.drawable.infox_person_get);
	}

	private void showCommentCount() {
		commentCount.setText("评论 (" + comments + ")");
	}

	/** 收藏 / 取消收藏 (action 1 / 2) */
	private void favorite() {
		if (!checkLogin()) {
			return;
		}
		// Action 2 removes and 1 adds, chosen from the current fav state; the state flips only
		// after a code-100 answer.
		Api.post("me/favorite", ApiParam.create().addParam("id", newsId).addParam("type", type).addParam("action", fav ? 2 : 1), new ApiCallback(this, true) {

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 100) {
					fav = !fav;
					showFav();
					ToastKit.showShort(mContext, fav ? "收藏成功" : "已取消收藏");
				} else {
					// Shows the server's msg when present, otherwise a generic failure text.
					ToastKit.showShort(mContext, TextUtils.isEmpty(result.getMsg()) ? "收藏失败" : result.getMsg());
				}
			}

			@Override
			public void handleFailure(Exception e, String msg) {
				ToastKit.showShort(mContext, "收藏失败");
			}
		}, this);
	}

	private boolean checkLogin() {
		// A missing user id reads as empty. The user is then told, sent to LoginActivity, and the
		// calling action stops.
		if (TextUtils.isEmpty(SharedPreferencesKit.getString(this, Const.SP_KEY_USER_ID))) {
			ToastKit.showShort(this, Const.UN_LOGIN_ALERT);
			startActivity(new Intent(this, LoginActivity.class));
			return false;
		}
		return true;
	}

	/**
	 * Loads comment page `page`: page 1 replaces the rows, later pages are appended; an empty later page
	 * ends the paging.
	 */
	private void loadComments() {
		ApiParam param = ApiParam.create().addParam("id", newsId).addParam("page", page);
		// Only later pages send page 1's envelope time, and a zero time is left out.
		if (page > 1 && time > 0) {
			param.addParam("time", time);
		}
		// Set before the request and cleared in both callbacks, so paging stays blocked for
		// exactly the request's duration.
		loading = true;
		Api.get("comment/list", param, new ApiCallback(this, true) {

			@Override
			public void handleSuccess(ApiResult result) {
				loading = false;
				if (result.getCode() != 100 || result.getDatas() == null) {
					// A failed later page steps page back, so the next scroll asks for the same
					// page number again; page 1 stays 1.
					if (page > 1) {
						page--;
					}
					return;
				}
				// Page 1 resets the anchor time, clears noMore, and replaces both the adapter's
				// rows and array.
				if (page == 1) {
					time = result.getTime();
					noMore = false;
					array = result.getDatas();
					adapter.setData(array);
				} else if (result.getDatas().length() == 0) {
					// For example, if page 3 comes back empty, page returns to 2 and noMore blocks
					// the scroll listener until a new comment reloads page 1.
					page--;
					noMore = true;
				} else {
					// The adapter and array are extended with the same rows so that row indices
					// keep matching openComment's lookup.
					adapter.appendData(result.getDatas());
					try {
						array = AppKit.joinJSONArray(array, result.getDatas());
					} catch (JSONException e) {
					}
				}
			}

			@Override
			public void handleFailure(Exception e, String msg) {
				loading = false;
				if (page > 1) {
					page--;
				}
			}
		}, this);
	}

	private void openComment(int index) {
		try {
			// The index is already header-adjusted. A row missing any of the keys read below opens
			// nothing.
			JSONObject row = array.getJSONObject(index);
			Intent intent = new Intent(this, CommentDetailsActivity.class);
			intent.putExtra("id", row.getString("id"));
			intent.putExtra("commentName", row.getString("name"));
			intent.putExtra("commentImg", row.getString("image"));
			intent.putExtra("commentContent", row.getString("content"));
			intent.putExtra("commentTime", row.getLong("time"));
			intent.putExtra("praises", row.getInt("praises"));
			intent.putExtra("commentsReply", row.getInt("comments"));
			startActivity(intent);
		} catch (JSONException e) {
		}
	}

	/** 发表评论 */
	private void sendComment() {
		// Trimmed, so whitespace-only input counts as empty.
		final String content = writeComment.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			ToastKit.showShort(this, "评论内容不能为空！");
			return;
		}
		JSONObject config = SharedPreferencesKit.getJsonObject(this, Const.CategoryConfig);
		// Login is required unless the stored channel config sets ac.comment_need_login to false;
		// an absent key counts as true.
		if ((config == null || config.optBoolean("ac.comment_need_login", true)) && !checkLogin()) {
			return;
		}
		Api.post("comment/add", ApiParam.create().addParam("id", newsId).addParam("content", content), new ApiCallback(this) {

			@Override
			public void handleSuccess(ApiResult result) {
				if (result.getCode() == 100) {
					writeComment.setText("");
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(writeComment.getWindowToken(), 0);
					ToastKit.showShort(mContext, "评论成功");
					// The local count is raised by one rather than re-read; then page 1 is
					// reloaded, which replaces the rows and resets the paging.
					comments++;
					showCommentCount();
					page = 1;
					loadComments();
				} else {
					ToastKit.showShort(mContext, TextUtils.isEmpty(result.getMsg()) ? "评论失败" : result.getMsg());
				}
			}

			@Override
			public void handleFailure(Exception e, String msg) {
				ToastKit.showShort(mContext, "评论失败");
			}
		}, this);
	}

	// 创建分享的PopupWindow
	private void initSharePupoVindow() {
		View popupView = LayoutInflater.from(this).inflate(R.layout.infox_activity_content_share_popu, null);
		mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable is set so that setOutsideTouchable(true) takes effect and a touch
		// outside dismisses the window.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		// Every button routes to this activity's onClick.
		popupView.findViewById(R.id.shareToWeixin).setOnClickListener(this);
		popupView.findViewById(R.id.shareToFriendCircle).setOnClickListener(this);
		popupView.findViewById(R.id.shareToMessage).setOnClickListener(this);
		popupView.findViewById(R.id.shareToQQ).setOnClickListener(this);
		popupView.findViewById(R.id.shareToWeb).setOnClickListener(this);
		popupView.findViewById(R.id.shareEmail).setOnClickListener(this);
		popupView.findViewById(R.id.transpond).setOnClickListener(this);
		popupView.findViewById(R.id.shareCopyLink).setOnClickListener(this);
		popupView.findViewById(R.id.cancle).setOnClickListener(this);
	}

	// 显示PupoWindow
	private void showPupop() {
		// Works as a toggle: a showing window is dismissed, otherwise the window opens at the
		// bottom of the id_parent view.
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		} else {
			mPopupWindow.showAtLocation((View) findViewById(R.id.id_parent), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}

	@Override
	public void onClick(View view) {
		// Send and report are handled first and return; every other id falls through to the share
		// handling below.
		switch (view.getId()) {
		case R.id.contentSendComment:
			sendComment();
			return;
		case R.id.contentReport:
			Intent intent = new Intent(this, ReportActivity.class);
			intent.putExtra("newsId", newsId);
			// The report screen receives the article type under the key newType.
			intent.putExtra("newType", type);
			startActivity(intent);
			return;
		default:
			break;
		}
		// The share window's buttons: the article title and the app download link.
		String shareContent = "《" + titleText.getText().toString() + "》你不可错过的农资资讯";
		String url = "http://app-download.example/app";
		try {
			// The configured download address with the user's invite code and mid appended. Any
			// failure, such as a missing downAppUrl, keeps the default link set just above.
			url = SharedPreferencesKit.getJsonObject(this, Const.SP_KEY_CONFIG_JSON).getString("downAppUrl") + "?code="
					+ SharedPreferencesKit.getString(this, Const.USER_InvitedCode) + "&mid=" + SharedPreferencesKit.getString(this, Const.SP_KEY_USER_MID);
		} catch (Exception e) {
		}
		switch (view.getId()) {
		case R.id.cancle:
			mPopupWindow.dismiss();
			break;
		case R.id.shareToWeb:
			// Each share target is first given the same text and link, and then sharing is started
			// for that target.
			share.setMyShareContent(shareContent, url);
			share.isShareSuccess(SHARE_MEDIA.SINA);
			break;
		case R.id.shareToMessage:
			share.setMyShareContent(shareContent, url);
			share.isShareSuccess(SHARE_MEDIA.SMS);
			break;
		case R.id.shareEmail:
			share.setMyShareContent(shareContent, url);
			share.isShareSuccess(SHARE_MEDIA.EMAIL);
			break;
		case R.id.shareToWeixin:
			share.setMyShareContent(shareContent, url);
			share.isShareSuccess(SHARE_MEDIA.WEIXIN);
			break;
		case R.id.shareToFriendCircle:
			share.setMyShareContent(shareContent, url);
			share.isShareSuccess(SHARE_MEDIA.WEIXIN_CIRCLE);
			break;
		case R.id.shareToQQ:
			share.setMyShareContent(shareContent, url);
			share.isShareSuccess(SHARE_MEDIA.QQ);
			break;
		case R.id.transpond:
			// Forwarding only shows a notice.
			ToastKit.showShort(getApplicationContext(), Const.UN_FINISH_ALERT);
			break;
		case R.id.shareCopyLink:
			ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// The copied text is the same link used for sharing.
			clip.setPrimaryClip(ClipData.newPlainText("App下载链接", url));
			ToastKit.showShort(this, "链接已复制");
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// The header WebView is destroyed before the activity itself finishes tearing down.
		webView.destroy();
		super.onDestroy();
	}
}
