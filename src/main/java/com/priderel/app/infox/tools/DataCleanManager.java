/*
 * Empties the app's internal cache folder and, when external storage is mounted, the external one,
 * recursing into subfolders but keeping the cache folders themselves.
 */
package com.priderel.app.infox.tools;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 清除缓存：删除缓存目录中的内容（目录本身保留）
 */
public class DataCleanManager {

	public static void cleanInternalCache(Context context) {
		deleteContents(context.getCacheDir());
	}

	public static void cleanExternalCache(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			deleteContents(context.getExternalCacheDir());
		}
	}

	private static void deleteContents(File dir) {
		if (dir == null) {
			return;
		}
		// listFiles gives null for a folder it cannot list; that is treated as nothing to delete.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				// Contents go first because a non-empty folder cannot be deleted; failed deletes
				// are ignored.
				deleteContents(f);
			}
			f.delete();
		}
	}
}
