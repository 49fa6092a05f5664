/*
 * Shows a list of image URLs, one ImageView per row, each loaded through AppKit; tapping any row
 * opens the big-image viewer with the whole list. The array constructor copies entries into a new
 * ArrayList and skips null or empty input, while the list constructor keeps the list it is given.
 */
package com.priderel.app.infox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.priderel.app.common.kit.AppKit;
import com.priderel.app.infox.R;

import java.util.ArrayList;

public class ImageListviewAdapter extends BaseAdapter {
	ArrayList<String> imagelist;
	Context context;

	private final LayoutInflater inflater;

	public ImageListviewAdapter(final Context context,final ArrayList<String> imagelist) {
		this.imagelist = imagelist;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}
	
	public ImageListviewAdapter(final Context context,final String[] imageArr) {
		this.imagelist = new ArrayList<String>();
		// A null or empty array leaves an empty list, so getCount returns 0.
		if (imageArr != null && imageArr.length > 0) {
			for(String image:imageArr){
				this.imagelist.add(image);
			}
		}
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list passed to the first constructor counts as empty.
		return imagelist != null ? imagelist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return imagelist.get(position);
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
			convertView = inflater.inflate(
					R.layout.infox_imagelistview_itemlayout, null);
			holder.image = (ImageView) convertView
					.findViewById(R.id.id_questionimage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AppKit.SetNormalImg(imagelist.get(position),holder.image);
		// tag_1 holds this row's URL and tag_2 the full list; the listener reads only tag_2, so
		// the viewer receives every image rather than only the tapped one.
		holder.image.setTag(R.id.tag_1, imagelist.get(position));
		holder.image.setTag(R.id.tag_2, imagelist);
		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				@SuppressWarnings("unchecked")
				ArrayList<String> showimagelist = (ArrayList<String>) v.getTag(R.id.tag_2);
				if(showimagelist != null){
					AppKit.showBigImageView(context,showimagelist);
				}
			}
		});
		return convertView;
	}

	class ViewHolder {
		ImageView image;
	}

}
