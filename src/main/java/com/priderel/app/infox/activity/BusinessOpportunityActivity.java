/*
 * Shows one article from a wiki JSON file, with its title, HTML body and an auto-scrolling image
 * pager, and lets the user favourite it or share an app download link. The article id and the
 * starting favourite state come from the launching Intent. loadData requests the article while
 * initView finds the views and wires the title bar's favourite and share buttons. The share button
 * builds a fresh popup, whose buttons all route to onClick, and then toggles it. The shared text
 * is the article title stored by loadData, so before the article arrives it stays empty.
 */
package com.priderel.app.infox.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.ImagePagerAdapter;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.myview.AutoScrollViewPager;
import com.priderel.app.infox.tools.InitShare;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.JSONArray;
import org.json.JSONException;

public class BusinessOpportunityActivity extends BaseActivity implements
		View.OnClickListener {

	final String TAG = "BusinessOpportunityActivity";
	private TextView titleTextView;
	WebView businessWebView;
	AutoScrollViewPager businessViewPager;
    /**
     * Text passed to the share kit; set to the article title when the article loads.
     */
    String shearcontent="";
    String id;
    ImagePagerAdapter businessPagerAdapter ;
    /**
     * Whether the article is currently favourited; it picks the icon and the action sent by the
     * favourite button.
     */
    boolean fav;
    private ActivityTitle title;  //标题栏
	private SHARE_MEDIA shareTo;
	private InitShare share;    //友盟分享
	private PopupWindow mPopupWindow;

	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_businessopportunities);
		 id = super.getIntent().getStringExtra("id");
		 fav = super.getIntent().getBooleanExtra("fav", false);
		 loadData();
		initView();
	}

    //加载数据
	private void loadData() {
         // The article is read from "wiki/<id>.json"; a JSONException while parsing is swallowed,
         // leaving whatever was already filled in.
         Api.data("wiki/"+id+".json", new ApiCallback(this) {
			
			@Override
		    public void handleSuccess(ApiResult result) {
				
				try {
					String title= result.getData().getString("title");
					shearcontent=title;
					titleTextView.setText(title);
				    String content = result.getData().getString("content");
			   	   businessWebView.loadData(content, "text/html; charset=UTF-8", null);
			   	   final JSONArray images = result.getData().getJSONArray("images");
			   	   // With no images the pager is hidden instead of given an empty adapter.
			   	   if (images != null && images.length()>0){
			   		    String[] urls = new String[images.length()];
			   		  for (int i = 0 ;i < images.length() ; i++){ 
			   			  urls[i] = images.getString(i);
		
			   		   }
			   		  businessViewPager.setVisibility(View.VISIBLE);
			   		 businessViewPager.setAdapter(new ImagePagerAdapter(mContext, urls).setInfiniteLoop(true));
			   		  businessViewPager.setInterval(4000);
			   		  businessViewPager.startAutoScroll();
			   		  // Starts at the largest multiple of the image count not above
			   		  // Integer.MAX_VALUE / 2, so the user can scroll a long way in both
			   		  // directions. With 2 images, 1073741823 % 2 = 1 gives item 1073741822; with
			   		  // 3 images the remainder is 0 and the item is 1073741823.
			   		  businessViewPager.setCurrentItem(Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % images.length());
			   		  }else{
			   			businessViewPager.setVisibility(View.GONE);
			   		   }
				} catch (JSONException e) {
					
				}
                
			   	   				
			   }

			@Override
			public void handleFailure(Exception e, String msg) {
				Log.e("Api", msg, e);
				
			}
			 
		}, this);
         
	}

	//初始化界面
	private void initView() {
		title = (ActivityTitle) findViewById(R.id.infox_businiss_Title);
		title.setTitle("详情");   //设置标题
		title.setOtherImg(R.drawable.infox_title_share);           //设置分享图标
		if (fav) {
			title.setSecondImg(R.drawable.infox_content_collection_perss);    //设置收藏图标
		} else {
			title.setSecondImg(R.drawable.infox_person_get);
		}
		title.setViewVersible(title.titleBack, title.titleOther,
				title.titleSearch, title.rightLayout);  //可见分享、回退、收藏
		title.setViewGone(title.titleRefresh, title.titleMsg);   //不可见刷新、消息

		//设置收藏按钮监听事件
		title.titleSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {	
                    //判断是否登录
				if (TextUtils.isEmpty(SharedPreferencesKit.getString(
						BusinessOpportunityActivity.this, "user.id"))) {
					Intent intent = new Intent(BusinessOpportunityActivity.this,
							LoginActivity.class);
					startActivity(intent);

				} else {
					// Action "1" adds the favourite and "2" removes it.
					if (!fav) {
						favorite("1");   //如果未收藏
					}else {
						favorite("2");     //如果已收藏
					}

				}
			}
		});

		//设置分享按钮监听事件
		title.titleOther.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		    initSharePupoVindow();   //初始化分享对话框
			showPupop() ;            //展示对话框
			}
			
		});
		
		share = new InitShare(BusinessOpportunityActivity.this);  //初始化分享

		titleTextView = (TextView) findViewById(R.id.id_business_title);
		businessWebView = (WebView) findViewById(R.id.id_business_webview);
		businessViewPager = (AutoScrollViewPager) findViewById(R.id.id_businessViewPager);
		

	}
    
	//收藏方法
		protected void favorite(final String action){
			Api.post("me/favorite", ApiParam.create().addParam("id", id)
					.addParam("type", "5").addParam("action",action),new ApiCallback(this, true) {

				@Override
				public void handleSuccess(ApiResult result) {
					 // The icon and fav change only after the server succeeds; a failed request
					 // leaves both unchanged.
					 if (action.equals("1")) {
						 title.setSecondImg(R.drawable.infox_content_collection_perss);
						 fav=true;
					 }else if(action.equals("2")){
						 title.setSecondImg(R.drawable.infox_person_get);
						 fav=false;
						 }

				}
				
				@Override
				public void handleFailure(Exception e, String msg) {
					
				}
			}, this);
		}
	

	//初始化分享界面
	private void initSharePupoVindow() {

		View popView = LayoutInflater.from(this).inflate(
				R.layout.infox_activity_content_share_popu, null);
		mPopupWindow = new PopupWindow(popView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable is set so the popup can be dismissed by touching outside it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		popView.findViewById(R.id.shareToWeixin).setOnClickListener(this);
		popView.findViewById(R.id.shareToFriendCircle)
				.setOnClickListener(this);
		popView.findViewById(R.id.shareToMessage).setOnClickListener(this);
		popView.findViewById(R.id.shareToQQ).setOnClickListener(this);
		popView.findViewById(R.id.shareToWeb).setOnClickListener(this);
		popView.findViewById(R.id.shareEmail).setOnClickListener(this);
		popView.findViewById(R.id.transpond).setOnClickListener(this);
		popView.findViewById(R.id.shareCopyLink).setOnClickListener(this);
		popView.findViewById(R.id.cancle).setOnClickListener(this);

	}

	//对话框监听事件
	@Override
	public void onClick(View v) {
		// Default link, kept when the configured download URL or either stored value cannot be
		// read.
		String downloadUrl = "http://info.example/app";
		try {
			// The link is the configured download URL with the user's invite code and mid added as
			// query parameters.
			downloadUrl = SharedPreferencesKit
					.getJsonObject(this, "app.config_json")
					.getString("downAppUrl") + "?code=" + SharedPreferencesKit.getString(this, "inviteVode")
					+ "&mid=" + SharedPreferencesKit.getString(this, "user.mid");
		
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

		switch (v.getId()) {
		case R.id.cancle:   //取消按钮		
			mPopupWindow.dismiss();
			break;
			
		case R.id.shareToWeb:        //新浪微博
			shareTo = SHARE_MEDIA.SINA;
			// Each share button sets the same title and link and differs only in the target
			// platform.
			share.setMyShareContent(shearcontent,downloadUrl);   //设置分享内容和下载地址
			share.isShareSuccess(shareTo);   //分享
			break;
			
		case R.id.shareToMessage:    //短信
			shareTo = SHARE_MEDIA.SMS;
			share.setMyShareContent(shearcontent,downloadUrl);         //同新浪微博
			share.isShareSuccess(shareTo);
			break;
			
		case R.id.shareEmail:    //邮箱
			shareTo = SHARE_MEDIA.EMAIL;
			share.setMyShareContent(shearcontent,downloadUrl);
			share.isShareSuccess(shareTo);
			break;
			
		case R.id.shareToWeixin:   //微信
			shareTo = SHARE_MEDIA.WEIXIN;
			share.setMyShareContent(shearcontent,downloadUrl);
			share.isShareSuccess(shareTo);
			break;
		
		case R.id.shareToFriendCircle:   //朋友圈
			shareTo = SHARE_MEDIA.WEIXIN_CIRCLE;
			share.setMyShareContent(shearcontent,downloadUrl);
			share.isShareSuccess(shareTo);
			break;
		
		case R.id.shareToQQ:    //QQ
			shareTo = SHARE_MEDIA.QQ;
			share.setMyShareContent(shearcontent,downloadUrl);
			share.isShareSuccess(shareTo);
			break;
		
		case R.id.transpond:          //转发
			ToastKit.showShort(getApplicationContext(), Const.UN_FINISH_ALERT);
			break;
			
		case R.id.shareCopyLink:     //复制链接
			ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// ClipData exists only from API 11; older devices use the legacy text clipboard call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ClipData clipData = ClipData.newPlainText("App下载链接", downloadUrl);
				clip.setPrimaryClip(clipData);
			} else {
			   clip.setText(downloadUrl);
			}
			break;

		default:
			break;
		}

	}
	    
	//展示界面
		private void showPupop() {
			// Acts as a toggle: a showing popup is dismissed, otherwise it is shown centred at the
			// bottom of the parent layout.
			if (mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			} else {
				mPopupWindow.showAtLocation(
						(View) findViewById(R.id.id_parent),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		}

}
