/*
 * Binds each URL to a recycled grid cell whose image view and spinner are cached in an ImageHolder
 * tag. Each load runs through a ProgressListener subclass that hides the spinner and then passes a
 * finished load to the shared fadeIn listener. RecordImageAdappter also uses the static options
 * and ProgressListener.
 */
package com.torvilio.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.torvilio.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Grid adapter for the images of a record or post: one cell per URL, each image imageHeight
 * pixels tall, with a spinner while it loads, faded in as AnimateFirstDisplayListener does.
 * Callers handle the grid's item clicks themselves.
 */
public class ImageAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private String[] imgURLS;
	private int imageHeight;

	/**
	 * Static display settings shared by every cell: a stub drawable while loading, memory and disk
	 * caching, and images scaled exactly to the view. Images are decoded as RGB_565, which takes
	 * two bytes per pixel instead of four.
	 */
	static final DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_stub)
			.showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
			.cacheOnDisk(true).considerExifParams(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	public ImageAdapter(Context context, String[] imgURLS, int imageHeight) {
		this.inflater = LayoutInflater.from(context);
		this.imgURLS = imgURLS;
		this.imageHeight = imageHeight;
	}

	@Override
	public int getCount() {
		// A null URL array gives an empty grid rather than a crash.
		return imgURLS == null ? 0 : imgURLS.length;
	}

	@Override
	public Object getItem(int position) {
		return imgURLS[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grid_image_item, parent, false);
			holder = new ImageHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.grid_image);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.grid_progress);
			convertView.setTag(holder);
		} else {
			holder = (ImageHolder) convertView.getTag();
		}
		// A height of zero or less keeps the layout's own height. Recycled cells get the height
		// again as well, because calling setLayoutParams is what requests a new layout.
		if (imageHeight > 0) {
			holder.imageView.getLayoutParams().height = imageHeight;
			holder.imageView.setLayoutParams(holder.imageView.getLayoutParams());
		}
		// A new listener is made for each bind and captures this cell's spinner.
		ImageLoader.getInstance().displayImage(imgURLS[position], holder.imageView, options,
				new ProgressListener(holder.progressBar) {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						fadeIn.onLoadingComplete(imageUri, view, loadedImage);
					}
				});
		return convertView;
	}

	/**
	 * One instance serves every adapter, so its static list of faded URLs covers the whole
	 * process.
	 */
	private static final AnimateFirstDisplayListener fadeIn = new AnimateFirstDisplayListener();

	/** Shows a spinner from the start of an image's load until it ends. */
	public static class ProgressListener extends SimpleImageLoadingListener {
		private final ProgressBar progressBar;

		public ProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			// A failed load hides the spinner too, and the error drawable from options shows
			// instead.
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Fades an image in the first time its URL is shown in this process; later displays of the
	 * same URL appear at once.
	 */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * URLs are only added and never removed, so each URL fades at most once per process.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A null bitmap or a target that is not an ImageView is not animated and its URL is
			// not recorded, so a later successful load can still fade in.
			if (loadedImage != null && view instanceof ImageView) {
				if (!displayedImages.contains(imageUri)) {
					FadeInBitmapDisplayer.animate((ImageView) view, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
