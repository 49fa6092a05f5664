/*
 * Binds a JSONArray of vote items to rows showing title, relative time and a status badge,
 * alternating row backgrounds by position. The badge text, colour and drawable come from each
 * item's "state" combined with its "join" flag. setData replaces the array and appendData
 * concatenates onto it, both refreshing the list.
 */
package com.priderel.app.infox.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priderel.app.common.kit.AppKit;
import com.priderel.app.infox.R;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("InflateParams")
public class OnlineVoteAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private JSONArray array;
	private Context context;

	/**
	 * array stays null, so getCount is 0 until data is set.
	 */
	public OnlineVoteAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public OnlineVoteAdapter(Context context, JSONArray array) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.array = array;
	}

	@Override
	public int getCount() {
		return null == array ? 0 : array.length();
	}

	@Override
	public Object getItem(int position) {
		// Neither item nor id is exposed; click handlers must look up array by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View contentView, ViewGroup paramViewGroup) {
		ViewHolder holder;
		if (contentView == null) {
			holder = new ViewHolder();
			contentView = inflater.inflate(
					R.layout.infox_activity_online_vote_item, null);
			holder.title = (TextView) contentView
					.findViewById(R.id.onlineVoteItemTitle);
			holder.date = (TextView) contentView
					.findViewById(R.id.onlineVoteItemDate);
			holder.type = (TextView) contentView
					.findViewById(R.id.onlineVoteItemType);

			contentView.setTag(holder);
		} else {
			holder = (ViewHolder) contentView.getTag();
		}
		// Even positions get the grey background and odd ones white, e.g. rows 0 and 2 are grey.
		if (position % 2 == 0) {
			contentView.setBackgroundColor(context.getResources().getColor(
					R.color.gray_backgroud));
		} else {
			contentView.setBackgroundColor(context.getResources().getColor(
					R.color.white_color));
		}

		try {
			holder.title.setText(array.getJSONObject(position).getString(
					"title"));
			holder.date
					.setText((AppKit.timeToBeforeStr(array.getJSONObject(
							position).getLong("time"))));

			// Running or Finished with join "yes", and any Joined item, show the joined badge;
			// Running otherwise shows in progress and Finished otherwise shows finished. Any other
			// state sets nothing on the badge.
			if (array.getJSONObject(position).getString("state")
					.equals("Running")) {
				if (array.getJSONObject(position).getString("join")
						.equals("yes")) {
					holder.type.setText("已参与");
					holder.type.setTextColor(context.getResources().getColor(
							R.color.event_takePartIn));
					holder.type
							.setBackgroundResource(R.drawable.infox_event_takepartin);
				} else {
					holder.type.setText("进行中");
					holder.type.setTextColor(context.getResources().getColor(
							R.color.event_inprovess));
					holder.type
							.setBackgroundResource(R.drawable.infox_event_inprocess);
				}
			} else if (array.getJSONObject(position).getString("state")
					.equals("Joined")) {
				holder.type.setText("已参与");
				holder.type.setTextColor(context.getResources().getColor(
						R.color.event_takePartIn));
				holder.type
						.setBackgroundResource(R.drawable.infox_event_takepartin);
			} else if (array.getJSONObject(position).getString("state")
					.equals("Finished")) {
				if (array.getJSONObject(position).getString("join")
						.equals("yes")) {
					holder.type.setText("已参与");
					holder.type.setTextColor(context.getResources().getColor(
							R.color.event_takePartIn));
					holder.type
							.setBackgroundResource(R.drawable.infox_event_takepartin);
				} else {
					holder.type.setText("已结束");
					holder.type.setTextColor(context.getResources().getColor(
							R.color.event_finish));
					holder.type
							.setBackgroundResource(R.drawable.infox_event_finish);
				}
			}

		} catch (JSONException e) {
			// A missing key or a non-numeric "time" ends binding here, leaving later fields as the
			// view last had them.
			e.printStackTrace();
		}
		return contentView;
	}

	class ViewHolder {
		private TextView title, date, type;
	}

	public void setData(JSONArray jsonArray) {
		this.array = jsonArray;
		notifyDataSetChanged();
	}

	public void appendData(JSONArray jsonArray) {
		try {
			// A null array simply adopts the new one, so appending works before any setData call.
			array = array == null ? jsonArray : AppKit.joinJSONArray(array, jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}
}
