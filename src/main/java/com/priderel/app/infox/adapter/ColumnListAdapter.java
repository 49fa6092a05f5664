/*
 * Feeds a list view with rows built from a JSONArray of items, each row showing a title, an
 * optional image, an id, a comment count and a time. Data arrives through setDatas, which replaces
 * the array, or appendDatas, which joins new items onto it, and both call notifyDataSetChanged so
 * the list asks getCount and getView again. getView inflates a row once and caches its child views
 * in a ViewHolder stored as the view's tag. On every bind it picks the text-only or the
 * small-image layout from the item's "image" value.
 */
package com.priderel.app.infox.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priderel.app.common.kit.AppKit;
import com.priderel.app.infox.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;

public class ColumnListAdapter extends BaseAdapter{
	
	LayoutInflater inflater = null;
	/**
	 * Stays null until setDatas or appendDatas runs; getCount reports 0 for null, so getView is
	 * not called before data is set.
	 */
	JSONArray array;
	Context activity;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	
	public ColumnListAdapter(Context activity) {
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
	}
	
	@Override
	public int getCount() {
		return array == null ? 0 : array.length();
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
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.infox_newslist_item, null);
			
			holder.tv_id = (TextView) convertView.findViewById(R.id.tv_id);
			holder.comment_count=(TextView)convertView.findViewById(R.id.newsCommentCount);
			holder.item_source=(TextView)convertView.findViewById(R.id.newsProvenance);
			holder.publish_time=(TextView)convertView.findViewById(R.id.newsDate);
			
			holder.normalItem_image = (ImageView) convertView.findViewById(R.id.newsListItemNameSmallImg);
			holder.item_title = (TextView) convertView.findViewById(R.id.newsListItemName);
			holder.item_bigImage_layout=(RelativeLayout) convertView.findViewById(R.id.newBigImgLayout);
			holder.normalItem_layout=(RelativeLayout) convertView.findViewById(R.id.newSmallImgLayout);
			
			holder.item_close=(ImageView) convertView.findViewById(R.id.newsClose);
			holder.item_bigImage_title=(TextView) convertView.findViewById(R.id.newsBigItemName);
			holder.item_bigImage=(ImageView) convertView.findViewById(R.id.newsListItemNameBigImg);
			holder.list_item_local = (TextView) convertView.findViewById(R.id.list_item_local);
			holder.noImgLayout = (RelativeLayout)convertView.findViewById(R.id.noImgLayout) ;
			holder.noImgTitle = (TextView) convertView.findViewById(R.id.noImgItemName);
			holder.frameLayout1 = convertView.findViewById(R.id.frameLayout1);
			holder.parentLayout = (LinearLayout) convertView.findViewById(R.id.item_layout);
			convertView.setTag(holder);
			// Hiding the close icon only here is enough because every reused view was inflated in
			// this branch, and nothing in getView shows it again.
			holder.item_close.setVisibility(View.GONE);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Each getString or getLong throws JSONException for a missing key, which ends the bind at
		// that point; fields not set yet keep whatever a recycled row showed before.
		try {
			// An empty image value selects the text-only layout, and any other value selects the
			// small-image layout and loads the image through AppKit.SetNormalImg. The big-image
			// layout is hidden in both cases, and an empty title falls back to a fixed placeholder
			// string.
			if(TextUtils.isEmpty(array.getJSONObject(position).getString("image"))){
					holder.item_bigImage_layout.setVisibility(View.GONE);
					holder.normalItem_layout.setVisibility(View.GONE);
					holder.noImgLayout.setVisibility(View.VISIBLE);
					if(TextUtils.isEmpty(array.getJSONObject(position).getString("title"))){
						holder.noImgTitle.setText("无标题");
					}else{
						holder.noImgTitle.setText(AppKit.trimString(array.getJSONObject(position).getString("title")));
					}
				}else{
					holder.item_bigImage_layout.setVisibility(View.GONE);
					holder.normalItem_layout.setVisibility(View.VISIBLE);
					holder.noImgLayout.setVisibility(View.GONE);
					if(TextUtils.isEmpty(array.getJSONObject(position).getString("title"))){
						holder.item_title.setText("无标题");
					}else{
						holder.item_title.setText(AppKit.trimString(array.getJSONObject(position).getString("title")));
					}
					AppKit.SetNormalImg(array.getJSONObject(position).getString("image"), holder.normalItem_image);
			 }
			
			
			// These three views are hidden on every bind, so recycled rows never show them. The
			// comment count gets a fixed suffix after the number, and the time is formatted by
			// AppKit.timeToBeforeStr.
			holder.item_source.setVisibility(View.GONE);
			holder.tv_id.setText(array.getJSONObject(position).getString("id"));
			holder.comment_count.setText(array.getJSONObject(position).getString("comments")+"条评论");
			holder.publish_time.setText(AppKit.timeToBeforeStr(array.getJSONObject(position).getLong("time")));
			holder.frameLayout1.setVisibility(View.GONE);
			holder.list_item_local.setVisibility(View.GONE);
			
		} catch (JSONException e) {
			
		}
			
		return convertView;
	}
	
	/**
	 * Stores the caller's array reference as it is and returns that same reference.
	 */
	public JSONArray setDatas(JSONArray jsonArray){
		this.array = jsonArray;
		notifyDataSetChanged();
		return this.array;
	}
	
	/**
	 * Joins the new items onto the current array through AppKit.joinJSONArray; if the join throws,
	 * the old array stays and the list is still refreshed.
	 */
	public JSONArray appendDatas(JSONArray jsonArray){
		try {
			this.array = AppKit.joinJSONArray(this.array, jsonArray);
		} catch (JSONException e) {
		
		}
		notifyDataSetChanged();
		return this.array;
	}
	
	static class ViewHolder{
		TextView item_title;
		ImageView item_close;
		TextView item_source;
		TextView comment_count;
		TextView publish_time;
		TextView item_bigImage_title;
		TextView noImgTitle;
		ImageView normalItem_image;
		ImageView item_bigImage;
		TextView tv_id;
		TextView list_item_local;
		RelativeLayout item_bigImage_layout;
		RelativeLayout normalItem_layout;
		RelativeLayout noImgLayout;
		LinearLayout parentLayout;
		View frameLayout1;
		}

}
