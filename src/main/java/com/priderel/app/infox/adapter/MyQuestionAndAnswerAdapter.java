/*
 * Binds a JSONArray to list rows. For each row it loads an avatar from the "img" URL of the object
 * at that position. Rows are recycled through a ViewHolder stored in the view's tag. The array
 * comes only from the constructor, and getCount treats a null array as empty.
 */
package com.priderel.app.infox.adapter;

import android.app.Activity;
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

public class MyQuestionAndAnswerAdapter extends BaseAdapter {

    LayoutInflater inflater = null;
    Activity activity;
    JSONArray array;



    public MyQuestionAndAnswerAdapter(Activity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }


    public MyQuestionAndAnswerAdapter(Activity activity, JSONArray array) {
        this.activity = activity;
        this.array = array;
        inflater = LayoutInflater.from(activity);
    }


    @Override
    public int getCount() {
        return array == null ? 0 : array.length();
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
                    R.layout.infox_activity_myquestion_list_item, null);
            holder.itemMassage = (TextView) convertView.findViewById(R.id.itemMassage);
            holder.itemUserImg=(ImageView) convertView.findViewById(R.id.itemUserImg);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // The initial value means SetUserImg is still called for every row, even when "img" can't
        // be read.
        String url="";
        try {
            url = array.getJSONObject(position).getString("img");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The image is set on every bind, so a recycled row never keeps its previous item's avatar
        // unchanged.
        AppKit.SetUserImg(url,holder.itemUserImg);
        return convertView;
    }



    static class ViewHolder {
        TextView itemMassage;
        ImageView itemUserImg;
    }
}
