/*
 * Shows the launch advertisement screen and then opens MainActivity when a countdown ends. When
 * the "empty" extra is absent or true, it shows one bundled image for 2 seconds and hides the
 * countdown and skip button. Otherwise, it pages through the images whose URLs come in "imgs",
 * shows a dot for each page, and runs a 4-second countdown that the skip button can end early.
 * Tapping an image opens AdvertisementContentActivity with the entry of "actionValue" at the same
 * index. The timer, the views list and the dots array are shared by the callbacks, and every exit
 * path cancels the timer.
 */
package com.priderel.app.infox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priderel.app.common.kit.AppKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class AdvertisementActivity extends BaseActivity implements View.OnClickListener {
    private List<View> views;
    private boolean empty;
    private ViewPager pager;
    private ViewPagerAdapter vpAdapter;
    private TimeCount timer;
    private TextView countDownTimer;
    private ImageView[] dots;
    private Button jumpOver;
    private ArrayList<String> imageUrls;
    private ArrayList<String> actionValue;

    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.infox_activity_advertisement);

        pager = (ViewPager) findViewById(R.id.viewpager);
        countDownTimer = (TextView) findViewById(R.id.downTime);
        jumpOver = (Button) findViewById(R.id.infox_splashJumpOver);


        // Defaults to true, so launching without extras gives the short bundled-image splash.
        empty = getIntent().getBooleanExtra("empty", true);
        if (!empty) {
            // The two lists are parallel: image i pairs with actionValue entry i, so actionValue
            // needs at least as many entries as imgs.
            imageUrls = getIntent().getStringArrayListExtra("imgs");
            actionValue = getIntent().getStringArrayListExtra("actionValue");
        }
        // initPager() relies on empty and imageUrls already being set.
        initPager();
        long countTime = 4000;
        if (empty) {
            countTime = 2000;
            countDownTimer.setVisibility(View.GONE);

            jumpOver.setVisibility(View.GONE);
        } else {

            jumpOver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    intent = new Intent(AdvertisementActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    // The timer is cancelled so that onFinish cannot start MainActivity a second
                    // time while this activity is finishing.
                    timer.cancel();
                }
            });

        }
        // The timer is created before any click can happen, so the skip listener above always
        // finds it set.
        timer = new TimeCount(countTime, 1000);
        timer.start();
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash (e.g. with back) stops the countdown, so it opens no main screen.
        timer.cancel();
        super.onDestroy();
    }

    class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            intent = new Intent(AdvertisementActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction; for example, 2999 ms left shows "2秒".
            countDownTimer.setText(millisUntilFinished / 1000 + "秒");
        }

    }

    private void initPager() {
        views = new ArrayList<View>();
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        if (empty) {
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setLayoutParams(mParams);
            iv.setImageResource(R.drawable.infox_guide1);
            views.add(iv);
        } else {
            for (int i = 0; i < imageUrls.size(); i++) {
                ImageView iv = new ImageView(this);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setLayoutParams(mParams);
                // The tag holds the page index, which onClick uses to pick the matching
                // actionValue entry.
                iv.setTag(i);
                AppKit.SetNormalImg(imageUrls.get(i), iv);
                iv.setOnClickListener(AdvertisementActivity.this);
                views.add(iv);
            }
        }

        vpAdapter = new ViewPagerAdapter(views);
        pager.setAdapter(vpAdapter);
        // Dots and the page listener are set up only for remote images; the single bundled image
        // needs neither.
        if (!empty) {
            initDots();
            pager.setOnPageChangeListener(new ViewPagerPageChangeListener());
        }
    }

    private void initDots() {
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // With only one page, the array is left holding nulls and the dot row is hidden;
        // onPageSelected skips that case, so the nulls are never touched.
        dots = new ImageView[views.size()];
        LinearLayout layout = (LinearLayout) findViewById(R.id.pointGroup);
        if (views.size() == 1) {
            layout.setVisibility(View.INVISIBLE);

        } else {
            for (int i = 0; i < views.size(); i++) {
                dots[i] = new ImageView(this);
                if (i == 0) {
                    dots[i].setBackgroundResource(R.drawable.infox_startadpage_org);
                } else {
                    dots[i].setBackgroundResource(R.drawable.infox_startadpage_gray);
                }
                // The same params object is reused for every dot, giving each a 5-pixel gap on
                // both sides.
                mParams.leftMargin = 5;
                mParams.rightMargin = 5;
                layout.addView(dots[i], mParams);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int tag = (Integer) v.getTag();
        Toast.makeText(this, "点击了第" + tag + "图:", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, AdvertisementContentActivity.class);
        // The extra key "vlaue" is used exactly as spelled here, so the receiving screen must read
        // that same key.
        intent.putExtra("vlaue", actionValue.get(tag));
        startActivity(intent);
        finish();
        timer.cancel();
    }

    class ViewPagerPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int page) {
            if (views.size() != 1) {
                for (int i = 0; i < views.size(); i++) {
                    // Only the selected page's dot gets the highlighted drawable; every other dot
                    // is reset to gray. For example, selecting page 2 of 3 highlights dots[2]
                    // only.
                    if (page == i) {
                        dots[i].setBackgroundResource(R.drawable.infox_startadpage_org);
                    } else {
                        dots[i].setBackgroundResource(R.drawable.infox_startadpage_gray);
                    }
                }
            }
        }
    }


}
