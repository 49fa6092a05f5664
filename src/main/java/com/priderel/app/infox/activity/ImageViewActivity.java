/*
 * Full-screen image viewer for one or more image URLs passed in the intent. A list under "images"
 * is used first, and a single "image" string is the fallback. With two or more URLs, each gets its
 * own ImageView in a ViewPager and a counter shows "current / total"; with exactly one, the fixed
 * imageView shows it instead. Tapping the exit text, the pager or the single image closes the
 * screen.
 */
package com.priderel.app.infox.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priderel.app.common.kit.AppKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.ViewPagerAdapter;

import java.util.LinkedList;
import java.util.List;

public class ImageViewActivity extends BaseActivity {
	ViewPager viewPager;
	ViewPagerAdapter adapter;
	ImageView imageView;
	TextView tv_seqc,tv_exit;
	List<String> imageUrls;
	int count=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.infox_activity_image_view);
		imageUrls = getIntent().getStringArrayListExtra("images");
		// The single-URL extra is read only when the list extra is missing or empty, and only if
		// it is non-empty.
		if (imageUrls == null || imageUrls.isEmpty()) {
			if (!TextUtils.isEmpty(getIntent().getStringExtra("image"))) {
				imageUrls = new LinkedList<String>();
				imageUrls.add(getIntent().getStringExtra("image"));
			}
		}
		initView();
	}

	void initView(){
		viewPager= (ViewPager) findViewById(R.id.viewpager);
		imageView= (ImageView) findViewById(R.id.imageview);
		tv_seqc= (TextView) findViewById(R.id.tv_seqc);
		tv_exit= (TextView) findViewById(R.id.tv_exit);
		tv_exit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// count is also read by the page listener to build the counter text.
		count=imageUrls.size();
		if (imageUrls.size() > 1) {
			tv_seqc.setVisibility(View.VISIBLE);
			tv_seqc.setText("1 / "+count);
			viewPager.setVisibility(View.VISIBLE);
			// One layout-params object is shared by every page view.
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			List<View> list=new LinkedList<View>();
			for (int i = 0; i < imageUrls.size(); i++) {
				ImageView imageView=new ImageView(this);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(params);
				// AppKit.SetNormalImg loads the URL into each page view.
				AppKit.SetNormalImg(imageUrls.get(i), imageView);
				list.add(imageView);
			}
			viewPager=(ViewPager) findViewById(R.id.viewpager);
			adapter=new ViewPagerAdapter(list);
			viewPager.setAdapter(adapter);
			viewPager.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					// Positions start at zero, so the third page (position 2) shows "3 / count".
					tv_seqc.setText((position+1)+" / "+count);
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					
				}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {
					
				}
			});
		} else {
			// With an empty list neither the pager nor the image is made visible.
			if (!imageUrls.isEmpty()) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
				AppKit.SetNormalImg(imageUrls.get(0), imageView);
			}
		}
	}
}
