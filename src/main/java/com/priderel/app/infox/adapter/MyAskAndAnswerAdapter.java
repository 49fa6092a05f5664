/*
 * Shows a list of answered questions. Each row takes the JSON object at its position and shows a
 * relative time, the answerer's name and avatar from the nested "answer" object, and the question
 * text from the nested "issue" object. Rows are recycled through a ViewHolder kept in the view's
 * tag. setData swaps in a whole array and appendData concatenates another page with
 * AppKit.joinJSONArray; both call notifyDataSetChanged so the list redraws.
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

public class MyAskAndAnswerAdapter extends BaseAdapter {
    LayoutInflater inflater = null;
    Activity activity;
    JSONArray array;
    DisplayImageOptions options;


    public MyAskAndAnswerAdapter(Activity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }


    public MyAskAndAnswerAdapter(Activity activity, JSONArray array) {
        this.activity = activity;
        this.array = array;
        inflater = LayoutInflater.from(activity);
    }


    @Override
    public int getCount() {
        // A null array, for example after the one-argument constructor, shows an empty list
        // instead of failing.
        return array == null ? 0 : array.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the JSON object.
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
                    R.layout.infox_activity_myanswer_messagelist_item, null);
            holder.itemimage = (ImageView) convertView.findViewById(R.id.id_image);
            holder.itemMassagetime = (TextView) convertView.findViewById(R.id.massagetime);
            holder.itemMassageData = (TextView) convertView.findViewById(R.id.massageData);
            holder.itemMassageFrom = (TextView) convertView.findViewById(R.id.massageFrom);
            holder.linlayout = (RelativeLayout) convertView.findViewById(R.id.meaasgeItem);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        try {
            // "time" is read as a long and turned into relative text by AppKit.timeToBeforeStr. If
            // this or a later key is missing, the remaining views keep the recycled row's older
            // content.
            holder.itemMassagetime.setText(AppKit.timeToBeforeStr(array.getJSONObject(position).getLong("time")));//转换创建时间
            holder.itemMassageFrom.setText(array.getJSONObject(position).getJSONObject("answer").getString("mname"));
            holder.itemMassageData.setText(array.getJSONObject(position).getJSONObject("issue").getString("content"));

            // The avatar is set last, so a failure on any text field above skips the image update
            // as well.
            String imageurl = array.getJSONObject(position).getJSONObject("answer").getString("image");
            AppKit.SetUserImg(imageurl, holder.itemimage);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    static class ViewHolder {
        ImageView itemimage;
        TextView itemMassagetime;
        TextView itemMassageFrom;
        TextView itemMassageData;
        RelativeLayout linlayout;
    }

    /**
     * Replaces rather than merges. Passing null empties the list, because getCount then reports 0.
     */
    public void setData(JSONArray array) {
        this.array = array;
        notifyDataSetChanged();
    }

    /**
     * If the join throws, the exception is dropped silently, the current array stays as it was,
     * and the list is still refreshed.
     */
    public void appendData(JSONArray array) {
        try {
            this.array = AppKit.joinJSONArray(this.array, array);
        } catch (JSONException e) {

        }
        notifyDataSetChanged();
    }

}
