/*
 * Shows a pull-to-refresh list of entries fetched page by page from the "qa/list" endpoint with
 * type "new". onCreateView builds the list around an adapter over an empty JSONArray, registers a
 * "reflash" receiver, wires the pull handlers and loads page 1. getdata sends the current page
 * and, once a response has supplied one, the server time. Its callback replaces the rows for page
 * 1 or appends them for later pages. The page and longtime fields are shared by the pull handlers,
 * the receiver and the callback; pull-down and the broadcast both reset them to start over.
 */
package com.priderel.app.infox.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.NewListViewAdapter;
import com.priderel.app.infox.tools.CheckNetWork;

import org.json.JSONArray;
import org.json.JSONException;

public class Nj_Fragment_new extends Fragment {
    View view;
    private Context context;
    static final String TAG = "Nj_Fragment_new";
    private PullToRefreshListView listview;
    private TextView emptyview;
    /**
     * Local copy of the loaded rows, replaced on page 1 and joined with each later non-empty page.
     */
    private JSONArray jsonArray;
    private NewListViewAdapter newlistviewadapter;
    private ReflashBroadcast reflashBroadcast;
    /**
     * One-based number of the last page requested; the failure paths keep it at 1 or more.
     */
    int page = 1;
    /**
     * Server time from the last response with code 100; 0 means no time parameter is sent.
     */
    long longtime = 0;

    /**
     * The context given here is used for the adapter, network checks and receiver registration;
     * the no-arg constructor leaves it null, so onCreateView falls back to the host activity.
     */
    public Nj_Fragment_new(Context context) {
        this.context = context;


    }

    public Nj_Fragment_new() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (context == null) {
            context = getActivity();
        }
        // Inflated with a null parent, so the layout's root layout_* attributes are not applied.
        view = inflater.inflate(R.layout.infox_agriculturaltechnology_newpager, null);
        listview = (PullToRefreshListView) view.findViewById(R.id.id_news_listview);
        // A fresh array and adapter on each view creation, so rows from an earlier view are
        // dropped.
        jsonArray = new JSONArray();
        newlistviewadapter = new NewListViewAdapter(context, jsonArray);
        listview.setAdapter(newlistviewadapter);
        emptyview = new TextView(context);
        emptyview.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyview.setText("加载中...");
        emptyview.setGravity(Gravity.CENTER);
        emptyview.setVisibility(View.GONE);
        listview.setEmptyView(emptyview);

        reflashBroadcast = new ReflashBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("reflash");
        // Registered on the context given to the constructor (else the host activity) until the
        // view is destroyed. Any "reflash" broadcast on that context resets the list to page 1.
        context.registerReceiver(reflashBroadcast, filter);

        // OnRefreshListener2 gives separate callbacks for pulling down and pulling up; when
        // offline both only show a toast and send no request.
        listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                if (CheckNetWork.isConnected(context)) {
                    page = 1;
                    longtime = 0;
                    getdata();
                } else {
                    ToastKit.showShort(context, "请连接网络");
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                if (CheckNetWork.isConnected(context)) {
                    // The page is raised before the request. The callback lowers it again if this
                    // page comes back empty or fails.
                    page++;
                    getdata();
                } else {
                    ToastKit.showShort(context, "请连接网络");
                }
            }

        });
        // Every view creation starts over from page 1 without a time.
        page = 1;
        longtime = 0;
        getdata();

        return view;
    }


    /**
     * 获取最新数据
     */
    private void getdata() {


        System.err.println("进入 Nj_Fragment_new 时间："+System.currentTimeMillis());

        ApiParam param = ApiParam.create();
        // type and location are fixed for every request; only page and time vary.
        param.addParam("type", "new");
        param.addParam("page", page);
        param.addParam("location", "0:0:0");
        // Example: the first page is sent without time; after a success returning time T, a
        // pull-up sends page 2 with time T.
        if (longtime != 0) {
            param.addParam("time", longtime);
        }
        Api.get("qa/list", param, new ApiCallback(context, true) {
            @Override
            public void handleSuccess(ApiResult ar) {
                // Only code 100 counts as success. Any other code keeps the current rows, steps a
                // later page back and puts the failure text in the empty view.
                if (ar.getCode() == 100) {
                    // Stored on every code-100 response, including page 1, so the next page is
                    // asked relative to it.
                    longtime = ar.getTime();
                    if (page == 1) {

                        // Only an empty first page changes the empty view's text; a non-empty one
                        // leaves the list to show the rows.
                        if (ar.getDatas() != null && ar.getDatas().length() > 0) {

                        } else {
                            emptyview.setText("问题列表为空");
                        }
                        jsonArray = ar.getDatas();
                        newlistviewadapter.setData(ar.getDatas());
                    } else {
                        if (ar.getDatas() != null && ar.getDatas().length() > 0) {
                            try {
                                // The join comes first, so if it throws, the adapter is not
                                // appended either and both stay in step.
                                jsonArray = AppKit.joinJSONArray(jsonArray, ar.getDatas());
                                newlistviewadapter.appendData(ar.getDatas());
                            } catch (JSONException e) {
                                Log.e("Api", e.getMessage(), e);
                            }
                        } else {
                            // An empty later page undoes the pull-up increment: page 2 coming back
                            // empty sets page to 1, so the next pull-up asks for page 2 again.
                            page--;
                        }
                    }

                } else {
                    // Math.max keeps the page at least 1: a failed page 1 stays 1, a failed page 3
                    // becomes 2.
                    page = Math.max(1, page - 1);
                    emptyview.setText("加载失败，请稍后刷新");

                }
                // Ends the refresh indicator on both the code-100 and other-code paths.
                listview.onRefreshComplete();
            }

            @Override
            public void handleFailure(Exception e, String msg) {
                // Same step-back as for a non-100 code, here for a request that did not complete.
                page = Math.max(1, page - 1);
                listview.onRefreshComplete();
                Log.e("NJ-new", "failed");
                emptyview.setText("加载失败，请稍后刷新");

            }
        }, context);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView on the same context, one per view creation.
        context.unregisterReceiver(reflashBroadcast);
        super.onDestroyView();
    }

    /**
     * Inner class so it can reset the fragment's page and longtime before reloading.
     */
    public class ReflashBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("reflash")) {
                page = 1;
                longtime = 0;
                getdata();
            }
        }
    }


}
