/*
 * Pairs a progress bar and an image view as package-visible fields with no behaviour.
 */
package com.torvilio.adapter;

import android.widget.ImageView;
import android.widget.ProgressBar;

class RecordImageItem {

	ProgressBar progressBar;
	ImageView imageView;
}
