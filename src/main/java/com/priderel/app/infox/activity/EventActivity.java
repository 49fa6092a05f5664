/*
 * Shows a paged, pull-to-refresh list of events filtered by one of two tabs, and opens a detail
 * screen for a tapped row. The tab listener and both pull listeners change the shared page, type
 * and time fields, then call getData. Its reply either replaces the list (page 1), appends to it,
 * or undoes the page step. The array field mirrors what the adapter holds, so a tap can read that
 * row's fields and pass them on as extras.
 */
package com.priderel.app.infox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.EventAdapter;
import com.priderel.app.infox.myview.ActivityTitle;

import org.json.JSONArray;
import org.json.JSONException;

public class EventActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    final static String TAG = "EventActivity";
    /**
     * inProcess maps to type 1 in the request and takePartIn to type 2.
     */
    RadioButton inProcess, takePartIn;// 两个切换按钮
    private PullToRefreshListView eventListView;
    private EventAdapter adapter;
    private TextView noData;
    private ActivityTitle title;
    /**
     * 1-based page number; 1 means replace the list, above 1 means append to it.
     */
    private int page = 1;
    /**
     * Taken from the last reply that was stored and sent only when above 0, so 0 leaves it out of
     * the request.
     */
    private long time;
    private int type = 1;
    private String url;
    /**
     * All rows loaded so far for the current tab, kept in step with the adapter so a tapped
     * position can be read back.
     */
    private JSONArray array;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.infox_activity_event);
        initView();
    }

    private void initView() {
        title = (ActivityTitle) findViewById(R.id.eventActivityTitle);
        title.setTitle("活动");
        title.setViewGone(title.rightLayout, title.titleRefresh, title.titleMsg);
        title.setViewVersible(title.titleBack);
        noData = (TextView) findViewById(R.id.noEventData);
        inProcess = (RadioButton) findViewById(R.id.infox_inProgress);
        takePartIn = (RadioButton) findViewById(R.id.infox_takePartIn);
        eventListView = (PullToRefreshListView) findViewById(R.id.eventListview);
        // Checked before the listeners are attached, so this does not fire onCheckedChanged; the
        // first load is the getData call below.
        inProcess.setChecked(true);
        inProcess.setOnCheckedChangeListener(this);
        takePartIn.setOnCheckedChangeListener(this);
        eventListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down starts over: page 1 replaces the list and time 0 drops the time
                // parameter from the request.
                page = 1;
                time = 0;
                getData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Page is advanced before the request; an empty reply or a failure steps it back,
                // so the next pull-up asks for the same page again.
                page++;
                getData();
            }
        });
        adapter = new EventAdapter(this);
        eventListView.setAdapter(adapter);
        getData();
        eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(EventActivity.this, EventDetailActivity.class);
                try {
                    // List positions run one ahead of the array, so position 1 reads array index
                    // 0. If a key is missing, the remaining extras are skipped and the detail
                    // screen still opens with those already set.
                    intent.putExtra("title", array.getJSONObject(position - 1).getString("title"));
                    intent.putExtra("state", array.getJSONObject(position - 1).getString("state"));
                    intent.putExtra("id", array.getJSONObject(position - 1).getString("id"));
                    intent.putExtra("isJoin", array.getJSONObject(position - 1).getString("join"));
                    intent.putExtra("gid", array.getJSONObject(position - 1).getString("gid"));
                    intent.putExtra("rid", array.getJSONObject(position - 1).getString("rid"));
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                startActivity(intent);
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean ischeck) {
        // Reset even on an uncheck event; only the button that became checked changes type and
        // reloads.
        page = 1;
        if (ischeck) {
            switch (buttonView.getId()) {
                case R.id.infox_inProgress:
                    type = 1;
                    getData();
                    break;
                case R.id.infox_takePartIn:
                    type = 2;
                    getData();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the request from page, type and time as they stand at the call, so callers must set
     * those fields first.
     */
    private void getData() {
        ApiParam param = ApiParam.create();
        param.addParam("page", page);
        param.addParam("type", type);
        if (time > 0)
            param.addParam("time", time);
        Api.get("activity/list", param, new ApiCallback(this, true) {
            @Override
            public void handleSuccess(ApiResult result) {
                // An empty later page leaves the list and time unchanged and only undoes the page step.
                if ((null == result.getDatas() || result.getDatas().length() == 0) && page > 1) {
                    page--;
                } else {
                    // Page 1 replaces both array and adapter contents; an empty first page swaps
                    // the list for the noData text.
                    if (page == 1) {
                        if (null == result.getDatas() || result.getDatas().length() == 0) {
                            noData.setVisibility(View.VISIBLE);
                            eventListView.setVisibility(View.GONE);
                        } else {
                            noData.setVisibility(View.GONE);
                            eventListView.setVisibility(View.VISIBLE);
                        }
                        array = result.getDatas();
                        adapter.setData(result.getDatas());
                    } else {
                        try {
                            // Later pages are added to array and adapter alike, e.g. 10 rows plus
                            // a 10-row page 2 gives 20, and a tap at position 15 reads index 14.
                            array = AppKit.joinJSONArray(array, result.getDatas());
                        } catch (JSONException e) {
                            Log.e("Api", e.getMessage(), e);
                        }
                        adapter.appendData(result.getDatas());
                    }
                    // Stored for page 1 and for non-empty later pages, and sent with the next
                    // request.
                    time = result.getTime();
                }
                // Runs on both branches so the pull indicator stops.
                eventListView.onRefreshComplete();
            }

            @Override
            public void handleFailure(Exception e, String msg) {
                // Undo the pull-up step; page 1 is left as it is.
                if (page > 1) {
                    page--;
                }
                eventListView.onRefreshComplete();
            }
        }, this);

    }

}
