/*
 * Shows one comment with its replies and lets the user post a reply to the comment or to one of
 * its replies. initView fills the header from intent extras, builds the reply popup, and then has
 * initData load replies from "comment/replys" into the list. The write button and each reply row
 * set the shared fields type, replyId and the input hint before they open the popup. The popup's
 * send button posts those fields with the typed text to "comment/reply", and on success it closes
 * the popup and reloads the first page. The popup must be built before any handler touches
 * writeComment or mPopupWindow.
 */
package com.priderel.app.infox.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.ReplyCommentAdapter;
import com.priderel.app.infox.myview.ActivityTitle;

import org.json.JSONArray;
import org.json.JSONException;

public class CommentDetailsActivity extends BaseActivity {
	private ActivityTitle title;
	private ImageView userImg;
	private TextView name;
	private TextView commentContent;
	private TextView commentData;
	private TextView commentThump;
	private TextView commentReply;
	private ListView replyList;
	private String commentId;
	private String userName;
	private String uesrImg;
	private String content;
	private long time;
	private int praises, reply;
	private PopupWindow mPopupWindow;
	/**
	 * Is "1" when replyId holds the comment's own id and "2" when it holds a tapped reply's id. It
	 * is read only when a reply is sent.
	 */
	private String type="1";
	private EditText writeComment;
	/**
	 * Target id sent with each reply. It starts as commentId and is reset by the write button.
	 */
	private String replyId;
	private String replyName="";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView, because initView looks up every view by id.
		setContentView(R.layout.infox_activity_comment_detail);
		initView();
	}

	private void initView() {
		title = (ActivityTitle) findViewById(R.id.commentDetailsTitle);
		title.setTitle("详情");
		title.setViewVersible(title.titleBack);
		title.setViewGone(title.titleMsg, title.titleRefresh);
		userImg = (ImageView) findViewById(R.id.commentUserImg);
		name = (TextView) findViewById(R.id.commentUserName);
		commentContent = (TextView) findViewById(R.id.commentContent);
		commentData = (TextView) findViewById(R.id.commentDate);
		commentThump = (TextView) findViewById(R.id.thumpUp);
		commentReply = (TextView) findViewById(R.id.commentReply);
		replyList = (ListView) findViewById(R.id.replyList);

		commentId = getIntent().getStringExtra("id");
		userName = getIntent().getStringExtra("commentName");
		uesrImg = getIntent().getStringExtra("commentImg");
		content = getIntent().getStringExtra("commentContent");
		// A missing extra falls back to 0, so the header shows 0 counts and formats time 0.
		time = getIntent().getLongExtra("commentTime", 0);
		praises = getIntent().getIntExtra("praises", 0);
		reply = getIntent().getIntExtra("commentsReply", 0);
		name.setText(userName);
		commentContent.setText(content);
		commentData.setText(AppKit.timeToBeforeStr(time));
		commentReply.setText(reply + "");
		commentThump.setText(praises + "");
		getResources().getDrawable(R.drawable.infox_person_no_icon);
		AppKit.SetNormalImg(uesrImg, userImg);

		// Built before the listeners below, because they set the hint on writeComment and show
		// mPopupWindow.
		initCommentPupoVindow();
		replyId=commentId;
		findViewById(R.id.writReply).setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				type="1";
				replyId=commentId;
				writeComment.setHint("写评论...");
				isReply();
			}

			// When login is required, the popup opens only if user.id is non-empty and
			// ac.comment_can_reply is true. Otherwise it opens directly. A JSONException, such as
			// a missing config key, is only printed and no popup opens.
			private void isReply() {
				// 判断是否可以回复
				try {
					if (SharedPreferencesKit.getJsonObject(CommentDetailsActivity.this, "categoryConfig").getBoolean("ac.comment_need_login")) {//评论需要登录
						if (!TextUtils.isEmpty(SharedPreferencesKit.getString(CommentDetailsActivity.this, "user.id"))) {//已登录
							if (SharedPreferencesKit.getJsonObject(CommentDetailsActivity.this, "categoryConfig").getBoolean("ac.comment_can_reply")) {//可以回复评论
								showPupop();
							} else {
								ToastKit.showShort(CommentDetailsActivity.this, "暂不允许回复");
							}
						} else {
							ToastKit.showShort(CommentDetailsActivity.this, Const.UN_LOGIN_ALERT);
						}
					} else {
						showPupop();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		initData(1,0);
	}

	/**
	 * Loads one page of replies for commentId, then replaces the list adapter and the row click
	 * handler.
	 */
	private void initData(int startPage, long lastTime) {
		ApiParam param = ApiParam.create();
		param.addParam("id", commentId).addParam("page", startPage);
		// A lastTime of 0 means the first page, so no time filter is sent. Every call shown here
		// passes (1, 0).
		if (lastTime != 0) {
			param.addParam("time", lastTime);
		}
		Api.get("comment/replys", param, new ApiCallback(this) {

			public void handleSuccess(ApiResult result) {
				// Kept final so the row listener can read it. A clicked position indexes straight
				// into this array, so rows must line up one-to-one with its entries.
				final JSONArray array = result.getDatas();
				// The count becomes the number of entries on this page, not the intent's total.
				commentReply.setText(result.getDatas().length() + "");
				replyList.setAdapter(new ReplyCommentAdapter(CommentDetailsActivity.this, result.getDatas()));
				replyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
												
						try {
							// Same gate as the write button, except the last check reads
							// ac.reply_can_reply instead of ac.comment_can_reply.
							if (SharedPreferencesKit.getJsonObject(CommentDetailsActivity.this, "categoryConfig").getBoolean("ac.comment_need_login")) {
								//评论需要登录
								if (!TextUtils.isEmpty(SharedPreferencesKit.getString(CommentDetailsActivity.this, "user.id"))) {
									// 已登录
									if (SharedPreferencesKit.getJsonObject(CommentDetailsActivity.this, "categoryConfig").getBoolean("ac.reply_can_reply")) {
										// 可以回复评论
										type="2";
										// A JSONException here, for example a row without "id" or
										// "name", leaves the popup closed. Fields set before the
										// throw keep their new values.
										replyId=array.getJSONObject(position).getString("id");
										replyName=array.getJSONObject(position).getString("name");
										writeComment.setHint("回复："+replyName+":");
										showPupop();
									} else {
										
										ToastKit.showShort(CommentDetailsActivity.this, "暂不允许回复");
									}

								} else {
									// 未登录

									ToastKit.showShort(CommentDetailsActivity.this, Const.UN_LOGIN_ALERT);
								}

							} else {
								// No login needed, so the reply target is set and the popup opens
								// without further checks.
								type="2";
								replyId=array.getJSONObject(position).getString("id");
								replyName=array.getJSONObject(position).getString("name");
								writeComment.setHint("回复："+replyName+":");
								showPupop();
							}
						} catch (JSONException e) {
							e.printStackTrace();

						}
					}
				});

			}

			@Override
			public void handleFailure(Exception e, String msg) {

			}
		}, this);

	}

	private void initCommentPupoVindow() {
		// Inflated with a null root, so the popup sets its own size below.
		View popupView = LayoutInflater.from(this).inflate(R.layout.infox_activity_commentdetail_write_popup, null);
		writeComment=(EditText) popupView.findViewById(R.id.writeReply);
		mPopupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable()); // 设置背景，结合setFocusable使用
		mPopupWindow.setOutsideTouchable(true);// 设置可外触
		mPopupWindow.setFocusable(true); // 设置可获取焦点
		mPopupWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
		mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		popupView.findViewById(R.id.reply).setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Text is trimmed, so input of only whitespace is rejected.
				if(TextUtils.isEmpty(writeComment.getText().toString().trim())){
					ToastKit.showShort(CommentDetailsActivity.this, "回复内容不能为空！");
				}else{
					commitReply(writeComment.getText().toString().trim());
				}
				// Cleared whether or not a post was started, and before its result arrives.
				writeComment.setText("");
			}

			// Reads type and replyId when the user presses send, so the target is whichever was
			// set last.
			private void commitReply(String replyContent) {
				ApiParam param=ApiParam.create();
				param.addParam("id", replyId);
				param.addParam("type", type);
				param.addParam("content", replyContent);
				Api.post("comment/reply", param, new ApiCallback(CommentDetailsActivity.this) {
					
					@Override
					public void handleSuccess(ApiResult result) {
						// Closes the popup, hides the keyboard, then reloads page 1 so the new
						// reply appears.
						mPopupWindow.dismiss();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						initData(1, 0);
					}
					
					@Override
					public void handleFailure(Exception e, String msg) {
						
					}
				}, CommentDetailsActivity.this);
			}
		});
	}

	// 显示或隐藏回复弹窗
	private void showPupop() {
		// Acts as a toggle, so a call while the popup is visible closes it.
		if (mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		} else {
			// Anchored to the commentDetail view and pinned to the bottom centre of the window.
			mPopupWindow.showAtLocation((View) findViewById(R.id.commentDetail), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}
}
