/*
 * Binds a JSONArray of chat history records to list rows, each showing sender, receiver, relative
 * time and a message body whose form depends on objectName: text, image or base64 voice. getView
 * reuses rows through a ViewHolder stored in the row tag, so every branch sets the visibility of
 * all three body views. Sender and receiver names arrive later through getname's asynchronous
 * member lookup. setData replaces the array and appendData joins new records onto it; both then
 * call notifyDataSetChanged so the list redraws.
 */
package com.priderel.app.infox.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.infox.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryListviewAdapter extends BaseAdapter {
	private JSONArray jsonArray;
	Context context;

	private final LayoutInflater inflater;

	public HistoryListviewAdapter(JSONArray jsonarray, Context context) {
		this.jsonArray = jsonarray;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null array counts as empty, so the adapter can be built before any data arrives.
		return jsonArray == null ? 0 : jsonArray.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns null when the entry at position is not a JSON object; the exception is only
		// logged.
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
		ViewHolder holder;
		// Child views are looked up once per newly inflated row; recycled rows get their holder
		// back from the tag instead.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.infox_history_listviewitem,
					null);

			holder.item_from = (TextView) convertView.findViewById(R.id.id_from);
			holder.item_to = (TextView) convertView.findViewById(R.id.id_to);
			holder.item_time = (TextView) convertView.findViewById(R.id.id_time);
			holder.item_content = (TextView) convertView
					.findViewById(R.id.id_content);
			holder.item_image = (ImageView) convertView
					.findViewById(R.id.id_image);
			holder.item_voice = (ImageView) convertView
					.findViewById(R.id.id_voice);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A missing key, such as an absent timestamp, aborts binding for the rest of this row, so
		// a recycled row keeps what it showed before.
		try {
			String fromUserId = jsonArray.getJSONObject(position).getString("fromUserId");
			String toUserId = jsonArray.getJSONObject(position).getString("toUserId");
			// Names are filled in only when the member request returns, not during getView, and
			// only while the view still shows that member.
			getname(fromUserId,holder.item_from);
			getname(toUserId,holder.item_to);
			holder.item_time.setText(AppKit.timeToBeforeStr(jsonArray.getJSONObject(position).getLong("timestamp")));
			
			String objectName = jsonArray.getJSONObject(position).getString("objectName");
			String content = jsonArray.getJSONObject(position).getString("content");
			// content holds a nested JSON string, which is parsed again to reach the payload
			// fields.
			final JSONObject obj = new JSONObject(content);
			// 根据类型显示消息
			if (objectName != null && objectName.equals("RC:TxtMsg")) {
				holder.item_content.setVisibility(View.VISIBLE);
				holder.item_image.setVisibility(View.GONE);
				holder.item_voice.setVisibility(View.GONE);
				holder.item_content.setText(obj.getString("content"));
			}else if(objectName != null && objectName.equals("RC:ImgMsg")){
				holder.item_content.setVisibility(View.GONE);
				holder.item_image.setVisibility(View.VISIBLE);
				holder.item_voice.setVisibility(View.GONE);
				String imageurl = obj.getString("imageUri");
				// The URL is kept in the view's tag so the click listener opens the image this row
				// currently shows, even after the row is recycled.
				holder.item_image.setTag(imageurl);
				AppKit.SetNormalImg(imageurl, holder.item_image);
				holder.item_image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String bigimageurl = (String) v.getTag();
						if(!TextUtils.isEmpty(bigimageurl)){
							AppKit.showBigImageView(context,bigimageurl);
						}
					}
				});
			}else if(objectName != null && objectName.equals("RC:VcMsg")){
				holder.item_content.setVisibility(View.GONE);
				holder.item_image.setVisibility(View.GONE);
				holder.item_voice.setVisibility(View.VISIBLE);
				// The voice payload is decoded to bytes and written to a file through AppKit each
				// time the row is bound; that file's path then feeds MediaPlayer.
				byte[] audio = Base64.decode(obj.getString("content"), Base64.DEFAULT);
				final String voiceurl = AppKit.getFileFromBytes(audio).getAbsolutePath();
				
				// the tag marks whether the voice may be played (not already playing)
				holder.item_voice.setTag(true);
				holder.item_voice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						// A false tag means playback is running, so taps are ignored until
						// onCompletion or a failed create sets the tag back to true.
						if((Boolean) view.getTag()){
							view.setTag(false);
							Uri uri = Uri.parse(voiceurl);
							MediaPlayer mediaplayer = MediaPlayer.create(context,uri);
							if (mediaplayer == null) {
								view.setTag(true);
								return;
							}
							mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									// The player is released when playback ends, and only then
									// does the tag allow another play.
									mp.release();
									view.setTag(true);
								}
							});
							mediaplayer.start();
						}
					}
				});
			}else{
				// Unknown message types hide all body views so a recycled row shows no stale
				// content.
				holder.item_content.setVisibility(View.GONE);
				holder.item_image.setVisibility(View.GONE);
				holder.item_voice.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	/**
	 * Holds the row's child views so getView avoids repeated findViewById calls.
	 */
	class ViewHolder {
		TextView item_from;
		TextView item_to;
		TextView item_time;
		TextView item_content;
		ImageView item_image;
		ImageView item_voice;
	}

	private void getname(final String rid, final TextView textview) {
		// Tagging the TextView with the requested id lets the callback tell whether the row has
		// since been rebound to another member; a late reply for an old id is dropped.
		textview.setTag(rid);
		// Requests member/info/r_<id>.json and uses only the title field of the returned data;
		// failures leave the text unchanged.
		Api.data("member/info/r_" + rid+".json", new ApiCallback(context,true) {
			@Override
			public void handleSuccess(ApiResult result) {
				try {
					if (rid.equals(textview.getTag())) {
						textview.setText(result.getData().getString("title"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void handleFailure(Exception e, String msg) {
			}
		}, context);
	}
	
	public void setData(JSONArray jsonArray) {
		this.jsonArray = jsonArray;
		this.notifyDataSetChanged();
	}

	public void appendData(JSONArray newData) {
		try {
			// If joining throws, jsonArray keeps its old contents and the list is still refreshed.
			jsonArray = AppKit.joinJSONArray(jsonArray, newData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.notifyDataSetChanged();
	}
}
