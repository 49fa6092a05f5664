/*
 * Binds an array of product JSON objects to image-and-title rows, and tapping a row opens
 * ProductInforActivity with that product's id. The array is set only by the two-argument
 * constructor; otherwise getCount reports 0. Rows reuse their view holder, so each bind rewrites
 * the text, the image and the click listener.
 */
package com.priderel.app.infox.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priderel.app.common.kit.AppKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.ProductInforActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 栏目内容(主营产品) Adapter
 */
public class ColumMainProductImgAdapter extends BaseAdapter {

	private final Context context;
	private final LayoutInflater inflater;

	private JSONArray arraylist;

	public ColumMainProductImgAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public ColumMainProductImgAdapter(Context context2, JSONArray list) {
		context = context2;
		arraylist = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id.
		return position;
	}

	@Override
	public int getCount() {
		return arraylist == null ? 0 : arraylist.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns the JSON object at the position, or null when the lookup throws.
		JSONObject jsonObject = null;
		try {
			jsonObject = arraylist.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final Viewholder holder;
		if (convertView == null) {
			holder = new Viewholder();
			convertView = inflater.inflate(
					R.layout.infox_activity_companypage_imgitem, null);

			holder.img = (ImageView) convertView
					.findViewById(R.id.MianProductItemIng);
			holder.text = (TextView) convertView
					.findViewById(R.id.MianProductItemName);
			convertView.setTag(holder);
		} else {
			holder = (Viewholder) convertView.getTag();
		}

		// All three fields are read before anything is set. If any is missing, the rest of the
		// block, including the click listener, is skipped for this bind.
		try {
			String imgurl = arraylist.getJSONObject(position).getString("image");
			String title = arraylist.getJSONObject(position).getString("title");
			// Captured as final so the click listener opens the product shown when the row was
			// bound.
			final String id = arraylist.getJSONObject(position).getString("id");
			holder.text.setText(title);
			AppKit.SetNormalImg(imgurl, holder.img);

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							ProductInforActivity.class);
					intent.putExtra("id", id);
					context.startActivity(intent);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	class Viewholder {
		ImageView img;
		TextView text;
	}
}
