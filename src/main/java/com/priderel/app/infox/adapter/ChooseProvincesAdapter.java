/*
 * Shows a checkbox for each province in a JSON array, keyed by row position. Checked rows are
 * remembered in state, mapping position to true, so recycled rows can be rechecked correctly. The
 * chosen area codes and titles go into the static lists ApplyBeSpecialist.mAddress and mGoodArea.
 */
package com.priderel.app.infox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.ApplyBeSpecialist;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class ChooseProvincesAdapter extends BaseAdapter {

	private final Context context;
	private final LayoutInflater inflater;

	/**
	 * Holds only checked positions; unchecked ones are removed rather than stored as false.
	 */
	HashMap<Integer, Boolean> state = new HashMap<Integer, Boolean>();

	private JSONArray array;

	public ChooseProvincesAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		array = new JSONArray();
	}

	public ChooseProvincesAdapter(Context context, JSONArray array) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.array = array;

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

		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(
					R.layout.infox_acivity_apply_specialis_choosedoalogt_item,
					null);
			holder.box = (CheckBox) convertView
					.findViewById(R.id.myProvinces);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			holder.box.setText(array.getJSONObject(position)
					.getString("title"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// A fresh listener is set before setChecked below. So when a recycled box's state differs
		// from this row's, that call fires this listener for this position.
		holder.box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			// Kept on the listener; if the lookup throws, it keeps its previous value, which is
			// null at first.
			private String areacode;

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				try {
					areacode = array.getJSONObject(position).getString(
							"areacode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (isChecked) {

					ApplyBeSpecialist.mAddress.add(areacode);
					ApplyBeSpecialist.mGoodArea.add(buttonView.getText()
							.toString());
					state.put(position, isChecked);
				} else {
					ApplyBeSpecialist.mAddress.remove(areacode);
					ApplyBeSpecialist.mGoodArea.remove(buttonView.getText()
							.toString());
					state.remove(position);
				}
			}
		});

		// A position absent from state means unchecked, which restores the row's saved choice on
		// reuse.
		holder.box.setChecked(state.get(position) != null);
		return convertView;
	}

	class ViewHolder {
		CheckBox box;
	}
}
