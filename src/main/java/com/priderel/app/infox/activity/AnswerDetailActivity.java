/*
 * Shows the detail of one question and its follow-up history. onCreate reads "qid" and "tmid" from
 * the intent and starts two requests: a POST to "qa/issueDetail" and a GET to "chat/history". When
 * the detail request succeeds, its fields are copied into members, the image URLs go into
 * imagelist, and init fills the views and wires up the favorite toggle and voice playback. History
 * results either replace the adapter's rows or are joined onto them, depending on page, and the
 * server time is kept for the next request. downloadVoice copies the voice URL into a file under
 * fileFolder on a background thread; the play listener reads that file through the shared path and
 * viocefile fields.
 */
package com.priderel.app.infox.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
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
import com.priderel.app.infox.adapter.HistoryListviewAdapter;
import com.priderel.app.infox.adapter.ImageListviewAdapter;
import com.priderel.app.infox.myview.AKListView;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.myview.HorizontialListView;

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

/**
 * Holds the question's fields and views; the fields are filled by the detail callback before init
 * reads them.
 */
public class AnswerDetailActivity extends BaseActivity {
	private ActivityTitle title;
	/**
	 * Question id from the intent; it is sent as "id" to the detail and favorite requests and as
	 * "bid" to the history request.
	 */
	private String qid="";
	private String name="";
	private TextView plantnameTextView;
	private TextView weatherTextView;
	private TextView measureTextView;
	private TextView goldTextView;
	/**
	 * Rows shown by the history adapter: replaced when page is 1, joined with new results on any
	 * other page.
	 */
	private JSONArray jsonarray;
	private HistoryListviewAdapter adapter;
	private TextView addresTextView;
	private TextView nametTextView;
	private TextView timeTextView;
	private TextView tagTextView;
	private ImageView iconimage;
	private TextView contentTextView;
	private TextView stateTextView;
	private TextView answerTextView;
	AKListView answerList;
	
	private ImageView voiceimage;
	
	String tmid;
	private ArrayList<String> imagelist;
	private TextView emptyview;
	private ImageListviewAdapter imageListviewAdapter;//图片列表
	private HorizontialListView imagesListView;
	
	private String image;
	private String area;
	private long time;
	private String content;
	private String state;
	private String rid;
	private String tag;
	private int answers;
	/**
	 * Current favorite state; it picks the second title icon and the favorite action code, 2 when
	 * true and 1 when false.
	 */
	private Boolean fav=false;
	private String voice;
	private String plantname;
	private String weather;
	private String measure;
	private String gold;
	
