/*
 * Lists chat groups from a JSONArray and opens a group chat when a row is tapped. getView binds
 * each group's image and title and writes its "id", "rid", "join", "type" and "bid" values into
 * text views of the row. The click listener later reads those values back from the views instead
 * of from the JSON. A tap on a joined group sets Const.IM_EXTRA and then starts a RongIM group
 * chat, and a tap on any other group shows a short toast.
 */
package com.priderel.app.infox.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priderel.app.common.kit.AppKit;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;

import io.rong.imkit.RongIM;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupAdapter extends BaseAdapter {
	Activity activity;
	LayoutInflater inflater = null;
	/**
	 * Set only by the two-argument constructor; while it is null, getCount reports 0.
	 */
	JSONArray array;

	public GroupAdapter(Activity activity) {
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
	}

	public GroupAdapter(Activity activity, JSONArray array) {
		this.activity = activity;
		this.array = array;
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return array != null ? array.length() : 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.infox_activity_circlegroup_item, null);
			holder.rl_goto_group = (RelativeLayout) convertView.findViewById(R.id.rl_goto_group);
			holder.groupName = (TextView) convertView.findViewById(R.id.GroupName);
			holder.img=(ImageView) convertView.findViewById(R.id.GroupImg);
			holder.tv_group_ry_id = (TextView) convertView.findViewById(R.id.tv_group_ry_id);
			holder.tv_group_id = (TextView) convertView.findViewById(R.id.tv_group_id);
			holder.tv_group_join = (TextView) convertView.findViewById(R.id.tv_group_join);
			holder.tv_group_type = (TextView) convertView.findViewById(R.id.tv_group_type);
			holder.tv_group_bid = (TextView) convertView.findViewById(R.id.tv_group_bid);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		try {
			JSONObject json = array.getJSONObject(position);
			AppKit.SetNormalImg(json.getString("image"),holder.img);
			holder.groupName.setText(json.getString("title"));
			holder.tv_group_id.setText(json.getString("id"));
			holder.tv_group_ry_id.setText(json.getString("rid"));
			// The boolean is stored as its text, "true" or "false", so the click listener can
			// parse it back.
			holder.tv_group_join.setText(json.getBoolean("join")+"");
			holder.tv_group_type.setText(json.getString("type"));
			holder.tv_group_bid.setText(json.getString("bid"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// A new listener is set on every bind and replaces the one left on a recycled row.
		holder.rl_goto_group.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Boolean.valueOf is true only for the text "true", in any letter case; any other
				// text, including an empty view after a failed bind, counts as not joined.
				Boolean join=Boolean.valueOf(((TextView)v.findViewById(R.id.tv_group_join)).getText().toString());
				if (join) {
					if(TextUtils.equals("Activity", ((TextView)v.findViewById(R.id.tv_group_type)).getText())){
						// For groups of type "Activity" the extra becomes "group_activity:" + bid
						// + ":" + the stored user.mid, so bid 12 and mid 34 give
						// "group_activity:12:34". Other types clear it to an empty string before
						// the chat opens.
						Const.IM_EXTRA = "group_activity:"+((TextView)v.findViewById(R.id.tv_group_bid)).getText()+":"+SharedPreferencesKit.getString(activity, "user.mid");
					}else{
						Const.IM_EXTRA = "";
					}
					RongIM.getInstance().startGroupChat(activity, ((TextView) v.findViewById(R.id.tv_group_ry_id)).getText().toString(), ((TextView) v.findViewById(R.id.GroupName)).getText().toString());
				}else{
					ToastKit.showShort(activity, "尚未加入此群");
				}
			}
		});
		
		return convertView;
	}
	class ViewHolder{
		RelativeLayout rl_goto_group;
		ImageView img;
		TextView groupName;
		TextView tv_group_ry_id;
		TextView tv_group_id;
		TextView tv_group_join;
		TextView tv_group_type;
		TextView tv_group_bid;
	}
}
