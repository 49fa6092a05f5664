/*
 * Opens infox.db through SQLiteOpenHelper. onCreate runs when the file has no schema yet, and
 * onUpgrade runs when VERSION is raised above the stored one. The column-name constants are shared
 * with the code that reads and writes the table.
 */
package com.priderel.app.infox.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own database (infox.db). It holds the channel table that ChannelManage fills.
 */
public class SQLHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "infox.db";
	public static final int VERSION = 1;

	public static final String TABLE_CHANNEL = "channel";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String ORDERID = "orderId";
	public static final String SELECTED = "selected";
	public static final String SORT = "sort";
	public static final String TYPE = "type";
	public static final String CANCEL = "cancel";

	public SQLHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The id column is not unique, so the same channel id can be stored twice.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CHANNEL + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + ID + " TEXT, " + NAME + " TEXT, "
				+ ORDERID + " INTEGER, " + SELECTED + " INTEGER, " + SORT + " TEXT, " + TYPE + " TEXT, " + CANCEL + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade discards every stored channel row and recreates the empty table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNEL);
		onCreate(db);
	}
}
