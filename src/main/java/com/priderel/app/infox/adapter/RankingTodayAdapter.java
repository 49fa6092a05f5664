/*
 * Shows today's ranking in recycled rows built from JSON objects with "image", "title" and "memo".
 * A row is inflated only when no convertView is given, and its views are found again through a
 * ViewHolder tag, so every field is set on each bind. The first three positions get a first,
 * second or third badge background, and the rest hide the badge. setData swaps the array and
 * appendData concatenates through AppKit.joinJSONArray; both then call notifyDataSetChanged.
 */
package com.priderel.app.infox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priderel.app.common.kit.AppKit;
import com.priderel.app.infox.R;

import org.json.JSONArray;
import org.json.JSONException;

/** 今日排行显示 */
public class RankingTodayAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater = null;
    JSONArray array;

    class ViewHolder {

        ImageView rankingImg;

        TextView ranking;

        TextView name;

        TextView introduction;
    }

    public RankingTodayAdapter(Context activity) {
        context = activity;
        inflater = LayoutInflater.from(activity);
    }

    public RankingTodayAdapter(Context activity, JSONArray array) {
        context = activity;
        this.array = array;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return array == null ? 0 : array.length();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup arg2) {

        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(
                    R.layout.infox_activity_rankingtoday_item, null);
            holder.introduction = (TextView) convertView
                    .findViewById(R.id.rankingToday_introduction);
            holder.name = (TextView) convertView
                    .findViewById(R.id.rankingToday_name);
            holder.rankingImg = (ImageView) convertView
                    .findViewById(R.id.rankingToday_img);
            holder.ranking = (TextView) convertView
                    .findViewById(R.id.rankingToday_rank);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Positions 0–2 get their badge; a recycled view may come with the badge hidden.
        holder.ranking.setVisibility(View.VISIBLE);
        if (position == 0) {
            holder.ranking.setBackgroundResource(R.drawable.infox_searchitem_first);
        } else if (position == 1) {
            holder.ranking.setBackgroundResource(R.drawable.infox_searchitem_second);
        } else if (position == 2) {
            holder.ranking.setBackgroundResource(R.drawable.infox_searchitem_third);
        } else {
            holder.ranking.setVisibility(View.GONE);
        }
        // If a lookup throws, the views after it keep the values from the recycled row's previous
        // position.
        try {
            AppKit.SetNormalImg(array.getJSONObject(position).getString(
                    "image"), holder.rankingImg); // 配置图片。
            holder.introduction.setText(array.getJSONObject(position).getString(
                    "memo"));
            holder.name.setText(array.getJSONObject(position)
                    .getString("title"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /** 设置JSONArray */
    public void setData(JSONArray jsonArray) {
        // A null argument makes getCount return 0, which empties the list.
        this.array = jsonArray;
        notifyDataSetChanged();
    }

    /** 添加JSONArray */
    public void appendData(JSONArray jsonArray) {
        try {
            // If the join throws, the assignment is skipped and array keeps its old contents, but
            // notifyDataSetChanged still runs.
            this.array = AppKit.joinJSONArray(this.array, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }
}
