/*
 * Shows a list of messages. Each row displays the JSON object's "title" and "from" fields, plus a
 * date that AppKit.timeToDaTe formats from the long "data" field. Rows are recycled through a
 * ViewHolder stored in the view's tag. setData replaces the array, appendData joins another page
 * onto it, and both notify the list so it redraws.
 */
package com.priderel.app.infox.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priderel.app.common.kit.AppKit;
import com.priderel.app.infox.R;

import org.json.JSONArray;
import org.json.JSONException;

public class MyMassageAdapter extends BaseAdapter {
    LayoutInflater inflater = null;
    Activity activity;
    JSONArray array;

    public MyMassageAdapter(Activity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }


    public MyMassageAdapter(Activity activity, JSONArray array) {
        this.activity = activity;
        this.array = array;
        inflater = LayoutInflater.from(activity);
    }


    @Override
    public int getCount() {
        // A null array yields zero rows.
        return array == null ? 0 : array.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the message object.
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
                    R.layout.infox_activity_mymessagelist_item, null);
            holder.itemMassage = (TextView) convertView.findViewById(R.id.massageTitle);
            holder.itemMassageData = (TextView) convertView.findViewById(R.id.massageData);
            holder.itemMassageFrom = (TextView) convertView.findViewById(R.id.massageFrom);
            holder.linlayout = (RelativeLayout) convertView.findViewById(R.id.meaasgeItem);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        try {
            // Fields are filled in order: title, sender, date. A missing key stops the fields
            // after it, and those keep the recycled row's text.
            holder.itemMassage.setText(array.getJSONObject(position).getString("title"));
            holder.itemMassageFrom.setText(array.getJSONObject(position).getString("from"));
            // "data" must be readable as a long; the text shown is whatever timeToDaTe returns for
            // it.
            holder.itemMassageData.setText(AppKit.timeToDaTe(array.getJSONObject(position).getLong("data")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    static class ViewHolder {
        TextView itemMassage;
        TextView itemMassageFrom;
        TextView itemMassageData;
        RelativeLayout linlayout;
    }

    /**
     * Replaces the whole array; null empties the list.
     */
    public void setData(JSONArray array) {
        this.array = array;
        notifyDataSetChanged();
    }

    public void appendData(JSONArray array) {
        try {
            // A JSONException from the join is swallowed with no logging, the old array stays, and
            // notifyDataSetChanged still runs.
            this.array = AppKit.joinJSONArray(this.array, array);
        } catch (JSONException e) {

        }
        notifyDataSetChanged();
    }

}
