/*
 * Shows one row per label category, each with its title and a `TagListView` of the category's
 * "sub" tags. `tags` is the caller's list of selected tags, and `num` starts at its size.
 * `getView` rebuilds `mTags` from the row's "sub" array and marks the tags whose id matches a
 * selected one. It also installs a listener that adds or removes tags in `tags` while keeping
 * `LableBindingActivity.pickedTagCount` in step. `getTags` hands back the same list the caller
 * passed in.
 */
package com.priderel.app.infox.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.LableBindingActivity;
import com.priderel.app.infox.myview.Tag;
import com.priderel.app.infox.myview.TagListView;
import com.priderel.app.infox.myview.TagView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/***
 * 标签选择适配器
 */
public class SelectLableAdapter extends BaseAdapter {
	
	LayoutInflater inflater;
	Context context;
	private JSONArray array;
	JSONArray jsonArray;
	/**
	 * Rebuilt by `setUpData` on each `getView`, so it holds only the tags of the row bound last.
	 */
	private List<Tag> mTags;
	private int max;
	private int num = 0;
	public List<Tag> tags;
	/**
	 * Keyed by row position. A check puts true; any uncheck in that row removes the entry, even if
	 * other tags there remain checked.
	 */
	HashMap<Integer , Boolean> state = new HashMap<Integer, Boolean>();
	/**
	 * Leaves `array` and `tags` null, so `getCount` returns 0.
	 */
	public SelectLableAdapter( Context context) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	public SelectLableAdapter( Context context,
			JSONArray jsonArray, List<Tag> tags) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.array = jsonArray;
		this.tags = tags;
		// With 2 preselected tags, `num` starts at 2, so 3 more can be picked before the cap of 5.
		this.num = tags.size();
	}
	public List<Tag> getTags() {
		return tags;
	}

	@Override
	public int getCount() {
		return this.array == null ? 0 : this.array.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView==null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.infox_activity_lablebinding_item, null);
			holder.lableType = (TextView) convertView.findViewById(R.id.lableType);
			holder.selectCount = (TextView) convertView.findViewById(R.id.selectCount);
			holder.mTagListView = (TagListView) convertView.findViewById(R.id.mTagListView);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		try {
			holder.lableType.setText(array.getJSONObject(position).getString("title"));
			// If "title" or "sub" is missing, `setUpData` is skipped and `mTags` still holds the
			// previous row's tags.
			this.setUpData(array.getJSONObject(position).getJSONArray("sub"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		holder.mTagListView.setTags(mTags);
		// Ids are compared with `equals` because the preselected Tag objects are not the ones
		// `setUpData` just created. For example, a selected id "7" checks and colors the row's tag
		// with id "7".
		for (int i = 0; i < tags.size(); i++) {
			for (int j = 0; j < mTags.size(); j++) {
				if((mTags.get(j).getId()).equals(tags.get(i).getId())){
					TagView tagView = (TagView) holder.mTagListView.getViewByTag(mTags.get(j));
					tagView.setTextColor(context.getResources().getColor(R.color.orange_red));
					tagView.setChecked(true);
				}
			}
		}
		/***
		 * 点击事件
		 */
		holder.mTagListView.setOnTagClickListener(new TagListView.OnTagClickListener() {
			
			@SuppressLint("ShowToast")
			@Override
			public void onTagClick(TagView tagView, Tag tag) {
				// The branch follows the view's checked state as it is when the click arrives.
				if (tagView.isChecked()) {
					state.put(position, true);
					// num counts the selected tags, those passed in included, and is capped at 5.
					// LableBindingActivity.pickedTagCount changes in step with it.
					if (num<5) {
						num++;
						LableBindingActivity.pickedTagCount++;
						tagView.setTextColor(context.getResources().getColor(R.color.orange_red));
						tags.add(tag);
					}else {
						// At 5 picks, a further check shows a toast and unchecks the view; neither
						// counter nor `tags` changes.
						Toast.makeText(context, "最多选5个标签", Toast.LENGTH_SHORT).show();
						tagView.setChecked(false);
					}
				}else {
					// Unchecking lowers both counters and removes the tag from the shared list. A bind
					// makes new Tag objects, so the tag is found there by its id.
					state.remove(position);
					num--;
					LableBindingActivity.pickedTagCount--;
					tagView.setTextColor(context.getResources().getColor(R.color.deepBlackTextcolor));
					for (int i = tags.size() - 1; i >= 0; i--) {
						if (tags.get(i).getId().equals(tag.getId())) {
							tags.remove(i);
						}
					}
				}
			}
		});
		return convertView;
	}
	
	/**
	 * Turns each element of the row's "sub" array into a Tag with its id and title.
	 */
	private void setUpData(JSONArray mArray){
		mTags = new ArrayList<Tag>();
		for (int i = 0; i < mArray.length(); i++) {
			Tag t = new Tag();
			try {
				// If a field is missing, the Tag is still added, keeping whatever was set before
				// the exception.
				t.setId(mArray.getJSONObject(i).getString("id"));
				t.setTitle(mArray.getJSONObject(i).getString("title"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mTags.add(t);
		}
	}
	
	class ViewHolder{
		TextView lableType;
		TextView selectCount;
		TagListView mTagListView;
	}
}
