/*
 * Shows one question's detail screen for the id passed in the launching intent's "id" extra. It
 * loads the question from "qa/issueDetail" and the answer list from "qa/answers". onCreate binds
 * the views and starts the detail request. The detail callback fills the fields and calls init()
 * to draw them and wire the buttons. getdata() rebuilds the answer adapter on every onResume. The
 * fields filled from the detail response (uid, rid, name, fav, isAnswer, voice) are read later by
 * the click handlers, which also set Const.IM_EXTRA just before starting each private chat. A
 * background thread downloads the voice clip to a path that the play button reads.
 */
package com.priderel.app.infox.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.ImageListviewAdapter;
import com.priderel.app.infox.adapter.QuestionContentListViewAdapter;
import com.priderel.app.infox.myview.AKListView;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.myview.HorizontialListView;
import com.priderel.app.infox.tools.InitShare;
import com.umeng.socialize.bean.SHARE_MEDIA;

import io.rong.imkit.RongIM;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class QuestionContentActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = "QuestionContentActivity";
	private ActivityTitle title;
	private TextView nametTextView, addresTextView, timeTextView, tagTextView,
			contentTextView, stateTextView, answerTextView,weatherTextView,measureTextView,goldTextView,plantnameTextView;
	private ImageView iconimage,voiceimage;
	private HorizontialListView imagesListView;
	/**
	 * Answers from the last "qa/answers" response; the item click handler indexes it by list
	 * position, so it must stay in step with the adapter bound to answerList.
	 */
	private JSONArray jsonArray;
	JSONArray images;
	private ArrayList<String> imagelist;
	private ImageListviewAdapter imageListviewAdapter;
	private String qid = "";
	private Button myAnswer;
	private String area;
	private long time;
	private String content;
	private String state;
	private String rid;
	private String tag;
	/**
	 * Asker display name; init() cuts it to four characters plus "..." once it has been shown, and
	 * the shortened form is what the chat titles and the answer adapter receive.
	 */
	private String name = "";
	private String image,voice,weather,measure,gold,uid,plantname;
	/**
	 * fav mirrors the server's favourite flag and picks the favourite action (add or remove);
	 * isAnswer comes from "meAnswer" and picks the chat tag and the button text.
	 */
	private Boolean fav = false,isAnswer=false;
	private InitShare share;
	private int answers;
	private SHARE_MEDIA shareTo;
	private PopupWindow mPopupWindow;
	AKListView answerList;

	QuestionContentListViewAdapter questionAdapter; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_questioncomtent);

		this.title = (ActivityTitle) findViewById(R.id.questionContentTitle);
		this.title.setViewVersible(title.rightLayout, title.titleBack);
		this.title.setViewGone(title.titleMsg, title.titleSetting, title.titleRefresh);

		imagelist = new ArrayList<String>();
		// qid comes only from the "id" extra and keys every request, share and chat tag on this
		// screen.
		qid = getIntent().getStringExtra("id");
		// The request starts before the views below are found; init() uses those view fields, so
		// this relies on the callback being delivered after onCreate returns.
		getquestiondata();
		jsonArray = new JSONArray();
		answerList = (AKListView) findViewById(R.id.answerList);
		iconimage = (ImageView) findViewById(R.id.questionContentUserImg);
		nametTextView = (TextView) findViewById(R.id.questionContentUserName);
		addresTextView = (TextView) findViewById(R.id.questionContentUserAddress);
		timeTextView = (TextView) findViewById(R.id.questionContentDate);
		tagTextView = (TextView) findViewById(R.id.questionContentAttribute);
		contentTextView = (TextView) findViewById(R.id.questionContentQuestion);
		stateTextView = (TextView) findViewById(R.id.questionSolve);
		answerTextView = (TextView) findViewById(R.id.questionAnswerCount);
		imagesListView = (HorizontialListView) findViewById(R.id.questionContentImglist);
		myAnswer = (Button) findViewById(R.id.myAnswer);
		voiceimage=(ImageView)findViewById(R.id.id_voice);
		plantnameTextView=(TextView)findViewById(R.id.id_plantname);
		weatherTextView=(TextView)findViewById(R.id.id_weather);
		measureTextView=(TextView)findViewById(R.id.id_measure);
		goldTextView=(TextView)findViewById(R.id.id_gold);
		share = new InitShare(this);
		
		
		// uid is only set once the detail response arrives, so a tap before then passes a null
		// "userId".
		iconimage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(QuestionContentActivity.this, UserDetailActivity.class);
				intent.putExtra("userId", uid);
				startActivity(intent);
				
			}
		});

		this.answerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			Intent intent = null;

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// No stored "user.id" means not logged in, so the tap goes to the login screen
				// instead of a chat or detail view.
				if (TextUtils.isEmpty( SharedPreferencesKit.getString(
						QuestionContentActivity.this, "user.id"))) {
					intent = new Intent(QuestionContentActivity.this,
							LoginActivity.class);
					ToastKit.showShort(QuestionContentActivity.this, Const.UN_LOGIN_ALERT);
					startActivity(intent);
				} else {

					// The viewer is the asker: the chat goes to the answer's "rid", tagged
					// "chat_issue_ask:<qid>:<answer mid>:<own mid>"; return skips the detail
					// screen.
					if (SharedPreferencesKit.getString(QuestionContentActivity.this,
							"user.id", "").equalsIgnoreCase(uid)) {// 是否是提问问题的人
						try {
							Const.IM_EXTRA="chat_issue_ask:"+qid+":"+QuestionContentActivity.this.jsonArray.getJSONObject(position).getJSONObject("answer").getString("mid")+":"+SharedPreferencesKit.getString(QuestionContentActivity.this, "user.mid");
							RongIM.getInstance().startPrivateChat(
									QuestionContentActivity.this,
									QuestionContentActivity.this.jsonArray
											.getJSONObject(position)
											.getJSONObject("answer").getString(
													"rid"),
									"[" + name + "]的提问");
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else {
						try {
							// The viewer wrote this answer: the chat goes to the question's rid
							// with a reply tag that carries the viewer's own mid twice.
							if (SharedPreferencesKit.getString(
									QuestionContentActivity.this, "user.id", "")
									.equalsIgnoreCase(jsonArray
											.getJSONObject(position)
											.getJSONObject("answer").getString(
													"uid"))) {
								
								Const.IM_EXTRA="chat_issue_reply:"+qid+":"+SharedPreferencesKit.getString(getApplicationContext(), "user.mid")+":"+SharedPreferencesKit.getString(getApplicationContext(), "user.mid");
								RongIM.getInstance().startPrivateChat(
										QuestionContentActivity.this, rid,
										"[" + name + "]的提问");
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// Reached by any other viewer, and also when a JSONException above skipped the
					// return, so a bad answer object still opens AnswerDetailActivity.
					intent = new Intent(QuestionContentActivity.this,
							AnswerDetailActivity.class);
					intent.putExtra("qid", qid);
					try {
						intent.putExtra(
								"tmid",
								jsonArray.getJSONObject(position)
										.getJSONObject("answer")
										.getString("mid"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					startActivity(intent);
				}

			}
		});

	}

	/**
	 * 获得问题详情数据
	 */
	private void getquestiondata() {
		// Fields are copied only when the result code is 100; every read throws JSONException if
		// its key is missing, which skips init() and the answer refresh and only logs.
		Api.post("qa/issueDetail", ApiParam.create().addParam("id", qid),
				new ApiCallback(this) {

					@Override
					public void handleSuccess(ApiResult result) {
						try {
							if (result.getCode() == 100) {
								image = result.getData().getString("image");
								name = result.getData().getString("mname");
								area = result.getData().getString("area");
								time = result.getData().getLong("time");
								content = result.getData()
										.getString("content");
								state = result.getData().getString("state");
								rid = result.getData().getString("rid");
								tag = result.getData().getString("tag");
								answers = result.getData().getInt("answers");
								fav = result.getData().getBoolean("fav");
								voice=result.getData().getString("voice");
								images=result.getData().getJSONArray("images");
								uid=result.getData().getString("uid");
								plantname=result.getData().getString("name");
								gold=result.getData().getString("gold");
								weather=result.getData().getString("weather");
								measure=result.getData().getString("measure");
								isAnswer=result.getData().getBoolean("meAnswer");
								for(int i=0;i<images.length();i++){
									// Each entry of "images" is cast to String, so a non-string
									// element throws ClassCastException rather than JSONException.
									imagelist.add((String) images.get(i));
								}
							}
							// init() runs for any result code, so a non-100 response draws
							// whatever values the fields already hold.
							init();
							// The answers may have come first and been bound without the asker's uid.
							if (questionAdapter != null) {
								getdata();
							}
						} catch (JSONException e) {
							Log.e("Api", e.getMessage(), e);
						}

					}

					@Override
					public void handleFailure(Exception e, String msg) {
						ToastKit.show(QuestionContentActivity.this, "加载失败",
								Toast.LENGTH_SHORT);
					}

				}, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume, so the answer list is reloaded after returning from a chat or an
		// answer detail.
		getdata();
	}

	/**
	 * 获得回答数据
	 */
	private void getdata() {
		// Every call replaces jsonArray and builds a new adapter with the current uid, name and
		// rid; a failed call is ignored and leaves the previous list bound.
		if (qid != null) {
			Api.post("qa/answers", ApiParam.create().addParam("id", qid),
					new ApiCallback(this, true) {

						@Override
						public void handleSuccess(ApiResult result) {

							jsonArray = result.getDatas();
							questionAdapter = new QuestionContentListViewAdapter(
									QuestionContentActivity.this, jsonArray,
									qid, uid, name, rid);
							answerList.setAdapter(questionAdapter);

						}

						@Override
						public void handleFailure(Exception e, String msg) {

						}

					}, this);
		}

	}

	/**
	 * 初始化控件
	 */
	private void init() {
		 // The asker cannot answer their own question, so the answer button is hidden when the
		 // stored user id matches uid, compared without case.
		 if (SharedPreferencesKit.getString(this, "user.id", "").equalsIgnoreCase(uid)) {
			 myAnswer.setVisibility(View.GONE);
		 } else {
			 myAnswer.setVisibility(View.VISIBLE);
		 }
		 if(isAnswer){
			 myAnswer.setText("继续回答");
		 }else{
			 myAnswer.setText("我来回答");
		 }
		nametTextView.setText(name);
		// The full name is shown first, then shortened: "ABCDEFG" (7 characters) becomes
		// "ABCD...", while a 5-character name is left unchanged.
		if (name.length() > 5) {
			name = name.substring(0, 4) + "...";
		}
		title.setTitle("问题详情");
		title.setOtherImg(R.drawable.infox_title_share);

		title.titleOther.setOnClickListener(new View.OnClickListener() {

			@Override
			// 分享
			public void onClick(View arg0) {
				initSharePupoVindow();
				showPupop();
			}
		});
		if (fav) {
			title.setSecondImg(R.drawable.infox_content_collection_perss);
		} else {
			title.setSecondImg(R.drawable.infox_person_get);
		}
		title.titleSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			// 收藏问题
			public void onClick(View arg0) {
				if (TextUtils.isEmpty(SharedPreferencesKit.getString(
						QuestionContentActivity.this, "user.id"))) {
					Intent intent = new Intent(QuestionContentActivity.this,
							LoginActivity.class);
					ToastKit.showShort(QuestionContentActivity.this, Const.UN_LOGIN_ALERT);
					startActivity(intent);
				} else {
					// action 2 removes the favourite and 1 adds it, chosen from the current fav;
					// type 4 is sent with every request here.
					Api.post(
							"me/favorite",
							ApiParam.create().addParam("id", qid)
									.addParam("type", 4)
									.addParam("action", fav ? 2 : 1),
							new ApiCallback(QuestionContentActivity.this, true) {

								@Override
								public void handleSuccess(ApiResult result) {
									// fav and the icon flip only after the server accepts, so a
									// failure leaves both as they were.
									if (fav) {
										title.setSecondImg(R.drawable.infox_person_get);
										fav = false;
									} else {
										title.setSecondImg(R.drawable.infox_content_collection_perss);
										fav = true;
									}
								}

								@Override
								public void handleFailure(Exception e, String msg) {
									ToastKit.showShort(mContext, "收藏失败");
								}
							}, QuestionContentActivity.this);
				}
			}
		});
		// With no image URLs the strip is hidden and no adapter is created.
		if(imagelist.size()==0){
			imagesListView.setVisibility(View.GONE);
		}else{
			imageListviewAdapter = new ImageListviewAdapter(this, imagelist);
			imagesListView.setVisibility(View.VISIBLE);
			imagesListView.setAdapter(imageListviewAdapter);
		}
		
		AppKit.SetUserImg(image, iconimage);
		// Keeps only the first five characters: an eight-character area shows its first five.
		if(area.length()>5){
			area=area.substring(0, 5);
		}
		addresTextView.setText(area);
		contentTextView.setText(content);
		tagTextView.setText(tag);
		timeTextView.setText(AppKit.timeToBeforeStr(time));
		// These labels keep their layout text as a prefix and append the value; an empty or null
		// weather or measure shows "未填写", while an empty gold shows the prefix alone.
		plantnameTextView.setText(plantnameTextView.getText()+plantname);
		if(weather!=null&&!"".equals(weather)){
			weatherTextView.setText(weatherTextView.getText()+weather);
		}else{
			weatherTextView.setText(weatherTextView.getText()+"未填写");
		}
		if(measure!=null&&!"".equals(measure)){
			measureTextView.setText(measureTextView.getText()+measure);
		}else{
			measureTextView.setText(measureTextView.getText()+"未填写");
		}
		if(gold!=null&&!"".equals(gold)){
			goldTextView.setText(goldTextView.getText()+gold);
		}else{
			goldTextView.setText(goldTextView.getText());
		}
		// Any state other than null or "0" counts as solved.
		if (state != null && state.equals("0") == false) {
			stateTextView.setText("已解决");
			stateTextView
					.setBackgroundResource(R.drawable.infox_information_dingyuebg);
			stateTextView.setTextColor(getResources().getColor(
					R.color.resolve_color));

		} else {
			stateTextView.setText("未解决");
			stateTextView
					.setBackgroundResource(R.drawable.infox_information_hotbg);

			stateTextView.setTextColor(getResources().getColor(
					R.color.not_resolve_color));
		}

		answerTextView.setText(answers+ "人回答");

		TextView emptyview = new TextView(this);
		emptyview.setLayoutParams(new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		emptyview.setText("暂无回答");
		emptyview.setGravity(Gravity.CENTER);

		emptyview.setVisibility(View.GONE);
		// The empty view starts GONE; the list shows it once it has no items.
		answerList.setEmptyView(emptyview);
		
		myAnswer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(SharedPreferencesKit.getString(
							QuestionContentActivity.this, "user.id"))) {
					startActivity(new Intent(QuestionContentActivity.this,
							LoginActivity.class));
				} else {
				
						// A user who has already answered continues with a reply tag carrying
						// their own mid twice; otherwise a new "chat_issue:<qid>:<mid>" tag is
						// set. Both open a chat with the question's rid.
						if(isAnswer){
							Const.IM_EXTRA="chat_issue_reply:"+qid+":"+SharedPreferencesKit.getString(getApplicationContext(), "user.mid")+":"+SharedPreferencesKit.getString(getApplicationContext(), "user.mid");
						}else{
							Const.IM_EXTRA="chat_issue:"+qid+":"+SharedPreferencesKit.getString(getApplicationContext(), "user.mid");
						}
						
						RongIM.getInstance().startPrivateChat(
								QuestionContentActivity.this, rid, "["
								+ name + "]的提问");

					
					
				}
			}
		});
		System.out.println(voice);
		// The speaker icon and the download appear only when voice is a non-empty string.
		if(voice!=null&&voice.equals("")==false){
			voiceimage.setVisibility(View.VISIBLE);
			downloadVoice();
			voiceimage.setOnClickListener(new View.OnClickListener() {
				private MediaPlayer player;
				
				@Override
				public void onClick(View v) {
					
					// path is set by the download thread, so an empty path means the download has
					// not started yet and the tap does nothing.
					if(path!=null&&path.equals("")==false){
						// One MediaPlayer is reused until playback completes; reset() clears any
						// earlier source before setDataSource, and prepare() blocks until the file
						// is ready.
						if(player==null){
							player=new MediaPlayer();
						}
				        
						
					try {
						player.reset();
						System.out.println(voice);
						
							player.setDataSource(viocefile.getPath());
							System.out.println(viocefile.getPath());
						
						System.out.println(path);
							player.prepare();
					        player.start();
					        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								
								@Override
								public void onCompletion(MediaPlayer mp) {
									Log.e("oncompletion", "voicestop");
									// After completion the player is released and nulled, so the
									// next tap builds a fresh MediaPlayer.
									player.stop();
									player.release();
									player=null;
									voiceimage.setClickable(true);
								}
							});
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					}
				}
			});
		}else{
			voiceimage.setVisibility(View.GONE);
		}
	}
	/**
	 * Shared folder on external storage that holds the downloaded voice files; mkdir creates only
	 * this last level of the path.
	 */
	private  final String fileFolder = Environment.getExternalStorageDirectory().getPath()+"/infox/"; // 公共语音文件存放地
	String path = "";
	File viocefile;
	private void downloadVoice() {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
			    
			    	 // The local name is the URL's last path segment: ".../a/b.amr" is saved as
			    	 // "b.amr" in fileFolder.
			    	 String newFilename = voice.substring(voice.lastIndexOf("/") + 1);

						File sdPath = new File(fileFolder);
						if (!sdPath.exists()) sdPath.mkdir();
						
						path = fileFolder + newFilename;
						viocefile=new File(path);
						// A file left from an earlier download is deleted so the new data is not
						// appended to old bytes.
						if(viocefile.exists())viocefile.delete();
			    	URL url;
					try {
						url = new URL(voice);
						URLConnection con=url.openConnection();
						con.connect();
						int len=con.getContentLength();
						System.out.println("长度 :"+len);
						
						InputStream inputStream=con.getInputStream();
						byte[] byte_data=new byte[1024];
						
						
						OutputStream outputStream=new FileOutputStream(viocefile);
						// len first holds the content length for the log, then is reused as the
						// byte count of each 1024-byte read; the loop ends when read returns -1.
						while((len = inputStream.read(byte_data))!=-1){
							outputStream.write(byte_data, 0, len);
						
						}
						outputStream.close();
						inputStream.close();
						
					} catch (Exception e) {
						e.printStackTrace();
					}
			    	
			    
			}
		}).start();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@SuppressLint("InflateParams")
	private void initSharePupoVindow() {
		// A new popup is built on each share tap, and the activity is the click listener for all
		// nine of its buttons.
		View popupView = LayoutInflater.from(this).inflate(
				R.layout.infox_activity_content_share_popu, null);
		mPopupWindow = new PopupWindow(popupView,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// Setting a background drawable is what lets outside touches dismiss the popup together
		// with setOutsideTouchable.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 设置popupwindow外可点击
		mPopupWindow.setOutsideTouchable(true);
		popupView.findViewById(R.id.shareToWeixin).setOnClickListener(this);
		popupView.findViewById(R.id.shareToFriendCircle).setOnClickListener(
				this);
		popupView.findViewById(R.id.shareToMessage).setOnClickListener(this);
		popupView.findViewById(R.id.shareToQQ).setOnClickListener(this);
		popupView.findViewById(R.id.shareToWeb).setOnClickListener(this);
		popupView.findViewById(R.id.shareEmail).setOnClickListener(this);
		popupView.findViewById(R.id.transpond).setOnClickListener(this);
		popupView.findViewById(R.id.shareCopyLink).setOnClickListener(this);
		popupView.findViewById(R.id.cancle).setOnClickListener(this);

	}
	@Override
	public void onClick(final View view) {
		
		String url ="http://download.example/app";
		try {
			// The share link is the configured "downAppUrl" with "?code=" (stored "inviteVode")
			// and "&mid=" (stored "user.mid") appended; if the config or its key is missing the
			// exception is logged and the default link is kept.
			url =SharedPreferencesKit.getJsonObject(this, "app.config_json").getString("downAppUrl")+"?code="+SharedPreferencesKit.getString(this, "inviteVode")+"&mid="+SharedPreferencesKit.getString(this, "user.mid");
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		switch (view.getId()) {

		case R.id.cancle:
			mPopupWindow.dismiss();
			break;
		case R.id.shareToWeb:
			// Each share target sets the question content and link, then passes its platform to
			// InitShare.
			shareTo = SHARE_MEDIA.SINA;
			share.setMyShareContent(content, url);
			share.isShareSuccess(shareTo);
			break;
		case R.id.shareToMessage:
			shareTo = SHARE_MEDIA.SMS;
			share.setMyShareContent(content, url);
			share.isShareSuccess(shareTo);
			break;
		case R.id.shareEmail:
			shareTo = SHARE_MEDIA.EMAIL;
			share.setMyShareContent(content, url);
			share.isShareSuccess(shareTo);
			break;
		case R.id.shareToWeixin:
			shareTo = SHARE_MEDIA.WEIXIN;
			share.setMyShareContent(content, url);
			share.isShareSuccess(shareTo);
			break;
		case R.id.shareToFriendCircle:
			shareTo = SHARE_MEDIA.WEIXIN_CIRCLE;
			share.setMyShareContent(content, url);
			share.isShareSuccess(shareTo);
			break;
		case R.id.shareToQQ:
			shareTo = SHARE_MEDIA.QQ;
			share.setMyShareContent(content, url);
			share.isShareSuccess(shareTo);
			break;

			// 该功能暂未完成
		case R.id.transpond:// 转发到信息圈
			ToastKit.showShort(getApplicationContext(), Const.UN_FINISH_ALERT);
			break;
		case R.id.shareCopyLink:
			ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// ClipData exists only from API 11 (Honeycomb); older versions use the plain-text
			// setText.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ClipData clipData = ClipData.newPlainText("App下载链接", url);
				clip.setPrimaryClip(clipData);
			} else {
				clip.setText(url);
			}
			break;

		}
	}

	private void showPupop() {
		// Toggles the popup: a showing one is dismissed, otherwise it opens at the bottom centre
		// of the R.id.id_parent view.
		if (mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		} else {
			mPopupWindow.showAtLocation(
					(View) findViewById(R.id.id_parent),
					Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
		}
	}
}
