package com.torvilio.custom.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * One cell of the photo picker grid: the photo, and a tinted cover with a marker square in the
 * top right corner that shows while the photo is chosen.
 */
public class PhotoGridItem extends RelativeLayout {

	private ImageView mImageView;
	private View checkedCover;
	private View checkedMark;

	public PhotoGridItem(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		mImageView = new ImageView(context);
		mImageView.setId(View.generateViewId());
		mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(mImageView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		checkedCover = new View(context);
		checkedCover.setBackgroundColor(0x553399FF);
		// The cover follows the image, whose height the adapter may set.
		RelativeLayout.LayoutParams coverParams = new RelativeLayout.LayoutParams(0, 0);
		coverParams.addRule(RelativeLayout.ALIGN_TOP, mImageView.getId());
		coverParams.addRule(RelativeLayout.ALIGN_BOTTOM, mImageView.getId());
		coverParams.addRule(RelativeLayout.ALIGN_LEFT, mImageView.getId());
		coverParams.addRule(RelativeLayout.ALIGN_RIGHT, mImageView.getId());
		addView(checkedCover, coverParams);

		int markSize = (int) (18 * density);
		checkedMark = new View(context);
		checkedMark.setBackgroundColor(0xFF1E88E5);
		RelativeLayout.LayoutParams markParams = new RelativeLayout.LayoutParams(markSize, markSize);
		markParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		markParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		markParams.setMargins(0, markSize / 3, markSize / 3, 0);
		addView(checkedMark, markParams);
		setChecked(false);
	}

	public ImageView getmImageView() {
		return mImageView;
	}

	public void SetBitmap(Bitmap bitmap) {
		mImageView.setImageBitmap(bitmap);
	}

	public void setChecked(boolean checked) {
		int visibility = checked ? View.VISIBLE : View.GONE;
		checkedCover.setVisibility(visibility);
		checkedMark.setVisibility(visibility);
	}
}
