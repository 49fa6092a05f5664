/*
 * Supplies a list of five store rows built from an inflated store item layout. On first inflation,
 * the icon, name, rating bar, distance and stores_item_in views are looked up into a ViewHolder
 * kept in the view's tag. No data is bound, so every row shows the layout's own content.
 */
package com.priderel.app.infox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.priderel.app.infox.R;

public class StoreListViewAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	Context context;
	
	public StoreListViewAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		// A constant count, so the list always has five rows.
		return 5;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int posion, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only new views are inflated, with a null parent; recycled views get their holder back
		// from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.infox_near_the_agricultural_stores_itemlayout,null);
			holder.stores_item_icon = (ImageView)convertView.findViewById(R.id.id_stores_imageview);
			holder.stores_item_name =(TextView)convertView.findViewById(R.id.id_new_item_name);
			holder.stores_item_ratingbar =(RatingBar)convertView.findViewById(R.id.id_stores_ratingbar);
			holder.stores_item_distance =(TextView)convertView.findViewById(R.id.id_stores_distance);
			holder.stores_item_in = (TextView)convertView.findViewById(R.id.id_stores_in);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		return convertView;
	}
	
	 class ViewHolder {
		 ImageView stores_item_icon;
		 TextView stores_item_name;
		 RatingBar stores_item_ratingbar;
		 TextView stores_item_distance;
		 TextView stores_item_in;
		 
	 }
	
}
