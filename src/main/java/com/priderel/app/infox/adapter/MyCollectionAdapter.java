/*
 * Lists collected items from a JSONArray. Each row's layout holds three variants: a large image, a
 * small image and text only. getView always hides the first two and shows only the text-only
 * block, filled with the item's "title". Rows are recycled through a ViewHolder stored as the
 * view's tag. setData and appendData replace or extend the array and then notify the list so it
 * redraws.
 */
package com.priderel.app.infox.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priderel.app.common.kit.AppKit;
import com.priderel.app.infox.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import org.json.JSONArray;
import org.json.JSONException;

public class MyCollectionAdapter extends BaseAdapter {

    DisplayImageOptions options;
    LayoutInflater inflater = null;
    Activity activity;
    JSONArray array;


    public MyCollectionAdapter(Activity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }


    public MyCollectionAdapter(Activity activity, JSONArray array) {
        this.activity = activity;
        this.array = array;
        inflater = LayoutInflater.from(activity);
    }


    @Override
    public int getCount() {
        // A null array counts as zero items, so the list can be shown before any data arrives.
        return (array == null ? 0 : array.length());
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the JSON record.
        return position;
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
            convertView = inflater.inflate(
                    R.layout.infox_activity_mcollection_list_item, null);
            // Every view is looked up once per inflated row and cached in the holder, so recycled
            // rows skip findViewById.
            holder.comment_count = (TextView) convertView.findViewById(R.id.newsCommentCount);
            holder.item_source = (TextView) convertView.findViewById(R.id.newsProvenance);
            holder.publish_time = (TextView) convertView.findViewById(R.id.newsDate);
            holder.normalItem_image = (ImageView) convertView.findViewById(R.id.mCollectionListItemNameSmallImg);
            holder.item_title = (TextView) convertView.findViewById(R.id.mCollectionListItemName);
            holder.item_bigImage_layout = (RelativeLayout) convertView.findViewById(R.id.newBigImgLayout);
            holder.normalItem_layout = (RelativeLayout) convertView.findViewById(R.id.newSmallImgLayout);
            holder.item_bigImage_title = (TextView) convertView.findViewById(R.id.mCollectionListBigItemName);
            holder.item_bigImage = (ImageView) convertView.findViewById(R.id.mCollectionListBigImg);
            holder.noImgLayout = (RelativeLayout) convertView.findViewById(R.id.noImgLayout);
            holder.noImgTitle = (TextView) convertView.findViewById(R.id.noImgLayoutTitle);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            // Visibility is reset on every bind, before any JSON is read. A recycled row therefore
            // always shows the text-only block, even when its title can't be parsed.
            holder.item_bigImage_layout.setVisibility(View.GONE);
            holder.normalItem_layout.setVisibility(View.GONE);
            holder.noImgLayout.setVisibility(View.VISIBLE);
            // Only "title" is read, so other fields in the record have no effect on the row. If it
            // is missing, the recycled row keeps its previous title.
            holder.noImgTitle.setText(array.getJSONObject(position).getString("title"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView item_bigImage, normalItem_image;
        TextView item_bigImage_title, item_title, comment_count, item_source,
                publish_time,noImgTitle;
        RelativeLayout item_bigImage_layout, normalItem_layout,noImgLayout;
    }

    /**
     * Replaces the array outright; null leaves an empty list.
     */
    public void setData(JSONArray array) {
        this.array = array;
        notifyDataSetChanged();
    }

    public void appendData(JSONArray array) {
        try {
            // The joined result replaces the field. On JSONException the old array stays, the
            // stack trace is printed, and the refresh still runs.
            this.array = AppKit.joinJSONArray(this.array, array);
        } catch (JSONException e) {
             e.printStackTrace();
        }
        notifyDataSetChanged();
    }


}
