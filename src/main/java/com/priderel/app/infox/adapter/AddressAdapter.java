/*
 * Binds AddressListItem names to rows and tracks one selected position. changeSelected stores the
 * position and redraws, and getView styles the row whose position matches. A null list yields zero
 * rows. The selection is a position, not an item, so after the list changes it points at the same
 * slot, and a value outside 0..count-1 highlights no row.
 */
package com.priderel.app.infox.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priderel.app.infox.R;
import com.priderel.app.infox.bean.AddressListItem;

import java.util.List;

/**
 * 地区列表：one name per row, with the selected row highlighted (the first row until
 * changeSelected is called).
 */
public class AddressAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<AddressListItem> list;
	private int selectedPosition = 0;

	public AddressAdapter(Context context, List<AddressListItem> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void changeSelected(int position) {
		this.selectedPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are recycled through the ViewHolder tag, so the views are looked up only once per
		// inflated row.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.infox_address_item, null);
			holder.addressName = (TextView) convertView.findViewById(R.id.addressName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.addressName.setText(list.get(position).getName());
		// Both branches set the background and text colour, because a recycled row may still carry
		// the other style.
		if (position == selectedPosition) {
			convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
			holder.addressName.setTextColor(Color.parseColor("#EB6100"));
		} else {
			convertView.setBackgroundColor(Color.parseColor("#F0F0F0"));
			holder.addressName.setTextColor(Color.parseColor("#333333"));
		}
		return convertView;
	}

	class ViewHolder {
		TextView addressName;
	}
}
