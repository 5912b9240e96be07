package com.torvilio.util;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageSize;

/**
 * Loads a remote image into an ImageView off the UI thread, through the universal-image-loader
 * that MainApplication sets up (and so through the same host rewrite).
 */
public class ImageLoader {

	public ImageLoader(Context context) {
	}

	public void DisplayImage(String url, ImageView imageView) {
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, imageView);
	}

	/** Decodes the image for a width x height target. */
	public void DisplayImage(String url, ImageView imageView, int width, int height) {
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, imageView,
				new ImageSize(width, height));
	}
}
