/*
 * Binds a JSON array of vote options to list rows, each showing a checkbox titled from "title" and
 * a percentage label and progress bar both taken from "count". Checked state has two sources: when
 * join is non-empty it comes from each item's "flag", otherwise from the static
 * OnlineVoteDetailActivity.chooseList. The checkbox listener writes back only to chooseList,
 * adding or removing the item's "id". Rows are recycled through a ViewHolder kept in the view's
 * tag.
 */
package com.priderel.app.infox.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.OnlineVoteDetailActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class OnlineVoteDetailAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private JSONArray array;
	private Context context;
	/**
	 * A non-empty value selects the "flag" mode in getView; the first two constructors leave it
	 * null, which selects the chooseList mode.
	 */
	private String join;

	/**
	 * With this constructor array stays null, so getCount returns 0 and no rows are drawn.
	 */
	public OnlineVoteDetailAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}

	public OnlineVoteDetailAdapter(Context context, JSONArray array) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		this.array = array;
	}

	public OnlineVoteDetailAdapter(Context context, JSONArray array, String join) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		this.array = array;
		this.join = join;
	}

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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(
					R.layout.infox_activity_onlinevotedetail_answeritem, null);
			holder.bar = (ProgressBar) convertView
					.findViewById(R.id.chooseThisBar);

			holder.chooseReason = (CheckBox) convertView
					.findViewById(R.id.voteDetailItem);
			holder.voteNumber = (TextView) convertView
					.findViewById(R.id.chooseThisNumber);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A missing or mistyped key raises JSONException, which is printed; the remaining setters
		// for this row are skipped.
		try {
			holder.chooseReason.setText(array.getJSONObject(position)
					.getString("title"));
			// The same "count" value drives both label and bar, so count 35 gives a label ending
			// in "35%" and a bar at 35 of the default maximum of 100.
			holder.voteNumber.setText("已投票"
					+ array.getJSONObject(position).getInt("count") + "%");
			holder.bar.setProgress(array.getJSONObject(position)
					.getInt("count"));
			// The checked state is set from "flag" when join is non-empty, else from chooseList. The
			// recycled row's listener is cleared first so that setChecked does not reach it.
			holder.chooseReason.setOnCheckedChangeListener(null);
			if (!TextUtils.isEmpty(join)) {
				holder.chooseReason.setChecked(array.getJSONObject(position)
						.getBoolean("flag"));
			} else {
				holder.chooseReason.setChecked(OnlineVoteDetailActivity.chooseList
						.contains(array.getJSONObject(position).getString("id")));
			}

			holder.chooseReason
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							try {
								// The id is looked up again at click time from the position
								// captured when the row was bound.
								String id = array.getJSONObject(position)
										.getString("id");
								if (isChecked) {
									// The contains checks keep chooseList free of duplicate ids
									// and make unchecking an absent id do nothing.
									if (!OnlineVoteDetailActivity.chooseList
											.contains(id)) {
										OnlineVoteDetailActivity.chooseList
												.add(id);
									}
								} else {
									if (OnlineVoteDetailActivity.chooseList
											.contains(id)) {
										OnlineVoteDetailActivity.chooseList
												.remove(id);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Caches the three child views so findViewById runs only when a row is first inflated.
	 */
	class ViewHolder {
		ProgressBar bar;
		CheckBox chooseReason;
		TextView voteNumber;
	}
}
