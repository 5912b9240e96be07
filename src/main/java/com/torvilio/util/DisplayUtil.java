package com.torvilio.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {

	/** Screen height divided by width, used as the camera preview ratio. */
	public static float getScreenRate(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return (float) dm.heightPixels / (float) dm.widthPixels;
	}
}
