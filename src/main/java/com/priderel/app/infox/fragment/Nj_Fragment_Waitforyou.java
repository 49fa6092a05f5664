/*
 * Shows the questions waiting for an answer in a pull-to-refresh list, fetched page by page from
 * "qa/list" with type "wait" and the stored location. onCreateView builds the list and its empty
 * text, reads the location, registers a "reflash" receiver and starts the first load. After that
 * it wires item clicks and both pull gestures. page and longtime are shared by the gestures, the
 * receiver and the callback: a reload resets both, a pull-up advances page, and each code-100
 * response stores the server time sent with later requests. Each first-page result is also saved
 * to preferences under "waitjsonarray.cache".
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
 * 等你解答
 */
public class Nj_Fragment_Waitforyou extends Fragment {
    /**
     * Log tag, also printed at the start of each request.
     */
    static final String TAG = "Nj_Fragment_Waitforyou";

    private Context context;

    /**
     * Context passed in at construction, else the host activity from view creation on. Views, the
     * adapter, preferences and API calls use it.
     */
    public Nj_Fragment_Waitforyou(Context context) {
        this.context = context;
    }

    public Nj_Fragment_Waitforyou() {
    }

    View view;

    /**
     * Sent with every request; it keeps this default when the stored location can't be read.
     */
    String location = "0:0:0";
    private PullToRefreshListView listview;
    private NewListViewAdapter waitlistviewadapter;
    /**
     * Rows in display order, mirrored in the adapter so a click position maps to a row id.
     */
    JSONArray jsonArray;
    /**
     * Stands in for the list when it has no rows; its text tracks the loading, empty and failed
     * states.
     */
    private TextView emptyview;

    /**
     * One-based page of the current or next request; 1 replaces all rows.
     */
    int page = 1;
    /**
     * Server time of the last code-100 response, or 0 when a load should send no time.
     */
    long longtime = 0;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A fragment created without a context takes the host activity once its view is built.
        if (context == null) {
            context = getActivity();
        }

        view = inflater.inflate(R.layout.infox_agriculturaltechnology_waitpager, null);
        listview = (PullToRefreshListView) view.findViewById(R.id.id_wait_listview);
        jsonArray = new JSONArray();
        waitlistviewadapter = new NewListViewAdapter(context, jsonArray);
        listview.setAdapter(waitlistviewadapter);


        emptyview = new TextView(context);
        emptyview.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyview.setText("加载中...");
        emptyview.setGravity(Gravity.CENTER);
        emptyview.setVisibility(View.GONE);
        listview.setEmptyView(emptyview);

        // Reads the "loc" field of the stored "bd.location" object. On a JSONException the error
        // is logged and the default is kept.
        try {
            location = SharedPreferencesKit.getJsonObject(context, "bd.location").getString("loc");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }


        reflashBroadcast = new ReflashBroadcast();
        // Any "reflash" broadcast reloads from page 1 until onDestroyView unregisters this
        // receiver.
        context.registerReceiver(reflashBroadcast, new IntentFilter("reflash"));
        // The first load is started here, before the click and refresh listeners are attached.
        getdata();

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unused")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is one past the row index: position 1 reads row 0.
                final int pos = position - 1;
                final Intent intent = new Intent(context, QuestionContentActivity.class);
                Bundle bundle = new Bundle();
                // A row or id that can't be read is logged, and the activity starts without an id
                // extra.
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
                // Offline, only a toast is shown and page is left as it was.
                if (CheckNetWork.isConnected(context)) {
                    emptyview.setText("加载中...");
                    // Back to page 1 with no time parameter, so the response replaces every row.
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
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregisters the receiver created in the matching onCreateView; unregistering one that
        // isn't registered throws.
        context.unregisterReceiver(reflashBroadcast);
        super.onDestroyView();
    }

    private void getdata() {
        System.err.println("进入 " + TAG + " 时间：" + System.currentTimeMillis());
        // Example: the first load sends type wait, page 1 and the stored location. Once a response
        // with time T has arrived, a pull-up sends page 2 with time T.
        ApiParam param = ApiParam.create().addParam("type", "wait").addParam("page", page).addParam("location", location);
        if (longtime != 0) {
            param.addParam("time", longtime);
        }

        Api.get("qa/list", param, new ApiCallback(context, true) {
            @Override
            public void handleSuccess(ApiResult result) {
                // Only code 100 counts as success. Other codes keep the current rows, step a later
                // page back and show the failure text.
                if (result.getCode() == 100) {
                    // Stored before the page checks, so even an empty page updates the time the
                    // next request sends.
                    longtime = result.getTime();
                    if (page == 1) {
                        if (result.getDatas() != null && result.getDatas().length() > 0) {
                        } else {
                            emptyview.setText("问题列表为空");
                        }

                        // Every code-100 page-1 result, empty or not, overwrites this cached
                        // array.
                        SharedPreferencesKit.putJsonArray(context, "waitjsonarray.cache", result.getDatas());
                        // The row array and the adapter receive the same array, so click lookups
                        // match the rows shown.
                        jsonArray = result.getDatas();
                        waitlistviewadapter.setData(result.getDatas());
                    } else {
                        try {
                            // A non-empty later page is joined onto jsonArray and then appended to
                            // the adapter. An empty one steps page back: a pull-up from 2 to 3
                            // that returns nothing leaves page at 2.
                            if (result.getDatas() != null && result.getDatas().length() > 0) {
                                jsonArray = AppKit.joinJSONArray(jsonArray, result.getDatas());
                                waitlistviewadapter.appendData(result.getDatas());
                            } else {
                                page--;
                            }
                        } catch (JSONException e) {
                            // The error is logged and the rows stay as they were.
                            Log.e("Api", e.getMessage(), e);
                        }
                    }
                } else {
                    // Rolls back a pull-up's advance without going below 1: page 3 becomes 2, and
                    // page 1 stays 1.
                    page = Math.max(1, page - 1);
                    emptyview.setText("加载失败，请稍后刷新");
                }
                // Stops the pull spinner on each path after a response has been handled.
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

    /**
     * Kept so onDestroyView unregisters the same instance that was registered.
     */
    private ReflashBroadcast reflashBroadcast;

    /**
     * An inner class, so it resets this fragment's own page and longtime before reloading.
     */
    public class ReflashBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Checked again even though the filter only lets this action through.
            if (intent.getAction().equals("reflash")) {
                page = 1;
                longtime = 0;
                getdata();
            }
        }

    }
}
