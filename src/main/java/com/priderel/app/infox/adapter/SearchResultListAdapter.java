/*
 * Binds a JSON array of search results to list rows. Each row gets a title and, when present, a
 * source, a comment count, a relative time and an image. `set` replaces the array and `append`
 * joins new results onto it through `AppKit.joinJSONArray`. Neither calls `notifyDataSetChanged`,
 * so the caller must refresh the list after changing the data. `getView` reuses row views through
 * a `ViewHolder` kept in the view's tag.
 */
package com.priderel.app.infox.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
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
import org.json.JSONObject;

public class SearchResultListAdapter extends BaseAdapter  {
	static final String TAG = "SearchResultListAdapter"; 
	JSONArray array;
	Context context;
	
	LayoutInflater inflate;
	
	public SearchResultListAdapter(Context ct) {
		this.context = ct;
		this.inflate = LayoutInflater.from(context);
	}
	
	/**
	 * Replaces the rows with the given array and returns it. The list is not notified here, so the
	 * caller must refresh it.
	 */
	public JSONArray set(JSONArray jsonArray) {
		array = jsonArray;
		return array;
	}
	
	public JSONArray append(JSONArray jsonArray) {
		try {
			// If joining throws, the error is logged and the array keeps its earlier contents.
			array = AppKit.joinJSONArray(array, jsonArray);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return array;
	}
	
	@Override
	public int getCount() {
		// Before any `set`, the array is null and the list shows no rows.
		return array != null ? array.length() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the JSON object at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View contentview, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row looks up its five views once and stores them in the tag. A recycled row reads
		// them back from its tag.
		if (contentview == null) {
			holder = new ViewHolder();
			contentview = inflate.inflate(R.layout.infox_activity_search_result_item, null);
			holder.tv_title = (TextView) contentview.findViewById(R.id.tv_title);
			holder.tv_source = (TextView) contentview.findViewById(R.id.tv_source);
			holder.tv_comment = (TextView) contentview.findViewById(R.id.tv_comment);
			holder.tv_time = (TextView) contentview.findViewById(R.id.tv_time);
			holder.iv_image = (ImageView) contentview.findViewById(R.id.iv_image);
			contentview.setTag(holder);
		} else {
			holder = (ViewHolder) contentview.getTag();
		}
		try {
			JSONObject json = array.getJSONObject(position);
			holder.tv_title.setText(AppKit.trimString(json.getString("title")));
			// Each optional field sets visibility in both branches. Without that, a recycled row
			// would keep showing the previous item's value.
			if (json.has("source")) {
				holder.tv_source.setVisibility(View.VISIBLE);
				holder.tv_source.setText(json.getString("source"));
			} else {
				holder.tv_source.setVisibility(View.GONE);
			}
			if (json.has("comments")) {
				holder.tv_comment.setVisibility(View.VISIBLE);
				// A value of 12 shows as "12 条评论".
				holder.tv_comment.setText(json.getInt("comments") + " 条评论");
			} else {
				holder.tv_comment.setVisibility(View.GONE);
			}
			if (json.has("time")) {
				holder.tv_time.setVisibility(View.VISIBLE);
				holder.tv_time.setText(AppKit.timeToBeforeStr(json.getLong("time")));
			} else {
				holder.tv_time.setVisibility(View.GONE);
			}
			// The image is shown only when the key exists and its string is non-empty; an empty
			// string hides the view.
			if (json.has("image") && !TextUtils.isEmpty(json.getString("image"))) {
				holder.iv_image.setVisibility(View.VISIBLE);
				AppKit.SetNormalImg(array.getJSONObject(position).getString("image"), holder.iv_image);
			} else {
				holder.iv_image.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			// A missing "title", or any other read that throws, stops binding here. The views not
			// yet set keep what the recycled row last showed.
			Log.e(TAG, e.getMessage(), e);
		}
		return contentview;
	}
	
	class ViewHolder{
		TextView tv_title;
		TextView tv_time;
		TextView tv_source;
		TextView tv_comment;
		ImageView iv_image;
	}

}
