/*
 * Keeps the channel list in the channel table of the helper's database. Callers fill the two
 * static default lists first, and initDefaultChannel then overwrites the table with them.
 * getUserChannel reads back the rows marked selected = 1 in order and falls back to the in-memory
 * defaults. Reads and writes go through synchronized methods of the instance that getManage
 * returns.
 */
package com.priderel.app.infox.bean;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priderel.app.infox.db.SQLHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 栏目管理。SplashActivity fills the two default lists; initDefaultChannel stores them in the channel
 * table, and getUserChannel reads the user's channels back.
 */
public class ChannelManage {
	public static List<ChannelItem> defaultUserChannels = new ArrayList<ChannelItem>();
	public static List<ChannelItem> defaultOtherChannels = new ArrayList<ChannelItem>();

	private static ChannelManage channelManage;
	private final SQLHelper helper;

	private ChannelManage(SQLHelper helper) {
		this.helper = helper;
	}

	public static synchronized ChannelManage getManage(SQLHelper helper) {
		// Only one instance is kept. A call with another helper replaces it, so callers that
		// alternate helpers each get a fresh object.
		if (channelManage == null || channelManage.helper != helper) {
			channelManage = new ChannelManage(helper);
		}
		return channelManage;
	}

	/** 用默认的用户栏目和其他栏目替换表中的内容 */
	public synchronized void initDefaultChannel() {
		SQLiteDatabase db = helper.getWritableDatabase();
		// The delete and both inserts commit together. If any step throws, endTransaction rolls
		// back and the old rows stay.
		db.beginTransaction();
		try {
			db.delete(SQLHelper.TABLE_CHANNEL, null, null);
			insert(db, defaultUserChannels);
			insert(db, defaultOtherChannels);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** 用户栏目（selected = 1）；表为空时用 defaultUserChannels */
	public synchronized List<ChannelItem> getUserChannel() {
		List<ChannelItem> list = new ArrayList<ChannelItem>();
		Cursor cursor = helper.getReadableDatabase().query(SQLHelper.TABLE_CHANNEL, null, SQLHelper.SELECTED + " = ?", new String[] { "1" }, null, null,
				SQLHelper.ORDERID + ", _id");
		try {
			while (cursor.moveToNext()) {
				list.add(new ChannelItem(cursor.getString(cursor.getColumnIndex(SQLHelper.ID)), cursor.getString(cursor.getColumnIndex(SQLHelper.NAME)),
						cursor.getInt(cursor.getColumnIndex(SQLHelper.ORDERID)), cursor.getInt(cursor.getColumnIndex(SQLHelper.SELECTED)),
						cursor.getString(cursor.getColumnIndex(SQLHelper.SORT)), cursor.getString(cursor.getColumnIndex(SQLHelper.TYPE)),
						cursor.getString(cursor.getColumnIndex(SQLHelper.CANCEL))));
			}
		} finally {
			cursor.close();
		}
		// This branch is also taken when the table holds only other channels (selected = 2). The
		// result is a new list either way, so callers can change it without touching
		// defaultUserChannels.
		if (list.isEmpty()) {
			list.addAll(defaultUserChannels);
		}
		return list;
	}

	private void insert(SQLiteDatabase db, List<ChannelItem> channels) {
		for (ChannelItem item : channels) {
			ContentValues values = new ContentValues();
			values.put(SQLHelper.ID, item.getId());
			values.put(SQLHelper.NAME, item.getName());
			values.put(SQLHelper.ORDERID, item.getOrderId());
			values.put(SQLHelper.SELECTED, item.getSelected());
			values.put(SQLHelper.SORT, item.getSort());
			values.put(SQLHelper.TYPE, item.getType());
			values.put(SQLHelper.CANCEL, item.getCancel());
			db.insert(SQLHelper.TABLE_CHANNEL, null, values);
		}
	}
}
