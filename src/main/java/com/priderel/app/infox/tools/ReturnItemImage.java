/*
 * On a new thread, queries the media store for every image's file path and modification time,
 * newest first. It posts the whole list to the handler as one message, which arrives on the
 * handler's thread.
 */
package com.priderel.app.infox.tools;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.priderel.app.infox.bean.ImageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's local images, newest first, off the UI thread, and hands them to the handler
 * as one Message whose obj is a List<ImageItem> (none selected).
 */
public class ReturnItemImage {
	private final Context context;
	private final Handler handler;

	public ReturnItemImage(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void readimage() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The list is sent even when the query throws or returns no cursor, so the
				// receiver then gets an empty list rather than no message.
				List<ImageItem> list = new ArrayList<ImageItem>();
				Cursor cursor = null;
				try {
					cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED }, null, null,
							MediaStore.Images.Media.DATE_MODIFIED + " DESC");
					while (cursor != null && cursor.moveToNext()) {
						// Column indexes follow the projection order: 0 is DATA and 1 is
						// DATE_MODIFIED.
						list.add(new ImageItem(cursor.getString(0), cursor.getString(1)));
					}
				} catch (Exception e) {
					Log.e("ReturnItemImage", e.getMessage(), e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				Message msg = handler.obtainMessage();
				msg.obj = list;
				handler.sendMessage(msg);
			}
		}).start();
	}
}
