/*
 * Shows a right-hand list of plant entries, each with an optional icon loaded through
 * AppKit.SetNormalImg and a "title". A row's goto area opens WikiContentListActivity when the
 * item's "leaf" is true, and WikiClassActivity otherwise. Both targets receive the item's "id" as
 * the "id" extra.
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
import com.priderel.app.infox.activity.WikiClassActivity;
import com.priderel.app.infox.activity.WikiContentListActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlantRightListViewAdapter extends BaseAdapter {
	String TAG = "PlantRightListViewAdapter";

	LayoutInflater inflater;

	Context context;
	JSONArray array;

	public PlantRightListViewAdapter(Context context, JSONArray data) {
		this.context = context;
		this.array = data;

		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return (array != null) ? array.length() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position itself, not the JSON element at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			// inflate it using the customLayout
			convertView = inflater.inflate(
					R.layout.infox_fragment_plantlist_itemlayout, null);

			holder.plant_item_icon = (ImageView) convertView
					.findViewById(R.id.iv_plant_icon);

			holder.plant_item_name = (TextView) convertView
					.findViewById(R.id.tv_plant_name);

			holder.iv_btn_next_goto = (ImageView) convertView
					.findViewById(R.id.iv_btn_next_goto);

			holder.ll_btn_goto = (LinearLayout) convertView
					.findViewById(R.id.ll_btn_goto);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			// getString throws when "image" or "title" is absent; the broad catch logs it and
			// leaves the rest of the row unbound.
			JSONObject obj = array.getJSONObject(position);
			if (!TextUtils.isEmpty(obj.getString("image"))) {
				// a recycled row may have had its icon hidden
				holder.plant_item_icon.setVisibility(View.VISIBLE);
				AppKit.SetNormalImg(obj.getString("image"),
						holder.plant_item_icon);
			} else {
				// GONE collapses the icon's space, so rows without an image show only the title.
				holder.plant_item_icon.setVisibility(View.GONE);
			}
			holder.plant_item_name.setText(obj.getString("title"));

		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}

		// The listener goes on the ll_btn_goto container, and a new one is set on each bind so it
		// uses the current position.
		holder.ll_btn_goto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				try {
					// A missing "leaf" key throws here, so neither activity is started and the
					// error is only logged.
					if (array.getJSONObject(position).getBoolean("leaf")) {
						Intent intent = new Intent(context,
								WikiContentListActivity.class);
						intent.putExtra("id", array.getJSONObject(position)
								.getString("id"));
						context.startActivity(intent);
					} else {
						Intent intent = new Intent(context,
								WikiClassActivity.class);
						intent.putExtra("id", array.getJSONObject(position)
								.getString("id"));
						context.startActivity(intent);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});

		return convertView;
	}

	class ViewHolder {
		ImageView plant_item_icon;
		TextView plant_item_name;
		ImageView iv_btn_next_goto;
		LinearLayout ll_btn_goto;
	}

}
