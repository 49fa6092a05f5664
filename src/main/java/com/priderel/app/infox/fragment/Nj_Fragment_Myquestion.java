/*
 * Shows the signed-in user's own questions in a pull-to-refresh list, fetched page by page from
 * "qa/list" with type "me". onCreateView builds the list, its adapter and the empty-state text. It
 * then registers a receiver for the "reflash" action, wires item clicks and both pull gestures,
 * and loads page 1. Every load path goes through getdata. The fields page and longtime are shared
 * by the gestures, the receiver and the response callback: a reload resets both, a pull-up
 * advances page, and each code-100 response stores the server time that later requests send back.
 */
package com.priderel.app.infox.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.QuestionContentActivity;
import com.priderel.app.infox.adapter.NewListViewAdapter;
import com.priderel.app.infox.tools.CheckNetWork;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的问题
 */
public class Nj_Fragment_Myquestion extends Fragment {
    /**
     * Log tag, also printed by getdata at the start of each request.
     */
    static final String TAG = "Nj_Fragment_Myquestion";

    /**
     * Context passed in at construction, else the host activity from view creation on. Views, the
     * adapter, preferences, the receiver and API calls all use it.
     */
    private Context context;

    /**
     * Lets the host supply the context before any view exists; the no-argument constructor leaves
     * it null until onCreateView.
     */
    public Nj_Fragment_Myquestion(Context context) {
        this.context = context;
    }

    public Nj_Fragment_Myquestion() {
    }

    View view;

    private PullToRefreshListView listview;
    private NewListViewAdapter melistviewadapter;
    /**
     * Rows in list order, kept in step with the adapter so that a clicked position can be mapped
     * back to that row's id.
     */
    JSONArray jsonArray;
    /**
     * Shown in place of the list while it has no rows; its text switches between the loading,
     * not-signed-in, empty and failed messages.
     */
    TextView emptyview;

    /**
     * One-based page of the current or next request; 1 means a fresh load that replaces all rows.
     */
    int page = 1;
    /**
     * Server time from the last code-100 response; 0 means none yet, and then getdata sends no
     * time parameter.
     */
    long longtime = 0;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The activity is only reachable once the fragment is attached, so a fragment built
        // without a context picks it up here.
        if (context == null) {
            context = getActivity();
        }

        view = inflater.inflate(R.layout.infox_agriculturaltechnology_mepager, null);
        listview = (PullToRefreshListView) view.findViewById(R.id.id_me_listview);
        // Starts empty; each response either replaces this array and the adapter data together or
        // extends both.
        jsonArray = new JSONArray();
        melistviewadapter = new NewListViewAdapter(context, jsonArray);
        listview.setAdapter(melistviewadapter);
        emptyview = new TextView(context);
        emptyview.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyview.setText("加载中...");
        emptyview.setGravity(Gravity.CENTER);
        emptyview.setVisibility(View.GONE);
        listview.setEmptyView(emptyview);

