/*
 * Binds reply comments from JSON objects with "id", "name", "content", "time", "praises", "image"
 * and "isPraises" into recycled rows, and lets the user like or unlike each reply. A row's like
 * state lives in the tag of its count TextView: "1" means not liked and "2" means liked. The tag
 * is set from "isPraises" on bind and flipped by the click listener. Each tap updates the icon and
 * count at once, writes the new "praises" and "isPraises" back into the same JSON object, and then
 * sends the change to the "comment/praise" API with type "2". Rows are reached through a
 * ViewHolder tag, and each bind attaches a new click listener in place of the old one.
 */
package com.priderel.app.infox.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.infox.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Silences the deprecation warning for Resources.getDrawable(int), which is used for the thumb
 * icons.
 */
@SuppressWarnings("deprecation")
public class ReplyCommentAdapter extends BaseAdapter {
    private JSONArray array;
    private final LayoutInflater inflate;
    private final Context context;

    class ViewHolder {
        ImageView ueserImg; // 用户头像
        TextView replyUserName; // 用户名
        TextView replyDate; // 时间
        TextView replyContent; // 评论内容
        TextView replyThumpUpCount; // 点赞数目
        ImageView replyInmg; // 点赞图片
        RelativeLayout replyThump; // 点赞按钮
    }

    public ReplyCommentAdapter(Context context) {
        this.context = context;
        this.inflate = LayoutInflater.from(context);
    }

    public ReplyCommentAdapter(Context context, JSONArray array) {
        this.context = context;
        this.inflate = LayoutInflater.from(context);
        this.array = array;
    }

    @Override
    public int getCount() {
        return array == null ? 0 : array.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup group) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflate.inflate(
                    R.layout.infox_activity_comment_detail_replyitem, null);
            holder.ueserImg = (ImageView) convertView
                    .findViewById(R.id.replyUserImg);
            holder.replyUserName = (TextView) convertView
                    .findViewById(R.id.replyUserName);
            holder.replyDate = (TextView) convertView
                    .findViewById(R.id.replyDate);
            holder.replyContent = (TextView) convertView
                    .findViewById(R.id.replyContent);
            holder.replyThumpUpCount = (TextView) convertView
                    .findViewById(R.id.replyThumpCount);
            holder.replyInmg = (ImageView) convertView
                    .findViewById(R.id.replyThumpImg);
            holder.replyThump = (RelativeLayout) convertView
                    .findViewById(R.id.replyThumpLayout);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            // Captured as final so the click listener sends the id of the reply bound at this
            // moment.
            final String id = array.getJSONObject(position).getString("id");
            holder.replyUserName.setText(array.getJSONObject(position)
                    .getString("name"));
            holder.replyContent.setText(array.getJSONObject(position)
                    .getString("content"));
            holder.replyDate.setText(AppKit.timeToBeforeStr(array
                    .getJSONObject(position).getLong("time"))); // 转换时间格式
            // Seeds the listener's praiseCount; the text below reads "praises" again on its own.
            final int thumpUpCount = array.getJSONObject(position).getInt(
                    "praises");
            holder.replyThumpUpCount.setText(""
                    + array.getJSONObject(position).getInt("praises"));
            AppKit.SetUserImg(
                    array.getJSONObject(position).getString("image"),
                    holder.ueserImg); // 加载图片
            // If "isPraises" is missing or not a boolean, getBoolean throws and the rest of this
            // block is skipped, including the new click listener.
            if (array.getJSONObject(position).getBoolean("isPraises")) {
                // 点过赞了。
                holder.replyInmg
                        .setImageDrawable(context
                                .getResources()
                                .getDrawable(R.drawable.infox_comment_thumbup_press));
                holder.replyThumpUpCount.setTag("2");
            } else {
                // 没有点过赞
                holder.replyThumpUpCount.setTag("1");
                holder.replyInmg
                        .setImageDrawable(context.getResources().getDrawable(
                                R.drawable.infox_comment_thumbup));
            }

            // The captured holder ties the listener to this row's views. A later bind of the same
            // view attaches a new listener whose counter starts from that position's count.
            holder.replyThump.setOnClickListener(new View.OnClickListener() { // 评论点赞

                // Count shown after the last tap in this listener. It starts at the bound count,
                // and a new listener is made on every bind.
                private int praiseCount = thumpUpCount;

                @Override
                public void onClick(View arg0) {
                    String action = "";
                    // An empty tag is handled like "1": the else branch below repeats the like
                    // steps.
                    if (!TextUtils.isEmpty(holder.replyThumpUpCount.getTag()
                            .toString())) {
                        if (holder.replyThumpUpCount.getTag().equals("1")) {
                            // Example: bound with 4 praises and not liked, a tap sets tag "2",
                            // raises the counter to 5, shows the pressed icon and the text "5",
                            // and sends action "1".
                            action = "1";
                            holder.replyThumpUpCount.setTag("2");
                            praiseCount = praiseCount + 1;
                            holder.replyInmg
                                    .setImageDrawable(context
                                            .getResources()
                                            .getDrawable(
                                                    R.drawable.infox_comment_thumbup_press)); // 点赞后图片
                            holder.replyThumpUpCount.setText(praiseCount + "");
                        } else {
                            action = "2";
                            holder.replyThumpUpCount.setTag("1");
                            // Example: from 5, a tap shows 4. At 0 the text stays "0" and the
                            // counter is not lowered, so it never goes below zero.
                            if (praiseCount >= 1) {
                                holder.replyThumpUpCount
                                        .setText(--praiseCount + "");
                            } else {
                                holder.replyThumpUpCount
                                        .setText("0");
                            }

                            holder.replyInmg
                                    .setImageDrawable(context.getResources()
                                            .getDrawable(R.drawable.infox_comment_thumbup));
                        }
                    } else {
                        action = "1";
                        holder.replyThumpUpCount.setTag("2");
                        praiseCount = praiseCount + 1;
                        holder.replyInmg
                                .setImageDrawable(context
                                        .getResources()
                                        .getDrawable(
                                                R.drawable.infox_comment_thumbup_press));
                        holder.replyThumpUpCount
                                .setText(praiseCount + "");
                    }

                    // Sent after the display and the JSON are already changed. action "1" likes
                    // and "2" unlikes. Both callbacks are empty, so a failed request leaves the
                    // new display.
                    try {
                        // The write goes into the JSONArray the adapter reads, so a later rebind
                        // shows this tap's count and liked flag.
                        array.getJSONObject(position).put("praises", praiseCount)
                                .put("isPraises", action.equals("1"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Api.get("comment/praise", ApiParam.create()
                            .addParam("id", id).addParam("type", "2")
                            .addParam("action", action), new ApiCallback(
                            context, true) {
                        
                        @Override
                        public void handleSuccess(ApiResult result) {
                            
                        }
                        
                        @Override
                        public void handleFailure(Exception e, String msg) {
                            
                        }
                    }, context);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
