/*
 * Shows recommended tags as one step in a chain of setup screens, and moves to the next step when
 * the title's right text (skip) is tapped. The remaining steps arrive as the "setpList" string
 * list. Its first entry picks the next screen ("columnist", "enterprise" or "tag", where "tag"
 * reopens this activity), and the rest of the list is passed on. With no steps left, the chain
 * ends at MainActivity. The tag list is fetched from tag_recommend_list.json, and only while the
 * network is connected.
 */
package com.priderel.app.infox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.LableBindingAdapter;
import com.priderel.app.infox.myview.ActivityTitle;
import com.priderel.app.infox.tools.CheckNetWork;

import java.util.ArrayList;

/**
 * 绑定标签填写页
 */
public class LableBindingActivity extends BaseActivity {
    /**
     * 控件声明
     */
    private ActivityTitle title;
    private ListView lisView;
    private LableBindingAdapter adapter;
    /**
     * These counters are static, so every instance of this screen and any class that reads them
     * share the same values.
     */
    public static int selectedCount = 0;
    public static int pickedTagCount = 0;
    ArrayList<String> list;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new ArrayList<String>();
        setContentView(R.layout.infox_activity_lablebinding);
        // The steps still to show, passed in by whichever screen started this one.
        list = getIntent().getStringArrayListExtra("setpList");
        initView();

    }

    /**
     * 初始化控件
     */
    private void initView() {
        title = (ActivityTitle) findViewById(R.id.lableBindingTitle);
        title.setTitle("我喜欢");
        title.setViewVersible(title.titleBack, title.rightText);
        title.setViewGone(title.titleMsg, title.titleRefresh);
        title.setRightTextViewText(getString(R.string.advertisementLayout_jumpOver));
        lisView = (ListView) findViewById(R.id.lableListview);
        initData();
        lisView.setAdapter(adapter);


        title.rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = null;
                // Steps are consumed one per screen. For ["tag","columnist"], this screen opens
                // another tag screen with ["columnist"], and that one opens the column screen with
                // an empty list.
                if (list.size() != 0) {
                    switch (list.get(0)) {
                        case "columnist":
                            intent = new Intent(LableBindingActivity.this, SubscriptionColumnActivity.class);
                            break;
                        case "enterprise":
                            intent = new Intent(LableBindingActivity.this, SubscriptionColumntwoActivity.class);
                            break;
                        case "tag":
                            intent = new Intent(LableBindingActivity.this, LableBindingActivity.class);
                            break;
                    }
                    if (list.size() >= 1) {
                        list.remove(0);
                        intent.putStringArrayListExtra("setpList", list);
                    } else {
                        intent = new Intent(LableBindingActivity.this, MainActivity.class);
                    }
                    startActivity(intent);
                    // finish keeps the completed step off the back stack.
                    finish();
                } else {
                    Intent intent1 = new Intent(LableBindingActivity.this, MainActivity.class);
                    startActivity(intent1);
                    finish();
                }
            }
        });

    }

    private void initData() {
        // With no connection, no request is made and the list stays without an adapter.
        if (CheckNetWork.isConnected(this)) {
            Api.data("tag_recommend_list.json", new ApiCallback(this, true) {
                @Override
                public void handleSuccess(ApiResult result) {
                    // 更新adapter
                    if (adapter == null) {
                        // The adapter is built only from the first successful result; later
                        // successes reuse it and only refresh it.
                        adapter = new LableBindingAdapter(LableBindingActivity.this, result.getDatas());
                    }
                    lisView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void handleFailure(Exception e, String msg) {
                }
            }, this);
        }
    }
}
