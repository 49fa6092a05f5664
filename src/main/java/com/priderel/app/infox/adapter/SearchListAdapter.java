/*
 * Shows hot search keywords from JSON objects with a "key" field, numbered from 1, with a badge
 * background for each rank. set replaces the array and append concatenates through
 * AppKit.joinJSONArray; both return the new array. Neither calls notifyDataSetChanged, so the list
 * redraws only when that is called. Rows are recycled through a ViewHolder tag.
 */
package com.priderel.app.infox.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priderel.app.common.kit.AppKit;
import com.priderel.app.infox.R;

import org.json.JSONArray;
import org.json.JSONException;

/** 热门列表显示-搜索 */
public class SearchListAdapter extends BaseAdapter {

    static final String TAG = "SearchListAdapter";

    Context context;
    LayoutInflater inflate;
    JSONArray array;

    public SearchListAdapter(Context context) {
        this.context = context;
        inflate = LayoutInflater.from(context);
    }

    /**
     * Stores the argument as given; if it is null, getCount returns 0.
     */
    public JSONArray set(JSONArray jsonArray) {
        array = jsonArray;
        return array;
    }

    public JSONArray append(JSONArray jsonArray) {
        try {
            // On a JSONException the error is logged and array keeps its previous contents.
            array = AppKit.joinJSONArray(array, jsonArray);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return array;
    }

    @Override
    public int getCount() {
        return array != null ? array.length() : 0;
    }

    @Override
    public Object getItem(int position) {
        // The position serves as both the item and the id, so callers can tell rows apart only by
        // index.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int potision, View contentview, ViewGroup arg2) {

        ViewHolder holder = null;
        if (contentview == null) {
            holder = new ViewHolder();
            contentview = inflate.inflate(R.layout.infox_activity_search_item,
                    null);
            holder.searchRank = (TextView) contentview
                    .findViewById(R.id.hotsearch_list_ranking);
            holder.searchTitle = (TextView) contentview
                    .findViewById(R.id.search_list_title);

            contentview.setTag(holder);
        } else {
            holder = (ViewHolder) contentview.getTag();
        }

        try {
            // If the lookup throws, a recycled row keeps the title of its previous position.
            holder.searchTitle.setText(array.getJSONObject(potision).getString(
                    "key"));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // The expression is evaluated left to right, so the int sum comes before the string join:
        // position 0 shows "1" and position 9 shows "10".
        holder.searchRank.setText(potision + 1 + "");
        // Every branch sets a background, so a recycled rank view never keeps a badge from its old
        // position; positions 3 and above share the others background.
        if (potision == 0) {
            holder.searchRank
                    .setBackgroundResource(R.drawable.infox_searchitem_first);
        } else if (potision == 1) {
            holder.searchRank
                    .setBackgroundResource(R.drawable.infox_searchitem_second);
        } else if (potision == 2) {
            holder.searchRank
                    .setBackgroundResource(R.drawable.infox_searchitem_third);
        } else {
            holder.searchRank
                    .setBackgroundResource(R.drawable.infox_searchitem_others);
        }

        return contentview;
    }

    class ViewHolder {
        TextView searchRank; // 排行
        TextView searchTitle; // 名称
    }

}
