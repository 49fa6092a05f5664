/*
 * Binds a JSON array of content entries to rows showing an optional icon and a title. Tapping a
 * row's goto area opens BusinessOpportunityActivity with the entry's "id" and its boolean "fav".
 * setDatas replaces the array and appendDatas extends it, and getView reads the entry at the row's
 * position on each bind.
 */
package com.priderel.app.infox.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priderel.app.common.kit.AppKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.BusinessOpportunityActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WikiContentListAdapter extends BaseAdapter {
	private static final String TAG = "WikiContentListAdapter";

	LayoutInflater inflater;
	/**
	 * Starts empty so getCount is 0 before data arrives; a null passed to setDatas also yields 0.
	 */
	JSONArray array = new JSONArray();
	Context context;

	public WikiContentListAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void setDatas(JSONArray jsonArray) {
		this.array = jsonArray;
	}

	/**
	 * Places the new entries after the current ones. On a JSONException the error is logged and
	 * the array is left as it was.
	 */
	public void appendDatas(JSONArray jsonArray) {
		try {
			array = AppKit.joinJSONArray(array, jsonArray);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public int getCount() {
		return array == null ? 0 : array.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the JSON entry.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only new views are inflated, with a null parent; recycled views get their holder back
		// from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(
					R.layout.infox_item_act_wiki_content_list, null);
			holder.plant_item_icon = (ImageView) convertView
					.findViewById(R.id.iv_plant_icon);
			holder.plant_item_name = (TextView) convertView
					.findViewById(R.id.tv_plant_name);
			holder.ll_btn_goto = (LinearLayout) convertView
					.findViewById(R.id.ll_btn_goto);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		JSONObject item;
		try {
			// A missing key throws here, is logged, and leaves the rest of the row with its
			// recycled content.
			item = array.getJSONObject(position);
			// Both branches set visibility because a recycled row may still be GONE from an entry
			// without an image.
			if (!TextUtils.isEmpty(item.getString("image"))) {
				holder.plant_item_icon.setVisibility(View.VISIBLE);
				AppKit.SetNormalImg(item.getString("image"), holder.plant_item_icon);
			} else {
				holder.plant_item_icon.setVisibility(View.GONE);
			}
			holder.plant_item_name.setText(item.getString("title"));
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		// 点击翻页
		holder.ll_btn_goto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(context, BusinessOpportunityActivity.class);
					intent.putExtra("id", array.getJSONObject(position).getString("id"));
					// getBoolean accepts a boolean or the strings "true" and "false". Anything
					// else, or a missing "fav", throws, so the error is logged and no screen
					// opens.
					intent.putExtra("fav", array.getJSONObject(position).getBoolean("fav"));
					context.startActivity(intent);
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
		return convertView;
	}

	/**
	 * Holds the icon, title and goto views found on first inflation.
	 */
	class ViewHolder {
		ImageView plant_item_icon;
		TextView plant_item_name;
		LinearLayout ll_btn_goto;
	}
}