	/**
	 * Cache folder for downloaded voice files: the external storage path plus "/infox/".
	 */
	private final String fileFolder=Environment.getExternalStorageDirectory().getPath()+"/infox/";
	/**
	 * Stays empty until downloadVoice sets it; the play listener does nothing while it is empty.
	 */
	String path="";
	File viocefile;
	JSONArray images;
	private String uid;
	int page=1;
	/**
	 * Server time from the last successful history response; 0 means none has been received yet,
	 * so no "time" parameter is sent.
	 */
	long longtime=0;//时间戳
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_answerdetail);
		title = (ActivityTitle) findViewById(R.id.questionContentTitle);
		title.setViewVersible(title.titleBack);
		title.setViewGone(title.titleMsg,title.titleSetting,title.titleRefresh, title.rightLayout);
		imagelist=new ArrayList<String>();
		qid = this.getIntent().getStringExtra("qid");
		
		tmid= this.getIntent().getStringExtra("tmid");
		// Both requests start here; their success handlers later write to the views and adapter
		// assigned below.
		getquestiondata();
		gethistory();
		
		jsonarray=new JSONArray();
		
		
		answerList=(AKListView) findViewById(R.id.answerList);
		adapter=new HistoryListviewAdapter(jsonarray,this);
		answerList.setAdapter(adapter);
		
		iconimage=(ImageView) findViewById(R.id.questionContentUserImg);
		nametTextView=(TextView) findViewById(R.id.questionContentUserName);
		addresTextView=(TextView) findViewById(R.id.questionContentUserAddress);
		timeTextView=(TextView) findViewById(R.id.questionContentDate);
		tagTextView=(TextView) findViewById(R.id.questionContentAttribute);
		contentTextView=(TextView) findViewById(R.id.questionContentQuestion);
		stateTextView=(TextView) findViewById(R.id.questionSolve);
		answerTextView=(TextView) findViewById(R.id.questionAnswerCount);
		imagesListView=(HorizontialListView) findViewById(R.id.questionContentImglist);
		
		voiceimage=(ImageView) findViewById(R.id.id_voice);
		
		plantnameTextView = (TextView) findViewById(R.id.id_plantname);
		weatherTextView = (TextView) findViewById(R.id.id_weather);
		measureTextView = (TextView) findViewById(R.id.id_measure);
		goldTextView = (TextView) findViewById(R.id.id_gold);
 	}

	
	private void gethistory() {
    	ApiParam param=ApiParam.create();
    	param.addParam("page", page);
    	param.addParam("bid", qid);
    	param.addParam("channelType", "PERSON");
    	param.addParam("tmid", tmid);
    	// "time" is added only after a history response has set longtime.
    	if(longtime!=0){
    		param.addParam("time", longtime);
    	}
    	
    	Api.get("chat/history", param, new ApiCallback(this){

			@Override
			public void handleSuccess(ApiResult result) {
				// Only result code 100 is handled; any other code leaves the list and longtime
				// unchanged.
				if (result.getCode() == 100) {
					longtime=result.getTime();//时间戳

					// Page 1 replaces the rows; any other page joins the new results onto
					// jsonarray and passes the joined array to appendData.
					if (page == 1) {

						jsonarray = result.getDatas();
						adapter.setData(jsonarray);
					} else {
						try {
							jsonarray = AppKit.joinJSONArray(jsonarray,
									result.getDatas());
							adapter.appendData(jsonarray);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}
			}

			@Override
			public void handleFailure(Exception e, String msg) {
			}
    		
    	}, this);
	}
	
	private void getquestiondata() {
		Api.post("qa/issueDetail",
				ApiParam.create().addParam("id", qid), new ApiCallback(this) {

					@Override
					public void handleSuccess(ApiResult result) {

						try {
							// Each getter throws JSONException when its key is missing or has the
							// wrong type, which skips the remaining fields and init; the error is
							// only logged.
							image = result.getData().getString("image");
							name = result.getData().getString("mname");
							area = result.getData().getString("area");
							time = result.getData().getLong("time");
							content = result.getData().getString("content");
							state = result.getData().getString("state");
							rid = result.getData().getString("rid");
							tag = result.getData().getString("tag");
							answers = result.getData().getInt("answers");
							fav = result.getData().getBoolean("fav");
							voice = result.getData().getString("voice");
							images = result.getData().getJSONArray("images");
							uid = result.getData().getString("uid");
							plantname = result.getData().getString("name");
							gold = result.getData().getString("gold");
							weather= result.getData().getString("weather");
							measure= result.getData().getString("measure");
							
							// Each image entry is cast to String and appended, so imagelist keeps
							// growing if this handler runs again.
							for(int i=0;i<images.length();i++){
								imagelist.add((String) images.get(i));
							}
							init();
						} catch (JSONException e) {
							Log.e("Api", e.getMessage(), e);
						}
					}

					@Override
					public void handleFailure(Exception e, String msg) {
						ToastKit.show(AnswerDetailActivity.this, "加载失败", Toast.LENGTH_SHORT);
					}
				}, this);
	}
	private void init() {
		
		nametTextView.setText(name);
		// Names longer than 5 characters become their first 4 characters plus "...", so a
		// 7-character name shows as 4 characters and "...". This happens after setText, so only
		// the name field holds the shortened value.
		if(name.length()>5){
			name=name.substring(0, 4)+"...";
		}
		
		title.setTitle("回答详情");

		title.setOtherImg(R.drawable.infox_title_share);

		title.titleOther.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		if (fav == true) {
			title.setSecondImg(R.drawable.infox_content_collection_perss);
		} else {
			title.setSecondImg(R.drawable.infox_person_get);
		}
		title.titleSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When no "user.id" is stored, the user is sent to the login screen with an alert
				// instead of the request being made.
				if (TextUtils.isEmpty(SharedPreferencesKit.getString(AnswerDetailActivity.this,
						"user.id"))){
					Intent intent = new Intent(AnswerDetailActivity.this,
							LoginActivity.class);
					ToastKit.showShort(AnswerDetailActivity.this, Const.UN_LOGIN_ALERT);
					startActivity(intent);

				}else{
					// Favorite request with type 4. On success, fav and the icon are flipped
					// together; on failure a toast is shown and both stay as they were.
					Api.post("me/favorite",
							ApiParam.create().addParam("id", qid).addParam("type", 4)
									.addParam("action", fav ? 2 : 1),
							new ApiCallback(AnswerDetailActivity.this, true) {

								@Override
								public void handleSuccess(ApiResult result) {

									if (fav == true) {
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
							}, AnswerDetailActivity.this);
				}
			}
		});
		// Without images the horizontal strip is hidden and no image adapter is created.
		if(imagelist.size()==0){
			imagesListView.setVisibility(View.GONE);
		}else{
			imageListviewAdapter=new ImageListviewAdapter(AnswerDetailActivity.this,imagelist);
			imagesListView.setVisibility(View.VISIBLE);
			imagesListView.setAdapter(imageListviewAdapter);
		}
		
		AppKit.SetUserImg(image,iconimage);
		// The area is cut to its first 5 characters; for example, an 8-character area shows only
		// its first 5.
		if(area.length()>5){
			area = area.substring(0, 5);
		}
		addresTextView.setText(area);
		contentTextView.setText(content);
		tagTextView.setText(tag);
		timeTextView.setText(AppKit.timeToBeforeStr(time));
		
		// Each label appends its value to the text already in the view rather than replacing it.
		plantnameTextView.setText(plantnameTextView.getText()+plantname);

		// A null or empty weather or measure appends "未填写", while an empty gold leaves the label
		// text unchanged.
		if(weather != null && !"".equals(weather)){
			weatherTextView.setText(weatherTextView.getText()+weather);
		}else{
			weatherTextView.setText(weatherTextView.getText()+"未填写");
		}

		if(measure != null && !"".equals(measure)){
		measureTextView.setText(measureTextView.getText()+measure);
		}else{
			measureTextView.setText(measureTextView.getText()+"未填写");
		}
		if(gold != null && !"".equals(gold)){
		goldTextView.setText(goldTextView.getText()+gold);
		}else {
			goldTextView.setText(goldTextView.getText());
		}
		// A null state or "0" shows the unresolved style; any other value shows the resolved
		// style.
		if (state != null&&!state.equals("0")) {
			stateTextView.setText("已解决");
            stateTextView.setBackgroundResource(R.drawable.infox_information_dingyuebg);
            stateTextView.setTextColor(getResources().getColor(R.color.resolve_color));
		} else{
			stateTextView.setText("未解决");
            stateTextView.setBackgroundResource(R.drawable.infox_information_hotbg);
            stateTextView.setTextColor(getResources().getColor(R.color.not_resolve_color));
        }
		answerTextView.setText(answers+"人回答");
		// The list shows this centered "暂无追问" text when it has no rows.
		emptyview = new TextView(this);

		emptyview.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		emptyview.setText("暂无追问");
		emptyview.setGravity(Gravity.CENTER);
		emptyview.setVisibility(View.GONE);
		answerList.setEmptyView(emptyview);
		
		System.out.println(voice);
		// A non-empty voice URL shows the icon and starts the download at once; otherwise the icon
		// is hidden.
		if(voice!=null&&!voice.equals("")){
			voiceimage.setVisibility(View.VISIBLE);
			downloadVoice();
			
			voiceimage.setOnClickListener(new View.OnClickListener() {
				// One player per listener: it is created on the first click, reused on later
				// clicks, and set back to null when playback completes.
				private MediaPlayer player;
				@Override
				public void onClick(View arg0) {
					if(path!=null&&!path.equals("")){
					if(player ==null){
						 player = new MediaPlayer();
					}
						try {
							// reset returns a reused player to its idle state so setDataSource can
							// be called again.
							player.reset();
							System.out.println(voice);
							player.setDataSource(viocefile.getPath());
							System.out.println(viocefile.getPath());
							System.out.println(path);
							player.prepare();
							player.start();
							
							// When playback ends, the player is stopped and released and the field
							// is cleared, so the next click creates a new one.
							player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer arg0) {
									Log.e("oncompletion", "voicestop");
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
	
	//缓存语音文件
		private void  downloadVoice(){
			new Thread(new Runnable(){
				@Override
				public void run() {
					// The file name is the text after the last "/", so "x/y/z.mp3" becomes
					// "z.mp3". With no "/", lastIndexOf returns -1 and the whole string is used.
					String newFilename=voice.substring(voice.lastIndexOf("/")+1);
					File file=new File(fileFolder);
					// mkdir creates only the last folder level, which is the "infox" folder
					// itself.
					if(!file.exists()){
						file.mkdir();
					}
					// path and viocefile are set before the download begins, so the play listener
					// can see a non-empty path from this point on.
					path=fileFolder+newFilename;
					viocefile = new File(path);  
					// Any existing copy is deleted so each visit downloads the file fresh.
					if(viocefile.exists()){
						viocefile.delete();
					}
					try {
						URL url=new URL(voice);
						URLConnection con = url.openConnection();
						con.connect();
						System.out.println("长度 :"+con.getContentLength());
						InputStream is = con.getInputStream();
						// Copies the response in 1024-byte chunks until read returns -1 at end of
						// stream.
						byte[] bs = new byte[1024];  
						int len;  
						OutputStream os = new FileOutputStream(viocefile);  
						while( (len = is.read(bs))!= -1){
							os.write(bs,0,len);
						}  
						os.close();
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	   
}
