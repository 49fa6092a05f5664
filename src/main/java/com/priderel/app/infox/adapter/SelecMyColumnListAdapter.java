/*
 * Shows a list of columns. Each row shows a title, memo, image, a subscriber-count line and a
 * subscribe button styled by isSubscribes. Binding also puts the row's isSubscribes, id and type
 * into tags on the button for code that reads them from that view; this class sets no click
 * listener. It reads fields with the strict `getString`/`getInt` calls. `setData` and `appendData`
 * notify the list themselves.
 */
package com.priderel.app.infox.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priderel.app.common.kit.AppKit;
import com.priderel.app.infox.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 专栏列表
 */

public class SelecMyColumnListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private JSONArray jsonArray;
	private String url;
	String id;
	int flag;
	public SelecMyColumnListAdapter() {
		super();
	}
	public SelecMyColumnListAdapter(Context context) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}
	/**
	 * Takes the rows directly, without calling `notifyDataSetChanged`.
	 */
	public SelecMyColumnListAdapter(Context context, JSONArray jsonArray) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.jsonArray = jsonArray;
	}
	@Override
	public int getCount() {
		return this.jsonArray == null?0:this.jsonArray.length();
	}

	@Override
	public Object getItem(int position) {
		try {
			// Returns the element at the position. If that throws, the error is printed and null
			// is returned.
			return this.jsonArray.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView==null) {
			holder = new ViewHolder();
			convertView = this.inflater.inflate(R.layout.infox_activity_subscription_item, null);
			holder.selecColumnImg = (ImageView) convertView.findViewById(R.id.selecColumnImg);
			holder.selecColumnTitle = (TextView) convertView.findViewById(R.id.selecColumnTitle);
			holder.selecColumnIntroduction = (TextView) convertView.findViewById(R.id.selecColumnIntroduction);
			holder.selecColumnMessageCount = (TextView) convertView.findViewById(R.id.selecColumnMessageCount);
			holder.selecColumnSubscription = (TextView) convertView.findViewById(R.id.selecColumnSubscription);
			holder.selecColumncount = (TextView) convertView.findViewById(R.id.id_count);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		try {
			// `getString` and `getInt` throw on a missing key, which ends the bind here. For
			// example, with no "count" the count line and the button keep what the recycled row
			// showed.
			holder.selecColumnTitle.setText(jsonArray.getJSONObject(position).getString("title"));
			holder.selecColumnIntroduction.setText(jsonArray.getJSONObject(position).getString("memo"));
			this.url = jsonArray.getJSONObject(position).getString("image");
			id = jsonArray.getJSONObject(position).getString("id");
			int count = jsonArray.getJSONObject(position).getInt("count");
			// A count of 0 hides the line; a count of 25 shows "订阅人数：25".
			if (count == 0) {
				holder.selecColumncount.setVisibility(View.GONE);
			}else {
				holder.selecColumncount.setText("订阅人数："+count);
				holder.selecColumncount.setVisibility(View.VISIBLE);
			}
			AppKit.SetNormalImg(url, holder.selecColumnImg);
			// Only the string "true", in any case, styles the button as subscribed.
			if (Boolean.valueOf(jsonArray.getJSONObject(position).getString("isSubscribes"))) {
				holder.selecColumnSubscription.setBackgroundResource(R.drawable.infox_searchitem_third);
				holder.selecColumnSubscription.setTextColor(Color.parseColor("#ffffff"));
				holder.selecColumnSubscription.setText("已订阅");
			}else {
				holder.selecColumnSubscription.setBackgroundResource(R.drawable.infox_orange_frame);
				holder.selecColumnSubscription.setTextColor(Color.parseColor("#fa6400"));
				holder.selecColumnSubscription.setText("订阅");
			}
			// These tags follow the same order as in the button's data: tag_1 holds isSubscribes,
			// tag_2 holds id and tag_3 holds type.
			holder.selecColumnSubscription.setTag(R.id.tag_1, jsonArray.getJSONObject(position).getString("isSubscribes"));
			holder.selecColumnSubscription.setTag(R.id.tag_2, jsonArray.getJSONObject(position).getString("id"));
			holder.selecColumnSubscription.setTag(R.id.tag_3, jsonArray.getJSONObject(position).getString("type"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder{
		ImageView selecColumnImg;
		TextView selecColumnTitle;
		TextView selecColumnIntroduction;//简介
		TextView selecColumnMessageCount;
		TextView selecColumnSubscription;//订阅
		TextView selecColumncount;//订阅量
	}
	public void setData(JSONArray jsonArray){
		this.jsonArray=jsonArray;
		this.notifyDataSetChanged();
	}
	public void appendData(JSONArray jsonArray){
		try {
			// A failed join is dropped silently, and the list is still notified below.
			this.jsonArray=AppKit.joinJSONArray(this.jsonArray, jsonArray);
		} catch (JSONException e) {
		}
		this.notifyDataSetChanged();
	}
}
