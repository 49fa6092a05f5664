/*
 * Image picker grid: ReturnItemImage reads the images and passes the list back through handler,
 * whose handleMessage builds the grid adapter and its click listener. Each ImageItem's type flag
 * marks whether it is selected, setlist keeps the selected items in the order they were tapped,
 * and count follows its size. maxcount comes from the "max" extra, and because it defaults to 0,
 * no image can be selected when the extra is missing. The done button returns the selected paths
 * joined by ";" with result code 100.
 */
package com.priderel.app.infox.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.priderel.app.infox.R;
import com.priderel.app.infox.adapter.MyGridAdapter;
import com.priderel.app.infox.bean.ImageItem;
import com.priderel.app.infox.tools.ReturnItemImage;

import java.util.ArrayList;
import java.util.List;

public class ImageshowActivity extends Activity {
	private GridView gridView;
	private TextView textView;
	private Button button;
	MyGridAdapter adapter;
	private List<ImageItem> list;
	private List<ImageItem> setlist = new ArrayList<ImageItem>();// 要发布的图集；
	private int maxcount;// 调用该activity最大能选择的图片数
	private int count = 0;// 已选择图片数
	/**
	 * Created while the activity is built, so the message is handled on that thread and the grid
	 * can be touched here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			list = (List<ImageItem>) msg.obj;
			adapter = new MyGridAdapter(getApplicationContext(), list,
					gridView, 90);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// 获取当前点击项
					ImageItem imageItem = list.get(position);
					int remaincount = 0;
					// Deselecting removes each setlist entry whose path equals the tapped item's
					// path and lowers count for each one removed.
					if (imageItem.type) {
						//图片已选择了将其设置为false，并在已选择的列表中取消；
						imageItem.type = false;
						for (int i = 0; i < setlist.size(); i++) {
							if (setlist.get(i).path
									.equals(list.get(position).path)) {
								setlist.remove(i);
								count--;
							}
						}
					} else {
						//图片没有选择，将其选中；
						if (count < maxcount) {
							//如果以选择数目小于调用该activity时传递过来的选择数（最大选择数）；选中该图；
							imageItem.type = true;
							setlist.add(list.get(position));
							count++;
						} else {
							Toast.makeText(getApplicationContext(), "最多选择6张照片",
									Toast.LENGTH_SHORT).show();
						}
					}
					list.get(position).type = imageItem.type;// 将当前项使用额tag储存标识是否选择
					adapter.notifyDataSetChanged();
					// With maxcount 6 and two images chosen, the label shows 4; it is clamped so
					// it never goes below zero.
					remaincount = maxcount - count;
					if (remaincount < 0) {
						remaincount = 0;
					}
					textView.setText("还可以选择" + remaincount + "张");
				}
			});
			
		};
	};

	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infox_imageshow);
		textView = (TextView) findViewById(R.id.image_tishi);
		button = (Button) findViewById(R.id.image_button);
		gridView = (GridView) findViewById(R.id.image_gridview);
		// 获取调用该activity最大能选择的图片数
		maxcount = getIntent().getIntExtra("max", 0);
		// The grid stays empty until readimage sends its list to handler.
		new ReturnItemImage(this, handler).readimage();
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				wancheng();
			}
		});
	}

	private void wancheng() {
		Intent intent = new Intent();
		// With nothing selected, the result intent has no "image" extra, but it is still returned
		// with code 100.
		if (setlist.size() > 0) {
			String imagelist = "";
			for (int i = 0; i < setlist.size(); i++) {
				imagelist += setlist.get(i).path + ";";
			}
			if (!imagelist.equals("")) {
				// Removes the trailing separator: paths a and b build "a;b;", which becomes "a;b".
				imagelist = imagelist.substring(0, imagelist.length() - 1);
			}
			intent.putExtra("image", imagelist);
		}
		setResult(100, intent);
		finish();
	}
}
