/*
 * Shows one product's details. It reads a product id from the launching Intent, requests that
 * product's JSON by id, and fills in the name, the summary and an HTML body shown in a WebView.
 * The image list is built afterwards: the success callback stores the images array in a field and
 * sends a message to a Handler, whose handleMessage calls inint() to fill the horizontal list and
 * size it.
 */
package com.priderel.app.infox.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.ImageListviewAdapter;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.myview.HorizontialListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 产品详情页
 */
public class ProductInforActivity extends BaseActivity {
	/**
	 * 标题栏
	 */
	private ActivityTitle title;
	/**
	 * 产品名称
	 */
	TextView productname;
	/**
	 * 产品简介
	 */
	TextView productdes;
	/**
	 * 详细描述主要显示webview
	 */
	WebView webview;
	/**
	 * 显示图片列表
	 */
	HorizontialListView listview;
	/**
	 * 适配器
	 */
	private ImageListviewAdapter imageListviewAdapter;
	/**
	 * 传递过来的id
	 */
	String id;
	
	/**
	 * Raw HTML body and image array from the response; images carries the data from the request
	 * callback to inint().
	 */
	String content;
	JSONArray images;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_productinfor);
		title = (ActivityTitle) findViewById(R.id.infox_productinfor_Title);
		title.setTitle("产品详情");
		title.setViewVersible(title.titleBack);
		title.setViewGone(title.titleSetting,title.titleRefresh,title.titleOther,title.rightLayout,title.titleMsg);
		productname=(TextView) findViewById(R.id.id_product_title);
		productdes=(TextView) findViewById(R.id.id_product_introduce);
		webview=(WebView) findViewById(R.id.id_product_webview);
		listview=(HorizontialListView) findViewById(R.id.productinfoImglist);
		// The id has to be read before getdata(), because it becomes part of the request path.
		getintentdata();
		getdata();
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The message's what value is never checked, so any message on this handler
				// rebuilds the image list.
				inint();
			}
			
		};
	}
	
    private Handler handler;
	
	/**
	 * 请求产品信息数据
	 */
	private void getdata() {
		Api.data("enterpriseProductContent/" + id + ".json",
				new ApiCallback(this) {

					@Override
					public void handleSuccess(ApiResult result) {
						// Only code 100 fills the views; any other code leaves them unchanged.
						if (result.getCode() == 100) {
							try {
								productname.setText(result.getData().getString("title"));
								productdes.setText(result.getData().getString("memo"));
								content=result.getData().getString("content");
								images = result.getData().getJSONArray("images");
								//加载网页源码
								webview.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
								handler.sendEmptyMessage(291);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							

						}
					}

					@Override
					public void handleFailure(Exception e, String message) {

					}
				}, ProductInforActivity.this);
	}
	
	/**
	 * 初始化适配器
	 */
	protected void inint() 
	{
		// A null or empty array leaves the list's visibility as the layout set it.
		if (images != null && images.length() > 0) {
			listview.setVisibility(View.VISIBLE);
				ArrayList<String> imageUrls = new ArrayList<String>();
				for (int i = 0; i < images.length(); i++) {
					try {
						// An entry that can't be read as a string is logged and left out, so
						// imageUrls may hold fewer entries than images.
						imageUrls.add(images.getString(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				imageListviewAdapter = new ImageListviewAdapter(ProductInforActivity.this, imageUrls);
				ViewGroup.LayoutParams par = listview.getLayoutParams();
				// 计算每个item的高度
					View view = imageListviewAdapter.getView(0, null,
							listview);
					// Passing 0 for both specs measures the first item with
					// MeasureSpec.UNSPECIFIED, so the list's height becomes that item's natural
					// height, for example 120 px if that is what the item measures.
					view.measure(0, 0);
					par.height = view.getMeasuredHeight();
				listview.setLayoutParams(par);
				listview.setAdapter(imageListviewAdapter);
			}
		
	}
	
	/**
	 * 获取传递过来的值
	 */
	private void getintentdata() {
		id=this.getIntent().getStringExtra("id");
		
	}

}
