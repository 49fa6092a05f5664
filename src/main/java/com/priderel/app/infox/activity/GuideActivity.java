/*
 * Builds one full-screen ImageView page and one indicator dot for each entry in GUIDES, keeping
 * the two index-aligned. Selecting a page highlights only its dot and shows the enter button only
 * on the last page. The button clears Const.INTO_GUIDE and replaces this screen with MainActivity.
 */
package com.priderel.app.infox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页：首次打开或升级后由 SplashActivity 打开。最后一页的"立即体验"进入 MainActivity。
 */
public class GuideActivity extends BaseActivity {
	/**
	 * Adding or removing a drawable here changes both the page count and the dot count, and the
	 * enter button follows the last entry.
	 */
	private static final int[] GUIDES = { R.drawable.infox_guide1, R.drawable.infox_guide2, R.drawable.infox_guide3 };
	private List<View> views;
	private ImageView[] dots;
	private Button enter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_activity_guide);
		ViewPager pager = (ViewPager) findViewById(R.id.infox_guide_viewpager);
		LinearLayout pointGroup = (LinearLayout) findViewById(R.id.infox_guide_pointGroup);
		enter = (Button) findViewById(R.id.infox_guide_enter);

		views = new ArrayList<View>();
		dots = new ImageView[GUIDES.length];
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The same LayoutParams object is shared by every dot, giving each a 5px gap on both
		// sides.
		mParams.leftMargin = 5;
		mParams.rightMargin = 5;
		for (int i = 0; i < GUIDES.length; i++) {
			ImageView iv = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setImageResource(GUIDES[i]);
			views.add(iv);
			dots[i] = new ImageView(this);
			// Only page 0's dot starts highlighted, matching the pager's first page.
			dots[i].setBackgroundResource(i == 0 ? R.drawable.infox_startadpage_org : R.drawable.infox_startadpage_gray);
			pointGroup.addView(dots[i], mParams);
		}
		pager.setAdapter(new ViewPagerAdapter(views));
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				for (int i = 0; i < dots.length; i++) {
					dots[i].setBackgroundResource(i == page ? R.drawable.infox_startadpage_org : R.drawable.infox_startadpage_gray);
				}
				// With three guides the button is visible only when page == 2; swiping back hides
				// it again.
				enter.setVisibility(page == views.size() - 1 ? View.VISIBLE : View.GONE);
			}
		});
		enter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 引导结束：之后下拉刷新又可以提示"已为您加载新数据"
				Const.INTO_GUIDE = false;
				startActivity(new Intent(GuideActivity.this, MainActivity.class));
				// finish() keeps back from MainActivity from returning to the guide.
				finish();
			}
		});
	}
}
