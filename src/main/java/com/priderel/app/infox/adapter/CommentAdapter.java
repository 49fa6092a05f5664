/*
 * Shows a list of comments from a JSONArray, each row with an author name, an avatar, the text, a
 * time, a reply count and a praise toggle with its count. setData replaces the array, appendData
 * joins items after it and addOneData puts one item before it, and each then calls
 * notifyDataSetChanged. getView binds a row through a cached ViewHolder. It also attaches a click
 * listener that flips the praise state on screen, writes the new state back into the row's JSON
 * object and sends a comment/praise request.
 */
package com.priderel.app.infox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiParam;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.infox.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentAdapter extends BaseAdapter {

	private final Context context;
	private final LayoutInflater inflater;
	/**
	 * The one-argument constructor starts this as an empty array, and the two-argument one stores
	 * whatever it is given; getCount treats null as 0.
	 */
	private JSONArray array;

	public CommentAdapter(Context context) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.array = new JSONArray();
	}
	
	public CommentAdapter(Context context, JSONArray array) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.array = array;
	}

	@Override
	public int getCount() {
		return array == null ? 0 : array.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.infox_activity_content_comment_item, null);
			holder.commenContent = (TextView) view.findViewById(R.id.commentContent);
			holder.userImg = (ImageView) view.findViewById(R.id.uesrImg);
			holder.userName = (TextView) view.findViewById(R.id.userName);
			holder.commentData = (TextView) view.findViewById(R.id.commentData);
			holder.thumpUp = (TextView) view.findViewById(R.id.commentThumbUp);
			holder.replyCount = (TextView) view.findViewById(R.id.replyCount);
			holder.thumoLayout = (RelativeLayout) view.findViewById(R.id.commentThumbUpLayout);
			holder.thumpUpImg = (ImageView) view.findViewById(R.id.commentThumbUpImg);
			view.setTag(holder);
		}else {
			holder = (ViewHolder) view.getTag();
		}
		
		try {
			// The id is captured here so the praise listener below can send it without reading the
			// JSON again.
			final String id = array.getJSONObject(position).getString("id");
			holder.userName.setText(array.getJSONObject(position).getString("name"));
			holder.commenContent.setText(array.getJSONObject(position).getString("content"));
			holder.commentData.setText(AppKit.timeToBeforeStr(array.getJSONObject(position).getLong("time")));
			holder.replyCount.setText(array.getJSONObject(position).getInt("comments") + "");
			AppKit.SetUserImg(array.getJSONObject(position).getString("image"), holder.userImg);
			// The praise count is copied into a final local so the anonymous listener can start
			// its own counter from it.
			final int thumpUpCount = array.getJSONObject(position).getInt("praises");
			holder.thumpUp.setText(array.getJSONObject(position).getInt("praises") + "");
			holder.replyCount.setText(array.getJSONObject(position).getInt("comments") + "");
			
			// The tag on thumpUp holds the praise state that the click handler reads: "2" means
			// already praised and "1" means not.
			if(array.getJSONObject(position).getBoolean("isPraises")) {
				holder.thumpUpImg.setImageDrawable(context.getResources().getDrawable(R.drawable.infox_comment_thumbup_press));
				holder.thumpUp.setTag("2");
			}
			else{
				holder.thumpUp.setTag("1");
				holder.thumpUpImg.setImageDrawable(context.getResources().getDrawable(R.drawable.infox_comment_thumbup));
			}
			
			// The avatar click only prints a line to standard output.
			holder.userImg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					System.out.println("dev");
				}
			});
			
			// The listener is replaced on every bind, so it always carries the current row's id and
			// count.
			holder.thumoLayout.setOnClickListener(new View.OnClickListener() {
				private int praiseCount = thumpUpCount;

				@Override
				public void onClick(View arg0) {
					// 赞的事件处理
					String type = "";
					// Adding shows praiseCount + 1 and keeps it in praiseCount, e.g. 5 becomes 6.
					if(holder.thumpUp.getTag().equals("1")){//需要加赞
						type = "1";//加赞
						holder.thumpUp.setTag("2");//goto 不加赞
						praiseCount = praiseCount + 1;
						holder.thumpUpImg.setImageDrawable(context.getResources().getDrawable(R.drawable.infox_comment_thumbup_press));
						holder.thumpUp.setText(praiseCount+"");
					}else{
						type = "2";//取消加赞
						holder.thumpUp.setTag("1");//goto 加赞
						// Removing shows praiseCount - 1 and keeps it in praiseCount, never below 0.
						// With 5 praises, add then remove shows 6 and then 5.
						if (praiseCount>=1) {
							holder.thumpUp.setText((--praiseCount)+"");
						}else{
							holder.thumpUp.setText("0");
						}
						holder.thumpUpImg.setImageDrawable(context.getResources().getDrawable(R.drawable.infox_comment_thumbup));
					}
					// The row and its JSON are updated before the request is sent and both
					// callbacks are empty, so the display stays as set whatever the result. action
					// carries "1" to add and "2" to remove.
					try {
						// Writing the new count and flag into the row's JSON object keeps them
						// when the row is rebound, because getView reads both fields from the
						// array each time.
						array.getJSONObject(position).put("praises", praiseCount).put("isPraises", type.equals("1"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The type parameter is always sent as "1" from this adapter; only action
					// changes with the toggle.
					Api.get("comment/praise",ApiParam.create()
							.addParam("id", id)
							.addParam("type", "1")
							.addParam("action", type)
							, new ApiCallback(context,true) {
						@Override
						public void handleSuccess(ApiResult result) {
						}
						
						@Override
						public void handleFailure(Exception e, String path) {
						}
					}, context);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return view;
	}
	
	class ViewHolder{
		TextView commenContent;
		ImageView userImg;
		TextView userName;
		TextView commentData;
		RelativeLayout thumoLayout;
		TextView thumpUp;
		ImageView thumpUpImg;
		TextView replyCount; 
	}
	
	/**
	 * Stores the given array as it is; a null array shows an empty list.
	 */
	public void setData(JSONArray jsonArray){
		array = jsonArray;
		notifyDataSetChanged();
	}
	
	/**
	 * Joins the new comments after the current ones through AppKit.joinJSONArray; if the join
	 * throws, the old array stays and the list is still refreshed.
	 */
	public void appendData(JSONArray jsonArray){
		try {
			array = AppKit.joinJSONArray(array, jsonArray);
		} catch (JSONException e) {
		
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Puts the new comment before the existing ones.
	 */
	public void addOneData(JSONObject jsonObject){
		try {
			// Wrapping the object in a one-element array lets joinJSONArray place it ahead of the
			// existing rows; on a JSONException the array is left as it was.
			array = AppKit.joinJSONArray(new JSONArray().put(jsonObject), array);
		} catch (JSONException e) {
		}
		notifyDataSetChanged();
	}

}
