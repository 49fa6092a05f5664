/*
 * Supplies a read-only SQLite handle to the region table. openDatabase builds the file first when
 * it is absent, and the handle from the latest call is the one that getDatabase returns and
 * closeDatabase closes. build copies each usable CSV row into a fresh indexed table inside one
 * transaction.
 */
package com.priderel.app.infox.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 地区数据库：table city(uuid, areaname, parentid), provinces having no parentid. On first open
 * the database file is built from the bundled assets/region.csv.
 */
public class DBManager {
	public static final String DB_NAME = "region.db";
	private static final String ASSET = "region.csv";

	private final Context context;
	private SQLiteDatabase database;

	public DBManager(Context context) {
		this.context = context;
	}

	public SQLiteDatabase openDatabase() {
		File file = context.getDatabasePath(DB_NAME);
		if (!file.exists()) {
			build(context, file);
		}
		database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		return database;
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	/** 关闭数据库；已关闭时不做任何事 */
	public void closeDatabase() {
		if (database != null && database.isOpen()) {
			database.close();
		}
	}

	/** Builds the file under a temporary name and renames it, so a half-built file is never opened. */
	private static synchronized void build(Context context, File file) {
		// Checked again under the class lock, so a caller that waited while another thread built
		// the file returns here instead of rebuilding it.
		if (file.exists()) {
			return;
		}
		file.getParentFile().mkdirs();
		File tmp = new File(file.getPath() + ".tmp");
		// Drops a leftover temporary file from an earlier build that did not finish.
		tmp.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(tmp, null);
		BufferedReader reader = null;
		try {
			db.execSQL("CREATE TABLE city (uuid TEXT PRIMARY KEY, areaname TEXT NOT NULL, parentid TEXT)");
			db.execSQL("CREATE INDEX city_parentid ON city (parentid)");
			SQLiteStatement insert = db.compileStatement("INSERT INTO city (uuid, areaname, parentid) VALUES (?, ?, ?)");
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open(ASSET), "UTF-8"));
			db.beginTransaction();
			try {
				reader.readLine(); // header
				String line;
				while ((line = reader.readLine()) != null) {
					// The -1 limit keeps trailing empty fields. A row such as "u,name," yields
					// three columns with an empty parent and is stored with a NULL parentid. Rows
					// with fewer columns or an empty uuid are skipped.
					String[] cols = line.split(",", -1);
					if (cols.length < 3 || cols[0].trim().length() == 0) {
						continue;
					}
					insert.clearBindings();
					insert.bindString(1, cols[0].trim());
					insert.bindString(2, cols[1].trim());
					if (cols[2].trim().length() == 0) {
						insert.bindNull(3);
					} else {
						insert.bindString(3, cols[2].trim());
					}
					insert.executeInsert();
				}
				// A duplicate uuid makes executeInsert throw before this line, so nothing from the
				// file is committed.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (IOException e) {
			db.close();
			tmp.delete();
			throw new IllegalStateException("cannot read assets/" + ASSET, e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		db.close();
		// The temporary database's rollback journal would be left behind under the old name after
		// the rename, so it is removed first.
		new File(tmp.getPath() + "-journal").delete();
		if (!tmp.renameTo(file)) {
			tmp.delete();
			throw new IllegalStateException("cannot create " + file);
		}
	}
}
