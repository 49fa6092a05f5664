/*
 * Binds a JSONArray of member records to checkable list rows for picking group-chat members.
 * getView reuses each row through a ViewHolder kept in the view's tag, then fills the avatar and
 * the text fields from the JSON object at that position. The selection is kept in two places: the
 * position-keyed state map inside the adapter and the memberids list on the hosting activity. Each
 * toggle updates both, so the adapter must be built with a LaunchGroupChatActivity as its context.
 */
package com.priderel.app.infox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.priderel.app.common.kit.AppKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.LaunchGroupChatActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MembersRecommendedAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private JSONArray array;
    private final Context context;
    /**
     * Positions whose box is ticked. Only true is ever stored and a missing key means unticked, so
     * getView tests for null instead of reading the value.
     */
    HashMap<Integer, Boolean> state = new HashMap<Integer, Boolean>();

    public MembersRecommendedAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public MembersRecommendedAdapter(Context context, JSONArray array) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.array = array;
    }

    @Override
    public int getCount() {
        return (array == null ? 0 : array.length());
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the JSON record, so callers that need the data
        // must read the array.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.infox_groupchat_recommended_item,
                    null);
            holder.personIcon = (ImageView) convertView.findViewById(R.id.personIcon);// 头像
            holder.name = (TextView) convertView.findViewById(R.id.personName);// name
            holder.tv_uid = (TextView) convertView.findViewById(R.id.tv_uid);
            holder.tv_rid = (TextView) convertView.findViewById(R.id.tv_rid);
            holder.tv_mid = (TextView) convertView.findViewById(R.id.tv_mid);
            holder.box = (CheckBox) convertView.findViewById(R.id.choosePerson);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The listener is replaced on every bind, before the setChecked call below. When a
        // recycled box changes state, the callback therefore sees this row's position and the uid
        // tag set below, not the previous row's.
        holder.box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Throws ClassCastException on the first toggle if the adapter was built with any
                // other context.
                LaunchGroupChatActivity act = (LaunchGroupChatActivity) context;
                if (isChecked) {
                    state.put(position, isChecked);
                    act.memberids.add(buttonView.getTag().toString());
                }
                else
                {
                    state.remove(position);
                    act.memberids.remove(buttonView.getTag().toString());
                }
            }
        });
        try {
            JSONObject json = array.getJSONObject(position);
            AppKit.SetUserImg(json.getString("image"), holder.personIcon);
            holder.tv_uid.setText(json.getString("uid"));
            holder.tv_rid.setText(json.getString("rid"));
            holder.tv_mid.setText(json.getString("mid"));
            holder.name.setText(json.getString("title"));
            // The uid goes into the box's tag so the listener can add or remove it in memberids
            // without touching the JSON.
            holder.box.setTag(json.getString("uid"));
        } catch (JSONException e) {
            // A missing key stops binding here, and the later fields keep whatever the recycled
            // row last showed.
            e.printStackTrace();
        }
        // setChecked fires the listener only when the value differs from the recycled box's
        // current state. For example, if a row at position 3 reuses a ticked view and state has no
        // entry for 3, the box is unticked and this uid is removed from memberids.
        holder.box.setChecked(state.get(position) != null);
        return convertView;
    }

    class ViewHolder {
        ImageView personIcon;// 头像
        TextView name;// 名称
        TextView tv_uid;
        TextView tv_rid;
        TextView tv_mid;
        CheckBox box;
    }

}
