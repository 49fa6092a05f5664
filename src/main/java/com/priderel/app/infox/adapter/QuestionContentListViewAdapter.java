/*
 * Binds a JSON array of answers to a question into list rows, showing each answerer's avatar, type
 * label, name, time, adoption state, content in one of four formats, and agree/disagree counts.
 * getView reads each row's fields straight from the array on every bind and attaches click
 * handlers that open the answerer's profile, start a private chat, play voice clips, enlarge
 * images, adopt an answer or vote. Votes and adoption are drawn at once in the row, while adopt
 * and submitagree post to the server; their failure handlers reset the shared state and call
 * notifyDataSetChanged, so rows are bound again from the unchanged JSON. The canadopt flag and the
 * two position lists are shared by all rows and outlive row recycling.
 */
package com.priderel.app.infox.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.priderel.app.infox.activity.LoginActivity;
import com.priderel.app.infox.activity.UserDetailActivity;
import com.umeng.socialize.utils.Log;

import io.rong.imkit.RongIM;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Rows are never copied into objects; every getView call re-reads the fields it needs from
 * jsonArray by position.
 */
public class QuestionContentListViewAdapter extends BaseAdapter {


    protected static final String TAG = "QuestionContentListViewAdapter";
    /**
     * Used to start activities; the login path casts it to Activity, so it must be one or that
     * cast throws.
     */
    Context context;
    /**
     * Question id, sent with an adoption and embedded in the chat extra.
     */
    String qid;
    JSONArray jsonArray;
    /**
     * Overwritten with the current row's answer id on each bind; click handlers read the id from
     * view tags instead, since this field holds whichever row was bound last.
     */
    String id;
    /**
     * User id of the question's author, compared case-insensitively with the stored "user.id" to
     * decide whether the adopt and ask controls are offered.
     */
    String uid;
    /**
     * Shown in the chat title as "[uname]的提问".
     */
    String uname;
    String rid;
    private final LayoutInflater inflater;
    /**
     * Scratch counts for the row being bound; each bind overwrites them.
     */
    private int agree = 0;
    private int unagree = 0;
    /**
     * Shared by every row: turned false when an adopted answer is bound or when the owner adopts
     * one, so a second adoption cannot be started; adopt's failure handler turns it back on.
     */
    private boolean canadopt = true;
    /**
     * Positions voted on locally. getView adds one to the JSON count for each listed position, so
     * a vote still shows after the row is bound again from the unchanged JSON; submitagree's
     * failure removes the position again.
     */
    ArrayList<Integer> agreelist;
    ArrayList<Integer> disagreelist;

    /**
     * The array is kept by reference, so a caller that changes it must call notifyDataSetChanged
     * for the rows to follow.
     */
    public QuestionContentListViewAdapter(Context context,
                                          JSONArray jsonArray, String qid, String uid, String uname, String rid) {
        this.context = context;
        this.jsonArray = jsonArray;
        this.qid = qid;
        this.uid = uid;
        this.uname = uname;
        this.rid = rid;
        inflater = LayoutInflater.from(context);
        agreelist = new ArrayList<Integer>();
        disagreelist = new ArrayList<Integer>();

    }

