package com.priderel.app.infox.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.core.Application;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.im.IssueMessage;

import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会话Activity
 */
public class ConversationActivity extends FragmentActivity {

    /**
     * 对话信息的名的 Targetid
     */
    private String mTargetId;

    /**
     * 讨论组的ID
     */
    private String mTargetIds;

    /**
     * 会话类型.如单聊,讨论组,群聊等
     */
    private Conversation.ConversationType mConversationType;

    private TextView groupName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application.getInstance().addActivity(this);
        // Const.IS_CHAT stays true until the close button sets it back to false.
        Const.IS_CHAT = true;
        // The connection uses the token stored under "user.rtoken" and runs only while RongIM is
        // not yet marked initialised.
        if (!Const.IS_RONGIM_INIT) {
            AppKit.connectRongIM(this, SharedPreferencesKit.getString(this, "user.rtoken"));
        }
        setContentView(R.layout.infox_activity_conversation);

        Intent intent = getIntent();
        // Must run before initView, because initView's clearMessages call uses the
        // mConversationType and mTargetId set here.
        getIntentDate(intent);
        initView();
    }

    private void initView() {
        groupName = (TextView) findViewById(R.id.groupName);
        findViewById(R.id.clooseChart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Const.IS_CHAT = false;
                finish();
            }
        });
        // The header title comes from the "title" query parameter of the same data Uri that
        // getIntentDate reads.
        groupName.setText(getIntent().getData().getQueryParameter("title"));
        if (!TextUtils.isEmpty(Const.IM_EXTRA)) {
            // Parts are used by position: [0] chooses the kind, [1] is the issue id and the
            // history "bid", and [2] is the history "tmid". For example, "issue:42:7" gives
            // ["issue", "42", "7"]. The issue path therefore needs at least three parts.
            final String[] extraArr = Const.IM_EXTRA.split(":");
            // Stored messages are cleared first, so that the conversation then holds only what the
            // callbacks below insert.
            RongIM.getInstance().getRongIMClient().clearMessages(mConversationType, mTargetId, new RongIMClient.ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    // Nothing is loaded unless the clear reports true; onError ignores failures.
                    if (aBoolean) {
                        // contains() matches any first part that includes "issue", not only an
                        // exact match.
                        if (extraArr[0].contains("issue")) {
                            Api.get("qa/issueDetail", ApiParam.create().addParam("id", extraArr[1]), new ApiCallback(ConversationActivity.this, true) {
                                @Override
                                public void handleSuccess(ApiResult apiResult) {
                                    try {
                                        if (apiResult.getCode() == 100) {
                                            // Builds the IssueMessage payload from only the keys
                                            // the server returned, renaming some of them: name
                                            // becomes crop, measure becomes manure, voice becomes
                                            // voiceUri and images becomes imageUrls.
                                            JSONObject jsonObject = new JSONObject();
                                            if (apiResult.getData().has("content")) {
                                                jsonObject.put("text", apiResult.getData().getString("content"));
                                            }
                                            if (apiResult.getData().has("area")) {
                                                jsonObject.put("area", apiResult.getData().getString("area"));
                                            }
                                            if (apiResult.getData().has("name")) {
                                                jsonObject.put("crop", apiResult.getData().getString("name"));
                                            }
                                            if (apiResult.getData().has("weather")) {
                                                jsonObject.put("weather", apiResult.getData().getString("weather"));
                                            }
                                            if (apiResult.getData().has("measure")) {
                                                jsonObject.put("manure", apiResult.getData().getString("measure"));
                                            }
                                            // gold is copied only when its integer value is above
                                            // zero. For example, 0 leaves the key out and 5 is
                                            // stored as "5".
                                            if (apiResult.getData().has("gold")&&apiResult.getData().getInt("gold")>0) {
                                                jsonObject.put("gold", apiResult.getData().getString("gold"));
                                            }
                                            if (apiResult.getData().has("voice")) {
                                                jsonObject.put("voiceUri", apiResult.getData().getString("voice"));
                                            }
                                            // An empty images array is left out, so imageUrls is
                                            // present only when there is at least one image.
                                            if (apiResult.getData().has("images")&&apiResult.getData().getJSONArray("images").length()>0) {
                                                jsonObject.put("imageUrls", apiResult.getData().getJSONArray("images"));
                                            }
                                            // The issue is inserted with "rid" as its sender. If
                                            // "rid" is missing, getString throws and the catch
                                            // below skips both the insert and the history request.
                                            RongIM.getInstance().getRongIMClient().insertMessage(mConversationType, mTargetId, apiResult.getData().getString("rid"), IssueMessage.obtain(jsonObject));
                                            // History is requested only after the issue insert
                                            // call. It asks for page 1 with a size of
                                            // Integer.MAX_VALUE - 1, so one response is expected
                                            // to hold the whole history.
                                            Api.get("chat/history", ApiParam.create().addParam("page", 1).addParam("size", Integer.MAX_VALUE - 1).addParam("bid", extraArr[1]).addParam("tmid", extraArr[2]), new ApiCallback(ConversationActivity.this, true) {
                                                @Override
                                                public void handleSuccess(ApiResult apiResult) {
                                                    if (apiResult.getCode() == 100) {
                                                        JSONArray jsonArray = apiResult.getDatas();
                                                        if (jsonArray.length() != 0) {
                                                            MessageContent mc = null;
                                                            // Walks the array from its last entry to its first,
                                                            // so the last item in the response is inserted
                                                            // first.
                                                            for (int i = jsonArray.length() - 1; i >= 0; i--) {
                                                                try {
                                                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                                                    // Each item's "content" is itself a JSON string, and
                                                                    // the payload sits in that inner object's own
                                                                    // "content" field.
                                                                    if ("RC:TxtMsg".equalsIgnoreCase(jsonObject.getString("objectName"))) {
                                                                        mc = TextMessage.obtain(new JSONObject(jsonObject.getString("content")).getString("content"));
                                                                    } else if ("RC:VcMsg".equalsIgnoreCase(jsonObject.getString("objectName"))) {
                                                                        // The voice payload is Base64-decoded and written to
                                                                        // a file by AppKit.getFileFromBytes. The duration
                                                                        // comes from the same inner JSON.
                                                                        byte[] bytes = Base64.decode(new JSONObject(jsonObject.getString("content")).getString("content"), Base64.DEFAULT);
                                                                        mc = VoiceMessage.obtain(Uri.parse(AppKit.getFileFromBytes(bytes).getAbsolutePath()), new JSONObject(jsonObject.getString("content")).getInt("duration"));
                                                                    } else if ("RC:ImgMsg".equalsIgnoreCase(jsonObject.getString("objectName"))) {
                                                                        byte[] bytes = Base64.decode(new JSONObject(jsonObject.getString("content")).getString("content"), Base64.DEFAULT);
                                                                        mc = ImageMessage.obtain(Uri.parse("file://" + AppKit.getFileFromBytes(bytes).getAbsolutePath()), Uri.parse("file://" + AppKit.getFileFromBytes(bytes).getAbsolutePath()), true);
                                                                    } else {
                                                                        // Other kinds are not shown here.
                                                                        continue;
                                                                    }

                                                                    // The sender is the item's "fromUserId". A
                                                                    // JSONException here skips only this item, and the
                                                                    // loop goes on with the next one.
                                                                    RongIM.getInstance().getRongIMClient().insertMessage(mConversationType, mTargetId, jsonObject.getString("fromUserId"), mc);
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                // A failed history request leaves the issue message
                                                // that was already inserted.
                                                @Override
                                                public void handleFailure(Exception e, String s) {

                                                }
                                            }, ConversationActivity.this);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void handleFailure(Exception e, String s) {

                                }
                            }, ConversationActivity.this);
                        }
                    }
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {

                }
            });
        }
    }

    /**
     * 加载会话页面 ConversationFragment
     *
     * @param intent 跳转该界面的 Intent
     */
    private void getIntentDate(Intent intent) {

        mTargetId = intent.getData().getQueryParameter("targetId");
        mTargetIds = intent.getData().getQueryParameter("targetIds");
        // The last path segment is uppercased with Locale.US to match the enum constant names; for
        // example, ".../conversation/private" gives PRIVATE. valueOf throws
        // IllegalArgumentException for a segment that names no constant.
        mConversationType = Conversation.ConversationType.valueOf(intent.getData().getLastPathSegment().toUpperCase(Locale.US));

        enterFragment(mConversationType, mTargetId);

    }

    /**
     * 加载会话页面 ConversationFragment
     */
    private void enterFragment(Conversation.ConversationType conversationType, String mTargetId) {

        // The fragment is declared in the layout under R.id.conversation, so it exists once
        // setContentView has run.
        ConversationFragment fragment = (ConversationFragment) getSupportFragmentManager().findFragmentById(R.id.conversation);

        Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                .appendPath("conversation")
                .appendPath(conversationType.getName().toLowerCase(Locale.getDefault()))
                .appendQueryParameter("targetId", mTargetId).build();

        fragment.setUri(uri);

    }
}
