/*
 * Renders a feed of questions from a JSONArray. Each row reads one JSON object: the asker's name
 * and area shortened to fit, the time via LongTimeForData, the content, tag, answer count, the
 * avatar and the first attached image. It then shows a status block that depends on "state". "0"
 * shows an unsolved badge, which a flag in the stored app config can hide, plus any gold reward;
 * any other value shows a solved badge with the answerer's kind and title. Tapping a row opens
 * QuestionContentActivity with the question's id. setData and appendData replace or extend the
 * array and refresh the list.
 */
package com.priderel.app.infox.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priderel.app.common.kit.AppKit;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.QuestionContentActivity;
import com.priderel.app.infox.tools.LongTimeForData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewListViewAdapter extends BaseAdapter {

	Context context;
	JSONArray jsonArray;
	private final LayoutInflater inflater;
	/**
	 * Holds only the "images" array of the most recently bound row and is overwritten on each
	 * getView. The one-argument constructor leaves it null, but getView assigns it before reading
	 * it.
	 */
	JSONArray images;

	public NewListViewAdapter(Context context, JSONArray array) {
		this.context = context;
		this.jsonArray = array;
		inflater = LayoutInflater.from(context);
		images = new JSONArray();

	}
	public NewListViewAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);


	}


	@Override
	public int getCount() {
		// A null array, as left by the one-argument constructor, gives zero rows.
		return jsonArray == null ? 0 : jsonArray.length();
	}

	@Override
	public Object getItem(int posion) {
		// Returns the actual JSON object for the position, or null when that entry can't be read
		// as an object.
		JSONObject jsonObject = null;
		try {
			jsonObject = jsonArray.getJSONObject(posion);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public long getItemId(int posion) {

		return posion;
	}

	@Override
	public View getView(int posion, View convertView, ViewGroup parent) {
		ViewHolder holder;// 定义一个刷新对象
		if (convertView == null) {
			holder = new ViewHolder();// 实例化刷新对象
			convertView = inflater.inflate(R.layout.infox_nj_new_itemlayout,
					null);

			holder.new_item_icon = (ImageView) convertView
					.findViewById(R.id.id_new_item_icon);
			holder.new_item_name = (TextView) convertView
					.findViewById(R.id.id_new_item_name);
			holder.new_item_city = (TextView) convertView
					.findViewById(R.id.id_new_item_city);
			holder.new_item_time = (TextView) convertView
					.findViewById(R.id.id_new_item_time);
			holder.new_item_type = (TextView) convertView
					.findViewById(R.id.id_new_item_type);
			holder.new_item_title = (TextView) convertView
					.findViewById(R.id.id_new_item_title);
			holder.new_item_img = (ImageView) convertView
					.findViewById(R.id.id_new_item_img);
			holder.new_item_resolve = (TextView) convertView
					.findViewById(R.id.id_new_item_resolve);
			holder.new_item_howresolve = (TextView) convertView
					.findViewById(R.id.id_new_item_howresolve);
			holder.new_item_whoresolve = (TextView) convertView
					.findViewById(R.id.id_new_item_whoresolve);

			holder.new_item_resolvemumber = (TextView) convertView
					.findViewById(R.id.id_new_item_resolvemumber);

			holder.new_item_answerimg = (ImageView) convertView
					.findViewById(R.id.id_new_item_answerimg);
			holder.new_item_answertv = (TextView) convertView
					.findViewById(R.id.id_new_item_answertv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			// Declared final so the click listener below can capture it. Because a new listener is
			// attached on each successful bind, the tap always opens the question currently shown.
			final String id = jsonArray.getJSONObject(posion).getString("id");
			String name = jsonArray.getJSONObject(posion).getString("mname");
			// Names of six or more characters are cut to their first six plus "...". For example,
			// a 6-character name shows all six characters followed by "...", while a 5-character
			// name is shown unchanged.
			if (name.length() >= 6) {
				String newname = name.substring(0, 6);
				newname += "...";
				holder.new_item_name.setText(newname);
			} else {
				holder.new_item_name.setText(name);
			}

			holder.new_item_time.setText(LongTimeForData
					.transferLongToDate(jsonArray.getJSONObject(posion)
							.getLong("time")));
			holder.new_item_title.setText(jsonArray.getJSONObject(posion)
					.getString("content"));

			holder.new_item_type.setText(jsonArray.getJSONObject(posion)
					.getString("tag"));
			String area = jsonArray.getJSONObject(posion).getString("area");
			// Areas longer than five characters are cut to the first five with no ellipsis; a
			// 7-character area shows its first five.
			if (area.length() > 5) {
				area = area.substring(0, 5);
			}
			holder.new_item_city.setText(area);
			// "answers" must be readable as an int; the count is followed by the fixed "人回答"
			// suffix.
			holder.new_item_resolvemumber.setText(jsonArray
					.getJSONObject(posion).getInt("answers")
					+ "人回答");
			String iconurl = jsonArray.getJSONObject(posion)
					.getString("image");
			images = jsonArray.getJSONObject(posion)
					.getJSONArray("images");
			String issolveproblem = jsonArray.getJSONObject(posion).getString(
					"state");
			// Read with getString, so a numeric gold value arrives in text form and is compared
			// with "0" below.
			String gold=jsonArray.getJSONObject(posion).getString("gold");

			AppKit.SetUserImg(iconurl, holder.new_item_icon);

			// Only the first image is shown. With none, the view is hidden so a recycled row
			// doesn't keep the previous item's picture.
			if (images.length() > 0) {
				holder.new_item_img.setVisibility(View.VISIBLE);
				AppKit.SetNormalImg(images.get(0).toString(),
						holder.new_item_img);
			} else {

				holder.new_item_img.setVisibility(View.GONE);
			}
			// Only the exact string "0" counts as unsolved; every other value takes the solved
			// branch. The config is read up to three times, and the badge is hidden only when the
			// config exists, has display_Unsolved, and that value equals "false" ignoring case.
			if (issolveproblem.equals("0")) {
				
				// 配置中 display_Unsolved 为 false 时隐藏“未解决”标记
				if (SharedPreferencesKit.getJsonObject(context, "app.config_json")!=null&&SharedPreferencesKit.getJsonObject(context, "app.config_json").has("display_Unsolved")&&"false".equalsIgnoreCase(SharedPreferencesKit.getJsonObject(context, "app.config_json").getString("display_Unsolved"))) {
					
					holder.new_item_resolve.setVisibility(View.GONE);
				} else {
					
					holder.new_item_resolve.setVisibility(View.VISIBLE);
				}
				
				// Text, colour and background are set in both branches because a row can be
				// recycled between solved and unsolved items.
				holder.new_item_resolve.setText("未解决");
				holder.new_item_resolve.setTextColor(context.getResources()
						.getColor(R.color.not_resolve_color));
				holder.new_item_resolve
						.setBackgroundResource(R.drawable.infox_information_hotbg);
				// Made visible first, then hidden again below when there is no reward.
				holder.new_item_howresolve.setVisibility(View.VISIBLE);
				holder.new_item_whoresolve.setVisibility(View.GONE);
				holder.new_item_answerimg.setVisibility(View.VISIBLE);
				holder.new_item_answertv.setVisibility(View.VISIBLE);

				// For example, gold "50" shows "悬赏50金币", while "0" hides the line.
				if (gold!=null&&!"0".equals(gold)) {
					holder.new_item_howresolve.setText("悬赏" + gold + "金币");
				}else{
					holder.new_item_howresolve.setVisibility(View.GONE);
				}
			} else {
				
				// In the solved branch the badge is always visible, whatever the config says.
				holder.new_item_resolve.setVisibility(View.VISIBLE);
				holder.new_item_resolve.setText("已解决");
				holder.new_item_resolve.setTextColor(context.getResources()
						.getColor(R.color.resolve_color));
				holder.new_item_resolve
						.setBackgroundResource(R.drawable.infox_information_dingyuebg);
				holder.new_item_answerimg.setVisibility(View.GONE);
				holder.new_item_answertv.setVisibility(View.GONE);

				holder.new_item_howresolve.setVisibility(View.VISIBLE);
				holder.new_item_whoresolve.setVisibility(View.VISIBLE);
				// The answerer's "type" is mapped to a display label. "Specialist" uses the
				// answer's own "rank" instead, and any unlisted type is shown as it arrives.
				String rankstr = jsonArray.getJSONObject(posion)
						.getJSONObject("answer").getString("type");
				if (rankstr.equals("Regular")) {
					rankstr = "会员";
				} else if (rankstr.equals("Specialist")) {
					rankstr = jsonArray
							.getJSONObject(posion).getJSONObject("answer")
							.getString("rank");
				} else if (rankstr.equals("Enterprise")) {
					rankstr = "企业会员";
				} else if (rankstr.equals("Outlet")) {
					rankstr = "企业店主";
				}

				holder.new_item_howresolve.setText("来自" + rankstr + ": ");
				// The answerer's title comes from the nested "answer" object, which must exist for
				// solved items, or binding stops here.
				holder.new_item_whoresolve.setText(jsonArray
						.getJSONObject(posion).getJSONObject("answer")
						.getString("title"));

			}

			/* 点击打开问题详情 */
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The question id travels in the extras under "id", and the activity is
					// started from the adapter's context.
					Intent intent = new Intent(context,
							QuestionContentActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("id", id);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder { // 刷新用的内部类

		ImageView new_item_icon, new_item_img, new_item_answerimg;
		TextView new_item_name, new_item_city, new_item_time, new_item_type,
				new_item_title, new_item_resolve, new_item_howresolve,
				new_item_whoresolve, new_item_resolvemumber, new_item_answertv;
	}

	/**
	 * Replaces the array outright; null clears the list.
	 */
	public void setData(JSONArray array) {
		this.jsonArray = array;
		notifyDataSetChanged();
	}

	public void appendData(JSONArray jsonArra) {
		try {
			// On a failed join the old array stays, the stack trace is printed, and the list is
			// still refreshed.
			this.jsonArray = AppKit.joinJSONArray(this.jsonArray, jsonArra);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}

}
