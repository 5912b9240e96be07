/*
 * Clears the app's internal cache directory by deleting its contents recursively, and logs each
 * file it cannot delete.
 */
package com.torvilio.util;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class DataCleanUtil {
	static final String LOG_TAG = "DataCleanUtil";

	/** Deletes everything in the app's internal cache directory. */
	public static void cleanInternalCache(Context context) {
		deleteContents(context.getCacheDir());
	}

	private static void deleteContents(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// A directory is emptied first, since File.delete fails on a directory that is not
			// empty.
			if (file.isDirectory()) {
				deleteContents(file);
			}
			if (!file.delete()) {
				Log.w(LOG_TAG, "could not delete " + file);
			}
		}
	}
}