    @Override
    public int getCount() {

        // A null array yields an empty list rather than an exception.
        return jsonArray != null ? jsonArray.length() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the row's JSON object; callers that need the data must
        // read jsonArray.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Views are looked up only when a row is inflated; recycled rows reuse the holder stored
        // in the tag, so a field not set below keeps what the previous answer left in it.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater
                    .inflate(R.layout.infox_activity_questioncontentactivity_listviewitem, null);
            holder.item_icon = (ImageView) convertView.findViewById(R.id.id_icon);
            holder.item_type = (TextView) convertView.findViewById(R.id.id_type);
            holder.item_name = (TextView) convertView.findViewById(R.id.id_name);
            holder.item_time = (TextView) convertView.findViewById(R.id.id_time);
            holder.item_image = (ImageView) convertView.findViewById(R.id.id_imageview);
            holder.item_righttextview = (TextView) convertView.findViewById(R.id.id_adopted_text);
            holder.item_tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.item_iv_content = (ImageView) convertView.findViewById(R.id.iv_content);
            holder.item_stilaskicon = (ImageView) convertView.findViewById(R.id.id_stileaskimage);
            holder.item_stilask = (TextView) convertView.findViewById(R.id.id_stileasktextview);
            holder.item_agree = (ImageView) convertView.findViewById(R.id.id_agreeimage);
            holder.item_agreetextview = (TextView) convertView.findViewById(R.id.id_agree_textview);
            holder.item_disagree = (ImageView) convertView.findViewById(R.id.id_disagreeimage);
            holder.item_disagreetextview = (TextView) convertView
                    .findViewById(R.id.id_disagreetextview);
            holder.item_asklayout = (LinearLayout) convertView.findViewById(R.id.id_asklayout);
            holder.item_goodlayout = (LinearLayout) convertView.findViewById(R.id.id_goodlayout);
            holder.item_notgoodlayout = (LinearLayout) convertView
                    .findViewById(R.id.id_notgoodlayout);
            holder.rankingImg = (ImageView) convertView.findViewById(R.id.id_userRankImg);

            holder.voice = (TextView) convertView.findViewById(R.id.voiceContent);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Declared outside the try so the avatar load after the catch still runs when a later
        // field is missing; it stays null if the failure comes before its assignment.
        String iconurl = null;

        try {
            // getString and getJSONObject throw JSONException on a missing key, which skips the
            // rest of this row's binding and is only logged.
            id = jsonArray.getJSONObject(position).getString("id");
            iconurl = jsonArray.getJSONObject(position).getJSONObject("answer").getString("image");

            String type = jsonArray.getJSONObject(position).getJSONObject("answer").getString("type");
            // Maps the answerer type to a label; Specialist shows its rank text and, when
            // rankImage is non-empty, the rank image, and a type matching none of the four leaves
            // the label as it was.
            if ("Regular".equalsIgnoreCase(type)) {
                holder.item_type.setText("会员");
            } else if ("Specialist".equalsIgnoreCase(type)) {
                holder.item_type.setText(jsonArray.getJSONObject(position).getJSONObject("answer").getString("rank"));
                if(!TextUtils.isEmpty(jsonArray.getJSONObject(position).getJSONObject("answer").getString("rankImage"))){
                    AppKit.SetUserImg(jsonArray.getJSONObject(position).getJSONObject("answer").getString("rankImage"),  holder.rankingImg);
                }
            } else if ("Enterprise".equalsIgnoreCase(type)) {
                holder.item_type.setText("企业会员");
            } else if ("Outlet".equalsIgnoreCase(type)) {
                holder.item_type.setText("农资店主");
            }
            String name = jsonArray.getJSONObject(position).getJSONObject("answer")
                    .getString("title");
            // Names of six or more characters are cut to six plus "...": "abcdefgh" shows as
            // "abcdef...".
            if (name.length() >= 6) {
                holder.item_name.setText(name.substring(0, 6) + "...");
            } else {
                holder.item_name.setText(name);
            }
            holder.item_time.setText(AppKit.timeToBeforeStr(jsonArray.getJSONObject(position).getLong("time")));

            // The answer id is stored on the clickable views so their handlers act on this row
            // even after the id field moves on.
            holder.item_righttextview.setTag(id);
            holder.item_goodlayout.setTag(id);
            holder.item_notgoodlayout.setTag(id);

            // The ask control appears only when the stored user id matches the question author's
            // id; the default "" matches only an empty uid.
            if(SharedPreferencesKit.getString(context,
                    "user.id","").equalsIgnoreCase(uid)){//如果当前登录用户建立问题
                holder.item_asklayout.setVisibility(View.VISIBLE);
                holder.item_asklayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The stored id is checked again at click time; when it is empty, for
                        // instance after an empty uid matched the empty default, the login screen
                        // opens instead of a chat.
                        if (TextUtils.isEmpty(SharedPreferencesKit.getString(context,
                                "user.id"))) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            ((Activity) context).startActivity(intent);
                        } else {
                            try {
                                // Const.IM_EXTRA is set to "chat_issue_ask:<qid>:<answerer
                                // mid>:<own mid>" before the private chat with the answerer's rid
                                // is opened.
                                Const.IM_EXTRA = "chat_issue_ask:"+qid+":"+jsonArray.getJSONObject(position).getJSONObject("answer").getString("mid")
                                        +":"+SharedPreferencesKit.getString(context,
                                        "user.mid");
                                RongIM.getInstance().startPrivateChat(context, jsonArray.getJSONObject(position).getJSONObject("answer").getString("rid"),
                                        "[" + uname + "]" + "的提问");


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }else{//如果当前登录用户没有建立问题
                holder.item_asklayout.setVisibility(View.INVISIBLE);
            }

            // A state of "false" means the answer is not adopted; any other value shows it as
            // adopted.
            if (jsonArray.getJSONObject(position).getString("state").equals("false")) {

                holder.item_righttextview.setBackgroundResource(R.drawable.infox_question_green);
                holder.item_righttextview.setTextColor(context.getResources().getColor(
                        R.color.resolve_color));
                holder.item_righttextview.setText("采纳");
                holder.item_image.setVisibility(View.GONE);

                if (SharedPreferencesKit.getString(context,
                        "user.id","").equalsIgnoreCase(uid)) {//如果当前登录用户建立问题
                    holder.item_righttextview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The button changes before the server replies; canadopt turns false
                            // first, so a second tap on any row shows a toast instead of posting
                            // another adoption.
                            if (canadopt) {
                                canadopt = false;
                                adopt(v.getTag().toString(), qid);
                                holder.item_righttextview.setText("已采纳");
                                holder.item_righttextview.setTextColor(context.getResources().getColor(
                                        R.color.adopted_color));
                                holder.item_image.setVisibility(View.VISIBLE);
                                holder.item_righttextview.setBackgroundResource(R.drawable.infox_question_white);
                            } else {
                                ToastKit.showShort(context, "已有采纳");
                            }
                        }
                    });
                } else {//如果当前登录用户没有建立问题
                    holder.item_righttextview.setVisibility(View.GONE);
                }

            } else {
                holder.item_righttextview.setVisibility(View.VISIBLE);
                holder.item_righttextview.setText("已采纳");
                holder.item_righttextview.setBackgroundResource(R.drawable.infox_question_white);
                // Binding an adopted answer blocks adoption in every row, since canadopt is
                // shared.
                canadopt = false;
                holder.item_righttextview.setTextColor(context.getResources().getColor(
                        R.color.adopted_color));
                holder.item_image.setVisibility(View.VISIBLE);

            }
            String content = jsonArray.getJSONObject(position).getString("content");
            // The content prefix picks the widget: voice, image, text, or a location placeholder.
            // A recycled row may still show the widget of the answer it held before.
            holder.voice.setVisibility(View.GONE);
            holder.item_iv_content.setVisibility(View.GONE);
            holder.item_tv_content.setVisibility(View.GONE);
            if(content.startsWith("SYS__VOICE:::")){
                holder.voice.setVisibility(View.VISIBLE);
                String voiceUrl = content.replace("SYS__VOICE:::", "");
                if(voiceUrl.lastIndexOf(":") > 10){
                    holder.voice.setText(voiceUrl.substring(voiceUrl.lastIndexOf(":") + 1)+"″");
                    voiceUrl = voiceUrl.substring(0, voiceUrl.lastIndexOf(":"));
                }
                // tag_1 holds the clip URL and tag_2 whether the view may start playback; tag_2
                // goes false while a clip plays so taps cannot start overlapping players.
                holder.voice.setTag(R.id.tag_1,voiceUrl);

                holder.voice.setTag(R.id.tag_2,true);// 标记可以用
                holder.voice.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        if ((boolean)v.getTag(R.id.tag_2)) {
                            v.setTag(R.id.tag_2,false);
                            Uri myUri = Uri.parse((String)v.getTag(R.id.tag_1));
                            MediaPlayer mediaPlayer = MediaPlayer.create(context, myUri);
                            // create gives null when the clip cannot be loaded
                            if (mediaPlayer == null) {
                                v.setTag(R.id.tag_2, true);
                                return;
                            }
                            // Releases the player when the clip ends and allows taps again.
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    mp.release();
                                    v.setTag(R.id.tag_2, true);
                                }
                            });
                            mediaPlayer.start();
                        }
                    }
                });
            }else if(content.startsWith("SYS__IMAGE:::")){
                holder.item_iv_content.setVisibility(View.VISIBLE);
                // The URL is kept in the tag so the click handler enlarges whichever image this
                // view was last bound to.
                holder.item_iv_content.setTag(content.replace("SYS__IMAGE:::", ""));
                AppKit.SetNormalImg(content.replace("SYS__IMAGE:::", ""),holder.item_iv_content);
                holder.item_iv_content.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String url = (String)v.getTag();
                        if(!TextUtils.isEmpty(url))
                            AppKit.showBigImageView(context, url);
                    }
                });
            }else if(content.startsWith("SYS__TEXT:::")){
                holder.item_tv_content.setVisibility(View.VISIBLE);
                holder.item_tv_content.setText(content.replace("SYS__TEXT:::", ""));

            }else if(content.startsWith("SYS__LOC:::")){
                holder.item_tv_content.setVisibility(View.VISIBLE);
                holder.item_tv_content.setText("地图功能正在建设中");
            }
            agree = jsonArray.getJSONObject(position).getInt("agree");
            unagree = jsonArray.getJSONObject(position).getInt("unagree");
            // canagree from the server says whether this user may still vote on the answer; a
            // local vote found below clears it.
            boolean canagree = jsonArray.getJSONObject(position).getBoolean("canagree");
            holder.item_agreetextview.setText(agree + "同意");
            holder.item_disagreetextview.setText(unagree + "不同意");

            // meagree is a string: empty means no vote on record, "true" marks the agree icon
            // pressed, and any other value marks the disagree icon pressed.
            if (!TextUtils.isEmpty(jsonArray.getJSONObject(position)
                    .getString("meagree"))) {
                if (Boolean.valueOf(jsonArray.getJSONObject(position).getString(
                        "meagree"))) {
                    holder.item_agree.setImageResource(R.drawable.infox_good_press);
                    holder.item_disagree.setImageResource(R.drawable.infox_notgood);
                } else {
                    holder.item_agree.setImageResource(R.drawable.infox_good);
                    holder.item_disagree
                            .setImageResource(R.drawable.infox_notgood_press);
                }

            } else {
                holder.item_agree.setImageResource(R.drawable.infox_good);
                holder.item_disagree.setImageResource(R.drawable.infox_notgood);

            }

            // The text views' tags carry the row's can-vote flag to the click handlers; they are
            // set to "" first and replaced by a Boolean at the end of the try.
            holder.item_agreetextview.setTag("");
            holder.item_disagreetextview.setTag("");
            // Adds the local votes to the JSON counts: a row with agree 4 in the JSON and its
            // position in agreelist shows "5同意" and can no longer be voted on.
            for (int i = 0; i < agreelist.size(); i++) {
                if (position == agreelist.get(i)) {
                    agree = agree + 1;
                    holder.item_agreetextview.setText(agree + "同意");
                    holder.item_agree
                            .setImageResource(R.drawable.infox_good_press);
                    canagree = false;
                }
            }
            for (int i = 0; i < disagreelist.size(); i++) {
                if (position == disagreelist.get(i)) {
                    unagree = unagree + 1;
                    holder.item_disagreetextview.setText(unagree + "不同意");
                    holder.item_disagree
                            .setImageResource(R.drawable.infox_notgood_press);
                    canagree = false;
                }
            }
            holder.item_agreetextview.setTag(canagree);
            holder.item_disagreetextview.setTag(canagree);

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // The icon tags mark a vote made through this binding; they are cleared on each bind, so
        // after rebinding the can-vote flag alone blocks a repeat.
        holder.item_agree.setTag("");
        holder.item_disagree.setTag("");


        // counts of this row, since the fields are overwritten by every row bound later
        final int rowAgree = agree;
        final int rowUnagree = unagree;
        // A tap votes only if the row may still vote and this binding has not voted; either way
        // both flags then turn false, so any further tap on agree or disagree in this row shows
        // the toast.
        holder.item_goodlayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if ((boolean) holder.item_agreetextview.getTag()) {
                    if (!holder.item_agree.getTag().equals("agreepress")) {
                        submitagree((String) holder.item_goodlayout.getTag(),
                                "1");
                        // Uses the count captured for this row, so a row with 4 agrees shows 5
                        // even if other rows were bound since.
                        agree = rowAgree + 1;
                        holder.item_agreetextview.setText(agree + "同意");
                        holder.item_agree
                                .setImageResource(R.drawable.infox_good_press);
                        holder.item_agree.setTag("agreepress");
                        // Recording the position keeps the added vote and pressed icon when the
                        // row is bound again.
                        agreelist.add(position);
                    }
                } else {
                    ToastKit.showShort(context, "您已进行评价");
                }
                holder.item_agreetextview.setTag(false);
                holder.item_disagreetextview.setTag(false);
            }
        });

        holder.item_notgoodlayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ((boolean) holder.item_disagreetextview.getTag()) {
                    if (!holder.item_disagree.getTag().equals("disagreepress")) {
                        // Action "2" is sent for disagree, "1" for agree.
                        submitagree(
                                (String) holder.item_notgoodlayout.getTag(),
                                "2");
                        unagree = rowUnagree + 1;
                        holder.item_disagreetextview.setText(unagree + "不同意");
                        holder.item_disagree
                                .setImageResource(R.drawable.infox_notgood_press);
                        holder.item_disagree.setTag("disagreepress");
                        disagreelist.add(position);
                    }
                } else {
                    ToastKit.showShort(context, "您已进行评价");
                }
                holder.item_agreetextview.setTag(false);
                holder.item_disagreetextview.setTag(false);

            }
        });

        //点击回答人头像键，跳转到回答人信息Activity
        holder.item_icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the answerer's profile with their uid; a missing uid prints the stack
                // trace and opens nothing.
                Intent intent = new Intent(context, UserDetailActivity.class);
                try {
                    intent.putExtra("userId",jsonArray.getJSONObject(position).getJSONObject("answer").getString("uid"));
                    context.startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


        AppKit.SetUserImg(iconurl,holder.item_icon);

        return convertView;
    }


    /**
     * Posts the adoption. Only result code 100 sends the "reflash" broadcast. The row already
     * shows "已采纳" before the reply arrives; a failure binds the rows again from their data, so
     * the answer shows as not adopted and may be adopted again.
     */
    protected void adopt(String id, String qid) {
        // Posts the answer id and question id to qa/accept; a code other than 100 is routed into
        // handleFailure, so both failure paths restore canadopt.
        Api.post("qa/accept", ApiParam.create().addParam("id", id)
                .addParam("qid", qid), new ApiCallback(context, true) {
            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() == 100) {
                    Log.e("questioncontent", "采纳ok");
                    Intent intent = new Intent();
                    // The "reflash" broadcast goes out on the adapter's context; the adapter's own
                    // data is not changed here.
                    intent.setAction("reflash");
                    context.sendBroadcast(intent);
                } else {
                    handleFailure(null, result.getMsg());
                }
            }

            @Override
            public void handleFailure(Exception e, String msg) {
                canadopt = true;
                notifyDataSetChanged();
            }
        }, context);

    }

    /**
     * The vote is sent; the counts and icons were already updated locally by the caller. A failure
     * drops the local vote of the answer's row and binds the rows again, so it may be voted on
     * again.
     */
    protected void submitagree(final String id, String action) {
        // Posts the answer id with action "1" or "2" to qa/agree; success with code 100 needs
        // nothing more because the row already shows the vote.
        Api.post("qa/agree", ApiParam.create().addParam("id", id)
                .addParam("action", action), new ApiCallback(context, true) {
            @Override
            public void handleSuccess(ApiResult result) {
                if (result.getCode() != 100) {
                    handleFailure(null, result.getMsg());
                }
            }

            @Override
            public void handleFailure(Exception e, String msg) {
                // Every row is scanned for the answer id because the lists store positions, not
                // ids.
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (id.equals(jsonArray.optJSONObject(i).optString("id"))) {
                        // Integer.valueOf makes remove take the object, dropping the stored
                        // position; remove(int) would drop by list index instead.
                        agreelist.remove(Integer.valueOf(i));
                        disagreelist.remove(Integer.valueOf(i));
                    }
                }
                notifyDataSetChanged();
            }
        }, context);

    }

    /**
     * Holds a row's views and is stored in the row's tag, so findViewById runs once per inflated
     * row.
     */
    class ViewHolder {
        ImageView item_icon;
        TextView item_type;
        TextView item_name;
        TextView item_time;
        ImageView item_image;
        TextView item_righttextview;
        TextView item_tv_content;
        ImageView item_iv_content;
        ImageView item_stilaskicon;
        TextView item_stilask;
        ImageView item_agree;
        ImageView item_disagree;
        TextView item_agreetextview;
        TextView item_disagreetextview;
        LinearLayout item_asklayout;
        LinearLayout item_goodlayout;
        LinearLayout item_notgoodlayout;
        ImageView rankingImg;
        TextView voice;

    }

}
