/*
 * Lists columns that can be subscribed to. Each row shows a title, memo, image, a badge with the
 * row's count and a subscribe button. Binding stores the row's isSubscribes, id and type in tags
 * on the button. A click reads those tags, posts a follow request and, on result code 100, flips
 * the stored value and the button's look. `setDatas` and `appendDatas` notify the list themselves.
 */
package com.priderel.app.infox.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.infox.R;
import com.readystatesoftware.viewbadger.BadgeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专栏订阅列表
 */

public class SelecColumnListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private JSONArray array;
	/**
	 * Each `getView` overwrites this field, so it holds the image of the row bound last.
	 */
	private String url;
	/**
	 * Like `url`, this field is overwritten on every bind and holds the id of the row bound last.
	 */
	String id;
	/**
	 * Leaves every field null; `getCount` then returns 0.
	 */
	public SelecColumnListAdapter() {
		super();
	}
	public SelecColumnListAdapter(Context context) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
		// Starts with an empty array, so `appendDatas` has something to join onto before any
		// `setDatas`.
		this.array = new JSONArray();
	}
	public JSONArray setDatas(JSONArray array) {
		this.array = array;
		this.notifyDataSetChanged();
		return this.array;
	}

	public JSONArray appendDatas(JSONArray array) {
		try {
			// On a join failure the old rows stay, and the list is still notified below.
			this.array = AppKit.joinJSONArray(this.array, array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.notifyDataSetChanged();
		return this.array;
	}
	@Override
	public int getCount() {
		return this.array == null ? 0 : this.array.length();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = this.inflater.inflate(R.layout.infox_activity_subscription_item, null);
			holder.selecColumnImg = (ImageView) convertView.findViewById(R.id.selecColumnImg);
			holder.selecColumnTitle = (TextView) convertView.findViewById(R.id.selecColumnTitle);
			holder.selecColumnIntroduction = (TextView) convertView.findViewById(R.id.selecColumnIntroduction);
			holder.selecColumnMessageCount = (TextView) convertView.findViewById(R.id.selecColumnMessageCount);
			holder.selecColumnSubscription = (TextView) convertView.findViewById(R.id.selecColumnSubscription);
			holder.surveyBadge = new BadgeView(context, holder.selecColumnImg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The badge is attached to the image once per row view and reads "1" until the count below
		// replaces or hides it.
		BadgeView surveyBadge = holder.surveyBadge;
		surveyBadge.setText("1");
		surveyBadge.setTextSize(11);
		surveyBadge.setGravity(Gravity.CENTER);
		surveyBadge.setBackgroundResource(R.drawable.infox_orange_roungbg);
		surveyBadge.setTextColor(Color.parseColor("#fa9600"));
		surveyBadge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		try {
			// A missing field reads as empty or 0, so it cannot stop the tags below from being set.
			holder.selecColumnTitle.setText(array.getJSONObject(position).optString("title"));
			holder.selecColumnIntroduction.setText(array.getJSONObject(position).optString("memo"));
			this.url = array.getJSONObject(position).optString("image");
			id = array.getJSONObject(position).optString("id");
			int count = array.getJSONObject(position).optInt("count");
			// A count of 0 hides the badge without animation. A count of 3 replaces the default
			// "1" with "3" and shows it.
			if (count == 0) {
				surveyBadge.hide(false);
			}else {
				surveyBadge.setText(String.valueOf(count));
				surveyBadge.show();
			}
			AppKit.SetNormalImg(url, holder.selecColumnImg);
			// `Boolean.valueOf` is true only for "true" in any case. A missing field reads as "",
			// so the button shows "订阅".
			if (Boolean.valueOf(array.getJSONObject(position).optString("isSubscribes"))) {
				holder.selecColumnSubscription.setBackgroundResource(R.drawable.infox_searchitem_third);
				holder.selecColumnSubscription.setTextColor(Color.parseColor("#ffffff"));
				holder.selecColumnSubscription.setText("已订阅");
			}else {
				holder.selecColumnSubscription.setBackgroundResource(R.drawable.infox_orange_frame);
				holder.selecColumnSubscription.setTextColor(Color.parseColor("#fa6400"));
				holder.selecColumnSubscription.setText("订阅");
			}
			// The click handler reads these three tags from the clicked view, not from `position`.
			holder.selecColumnSubscription.setTag(R.id.tag_1, array.getJSONObject(position).optString("isSubscribes"));
			holder.selecColumnSubscription.setTag(R.id.tag_2, array.getJSONObject(position).optString("id"));
			holder.selecColumnSubscription.setTag(R.id.tag_3, array.getJSONObject(position).optString("type"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Captures this row's own JSON object, so a successful click updates the data of the row
		// this bind showed.
		final JSONObject item = array.optJSONObject(position);
		holder.selecColumnSubscription.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String state = (String) v.getTag(R.id.tag_1);
				final String id=(String) v.getTag(R.id.tag_2);
				final String type = (String) v.getTag(R.id.tag_3);
				String url;
				// A type of "Columnist", in any case, goes to `followColumnist`; any other type,
				// including an empty one, goes to `followEnterprise`.
				if ("Columnist".equalsIgnoreCase(type)) {
					url="me/followColumnist";
				} else  {
					url="me/followEnterprise";
				}
				// The request type is "2" when the row is currently subscribed and "1" otherwise.
				// For example, state "true" sends `type=2`.
				Api.post(url, ApiParam.create().addParam("id", id).addParam("type", Boolean.valueOf(state)?"2":"1"), new ApiCallback(context, true) {
					@Override
					public void handleSuccess(ApiResult result) {
						// Only code 100 flips the button. tag_1 and the row's data are updated too,
						// so the next click and the next bind of the row see the new state; the
						// refresh rebinds this view if it now shows another row.
						if (result.getCode()==100) {
							try {
								// Stores the opposite of the state read at click time, for example
								// "true" becomes "false".
								item.put("isSubscribes", String.valueOf(!Boolean.valueOf(state)));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							notifyDataSetChanged();
							if (Boolean.valueOf(state)) {
								holder.selecColumnSubscription.setTag(R.id.tag_1,"false");
								holder.selecColumnSubscription.setBackgroundResource(R.drawable.infox_orange_frame);
								holder.selecColumnSubscription.setTextColor(Color.parseColor("#fa6400"));
								holder.selecColumnSubscription.setText("订阅");
							}else {
								holder.selecColumnSubscription.setTag(R.id.tag_1,"true");
								holder.selecColumnSubscription.setBackgroundResource(R.drawable.infox_searchitem_third);
								holder.selecColumnSubscription.setTextColor(Color.parseColor("#ffffff"));
								holder.selecColumnSubscription.setText("已订阅");
							}
						}
					}
					// A failure leaves the button, its tags and the row's data unchanged.
					@Override
					public void handleFailure(Exception e, String message) {
						
					}
				},context);
			}
		});
		return convertView;
	}

	class ViewHolder {
		ImageView selecColumnImg;
		TextView selecColumnTitle;
		TextView selecColumnIntroduction;
		TextView selecColumnMessageCount;
		TextView selecColumnSubscription;
		BadgeView surveyBadge;
	}
}
