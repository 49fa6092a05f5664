/*
 * Shows one event's title, publish time and HTML body, and lets the user join it or open its
 * discussion group. onCreate fills the fields from the launching intent, or for a VIEW intent only
 * the id from the link's query. initView then sets up the title bar and click handler and calls
 * initData, which loads the event document into the views. The right title text doubles as state:
 * its label decides what a tap does, and a successful join changes it from "参加" to "参与讨论".
 */
package com.priderel.app.infox.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.myview.ActivityTitle;

import io.rong.imkit.RongIM;

import org.json.JSONException;

public class EventDetailActivity extends BaseActivity {

    private TextView eventTitle;
    private TextView publishTime;
    /**
     * Set only when opened from the list; together with isJoin it picks the first right-text
     * label.
     */
    private String eventState;
    private WebView eventContent;
    private ActivityTitle title;
    private String eventId;
    private String isJoin;
    private String gId;
    /**
     * Discussion group id handed to the group chat.
     */
    private String rId;
    /**
     * Id as returned in the event document and sent when joining; null until initData has read it.
     */
    private String loadedEventId;
    private String actTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.infox_activity_eventdetail);
        String action = getIntent().getAction();
        // From a link only the id is read; rid and title come later from the event's document, and
        // state, isJoin and gid stay null, so the right text keeps "参加".
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = getIntent().getData();
            if (data != null) {
                eventId = data.getQueryParameter("id");// 获取查询参数
            }
        } else {
            eventState = getIntent().getStringExtra("state");
            eventId = getIntent().getStringExtra("id");
            isJoin = getIntent().getStringExtra("isJoin");
            gId = getIntent().getStringExtra("gid");
            rId = getIntent().getStringExtra("rid");
            actTitle = getIntent().getStringExtra("title");
        }
        initView();
    }

    private void initView() {
        title = (ActivityTitle) findViewById(R.id.eventDetailActivityTitle);
        title.setTitle("活动详情");

        title.setViewVersible(title.titleBack, title.rightText);
        title.setViewGone(title.titleMsg,title.titleRefresh);
        title.setRightTextViewText("参加");
        eventTitle = (TextView) findViewById(R.id.eventDetailTitle);
        publishTime = (TextView) findViewById(R.id.publishTime);
        eventContent = (WebView) findViewById(R.id.enentContent);

        // "Finished" gives "已结束", which matches neither branch of the click handler, so taps then
        // do nothing; isJoin "no" gives "参加" and "yes" gives "参与讨论"; with no state the label set
        // above stays.
        if (!TextUtils.isEmpty(eventState) && eventState.equals("Finished")) {
            title.setRightTextViewText("已结束");
        } else if (!TextUtils.isEmpty(eventState) && isJoin.equals("no")) {
            title.setRightTextViewText("参加");
        } else if (!TextUtils.isEmpty(eventState) && isJoin.equals("yes")) {
            title.setRightTextViewText("参与讨论");
        }
        // JavaScript is on for the event's HTML body; zoom is off and text is laid out to fit one
        // column.
        eventContent.getSettings().setJavaScriptEnabled(true);
        eventContent.getSettings().setBuiltInZoomControls(false);
        eventContent.getSettings().setSupportZoom(false);
        eventContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        title.rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is chosen from the shown label, not from a separate flag.
                if (title.rightText.getText().toString().equals("参加")) {
                    // A user counts as logged in when user.id in shared preferences is non-empty.
                    if (TextUtils.isEmpty(SharedPreferencesKit.getString(EventDetailActivity.this,
                            "user.id"))) {
                        ToastKit.showShort(EventDetailActivity.this, Const.UN_LOGIN_ALERT);
                    } else {
                        commitJoinIn();
                    }
                } else if (title.rightText.getText().toString().equals("参与讨论")) {
                    // Shared extra set before the chat starts, e.g. event id 42 and user mid 7
                    // give "group_activity:42:7".
                    Const.IM_EXTRA = "group_activity:" + eventId + ":"
                            + SharedPreferencesKit.getString(
                            EventDetailActivity.this.getApplicationContext(), "user.mid");
                    RongIM.getInstance().startGroupChat(EventDetailActivity.this, rId, actTitle + " 活动讨论组");
                }
            }
        });
        // Called after the views are found, since the reply callback writes into them.
        initData(eventId);
    }

    private void commitJoinIn() {
        // Sends the id taken from the detail reply, which initData stores in loadedEventId.
        Api.post("activity/join", ApiParam.create().addParam("id", loadedEventId),
                new ApiCallback(this) {
                    @Override
                    public void handleSuccess(ApiResult result) {
                        // Code 100 counts as success; switching the label makes the next tap open
                        // the discussion group. Otherwise the server message is shown, or a fixed
                        // text when it is empty.
                        if (result.getCode() == 100) {
                            title.setRightTextViewText("参与讨论");
                            ToastKit.showShort(mContext, "已成功参与");
                        } else {
                            if (!TextUtils.isEmpty(result.getMsg())) {
                                ToastKit.showShort(mContext, result.getMsg());
                            } else {
                                ToastKit.showShort(mContext, "参加活动失败");
                            }
                        }
                    }

                    // A failure changes nothing here: the label stays "参加" and no message is
                    // shown.
                    @Override
                    public void handleFailure(Exception ex, String msg) {
                    }
                }, this);
    }

    private void initData(String eventID) {
        // The id is URI-encoded into the path, e.g. id "a b" gives "activity/a%20b.json".
        String url = "activity/" + Uri.encode(eventID) + ".json";
        Api.data(url, new ApiCallback(this) {
            @Override
            public void handleSuccess(ApiResult result) {
                try {
                    // Fields are set in order; a missing key stops the rest, loadedEventId included,
                    // and is only logged.
                    publishTime.setText(AppKit.timeToBeforeStr(result.getData().getLong("time")));
                    eventTitle.setText(result.getData().getString("title"));
                    // The body is rendered as UTF-8 HTML with no base URL.
                    eventContent.loadDataWithBaseURL(null, result.getData().getString("content"),
                            "text/html", "utf-8", null);
                    loadedEventId = result.getData().getString("id");
                    if (rId == null) {// opened by a link: the discussion group comes from the document
                        rId = result.getData().getString("rid");
                        actTitle = result.getData().getString("title");
                    }
                } catch (JSONException e) {
                    Log.e("Api", e.getMessage(), e);
                }
            }

            @Override
            public void handleFailure(Exception e, String msg) {
            }
        }, this);
    }
}
