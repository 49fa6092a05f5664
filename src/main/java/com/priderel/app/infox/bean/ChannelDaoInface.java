/*
 * Declares the cache operations for channel items: insert one item, update or delete rows matched
 * by a where clause and its arguments, read one or many rows as string maps, and empty the table.
 */
package com.priderel.app.infox.bean;

import android.content.ContentValues;

import java.util.List;
import java.util.Map;

public interface ChannelDaoInface {
	//添加缓存
	public boolean addCache(ChannelItem channelItems);
//	更新缓存
	public boolean updateCache(ContentValues values,String where, String[] whereArgs);
//	删除缓存
	public boolean deleteCache(String where, String[] whereArgs);
//	获取单条缓存数据map
	public Map<String, String> viewCache(String selection, String[] selectionArgs);
//	获取所有缓存数据map
	public List<Map<String, String>> listCache(String selection, String[] selectionArgs);
//	清空表
	public void clearFeedTable();
}