        // Any broadcast with action "reflash" reloads this list from page 1 until the view is
        // destroyed.
        reflashBroadcast = new ReflashBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("reflash");
        context.registerReceiver(reflashBroadcast, filter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unused")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is one more than the row index, so position 1 reads row 0
                // of jsonArray.
                final int pos = position - 1;
                final Intent intent = new Intent(context, QuestionContentActivity.class);
                Bundle bundle = new Bundle();
                // If the row or its id can't be read, the error is logged and the activity still
                // starts, without an id extra.
                try {
                    final JSONObject jsonObject_id = jsonArray.getJSONObject(pos);
                    bundle.putString("id", jsonObject_id.getString("id"));
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // Offline, nothing is reset or requested; only a toast is shown.
                if (CheckNetWork.isConnected(context)) {
                    emptyview.setText("加载中...");
                    // Resetting page and longtime makes getdata fetch page 1 with no time
                    // parameter and replace every row.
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
                    // The page is advanced before the request and stepped back below if that page
                    // comes back empty or fails.
                    page = page + 1;
                    getdata();
                } else {
                    ToastKit.showShort(context, "请连接网络");
                }
            }
        });
        // The first load runs on every view creation, so a recreated view reloads from page 1.
        page = 1;
        longtime = 0;
        getdata();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView. Android throws when asked to unregister a
        // receiver that isn't registered, so each view creation must register a fresh receiver.
        context.unregisterReceiver(reflashBroadcast);
        super.onDestroyView();
    }

    private void getdata() {
        System.err.println("进入 " + TAG + " 时间：" + System.currentTimeMillis());
        // Builds the query from the shared page and longtime, with a fixed location. For example,
        // the first load sends type me, page 1 and location 0:0:0 with no time. After a response
        // with time T, a pull-up sends page 2 and time T.
        ApiParam param = ApiParam.create().addParam("type", "me")
                .addParam("page", page)
                .addParam("location", "0:0:0");
        if (longtime != 0) {
            param.addParam("time", longtime);
        }
        // With no stored user id no request is made; the list shows the sign-in message and the
        // refresh spinner is stopped.
        if (TextUtils.isEmpty(SharedPreferencesKit.getString(context, "user.id"))) {
            emptyview.setText("您尚未登录");
            listview.onRefreshComplete();
        } else {
            Api.get("qa/list", param, new ApiCallback(context, true) {
                @Override
                public void handleSuccess(ApiResult result) {
                    // Only code 100 counts as success. Any other code keeps the current rows, steps
                    // a later page back and shows the failure text.
                    if (result.getCode() == 100) {
                        // Stored before branching, so the next request carries this response's
                        // time even when the page has no rows.
                        longtime = result.getTime();
                        if (page == 1) {
                            if (result != null && result.getData() != null && result.getDatas().length() > 0) {
                            } else {
                                emptyview.setText("问题列表为空");
                            }
                            // Page 1 gives the row array and the adapter the same array, so click
                            // lookups index the rows on screen.
                            jsonArray = result.getDatas();
                            melistviewadapter.setData(result.getDatas());
                        } else {
                            if (result != null && result.getDatas() != null && result.getDatas().length() > 0) {
                                try {
                                    // Later pages are joined onto jsonArray and then appended to
                                    // the adapter. If the join throws, the error is logged and the
                                    // adapter is left unchanged.
                                    jsonArray = AppKit.joinJSONArray(jsonArray, result.getDatas());
                                    melistviewadapter.appendData(result.getDatas());
                                } catch (JSONException e) {
                                    Log.e("Api", e.getMessage(), e);
                                }
                            } else {
                                // An empty later page is treated as the end of the list, so page
                                // steps back and the next pull-up asks for the same page again.
                                // Example: at page 2 a pull-up requests 3, which comes back empty,
                                // and page returns to 2.
                                page--;
                            }
                        }
                    } else {
                        // Undoes the page advance of a failed pull-up but never drops below 1:
                        // page 3 becomes 2, and page 1 stays 1.
                        page = Math.max(1, page - 1);
                        emptyview.setText("加载失败，请稍后刷新");
                    }
                    // Reached on every path of a code-100 or other response, so the pull spinner
                    // always stops.
                    listview.onRefreshComplete();
                }

                @Override
                public void handleFailure(Exception e, String msg) {
                    // A failed request rolls the page back the same way a non-100 code does.
                    page = Math.max(1, page - 1);
                    listview.onRefreshComplete();
                    emptyview.setText("加载失败，请稍后刷新");
                }
            }, context);
        }
    }

    /**
     * Created in onCreateView and read in onDestroyView, so the same instance is unregistered.
     */
    private ReflashBroadcast reflashBroadcast;

    /**
     * An inner class, so a broadcast can reset this fragment's page and longtime and reload. The
     * other two question-list fragments listen for the same action, so one broadcast reloads each
     * of them that is registered.
     */
    public class ReflashBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Checked again even though the filter admits only this action.
            if (intent.getAction().equals("reflash")) {
                page = 1;
                longtime = 0;
                getdata();
            }
        }

    }
}
