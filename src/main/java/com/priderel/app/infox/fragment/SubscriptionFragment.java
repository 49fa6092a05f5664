/*
 * Lists the signed-in user's subscriptions (type "me") for one channel from "channel/subscribes",
 * page by page in a pull-to-refresh list, and opens a detail screen for a tapped entry. The
 * channel id comes from the fragment arguments read in setUserVisibleHint and is sent by getData
 * with the current page. isFirst gates loading: the first onResume loads once if a user id is
 * stored, then later visibility changes reload page 1 or clear the list when signed out.
 * onCreateView, pull gestures and "reflash" broadcasts also call getData. The array field holds
 * every loaded row for click lookup, while the adapter holds the displayed rows.
 */
package com.priderel.app.infox.fragment;

import android.app.Activity;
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
import com.priderel.app.infox.activity.ColumnNameActivity;
import com.priderel.app.infox.activity.CompanyPagesActivity;
import com.priderel.app.infox.activity.LoginActivity;
import com.priderel.app.infox.activity.SubscriptionListActivity;
import com.priderel.app.infox.adapter.SelecMyColumnListAdapter;
import com.priderel.app.infox.tools.CheckNetWork;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 我订阅的公司和专栏列表的Fragment类
 */

public class SubscriptionFragment extends Fragment {
    /**
     * Set by the constructor, then replaced by the activity in onAttach and onCreate.
     */
    private Context context;
    private PullToRefreshListView subscriptionListview;
    /**
     * Re-read from the arguments on each setUserVisibleHint call; both are "" when there are no
     * arguments.
     */
    String text, channel_id;
    private TextView emptyview;
    int page = 1;
    /**
     * array collects all loaded rows in list order, so item clicks can index it.
     */
    private JSONArray array, moreArray;
    private SelecMyColumnListAdapter adapter;
    private ReflashBroadcast reflashBroadcast;
    /**
     * 0 until the first onResume, then 1; setUserVisibleHint only touches the list once it is 1.
     */
    private int isFirst = 0;

    public SubscriptionFragment() {
    }

    public SubscriptionFragment(Context context) {
        this.context = context;
    }

    @Override
    public void onAttach(Activity activity) {
        context = activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Bundle data = getArguments();//获得从activity中传递过来的值
        text = data != null ? data.getString("text") : "";
        channel_id = data != null ? data.getString("id") : "";
        if (isVisibleToUser) {
            // isFirst is 1 only after onResume, which follows onCreateView, so the list and empty
            // view exist here. Signed out, the list is swapped for an empty adapter instead of
            // loading.
            if (TextUtils.isEmpty(SharedPreferencesKit.getString(context, "user.id"))) {
                if (isFirst == 1) {
                    array = new JSONArray();
                    subscriptionListview.setAdapter(adapter = new SelecMyColumnListAdapter(getActivity(), array));
                    emptyview.setText("暂无数据");
                }
            } else {
                // Reset even before the first resume, so the first load after it starts at page 1.
                page = 1;
                if (isFirst == 1) {
                    getData();
                }
            }
        }

        // Called after the reload decision, so getUserVisibleHint still holds the old value during
        // it.
        super.setUserVisibleHint(isVisibleToUser);

    }

