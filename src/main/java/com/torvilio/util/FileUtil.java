package com.torvilio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtil {
	static final String LOG_TAG = "FileUtil";
	/** Grid thumbnails are decoded to about this many pixels a side. */
	private static final int THUMBNAIL_SIZE = 150;

	/** Creates the directories above the given file path. */
	public static void makeDir(String filePath) {
		File parent = new File(filePath).getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			Log.w(LOG_TAG, "makeDir,could not create " + parent);
		}
	}

	/** Deletes everything inside the directory and keeps the directory. */
	public static void delAllFile(String dirPath) {
		File[] files = new File(dirPath).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				delAllFile(file.getAbsolutePath());
			}
			file.delete();
		}
	}

	/**
	 * Decodes the image to fit inside maxWidth x maxHeight. With keepRatio the picture keeps its
	 * proportions; without it, it is stretched to exactly that size.
	 */
	public static Bitmap loadResizedBitmap(String path, int maxWidth, int maxHeight, boolean keepRatio) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0 || maxWidth <= 0 || maxHeight <= 0) {
			return null;
		}
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= maxWidth && opts.outHeight / (sample * 2) >= maxHeight) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			return null;
		}
		int width = maxWidth;
		int height = maxHeight;
		if (keepRatio) {
			float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
			if (scale >= 1) {
				return bitmap;
			}
			width = Math.max(1, Math.round(bitmap.getWidth() * scale));
			height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** Decodes a down-sampled thumbnail of the file, or null if it is not an image. */
	public static Bitmap decodeFile(File file) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), opts);
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= THUMBNAIL_SIZE && opts.outHeight / (sample * 2) >= THUMBNAIL_SIZE) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getPath(), opts);
	}

	/** Saves the bitmap as a JPEG under the public visionapp directory. */
	public static void saveBitmap(Bitmap bitmap) {
		String path = Environment.getExternalStoragePublicDirectory("visionapp").getAbsolutePath() + "/vision"
				+ System.currentTimeMillis() + ".jpg";
		saveBitmap(bitmap, path);
	}

	/** Saves the bitmap as a JPEG at the given path. */
	public static void saveBitmap(Bitmap bitmap, String path) {
		makeDir(path);
		boolean opened = false;
		try {
			try (FileOutputStream out = new FileOutputStream(path)) {
				opened = true;
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			}
			Log.i(LOG_TAG, "saveBitmap,saved:" + path);
		} catch (Exception e) {
			Log.e(LOG_TAG, "saveBitmap,failed:" + path, e);
			if (opened) {
				new File(path).delete();
			}
		}
	}
}
