/*
 * Shows products held in a JSONArray, one row per entry, reading "title", "image" and an optional
 * "memo" from each object. setData replaces the array; appendData joins a further page onto it
 * through AppKit.joinJSONArray. Both redraw the list. A null array counts as empty.
 */
package com.priderel.app.infox.adapter;

import android.content.Context;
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
 * 全部产品列表：image, title and memo of each product. Item clicks are left to the activity.
 */
public class ProductAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private JSONArray jsonArray;

	public ProductAdapter(Context context, JSONArray jsonArray) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.jsonArray = jsonArray;
	}

	@Override
	public int getCount() {
		return jsonArray == null ? 0 : jsonArray.length();
	}

	@Override
	public Object getItem(int position) {
		try {
			// getItem returns null when the entry cannot be read.
			return jsonArray.get(position);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.infox_product_item, null);
			holder.productImg = (ImageView) convertView.findViewById(R.id.productImg);
			holder.productTitle = (TextView) convertView.findViewById(R.id.productTitle);
			holder.productMemo = (TextView) convertView.findViewById(R.id.productMemo);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		try {
			// "title" and "image" use getString, which throws when the key is missing; "memo" uses
			// optString and falls back to an empty string. A throw at the title skips the memo and
			// the image too.
			holder.productTitle.setText(jsonArray.getJSONObject(position).getString("title"));
			holder.productMemo.setText(jsonArray.getJSONObject(position).optString("memo"));
			AppKit.SetNormalImg(jsonArray.getJSONObject(position).getString("image"), holder.productImg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder {
		ImageView productImg;
		TextView productTitle;
		TextView productMemo;
	}

	public void setData(JSONArray jsonArray) {
		this.jsonArray = jsonArray;
		this.notifyDataSetChanged();
	}

	public void appendData(JSONArray jsonArray) {
		try {
			// If the join throws, the assignment is skipped, so the old array stays. The list is
			// still redrawn.
			this.jsonArray = AppKit.joinJSONArray(this.jsonArray, jsonArray);
		} catch (JSONException e) {
		}
		this.notifyDataSetChanged();
	}
}
