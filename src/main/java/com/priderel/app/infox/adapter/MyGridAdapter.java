package com.priderel.app.infox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.priderel.app.infox.R;
import com.priderel.app.infox.bean.ImageItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.List;

/**
 * 本地图片选择：a thumbnail per image, with a mark on the selected ones (item.type). The image
 * loader ties each load to its ImageView, so a recycled cell never shows another cell's picture.
 */
public class MyGridAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<ImageItem> list;
	private ImageSize thumbSize;

	/**
	 * gridView is not needed: the loader finds the cell itself. size is the thumbnail edge in
	 * pixels that images are decoded to.
	 */
	public MyGridAdapter(Context context, List<ImageItem> list, GridView gridView, int size) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.thumbSize = new ImageSize(size, size);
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.infox_griditem_imagecheck, null);
			holder.image = (ImageView) convertView.findViewById(R.id.gridItemImage);
			holder.check = (ImageView) convertView.findViewById(R.id.gridItemCheck);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ImageItem item = list.get(position);
		ImageLoader.getInstance().displayImage("file://" + item.path, holder.image, thumbSize);
		holder.check.setVisibility(item.type ? View.VISIBLE : View.GONE);
		return convertView;
	}

	class ViewHolder {
		ImageView image;
		ImageView check;
	}
}
