/*
 * Builds one row per plant category, each showing the category title and a tag list of its "sub"
 * entries. Every getView call rebuilds the tag list from the row's JSON through setUpData, which
 * stores it in mTags before it is handed to that row's TagListView. Tag clicks add or remove the
 * tag's id and title in the static lists on ChoosePlantsActivity, so the selection lives there
 * rather than in this adapter.
 */
package com.priderel.app.infox.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.ChoosePlantsActivity;
import com.priderel.app.infox.myview.Tag;
import com.priderel.app.infox.myview.TagListView;
import com.priderel.app.infox.myview.TagView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ChoosePlantsAdapter extends BaseAdapter {
	Context context;
	LayoutInflater inflater;

	JSONArray jsonArray;

	// 如果需要改变原始的Tag数据,请使用setUpData()方法
	private List<Tag> mTags;

	/**
	 * With this constructor array stays null, so getCount reports 0.
	 */
	public ChoosePlantsAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	public ChoosePlantsAdapter(Context mContext, JSONArray resultArray) {
		this.context = mContext;
		this.inflater = LayoutInflater.from(context);
		this.array = resultArray;
	}

	private int max;
	private int num = 0;
	private JSONArray array;

	@Override
	public int getCount() {
		// The row count is the number of categories in the array; getItem and getItemId carry no
		// data.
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(
					R.layout.infox_activity_lablebinding_item, null);
			holder.lableType = (TextView) convertView
					.findViewById(R.id.lableType);
			holder.selectCount = (TextView) convertView
					.findViewById(R.id.selectCount);
			holder.mTagListView = (TagListView) convertView
					.findViewById(R.id.mTagListView);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			holder.lableType.setText(this.array.getJSONObject(position)
					.getString("title"));
			// setUpData overwrites mTags, so the setTags call below must follow it for this row's
			// tags to be shown.
			setUpData(this.array.getJSONObject(position).getJSONArray("sub"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		holder.mTagListView.setTags(mTags); // 为TagListView设置数据源
		// 注册Tag的点击事件
		holder.mTagListView
				.setOnTagClickListener(new TagListView.OnTagClickListener() {
					@SuppressLint("ShowToast")
					@Override
					public void onTagClick(TagView tagView, Tag tag) {
						// The id and title are added or removed together, which keeps the two
						// static lists in step.
						if (tagView.isChecked()) {
							// 选中
							ChoosePlantsActivity.listId.add(tag.getId());
							ChoosePlantsActivity.names.add(tag.getTitle());
						} else {
							// 未选中
							ChoosePlantsActivity.listId.remove((tag.getId()));
							ChoosePlantsActivity.names.remove(tag.getTitle());
						}
					}
				});

		return convertView;
	}

	class ViewHolder {
		TextView lableType;
		TagListView mTagListView;
		TextView selectCount;
	}

	// 初始化数据
	private void setUpData(JSONArray mArray) {
		// A new list per call means each row's TagListView keeps its own list even after mTags is
		// replaced for the next row.
		mTags = new ArrayList<Tag>();
		for (int i = 0; i < mArray.length(); i++) {
			Tag mTag = new Tag();
			// If the id or title is missing, the tag is still added with whatever fields were set
			// before the exception.
			try {
				mTag.setId(mArray.getJSONObject(i).getString("id"));
				mTag.setTitle(mArray.getJSONObject(i).getString("title"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mTags.add(mTag);
		}
	}
}
