/*
 * Turns a JSON array of news objects into ViewPager pages. instantiateItem inflates a headline
 * page for a position, fills it from that object's title, binds a tap that starts the content
 * screen with the object's id, and adds the page to the container. destroyItem removes the page
 * again. The page view itself is the key object returned to the pager, and isViewFromObject
 * compares it by identity.
 */
package com.priderel.app.infox.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.InformationalContentActivity;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 实时热点：one headline per page. A tap opens the news item.
 */
public class RealtimeHotNewsAdapter extends PagerAdapter {
	private Context context;
	private LayoutInflater inflater;
	private JSONArray jsonArray;

	public RealtimeHotNewsAdapter(Context context, JSONArray jsonArray) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.jsonArray = jsonArray;
	}

	@Override
	public int getCount() {
		// A null array is shown as an empty pager instead of failing.
		return jsonArray == null ? 0 : jsonArray.length();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = inflater.inflate(R.layout.infox_realtime_hotnews_item, container, false);
		TextView title = (TextView) view.findViewById(R.id.hotnews_title);
		// A missing title or id key throws inside this block. The page is still added, but it has
		// no tap handler, and it also has no text when title is absent.
		try {
			title.setText(jsonArray.getJSONObject(position).getString("title"));
			final String newsId = jsonArray.getJSONObject(position).getString("id");
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, InformationalContentActivity.class);
					intent.putExtra("newsId", newsId);
					context.startActivity(intent);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
