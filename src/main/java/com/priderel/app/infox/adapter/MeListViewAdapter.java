/*
 * Binds question records from a JSONArray to rows showing the asker's avatar and name, area, time,
 * tag, content, answer count, a first image and a resolved or unresolved state. State "0" shows
 * the unresolved badge and the answer prompt, and any other state shows the resolved badge plus
 * who answered, built from the answer object's type. Rows are recycled through a ViewHolder in the
 * view tag, and each state branch sets the visibility of both view groups so reused rows do not
 * keep the other state's views. setData and appendData replace or extend the array and then
 * refresh the list.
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
import com.priderel.app.infox.tools.LongTimeForData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeListViewAdapter extends BaseAdapter {
	Context context;
	JSONArray jsonArray;
	JSONArray images;
	private LayoutInflater inflater;

	public MeListViewAdapter(Context context, JSONArray jsonArray) {
		super();
		this.context = context;
		this.jsonArray = jsonArray;
		this.inflater = LayoutInflater.from(context);
		// images starts empty, and getView overwrites it on each bind with the current row's
		// images.
		this.images = new JSONArray();
	}
	
	/**
	 * This constructor leaves jsonArray null, which getCount treats as an empty list.
	 */
	public MeListViewAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return jsonArray == null ? 0 : jsonArray.length();
	}

	@Override
	public Object getItem(int position) {
		JSONObject jsonObject = null;
		try {
			jsonObject = jsonArray.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.infox_nj_new_itemlayout,
					null);
			viewHolder.new_item_icon = (ImageView) convertView
					.findViewById(R.id.id_new_item_icon);
			viewHolder.new_item_name = (TextView) convertView
					.findViewById(R.id.id_new_item_name);
			viewHolder.new_item_city = (TextView) convertView
					.findViewById(R.id.id_new_item_city);
			viewHolder.new_item_time = (TextView) convertView
					.findViewById(R.id.id_new_item_time);
			viewHolder.new_item_type = (TextView) convertView
					.findViewById(R.id.id_new_item_type);
			viewHolder.new_item_title = (TextView) convertView
					.findViewById(R.id.id_new_item_title);
			viewHolder.new_item_img = (ImageView) convertView
					.findViewById(R.id.id_new_item_img);
			viewHolder.new_item_resolve = (TextView) convertView
					.findViewById(R.id.id_new_item_resolve);
			viewHolder.new_item_howresolve = (TextView) convertView
					.findViewById(R.id.id_new_item_howresolve);
			viewHolder.new_item_whoresolve = (TextView) convertView
					.findViewById(R.id.id_new_item_whoresolve);
			viewHolder.new_item_resolvemumber = (TextView) convertView
					.findViewById(R.id.id_new_item_resolvemumber);
			viewHolder.new_item_answerimg = (ImageView) convertView
					.findViewById(R.id.id_new_item_answerimg);
			viewHolder.new_item_answertv = (TextView) convertView
					.findViewById(R.id.id_new_item_answertv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		try {
			String name = jsonArray.getJSONObject(position).getString("mname");
			// Names of six or more characters are cut to six plus an ellipsis: "abcdefgh" becomes
			// "abcdef...", and a name of exactly six characters also gains the ellipsis.
			if (name.length() >= 6) {
				viewHolder.new_item_name.setText(name.substring(0, 6) + "...");
			} else {
				viewHolder.new_item_name.setText(name);
			}
			String timestr = LongTimeForData
					.transferLongToDate(jsonArray.getJSONObject(position)
							.getLong("time"));
			viewHolder.new_item_time.setText(timestr);
			viewHolder.new_item_title.setText(jsonArray.getJSONObject(position)
					.getString("content"));
			viewHolder.new_item_type.setText(jsonArray.getJSONObject(position).getString("tag"));
			viewHolder.new_item_city.setText(jsonArray.getJSONObject(position).getString("area"));
			int answernumber = jsonArray.getJSONObject(position).getInt("answers");
			// The count is followed by a fixed suffix, so 3 is shown as "3人回答".
			viewHolder.new_item_resolvemumber.setText(answernumber+"人回答");
			String iconurl = jsonArray.getJSONObject(position).getString("image");
			// The images field serves as scratch space for the row being bound, so after scrolling
			// it holds the images of the last row bound.
			images = jsonArray.getJSONObject(position).getJSONArray("images");
			String state = jsonArray.getJSONObject(position).getString("state");
			AppKit.SetUserImg(iconurl,viewHolder.new_item_icon);
			// Only the first image is shown; with none, the image view is hidden.
			if (images.length() > 0) {
				viewHolder.new_item_img.setVisibility(View.VISIBLE);
				AppKit.SetNormalImg(images.get(0).toString(), viewHolder.new_item_img);
			} else {
				viewHolder.new_item_img.setVisibility(View.GONE);
			}
			// Only the exact string "0" counts as unresolved; every other value takes the resolved
			// branch, which then needs an answer object.
			if(state.equals("0")){
				viewHolder.new_item_resolve.setText("未解决");
				viewHolder.new_item_resolve.setTextColor(context.getResources().getColor(R.color.not_resolve_color));
				viewHolder.new_item_resolve.setBackgroundResource(R.drawable.infox_information_hotbg);
				
				viewHolder.new_item_howresolve.setVisibility(View.GONE);
				viewHolder.new_item_whoresolve.setVisibility(View.GONE);
				
				viewHolder.new_item_answerimg.setVisibility(View.VISIBLE);
				viewHolder.new_item_answertv.setVisibility(View.VISIBLE);
			}else{
				viewHolder.new_item_resolve.setText("已解决");
				viewHolder.new_item_resolve.setTextColor(context.getResources().getColor(R.color.resolve_color));
				viewHolder.new_item_resolve.setBackgroundResource(R.drawable.infox_information_dingyuebg);

				viewHolder.new_item_answerimg.setVisibility(View.GONE);
				viewHolder.new_item_answertv.setVisibility(View.GONE);
				
				viewHolder.new_item_howresolve.setVisibility(View.VISIBLE);
				viewHolder.new_item_whoresolve.setVisibility(View.VISIBLE);
				// Maps the answer's type to a label; Specialist puts the answer's rank in front,
				// and an unknown type is shown as received.
				String answertType = jsonArray.getJSONObject(position).getJSONObject("answer").getString("type");
				if(answertType.equals("Regular")){
					answertType = "会员";
				}else if(answertType.equals("Specialist")){
					answertType = jsonArray.getJSONObject(position).getJSONObject("answer").getString("rank") + "会员";
				}else if(answertType.equals("Enterprise")){
					answertType = "企业会员";
				}else if(answertType.equals("Outlet")){
					answertType = "企业店主";
				}
				viewHolder.new_item_howresolve.setText("来自" + answertType + ": ");
				viewHolder.new_item_whoresolve.setText(jsonArray.getJSONObject(position).getJSONObject("answer").getString("title"));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Caches the row's child views so findViewById runs only once per inflated row.
	 */
	class ViewHolder {
		ImageView new_item_answerimg;
		TextView new_item_answertv;
		ImageView new_item_icon;
		TextView new_item_name;
		TextView new_item_city;
		TextView new_item_time;
		TextView new_item_type;
		TextView new_item_title;
		ImageView new_item_img;
		TextView new_item_resolve;
		TextView new_item_howresolve;
		TextView new_item_whoresolve;
		TextView new_item_resolvemumber;
	}
	
	public void setData(JSONArray jsonArray) {
		this.jsonArray = jsonArray;
		this.notifyDataSetChanged();
	}

	public void appendData(JSONArray newData) {
		try {
			// If the join fails, the array is left as it was and the list is still refreshed.
			jsonArray = AppKit.joinJSONArray(jsonArray, newData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.notifyDataSetChanged();
	}
	
}