    /**
     * 创建视图
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.infox_fragment_subscription, null);
        subscriptionListview = (PullToRefreshListView) view.findViewById(R.id.mySubscriptionlistView);
        emptyview = new TextView(context);
        emptyview.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ));
        emptyview.setText("加载中 ...");
        emptyview.setGravity(Gravity.CENTER);
        emptyview.setVisibility(View.GONE);
        subscriptionListview.setEmptyView(emptyview);
        reflashBroadcast = new ReflashBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("reflash");
        // Registered on the activity until onDestroyView unregisters it.
        context.registerReceiver(reflashBroadcast, filter);
        //更多订阅
        view.findViewById(R.id.subscriptionMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no stored user id, the tap opens the login screen instead of the full
                // subscription list.
                if (TextUtils.isEmpty(SharedPreferencesKit.getString(context, "user.id"))) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), SubscriptionListActivity.class);
                    intent.putExtra("channelId", channel_id);
                    startActivity(intent);
                }
            }
        });
        subscriptionListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // No network check here; getData does it and handles the offline case.
                page = 1;
                getData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // Raised before the request; getData or its callback lowers it again on an empty
                // page, failure or no network.
                page++;
                getData();
            }
        });
        // Loads on each view creation whatever the sign-in state, unlike the guarded load in
        // onResume.
        getData();
        //列表点击跳转到公司专栏页面
        subscriptionListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Positions are one ahead of array indexes: position 1 reads array[0].
                    // "Columnist" entries open the column screen; every other type opens the
                    // company screen with extra fields.
                    if (array.getJSONObject(position - 1).getString("type").equals("Columnist")) {
                        Intent intent = new Intent(getActivity(), ColumnNameActivity.class);
                        intent.putExtra("cid", array.getJSONObject(position - 1).getString("id"));
                        intent.putExtra("name", array.getJSONObject(position - 1).getString("title"));
                        intent.putExtra("peoplenumber", array.getJSONObject(position - 1).getInt("count"));
                        intent.putExtra("imageurl", array.getJSONObject(position - 1).getString("image"));
                        intent.putExtra("subscription", array.getJSONObject(position - 1).getString("isSubscribes"));
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), CompanyPagesActivity.class);
                        intent.putExtra("cid", array.getJSONObject(position - 1).getString("id"));
                        intent.putExtra("name", array.getJSONObject(position - 1).getString("title"));
                        intent.putExtra("peoplenumber", array.getJSONObject(position - 1).getInt("count"));
                        intent.putExtra("imageurl", array.getJSONObject(position - 1).getString("image"));
                        intent.putExtra("subscription", array.getJSONObject(position - 1).getString("isSubscribes"));
                        intent.putExtra("describe", array.getJSONObject(position - 1).getString("memo"));
                        intent.putExtra("phonenumber", array.getJSONObject(position - 1).getString("phone"));
                        intent.putExtra("service", array.getJSONObject(position - 1).getString("service"));
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    // A missing key or out-of-range position throws here, so the tap opens
                    // nothing.
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    /**
     * 设置数据
     */
    private void setData(JSONArray array) {
        // Relies on page: page 1 builds a new adapter over the given array, later pages append to
        // the adapter built earlier. Null or empty input changes nothing.
        if (array == null || array.length() == 0) {
            return;
        } else {

            if (page == 1) {
                adapter = new SelecMyColumnListAdapter(context, array);
                subscriptionListview.setAdapter(adapter);
            } else {
                adapter.appendData(array);
            }

        }
    }


    @Override
    public void onResume() {
        // Only the first resume loads, and only when a user id is stored; later loads come from
        // visibility, pulls and broadcasts.
        if (isFirst == 0) {
            if (!TextUtils.isEmpty(SharedPreferencesKit.getString(context, "user.id"))) {
                getData();
            }
        }
        isFirst = 1;
        super.onResume();
    }

    /**
     * 获取数据
     */
    private void getData() {
        // When offline, no request is made and a later page steps back as on a failure. emptyview
        // is null-checked because this can run before the view is created.
        if (CheckNetWork.isConnected(getActivity())) {
            // Sends the channel id, the current page and type "me".
            Api.get("channel/subscribes", ApiParam.create().addParam("cid", channel_id).addParam("page", page).addParam("type", "me"), new ApiCallback(context, true) {
                @Override
                public void handleSuccess(ApiResult ar) {
                    // An empty page 1 clears both array and list and shows the no-data text; an
                    // empty later page steps back, e.g. page 3 to 2.
                    if (ar.getDatas() == null || ar.getDatas().length() == 0) {
                        if (page == 1) {
                            emptyview.setText("暂无数据");
                            subscriptionListview.setAdapter(adapter = new SelecMyColumnListAdapter(context, array = new JSONArray()));
                        } else {
                            page = (page > 1 ? page - 1 : 1);
                        }
                    } else {
                        if (page == 1) {
                            // Page 1 replaces array, and setData wraps this same array in a new
                            // adapter.
                            array = ar.getDatas();
                            setData(array);
                        } else {
                            try {
                                // Later pages are joined onto array, which item clicks index;
                                // only the new page is appended to the adapter.
                                array = AppKit.joinJSONArray(array, ar.getDatas());
                            } catch (JSONException e) {
                            }
                            // With page above 1, setData appends only the new rows to the existing
                            // adapter.
                            setData(ar.getDatas());
                        }
                    }
                    // Ends the refresh indicator whether the page was empty or not.
                    subscriptionListview.onRefreshComplete();
                }

                @Override
                public void handleFailure(Exception e, String msg) {
                    Log.e("subscription", msg);
                    // Same step-back as an empty later page; page 1 stays 1.
                    page = (page > 1 ? page - 1 : 1);
                    subscriptionListview.onRefreshComplete();
                }
            }, context);
        } else {
            page = (page > 1 ? page - 1 : 1);
            if (emptyview != null) {
                emptyview.setText("暂无数据");
                subscriptionListview.onRefreshComplete();
            }
            ToastKit.showShort(getActivity(), "请连接网络");
        }


    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView.
        context.unregisterReceiver(reflashBroadcast);
        super.onDestroyView();
    }

    /**
     * 收到刷新广播后重新加载数据
     */
    public class ReflashBroadcast extends BroadcastReceiver {
        /**
         * Neither sign-in nor network is checked here; getData handles the network, so a
         * signed-out user still triggers a request.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("reflash")) {
                page = 1;
                getData();
            }
        }
    }
}
