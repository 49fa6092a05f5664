/*
 * Shows events from a JSONArray as rows with a title, a time, a memo text and a status badge.
 * setData replaces the array and appendData joins more items onto it, and each then calls
 * notifyDataSetChanged. getView reuses rows through a ViewHolder tag, shades them in alternating
 * colours and styles the badge from the item's "state" and "join" values.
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

public class EventAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	/**
	 * Null until setData or appendData runs, and getCount reports 0 while it is null.
	 */
	private JSONArray jsonArray;
	private Context context;

	public EventAdapter(Context context) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return jsonArray == null ? 0 : jsonArray.length();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.infox_activity_event_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.eventItemTitle);
			holder.date = (TextView) convertView.findViewById(R.id.eventItemDate);
			holder.content = (TextView) convertView.findViewById(R.id.eventItemContent);
			holder.type = (TextView) convertView.findViewById(R.id.eventItemType);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Even positions get the gray background and odd ones white, so rows 0, 1 and 2 are gray,
		// white and gray. Both branches set a colour, so a recycled row never keeps its old one.
		if(position%2==0){
			convertView.setBackgroundColor(context.getResources().getColor(R.color.gray_backgroud));
		}else{
			convertView.setBackgroundColor(context.getResources().getColor(R.color.white_color));
		}
		
			
		// A missing key throws JSONException, which is printed and stops the bind for the rest of
		// the row.
		try {
			holder.title.setText(jsonArray.getJSONObject(position).getString("title"));
			holder.date.setText(AppKit.timeToBeforeStr(jsonArray.getJSONObject(position).getLong("time")));
			holder.content.setText(jsonArray.getJSONObject(position).getString("memo"));
			// "Joined" always shows the joined style, while "Running" and "Finished" show it when
			// join is "yes" and otherwise the in-progress or finished style. Any other state
			// matches no branch, so the badge keeps whatever a recycled row last showed.
			if(jsonArray.getJSONObject(position).getString("state").equals("Running")){
				if(jsonArray.getJSONObject(position).getString("join").equals("yes")){
					holder.type.setText("已参与");
					holder.type.setTextColor(context.getResources().getColor(R.color.event_takePartIn));
					holder.type.setBackgroundResource(R.drawable.infox_event_takepartin);
				}else{
					holder.type.setText("进行中");
					holder.type.setTextColor(context.getResources().getColor(R.color.event_inprovess));
					holder.type.setBackgroundResource(R.drawable.infox_event_inprocess);
				}
			}else if(jsonArray.getJSONObject(position).getString("state").equals("Joined")){
				holder.type.setText("已参与");
				holder.type.setTextColor(context.getResources().getColor(R.color.event_takePartIn));
				holder.type.setBackgroundResource(R.drawable.infox_event_takepartin);
			}else if(jsonArray.getJSONObject(position).getString("state").equals("Finished")){
				if(jsonArray.getJSONObject(position).getString("join").equals("yes")){
					holder.type.setText("已参与");
					holder.type.setTextColor(context.getResources().getColor(R.color.event_takePartIn));
					holder.type.setBackgroundResource(R.drawable.infox_event_takepartin);
				}else{
					holder.type.setText("已结束");
					holder.type.setTextColor(context.getResources().getColor(R.color.event_finish));
					holder.type.setBackgroundResource(R.drawable.infox_event_finish);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	public void setData(JSONArray arr){
		jsonArray = arr;
		notifyDataSetChanged();
	}
	
	/**
	 * Joins through AppKit.joinJSONArray; on a JSONException the trace is printed, the old array
	 * stays and the list still refreshes.
	 */
	public void appendData(JSONArray arr){
		try {
			jsonArray = AppKit.joinJSONArray(jsonArray, arr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}

	class ViewHolder{
		TextView title;
		TextView date;
		TextView type;
		TextView content;
	}
}
