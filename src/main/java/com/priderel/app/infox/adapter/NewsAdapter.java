/*
 * Binds a JSONArray of news items to list rows. Each row picks a layout by whether the item has an
 * image, and its title turns grey when the item's id appears in the stored read-ids string. A
 * row's close icon builds a list of block reasons and shows them as check boxes in a popup grid;
 * ticking boxes updates the shared blockList and the popup's labels. Confirming, when a user id is
 * stored, posts the chosen reasons to "me/trash", drops the item from the in-memory array and from
 * the cached array stored under Key, then refreshes. setData replaces the backing array and
 * appendData concatenates onto it.
 */
package com.priderel.app.infox.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.common.kit.ScreenKit;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.common.kit.StrKit;
import com.priderel.app.common.kit.ToastKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsAdapter extends BaseAdapter {
	final String TAG = "NewsAdapter";
	/**
	 * Preferences key of one string holding read ids; getView tests membership with a substring
	 * check, not a parsed list.
	 */
	private final String READ_NEWS_ID = "readnewsid";
	LayoutInflater inflater = null;
	Context activity;
	JSONArray array;
	/**
	 * Preferences key of the cached JSONArray that a confirmed block edits; only the
	 * three-argument constructor sets it, so the one-argument constructor leaves it null.
	 */
	private String Key;
	/**
	 * Both popup labels are reassigned by every initPopWindow call, so the grid's check-box
	 * listeners always update the most recently built popup.
	 */
	private TextView pop_tv_choseItem;
	private TextView pop_close;
	/**
	 * Holds "tid:type" strings for ticked reasons, e.g. tid 2 of type default gives "2:default";
	 * it is cleared whenever a popup opens, so selections never carry over between items.
	 */
	List<String> blockList = new LinkedList<String>();
	/**
	 * Replaced by a new instance on each close-icon click; see initPopWindow.
	 */
	private PopupWindow popupWindow;

	/**
	 * array stays null here, so getCount returns 0 until setData or appendData supplies items.
	 */
	public NewsAdapter(Activity activity) {
		this.activity = activity;

		inflater = LayoutInflater.from(activity);
	}

	public NewsAdapter(Context activity, JSONArray array, String key) {
		this.activity = activity;
		this.array = array;
		inflater = LayoutInflater.from(activity);
		Key = key;
	}

	public int getCount() {
		return null == array ? 0 : array.length();
	}

	public Object getItem(int position) {
		// Returns the index rather than the JSON object; callers must read array themselves.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "InflateParams", "ResourceAsColor", "Recycle" })
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflation and view lookups happen only for new rows; recycled rows reuse the holder
		// stored as the view's tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.infox_newslist_item, null);
			holder.tv_id = (TextView) convertView.findViewById(R.id.tv_id);
			holder.comment_count = (TextView) convertView
					.findViewById(R.id.newsCommentCount);
			holder.item_source = (TextView) convertView
					.findViewById(R.id.newsProvenance);
			holder.publish_time = (TextView) convertView
					.findViewById(R.id.newsDate);
			holder.normalItem_image = (ImageView) convertView
					.findViewById(R.id.newsListItemNameSmallImg);
			holder.item_title = (TextView) convertView
					.findViewById(R.id.newsListItemName);
			holder.item_bigImage_layout = (RelativeLayout) convertView
					.findViewById(R.id.newBigImgLayout);
			holder.normalItem_layout = (RelativeLayout) convertView
					.findViewById(R.id.newSmallImgLayout);
			holder.item_close = (ImageView) convertView
					.findViewById(R.id.newsClose);
			holder.item_bigImage_title = (TextView) convertView
					.findViewById(R.id.newsBigItemName);
			holder.item_bigImage = (ImageView) convertView
					.findViewById(R.id.newsListItemNameBigImg);
			holder.list_item_local = (TextView) convertView
					.findViewById(R.id.list_item_local);
			holder.noImgLayout = (RelativeLayout) convertView
					.findViewById(R.id.noImgLayout);
			holder.noImgTitle = (TextView) convertView
					.findViewById(R.id.noImgItemName);
			holder.frameLayout1 = convertView.findViewById(R.id.frameLayout1);
			holder.parentLayout = (LinearLayout) convertView
					.findViewById(R.id.item_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set on every bind so a recycled view's listener captures the position it currently
		// shows, not the one it was first built for.
		holder.item_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 初始化数据

				try {
					blockList.clear();
					// A missing "tags" key makes getJSONArray throw, which the outer catch logs,
					// so no popup is shown for that item.
					JSONArray tagsArray = array.getJSONObject(position)
							.getJSONArray("tags");
					JSONArray jsonArray = new JSONArray();
					jsonArray
							.put(new JSONObject(
									"{tid:'1',ttitle:'重复、旧闻',type:'default'}"));
					jsonArray
							.put(new JSONObject(
									"{tid:'2',ttitle:'内容质量差',type:'default'}"));
					// A blank sourceid gives a source entry with an empty tid, which
					// MGridViewAdapter shows as a disabled box.
					if (StrKit.isBlank(array.getJSONObject(position).getString(
							"sourceid"))) {
						jsonArray
								.put(new JSONObject(
										"{tid:'',ttitle:'原创',type:'source'}"));
					} else {
						JSONObject sourceItem = new JSONObject();
						sourceItem.put("tid", array.getJSONObject(position)
								.getString("sourceid"));
						sourceItem.put("ttitle", array.getJSONObject(position)
								.getString("source"));
						sourceItem.put("type", "source");
						jsonArray.put(sourceItem);
					}
					if (tagsArray != null) {
						for (int i = 0; i < tagsArray.length(); i++) {
							// This writes "type" into the item's own tags objects inside array,
							// not into copies.
							tagsArray.getJSONObject(i).put("type", "tag");
						}
					}
					// Reason order is two defaults, then the source, then the tags; an item with 2
					// tags therefore shows 5 boxes.
					jsonArray = AppKit.joinJSONArray(jsonArray, tagsArray);
					// Must run before showAtLocation and before pop_close is used, because it
					// creates popupWindow and assigns pop_close.
					initPopWindow(new MGridViewAdapter(jsonArray));
					// 在主布局中填充
					popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
					popupWindow.setFocusable(true);
					popupWindow.setOutsideTouchable(true);
					popupWindow.update();

					// 点击不喜欢处理不喜欢
					pop_close.setOnClickListener(new View.OnClickListener() {
						@SuppressLint("NewApi")
						@Override
						public void onClick(View paramView) {

							// Only a stored user id enables blocking; otherwise the popup stays
							// open and just a toast appears.
							if (!TextUtils.isEmpty(SharedPreferencesKit
									.getString(activity, "user.id"))) {

								// Example: ticked "2:default" and "7:tag" give "2:default,7:tag,";
								// with nothing ticked the ids value is empty.
								StringBuilder checkItems = new StringBuilder();
								for (String reason : blockList) {
									checkItems.append(reason).append(",");
								}
								try {
									// The callbacks do nothing, so the UI steps below run
									// immediately and do not depend on the request's outcome.
									Api.post(
											"me/trash",
											ApiParam
													.create()
													.addParam(
															"id",
															array
																	.getJSONObject(
																			position)
																	.getString(
																			"id"))
													.addParam("type", "1")
													.addParam("ids",
															checkItems
																	.toString()),
											new ApiCallback(activity, true) {
												@Override
												public void handleSuccess(
														ApiResult result) {
												}

												@Override
												public void handleFailure(
														Exception e,
														String msg) {
												}
											}, activity);
								} catch (Exception e) {
									Log.e(TAG, e.getMessage(), e);
								}
								popupWindow.dismiss();
								ToastKit.showShort(activity, "将减少类似内容推荐");
								// 移除前记下被屏蔽的条目，用于同步本地缓存
								JSONObject removedItem = array.optJSONObject(position);
								// JSONArray.remove exists only from API level 19, which is why the
								// listener carries the NewApi suppression.
								array.remove(position);

								JSONArray allData = SharedPreferencesKit
										.getJsonArray(activity, Key);

								// Matches the removed item by its "id" string and writes the cache
								// back after each match.
								for (int i = 0; i < allData.length(); i++) {
									try {
										if (removedItem != null
												&& allData
														.getJSONObject(i)
														.getString("id")
														.equals(removedItem
																.getString("id"))) {
											allData.remove(i);
											SharedPreferencesKit
													.putJsonArray(activity,
															Key, allData);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								notifyDataSetChanged();

							} else {
								ToastKit.showShort(activity,
										Const.UN_LOGIN_ALERT);
							}
						}
					});
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});

		// Any JSONException below stops the rest of the binding, so later fields keep whatever the
		// view last showed.
		try {
			// 如果无图显示
			if (TextUtils.isEmpty(array.getJSONObject(position).getString(
					"image"))) {
				// Exactly one layout is visible per row; the big-image layout is hidden in both
				// branches.
				holder.item_bigImage_layout.setVisibility(View.GONE);
				holder.normalItem_layout.setVisibility(View.GONE);
				holder.noImgLayout.setVisibility(View.VISIBLE);
				if (TextUtils.isEmpty(array.getJSONObject(position).getString(
						"title"))) {
					holder.noImgTitle.setText("无标题");
				} else {
					holder.noImgTitle.setText(AppKit.trimString(array
							.getJSONObject(position).getString("title")));
				}

				// The read state is a substring test of this id against one stored string of read
				// ids. An unread item gets the layout's colour back, as its view may be recycled.
				String readNewsId = SharedPreferencesKit.getString(activity,
						READ_NEWS_ID, null);
				if (!TextUtils.isEmpty(readNewsId)
						&& readNewsId.contains(array.getJSONObject(position)
								.getString("id"))) {
					holder.noImgTitle.setTextColor(Color.GRAY);
				} else {
					holder.noImgTitle.setTextColor(activity.getResources().getColor(
							R.color.deepBlackTextcolor));
				}
			} else {
				holder.item_bigImage_layout.setVisibility(View.GONE);
				holder.normalItem_layout.setVisibility(View.VISIBLE);
				holder.noImgLayout.setVisibility(View.GONE);
				if (TextUtils.isEmpty(array.getJSONObject(position).getString(
						"title"))) {
					holder.item_title.setText("无标题");
				} else {
					holder.item_title.setText(AppKit.trimString(array
							.getJSONObject(position).getString("title")));
				}

				// The image URL goes to the small image view only.
				AppKit.SetNormalImg(
						array.getJSONObject(position).getString("image"),
						holder.normalItem_image);

				String readNewsId = SharedPreferencesKit.getString(activity,
						READ_NEWS_ID, null);
				if (!TextUtils.isEmpty(readNewsId)
						&& readNewsId.contains(array.getJSONObject(position)
								.getString("id"))) {
					holder.item_title.setTextColor(Color.GRAY);
				} else {
					holder.item_title.setTextColor(activity.getResources().getColor(
							R.color.deepBlackTextcolor));
				}
			}

			// Blank sourceid shows a fixed label instead of the source name, matching the reason
			// list built in the close handler.
			if (StrKit.isBlank(array.getJSONObject(position).getString(
					"sourceid"))) {
				holder.item_source.setText("原创");
			} else {
				holder.item_source.setText(array.getJSONObject(position)
						.getString("source"));
			}
			holder.tv_id.setText(array.getJSONObject(position).getString("id"));
			// getString also accepts a numeric count, converting it to text before the suffix is
			// appended.
			holder.comment_count.setText(array.getJSONObject(position)
					.getString("comments") + "条评论");
			holder.publish_time.setText(AppKit.timeToBeforeStr(array
					.getJSONObject(position).getLong("time")));

			// An empty tag hides both the badge and its frame; "_HOT", "_SUB", "_PRO" and "_REM"
			// get their own background, colour and fixed label, and any other tag is shown
			// verbatim on the fallback background.
			if (TextUtils.isEmpty(array.getJSONObject(position).getString("tag"))) {
				holder.frameLayout1.setVisibility(View.GONE);
				holder.list_item_local.setVisibility(View.GONE);
			} else {
				holder.frameLayout1.setVisibility(View.VISIBLE);
				holder.list_item_local.setVisibility(View.VISIBLE);
				String tag = array.getJSONObject(position).getString("tag");
				if (tag.equals("_HOT")) {
					holder.list_item_local
							.setBackgroundResource(R.drawable.infox_information_hotbg);
					holder.list_item_local.setTextColor(activity
							.getResources().getColor(R.color.hotItemcolor));
					holder.list_item_local.setText("热点");
				} else if (tag.equals("_SUB")) {
					holder.list_item_local
							.setBackgroundResource(R.drawable.infox_information_dingyuebg);
					holder.list_item_local.setTextColor(activity
							.getResources().getColor(
									R.color.subscriptionItemcolor));
					holder.list_item_local.setText("订阅");
				} else if (tag.equals("_PRO")) {
					holder.list_item_local
							.setBackgroundResource(R.drawable.infox_information_popularizebg);
					holder.list_item_local.setTextColor(activity
							.getResources().getColor(
									R.color.popularizeItemcolor));
					holder.list_item_local.setText("推广");
				} else if (tag.equals("_REM")) {
					holder.list_item_local
							.setBackgroundResource(R.drawable.infox_information_recommendbg);
					holder.list_item_local.setTextColor(activity
							.getResources().getColor(
									R.color.recommendItemcolor));
					holder.list_item_local.setText("推荐");
				} else {
					holder.list_item_local
							.setBackgroundResource(R.drawable.infox_information_plantbg);
					holder.list_item_local.setTextColor(activity
							.getResources().getColor(R.color.orange_yellow));
					holder.list_item_local.setText(array.getJSONObject(position)
							.getString("tag"));
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);

		}

		return convertView;
	}

	/**
	 * Builds a fresh popup each call, 80% of the screen width; e.g. a 1080 px wide screen gives
	 * 864 px.
	 */
	private void initPopWindow(MGridViewAdapter mMGridViewAdapter) {

		@SuppressLint("InflateParams")
		View popView = this.inflater.inflate(
				R.layout.infox_list_pupopwindow, null);

		popupWindow = new PopupWindow(popView,
				(int) ((ScreenKit.getScreenWidth(activity)) * 0.8),
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// A transparent non-null background lets the popup respond to outside touches, which
		// setOutsideTouchable relies on.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		pop_close = (TextView) popView.findViewById(R.id.onInterest);
		pop_tv_choseItem = (TextView) popView.findViewById(R.id.choseItem);
		GridView reasonView = (GridView) popView
				.findViewById(R.id.reasonGridview);

		reasonView.setAdapter(mMGridViewAdapter);

		mMGridViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Caches every row view found once per inflated row so getView can rebind without repeated
	 * findViewById calls.
	 */
	static class ViewHolder {
		TextView tv_id, comment_count;
		TextView item_title, item_source, item_bigImage_title,
				noImgTitle;
		TextView publish_time;
		ImageView normalItem_image, item_bigImage, item_close;
		TextView list_item_local;
		RelativeLayout normalItem_layout, item_bigImage_layout, noImgLayout;
		LinearLayout parentLayout;
		View frameLayout1;
	}

	/**
	 * Holds the single check box of one reason cell in the popup grid.
	 */
	static class BlockViewHolder {
		CheckBox box;
	}

	/**
	 * An inner class so its listeners can reach blockList and the two popup labels of the
	 * enclosing adapter.
	 */
	class MGridViewAdapter extends BaseAdapter {

		private final JSONArray mArray;

		MGridViewAdapter(JSONArray arrary) {
			mArray = arrary;
		}

		@Override
		public int getCount() {
			return mArray != null ? mArray.length() : 0;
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
		public View getView(final int position, View currentView,
				ViewGroup parent) {
			BlockViewHolder resaon = null;
			if (currentView == null) {
				currentView = View.inflate(activity,
						R.layout.infox_information_popup_item, null);
				resaon = new BlockViewHolder();
				resaon.box = (CheckBox) currentView
						.findViewById(R.id.reasonItem);
				currentView.setTag(resaon);
			} else {
				resaon = (BlockViewHolder) currentView.getTag();

			}

			// Toggles by membership instead of reading isChecked; ticking "7:tag" adds it and
			// unticking removes it, so blockList mirrors the ticked boxes.
			resaon.box
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {

							if (blockList.contains(buttonView.getTag(R.id.tag_1)
									+ ":" + buttonView.getTag(R.id.tag_2))) {
								blockList.remove(buttonView
										.getTag(R.id.tag_1)
										+ ":"
										+ buttonView.getTag(R.id.tag_2));
							} else {
								blockList.add(buttonView.getTag(R.id.tag_1)
										+ ":" + buttonView.getTag(R.id.tag_2));
							}

							// Labels switch between the plain and the precise block text; e.g. two
							// ticked reasons show a count of 2.
							if (blockList.size() > 0) {
								pop_close.setText("精准屏蔽");
								pop_tv_choseItem.setText("已选" + blockList.size()
										+ "个理由");
							} else {
								pop_close.setText("不感兴趣");
								pop_tv_choseItem.setText("可选理由，精准屏蔽");
							}
						}
					});

			try {
				JSONObject json = mArray.getJSONObject(position);
				resaon.box.setText(json.getString("ttitle"));

				// The listener reads these tags when clicked, so the key it builds always matches
				// the reason this cell currently shows.
				resaon.box.setTag(R.id.tag_1, json.getString("tid"));
				resaon.box.setTag(R.id.tag_2, json.getString("type"));

				// A blank tid, such as the source entry for original content, makes the reason
				// unselectable.
				if (StrKit.isBlank(json.getString("tid"))) {
					resaon.box.setEnabled(false);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
			}
			return currentView;
		}
	}

	/**
	 * Takes the given array by reference; later changes to it by the caller show after the next
	 * refresh.
	 */
	public void setData(JSONArray jsonArray) {
		this.array = jsonArray;
		notifyDataSetChanged();
	}

	public void appendData(JSONArray jsonArray) {
		try {
			// Adds the new items after the existing ones; if joining throws, array keeps its old
			// value and the list still refreshes.
			array = AppKit.joinJSONArray(array, jsonArray);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		notifyDataSetChanged();
	}
}
