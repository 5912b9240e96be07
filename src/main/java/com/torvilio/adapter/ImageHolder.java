/*
 * Pairs a progress bar with an image view as two package-visible fields.
 */
package com.torvilio.adapter;

import android.widget.ImageView;
import android.widget.ProgressBar;

class ImageHolder {

	ProgressBar progressBar;
	ImageView imageView;
}
