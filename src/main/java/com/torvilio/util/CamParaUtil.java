package com.torvilio.util;

import android.hardware.Camera;
import android.util.Log;

import java.util.List;

/**
 * Picks camera picture and preview sizes. Camera sizes are landscape (width is the long side),
 * and rate is the screen's height / width, so a size fits when width / height is close to rate.
 */
public class CamParaUtil {
	static final String LOG_TAG = "CamParaUtil";
	private static final float RATE_TOLERANCE = 0.03f;
	private static CamParaUtil instance;

	public static synchronized CamParaUtil getInstance() {
		if (instance == null) {
			instance = new CamParaUtil();
		}
		return instance;
	}

	public Camera.Size getPropPictureSize(List<Camera.Size> sizes, float rate, int minWidth) {
		return getPropSize(sizes, rate, minWidth);
	}

	public Camera.Size getPropPreviewSize(List<Camera.Size> sizes, float rate, int minWidth) {
		return getPropSize(sizes, rate, minWidth);
	}

	/** The smallest size at least minWidth wide with the wanted ratio; else the largest size. */
	private Camera.Size getPropSize(List<Camera.Size> sizes, float rate, int minWidth) {
		Camera.Size best = null;
		Camera.Size largest = null;
		for (Camera.Size size : sizes) {
			if (largest == null || size.width * size.height > largest.width * largest.height) {
				largest = size;
			}
			float r = (float) size.width / (float) size.height;
			if (size.width >= minWidth && Math.abs(r - rate) <= RATE_TOLERANCE
					&& (best == null || size.width < best.width)) {
				best = size;
			}
		}
		Camera.Size chosen = best != null ? best : largest;
		Log.i(LOG_TAG, "getPropSize,rate:" + rate + ",chosen:" + chosen.width + "x" + chosen.height);
		return chosen;
	}
}
