/*
 * Shows a paged, pull-to-refresh list of the user's enterprise channel subscriptions from
 * "channel/subscribes". The page field holds the page being requested. Pull-down, onResume and a
 * "reflash" broadcast reset it to 1, and pull-up increments it. Page 1 replaces both array and the
 * adapter, while later pages are joined onto array and appended to the adapter. This keeps array
 * in step with the list rows, so an item click can read its "id". The broadcast receiver is
 * registered in initView and unregistered in onDestroy.
 */
package com.priderel.app.infox.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.SelecMyColumnListAdapter;
import com.priderel.app.infox.myview.ActivityTitle;

import org.json.JSONArray;
import org.json.JSONException;

public class EnterpriseNumberActivity extends BaseActivity implements View.OnClickListener {
    private ActivityTitle title;
    private PullToRefreshListView enterpriselistview;
    private SelecMyColumnListAdapter adapter;
    /**
     * The page most recently requested. Failed later pages step it back by one.
     */
    private int page = 1;
    /**
     * array holds every row shown so far and moreArray holds only the latest page.
     */
    private JSONArray array, moreArray;
    private TextView noData;
    private long time;
    private ReflashBroadcast reflashBroadcast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.infox_activity_enterpeise_number);
        initView();
    }

    private void initView() {
        title = (ActivityTitle) this.findViewById(R.id.enterpriseNumberActivityTitle);
        title.setTitle("企业号");
        title.setViewGone(title.titleMsg, title.titleOther, title.rightLayout, title.titleSearch);
        title.setViewVersible(title.titleBack);
        enterpriselistview = (PullToRefreshListView) findViewById(R.id.enterprisenumberlistView);
        noData = (TextView) findViewById(R.id.noData);
        findViewById(R.id.attentionMore).setOnClickListener(this);
        reflashBroadcast = new ReflashBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("reflash");
        registerReceiver(reflashBroadcast, filter);
        adapter = new SelecMyColumnListAdapter(this);
        enterpriselistview.setAdapter(adapter);
        // Because onResume also loads page 1, a fresh start sends this request twice.
        initData();

        enterpriselistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                page = 1;
                initData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                page++;
                initData();
            }
        });
        enterpriselistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(EnterpriseNumberActivity.this, CompanyPagesActivity.class);
                try {
                    // The list position is one greater than the index in array; for example,
                    // position 1 opens array entry 0.
                    intent.putExtra("cid", array.getJSONObject(position - 1).getString("id"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        page = 1;
        initData();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(reflashBroadcast);
        super.onDestroy();
    }

    private void initData() {
        ApiParam param = ApiParam.create();
        param.addParam("cid", "cid");
        param.addParam("type", "e");
        param.addParam("page", page);
        Api.get("channel/subscribes", param, new ApiCallback(this) {

            @Override
            public void handleSuccess(ApiResult response) {
                // A null or empty response on page 1 shows the noData view. On a later page it
                // keeps the list visible and leaves page where it is.
                if (response.getDatas() == null || response.getDatas().length() == 0) {
                    if (page == 1) {
                        noData.setVisibility(View.VISIBLE);
                        enterpriselistview.setVisibility(View.GONE);
                    } else {
                        noData.setVisibility(View.GONE);
                        enterpriselistview.setVisibility(View.VISIBLE);
                    }
                } else {
                    noData.setVisibility(View.GONE);
                    enterpriselistview.setVisibility(View.VISIBLE);
                    if (page == 1) {
                        array = response.getDatas();
                        // Page 1 gets a new adapter, which throws away the rows of any earlier
                        // load.
                        adapter = new SelecMyColumnListAdapter(EnterpriseNumberActivity.this, response.getDatas());
                        enterpriselistview.setAdapter(adapter);
                    } else {
                        try {
                            moreArray = response.getDatas();
                            // array is extended together with the adapter, so clicks on appended
                            // rows find their records.
                            array = AppKit.joinJSONArray(array, moreArray);
                            adapter.appendData(moreArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Ends the refresh indicator on success, whether or not rows arrived.
                // handleFailure does the same.
                enterpriselistview.onRefreshComplete();
            }

            @Override
            public void handleFailure(Exception e, String errorMsg) {
                // A failed later page undoes the pull-up increment, so the next pull-up asks for it again.
                if (page > 1) {
                    page--;
                }
                enterpriselistview.onRefreshComplete();
            }
        }, this);
    }

    /**
     * Inner class that reloads from page 1 whenever a "reflash" broadcast arrives while the
     * activity is registered.
     */
    public class ReflashBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("reflash")) {
                page = 1;
                initData();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.attentionMore:
                ToastKit.showShort(EnterpriseNumberActivity.this,Const.UN_FINISH_ALERT);
                break;
        }

    }
}
