/*
 * Drives a left-hand category list in which each row shows a "title" and a marker bar. Tapping a
 * title opens WikiContentListActivity with the item's "id" when "leaf" is true. Otherwise it adds
 * a PlantFragment built from the item's "sub" array into id_plant_framelayout, which needs the
 * context to be a PlantEncyclopediaActivity. After either branch the tapped position becomes
 * selectedPosition and the list is invalidated, so getView redraws every row with the new
 * highlight.
 */
package com.priderel.app.infox.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.PlantEncyclopediaActivity;
import com.priderel.app.infox.activity.WikiContentListActivity;
import com.priderel.app.infox.fragment.PlantFragment;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("InflateParams")
public class PlantLeftListViewAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	static String TAG = "PlantLeftListViewAdapter";

	Context context;
	JSONArray array;

	/**
	 * -1 means no row has been chosen yet; the first row is then shown as
	 * selected.
	 */
	int selectedPosition = -1;

	public PlantLeftListViewAdapter(Context context, JSONArray data) {
		this.context = context;
		this.array = data;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return (array != null) ? array.length() : 0;
	}

	/**
	 * Only stores the index; the list is redrawn only when the caller also notifies, as the click
	 * handler does.
	 */
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	@Override
	public Object getItem(int position) {
		Object obj = null;
		try {
			// Returns the raw array element, or null when JSONException is thrown, for example for
			// an index outside the array.
			obj = array.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.infox_wiki_left_class_item,
					null);
			holder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_title);
			holder.view_seq = convertView.findViewById(R.id.view_seq);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {

			holder.tv_title.setText(array.getJSONObject(position).getString(
					"title"));
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		// A new listener replaces the old one on each bind, so a recycled row always acts on its
		// current position.
		holder.tv_title.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				try {
					if (array.getJSONObject(position).getBoolean("leaf")) {
						Intent intent = new Intent(context,
								WikiContentListActivity.class);
						intent.putExtra("id", array.getJSONObject(position)
								.getString("id"));
						context.startActivity(intent);
					} else {
						// The cast throws ClassCastException for any other context type. Each tap
						// on a non-leaf row adds one more fragment to the container rather than
						// replacing the current one.
						PlantFragment child = new PlantFragment(context, array.getJSONObject(position).getJSONArray("sub"));
						( (PlantEncyclopediaActivity) context)
						    .getSupportFragmentManager()
						    .beginTransaction()
						    .add(R.id.id_plant_framelayout, child)
						    .commit()
						;

					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
				}

				// This runs even after a JSONException, so the highlight moves even when no
				// navigation took place.
				setSelectedPosition(position);
				// Invalidating rather than just notifying a change makes the list rebuild all
				// rows, so the previously highlighted row loses its colours.
				notifyDataSetInvalidated();
			}
		});

		// Highlight the selected row, or the first row when none is selected yet
		if (selectedPosition == position
				|| (selectedPosition == -1 && position == 0)) {
			convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
			holder.view_seq.setBackgroundColor(Color.parseColor("#EB6100"));
		} else {
			// Both colours are reset here because a recycled view may still carry the highlight
			// from another position.
			convertView.setBackgroundColor(Color.parseColor("#F0F0F0"));
			holder.view_seq.setBackgroundColor(Color.parseColor("#F0F0F0"));
		}

		return convertView;
	}

	class ViewHolder {
		TextView tv_title;
		View view_seq;
	}

}
