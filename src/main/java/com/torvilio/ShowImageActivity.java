/*
 * Shows the given image URLs in a full-screen pager, one ImageView per page, loaded through the
 * shared image loader. A counter such as 3/7 follows the current page. A missing URL array becomes
 * an empty one, so the pager has no pages and the counter stays blank.
 */
package com.torvilio;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/**
 * Full-screen viewer for the images of a record or post. Extras: "imgUrls" (String[]) and
 * "imgIndex" (the image shown first). Swiping moves between images; a tap closes the viewer.
 */
public class ShowImageActivity extends BaseFragmentActivity implements View.OnClickListener {

	private ViewPager imagePager;
	private TextView imageIndexTv;
	private String[] imgUrls;

	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(true)
			.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
			.displayer(new FadeInBitmapDisplayer(300)).build();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title bar and status bar are removed before super.onCreate and setContentView,
		// because window features must be requested before content is added.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_image);
		imgUrls = getIntent().getStringArrayExtra("imgUrls");
		if (imgUrls == null) {
			imgUrls = new String[0];
		}
		int imgIndex = getIntent().getIntExtra("imgIndex", 0);

		imagePager = (ViewPager) findViewById(R.id.image_pager);
		imageIndexTv = (TextView) findViewById(R.id.image_index);
		imagePager.setAdapter(new ImagePagerAdapter());
		imagePager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
		// An index outside the array is ignored and the pager stays on page 0. For example,
		// imgIndex 5 with three URLs opens the first image.
		if (imgIndex >= 0 && imgIndex < imgUrls.length) {
			imagePager.setCurrentItem(imgIndex);
		}
		// Sets the counter for the starting page. This covers page 0, where no page change is
		// reported.
		showIndex(imagePager.getCurrentItem());
	}

	private void showIndex(int position) {
		if (imgUrls.length > 0) {
			// Positions are zero-based, so the first image reads 1/n.
			imageIndexTv.setText((position + 1) + "/" + imgUrls.length);
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imgUrls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView(ShowImageActivity.this);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Every page's click goes to the activity, whose onClick closes the viewer.
			iv.setOnClickListener(ShowImageActivity.this);
			container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// The loader fades the picture in over 300 ms. It shows the empty drawable for an
			// empty URL and the error drawable for a failed load.
			ImageLoader.getInstance().displayImage(imgUrls[position], iv, options);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view returned by instantiateItem is the page key, which isViewFromObject
			// compares by identity.
			container.removeView((View) object);
		}
	}
}
