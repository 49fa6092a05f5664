/*
 * Binds a JSON array of specialist entries to list rows, each showing a title, avatar, rank image
 * and rank text, with taps leading to a user detail screen, a question screen or a private chat.
 * setDatas replaces the array and appendDatas extends it, while getView reads the entry at the
 * row's position each time a row is shown. Rows are recycled through a ViewHolder kept in the
 * view's tag, so visibility, listeners and tags are set again on every bind. The chat tap checks
 * the stored "user.id" preference and sends the user to login when it is empty.
 */
package com.priderel.app.infox.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priderel.app.common.kit.AppKit;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.AskQuestionActivity;
import com.priderel.app.infox.activity.LoginActivity;
import com.priderel.app.infox.activity.UserDetailActivity;

import io.rong.imkit.RongIM;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialistOnlineListViewAdapter extends BaseAdapter {
	private static final String TAG = "SpecialistOnlineListViewAdapter";

	LayoutInflater inflater;
	/**
	 * Starts empty so getCount returns 0 before any data arrives; setDatas may still store null,
	 * which getCount also counts as 0.
	 */
	JSONArray array = new JSONArray();

	Context mContext;

	public SpecialistOnlineListViewAdapter(Context context) {
		this.mContext = context;
		inflater = LayoutInflater.from(context);
	}

	public void setDatas(JSONArray jsonArray) {
		this.array = jsonArray;
	}

	/**
	 * Places the new entries after the current ones. On a JSONException the error is logged and
	 * the old array stays in place. Neither method notifies the list view of the change.
	 */
	public void appendDatas(JSONArray jsonArray) {
		try {
			array = AppKit.joinJSONArray(array, jsonArray);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public int getCount() {
		return array == null ? 0 : array.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the JSON entry, so code that needs the data must index the
		// array itself.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflating with a null parent drops the root layout params from the item XML, which
			// is why the InflateParams lint warning is suppressed.
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.infox_activity_specialist_online_item, null);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.image = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.iv_chat = (ImageView) convertView.findViewById(R.id.iv_chat);
			holder.iv_rankImage = (ImageView) convertView.findViewById(R.id.iv_rankImage);
			holder.tvRank = (TextView) convertView.findViewById(R.id.textView1);
			holder.askTa = (TextView) convertView.findViewById(R.id.askTA);
			holder.specialOutline = (ImageView) convertView.findViewById(R.id.specialistOutLine);
			holder.isOnline = (TextView) convertView.findViewById(R.id.outline);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A missing key makes getString throw, which ends binding at that field. The remaining
		// views keep whatever the recycled row last showed.
		try {
			JSONObject item = array.getJSONObject(position);
			holder.tvTitle.setText(item.getString("title"));
			AppKit.SetUserImg(item.getString("image"), holder.image);
			AppKit.SetNormalImg(item.getString("rankImage"), holder.iv_rankImage);
			holder.tvRank.setText(item.getString("rank"));
			// Kept final so the click listeners below can capture this row's uid.
			final String id = item.getString("uid");
			// 跳转详细页面
			holder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, UserDetailActivity.class);
					intent.putExtra("userId", id);
					mContext.startActivity(intent);
				}
			});
			// askTA
			holder.askTa.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, AskQuestionActivity.class);
					intent.putExtra("userId", id);
					mContext.startActivity(intent);
				}
			});
			// 添加是否在线
			if (item.getString("isOnline").endsWith("0")) {
				holder.isOnline.setVisibility(View.GONE);
			} else {
				holder.isOnline.setVisibility(View.VISIBLE);
			}

			// 私聊
			if (!(TextUtils.isEmpty(item.getString("uid")))) {
				holder.iv_chat.setVisibility(View.VISIBLE);
				holder.iv_chat.setTag(R.id.tag_1, item.getString("rid"));
				holder.iv_chat.setTag(R.id.tag_2, item.getString("uid"));
				holder.iv_chat.setTag(R.id.tag_3, item.getString("title"));
				holder.iv_chat.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// An empty "user.id" preference counts as not logged in, so the login
						// screen opens with a toast.
						if (TextUtils.isEmpty(SharedPreferencesKit.getString(mContext,
								"user.id"))) {
							((Activity) mContext).startActivity(new Intent(mContext, LoginActivity.class));
							ToastKit.showShort(mContext, Const.UN_LOGIN_ALERT);
						} else {
							// Sets the shared static Const.IM_EXTRA before the chat starts, as
							// "speci_chat:<uid>:<user.mid>". For example, uid "42" and mid "7"
							// give "speci_chat:42:7".
							Const.IM_EXTRA = "speci_chat:" + v.getTag(R.id.tag_2)
									+ ":"
									+ SharedPreferencesKit.getString(mContext,
											"user.mid");
							// Starts the chat with rid as the target id and the title as the
							// displayed name.
							RongIM.getInstance().startPrivateChat(
									mContext, (String) v.getTag(R.id.tag_1),
									(String) v.getTag(R.id.tag_3));
						}

					}
				});

			} else {
				holder.iv_chat.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
		}
		return convertView;
	}

	/**
	 * Holds the row's child views so findViewById runs only when a row is first inflated.
	 */
	final static class ViewHolder {
		TextView tvTitle;
		ImageView image;
		TextView tvRank;
		TextView isOnline;
		ImageView iv_rankImage;
		TextView askTa;
		ImageView specialOutline;

		ImageView iv_chat;
	}
}
