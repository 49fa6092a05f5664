/*
 * Shows the user's messages from "me/myMessage", titled by the "title" extra, with pull-down
 * reload and pull-up paging. Opening the screen resets the shared unread-message count to zero.
 * One adapter is created in initView and then filled through setData for page 1 and appendData for
 * later pages, while array mirrors its rows for click lookup. The first load happens in onResume,
 * not onCreate.
 */
package com.priderel.app.infox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.MyMassageAdapter;
import com.priderel.app.infox.myview.ActivityTitle;

import org.json.JSONArray;
import org.json.JSONException;

public class MyMassageActivity extends BaseActivity {

    private ActivityTitle title;
    private PullToRefreshListView massageListview;
    private MyMassageAdapter adapter;
    /**
     * Holds only the most recent later page before it is joined into array and appended.
     */
    private JSONArray moreArray;
    private JSONArray array;
    private int page = 1;
    /**
     * Server time from the last non-empty reply, sent back with requests for page 2 and later.
     */
    private long time;
    private String titleName;
    private TextView noData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.infox_activity_mycollection);
        // Opening the list counts as reading all messages.
        Const.UNREADMESSAGE = 0;
        titleName =  getIntent().getStringExtra("title");
        initView();
    }

    private void initData() {
        ApiParam param = ApiParam.create();
        param.addParam("page", page);
        if (page >= 2) {
            param.addParam("time", time);
        }
        Api.get("me/myMessage", param, new ApiCallback(this, true) {

            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getDatas() != null && result.getDatas().length() != 0) {
                    noData.setVisibility(View.GONE);
                    massageListview.setVisibility(View.VISIBLE);
                    if (page == 1) {
                        // Page 1 resets the existing adapter's data rather than building a new
                        // adapter.
                        array = result.getDatas();
                        adapter.setData(result.getDatas());
                    } else {
                        moreArray = result.getDatas();
                        try {
                            // Joined so click positions also cover appended rows.
                            array = AppKit.joinJSONArray(array, moreArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        adapter.appendData(moreArray);
                    }
                    time = result.getTime();
                } else if (page == 1) {
                    noData.setVisibility(View.VISIBLE);
                    massageListview.setVisibility(View.GONE);
                } else {
                    // An empty later page steps back, so page 4 returning nothing leaves page at
                    // 3; the guard keeps page at least 1, and unlike an empty page 1 the list
                    // stays visible.
                    page = (page > 1) ? page - 1 : 1;
                    noData.setVisibility(View.GONE);
                    massageListview.setVisibility(View.VISIBLE);
                }
                massageListview.onRefreshComplete();
            }

            @Override
            public void handleFailure(Exception e, String msg) {
                // A failed later page steps back too, so the next pull-up retries it.
                page = (page > 1) ? page - 1 : 1;
                massageListview.onRefreshComplete();
            }
        }, this);
    }

    private void initView() {
        title = (ActivityTitle) findViewById(R.id.mActivityTitle);
        title.setTitle(titleName);
        title.setViewVersible(title.titleBack);
        title.setViewGone(title.titleMsg, title.titleRefresh, title.rightLayout);

        massageListview = (PullToRefreshListView) findViewById(R.id.minelistView);
        noData = (TextView) findViewById(R.id.noCollection);
        // array is still null here; the adapter only receives rows once the first reply arrives.
        adapter = new MyMassageAdapter(this, array);
        noData.setVisibility(View.GONE);
        massageListview.setVisibility(View.VISIBLE);

        massageListview.setAdapter(adapter);
        // 下拉加载
        massageListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 1;
                initData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                page++;
                initData();
            }
        });
        massageListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {

                Intent intent = new Intent(MyMassageActivity.this, MassageDetailActivity.class);
                try {
                    // Positions are shifted down by one to index array, so position 1 reads
                    // element 0.
                    intent.putExtra("massageId", array.getJSONObject(position - 1).getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The detail screen opens even when the id lookup failed, in which case it gets no
                // "massageId".
                startActivity(intent);
            }

        });
    }

    @Override
    protected void onResume() {
        // Loading starts here rather than in onCreate, so the list is fetched on first show and
        // again from page 1 each time the screen returns to the foreground.
        page = 1;
        initData();
        super.onResume();
    }
}
