/*
 * Lists tag groups from a JSONArray, each row showing a group title and a TagListView of its sub
 * tags. Checking a tag posts a bind request (type "1") to me/bindTag and unchecking posts type
 * "2", while the adapter's num and the activity's static selectedCount track how many tags are
 * selected. The check limit is read from the stored app config on every click. setUpData rebuilds
 * the shared mTags field, which getView then hands to the row's TagListView, so for each row the
 * two steps must run in that order.
 */
package com.priderel.app.infox.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.LableBindingActivity;
import com.priderel.app.infox.myview.Tag;
import com.priderel.app.infox.myview.TagListView;
import com.priderel.app.infox.myview.TagView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LableBindingAdapter extends BaseAdapter {
	Context context;
	JSONArray jsonArray;
	LayoutInflater inflater;
	
	/**
	 * Leaves array null, so getCount reports no rows.
	 */
	public LableBindingAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}
	
	public LableBindingAdapter(Context context,JSONArray jsonArray) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		// getCount and getView read this array field.
		this.array = jsonArray;
	}
	
	private JSONArray array;
	private int max;
	private List<Tag> mTags;

	@Override
	public int getCount() {
		return array == null ? 0 : array.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	class ViewHolder{
		TextView lableType;
		TextView selectCount;
		TagListView mTagListView;
	}

	@Override
	public View getView(final int position,View convertView,ViewGroup parent){
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.infox_activity_lablebinding_item, null);
			holder.lableType = (TextView) convertView.findViewById(R.id.lableType);
			holder.selectCount = (TextView) convertView.findViewById(R.id.selectCount);
			holder.mTagListView = (TagListView) convertView.findViewById(R.id.mTagListView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		try {
			holder.lableType.setText(array.getJSONObject(position).getString("title"));
			setUpData(array.getJSONObject(position).getJSONArray("sub"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// mTags comes from the setUpData call just above; when that lookup throws, whatever mTags
		// held before is passed in its place.
		holder.mTagListView.setTags(mTags);
		holder.mTagListView.setOnTagClickListener(new TagListView.OnTagClickListener() {
			@Override
			@SuppressLint("ShowToast")
			public void onTagClick(TagView tagView, Tag tag) {
				if(tagView.isChecked()){
					// the configured limit falls back to 10
					int max = 10;
					try {
						JSONObject jsonObject = SharedPreferencesKit.getJsonObject(context, "app.config_json");
						max = jsonObject.getInt("member_tag_bind_max_limit");
					} catch (JSONException e) {}
					// With a limit of 10 and num already at 10, the check is undone and a toast
					// names the limit; otherwise both counters rise and a bind request is sent.
					if(num < max){
						num++;
						LableBindingActivity.selectedCount++;
						tagView.setTextColor(context.getResources().getColor(R.color.orange_red));
						setLableBind(tag.getId(),"1");
					}else{
						Toast.makeText(context, "最多选"+max+"个标签", Toast.LENGTH_SHORT).show();
						tagView.setChecked(false);
					}
				}else{
					// Unchecking always lowers both counters and sends type 2, with no limit
					// check.
					num--;
					LableBindingActivity.selectedCount--;
					tagView.setTextColor(context.getResources().getColor(R.color.deepBlackTextcolor));
					setLableBind(tag.getId(),"2");
				}
			}
		});
		return convertView;
	}

	private void setLableBind(final String id, final String type) {
		Api.post("me/bindTag",ApiParam.create().addParam("id", id)
				.addParam("type", type), new ApiCallback(context,true) {
			@Override
			public void handleSuccess(ApiResult result) {
				// Only code 100 is logged as success; other codes produce no log.
				if (result.getCode() == 100) {
					Log.e("LableBind", "设置成功");
				}
			}

			@Override
			public void handleFailure(Exception e, String msg) {
				Log.e("LableBind", msg);
			}
		}, context);
	}

	private void setUpData(JSONArray array) {
		mTags = new ArrayList<Tag>();
		// Each sub entry supplies an id and a title; an entry missing a key still yields a Tag
		// carrying whatever was set before the failure.
		for (int i = 0; i < array.length(); i++) {
			Tag mTag = new Tag();
			try {
				mTag.setId(array.getJSONObject(i).getString("id"));
				mTag.setTitle(array.getJSONObject(i).getString("title"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mTags.add(mTag);
		}
	}

	/**
	 * num is shared by all rows, so the limit applies to the total number checked across the list,
	 * not to each group.
	 */
	private int num = 0;
}
