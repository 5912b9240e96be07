/*
 * Displays a full-screen, swipeable viewer over images passed in the launching intent. It uses
 * either PhotoItem objects decoded to screen-sized bitmaps or URL strings loaded through Universal
 * Image Loader, with one ImageView per item inside a ViewFlipper. Horizontal flings step
 * curItemIndex and the flipper together, and a tap on the flipper toggles the delete/close bar.
 * Deleting removes the shown view and records its original position in deleteItems. Closing, or
 * deleting the last remaining view, returns imgType and deleteItems to the caller with
 * ResultCode.SHOW_UPLOAD_SUC.
 */
package com.torvilio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.torvilio.common.ResultCode;
import com.torvilio.common.WindowConstant;
import com.torvilio.entities.PhotoItem;
import com.torvilio.util.FileUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class ShowUploadImageActivity extends BaseFragmentActivity implements
		GestureDetector.OnGestureListener, View.OnClickListener {

	private ViewFlipper viewFlipper;
	private GestureDetector gestureDetector;

	private List<PhotoItem> photoItems;
	private List<String> imgURls;

	/**
	 * Child index of the flipper currently shown; it must match the displayed child because
	 * deletion uses it to find the view to remove.
	 */
	private int curItemIndex = 0;
	private LinearLayout imgOperWrap;
	private TextView deleteTv, closeTv;

	// 保存要删除的信息索引,从0开始,重新加载或者关闭的时候用于删除操作
	private ArrayList<Integer> deleteItems = new ArrayList<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before content is set, so this runs ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		// When both extras are present, only photoItems are shown, and the imgType returned on
		// close follows the same choice.
		photoItems = (List<PhotoItem>) getIntent().getExtras().get("photoItems");
		imgURls = (List<String>) getIntent().getExtras().get("imgURls");
		// Defaults to 0 when the caller gives no start index; applied through setDisplayedChild
		// once all views exist.
		curItemIndex = getIntent().getIntExtra("itemIndex", 0) ;
		setContentView(R.layout.show_upload_img);

		viewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);
		imgOperWrap = (LinearLayout) findViewById(R.id.img_oper_wrap);
		deleteTv = (TextView) findViewById(R.id.do_delete);

		closeTv = (TextView) findViewById(R.id.do_close);

		deleteTv.setOnClickListener(this);
		closeTv.setOnClickListener(this);

		viewFlipper.setOnClickListener(this);
		gestureDetector = new GestureDetector(this);

		if (photoItems != null) {
			for (int i = 0; i < photoItems.size(); i++) {
				ImageView iv = new ImageView(this);
				iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				iv.setImageBitmap(getPhotoBitMap(photoItems.get(i)));
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
				// The tag keeps the item's original position, so deletions are reported in the
				// caller's indexes even after earlier removals shift children: deleting index 1 of
				// three, then the new index 1, reports tags 1 and 2.
				iv.setTag(i);
				viewFlipper.addView(iv, lp);
			}
		} else if (imgURls != null) {
			for (int i = 0; i < imgURls.size(); i++) {

				ImageView iv = new ImageView(this);
				iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				System.out.println("--------------------www imgURls:"
						+ imgURls.get(i));
				// options is a field initializer, so it is already built when onCreate runs.
				ImageLoader.getInstance().displayImage(imgURls.get(i), iv,
						options, null);
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
				iv.setTag(i);
				viewFlipper.addView(iv, lp);
			}
		}

		viewFlipper.setDisplayedChild(curItemIndex);
		viewFlipper.setAutoStart(false);

	}

	/**
	 * URL images skip the disk cache and decode as RGB_565, two bytes per pixel, then fade in over
	 * 300 ms.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(true)
			.cacheOnDisk(false).imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
			.displayer(new FadeInBitmapDisplayer(300)).build();

	/**
	 * A file path wins over an in-memory bitmap; the file is decoded resized to the WindowConstant
	 * screen size, and null is returned when neither is set, leaving the view empty.
	 */
	public Bitmap getPhotoBitMap(PhotoItem photoItem) {

		Bitmap bitmap = null;
		System.out.println("--------------photoItem:" + photoItem.getPath());
		if (photoItem.getPath() != null) {
			bitmap = FileUtil.loadResizedBitmap(
					photoItem.getPath(), WindowConstant.displayWidth,
					WindowConstant.displayHeight, true);
		} else if (photoItem.getBitmap() != null) {

			bitmap = photoItem.getBitmap();
		}
		return bitmap;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		// super runs first, but the gesture detector's result decides whether the touch counts as
		// consumed.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent arg0) {

		// Every touch re-enables clicking so a plain tap reaches onClick; onFling turns it off
		// again so a swipe does not also toggle the bar.
		viewFlipper.setClickable(true);
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float arg2,
			float arg3) {

		viewFlipper.setClickable(false);
		// A 120 px horizontal threshold: dragging right by more than 120 goes back, left by more
		// than 120 goes forward, and a shorter fling is still consumed.
		if (e2.getX() - e1.getX() > 120) {
			showPreImg();
			return true;
		} else if (e2.getX() - e1.getX() < -120) {
			showNextImg();
			return true;
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {

	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {

		return false;
	}

	private void showPreImg() {
		Animation rInAnim = AnimationUtils.loadAnimation(this,
				R.anim.push_in);
		Animation rOutAnim = AnimationUtils.loadAnimation(this,
				R.anim.push_out);

		viewFlipper.setInAnimation(rInAnim);
		viewFlipper.setOutAnimation(rOutAnim);

		// There is no wraparound: at the first image a toast is shown and the index stays put.
		if (curItemIndex == 0) {

			Toast.makeText(ShowUploadImageActivity.this, "已经是第一张",
					Toast.LENGTH_LONG).show();
		} else {

			curItemIndex--;
			viewFlipper.showPrevious();
		}

	}

	private void showNextImg() {
		Animation lInAnim = AnimationUtils.loadAnimation(this,
				R.anim.push_in);
		Animation lOutAnim = AnimationUtils.loadAnimation(this,
				R.anim.push_out);
		viewFlipper.setInAnimation(lInAnim);
		viewFlipper.setOutAnimation(lOutAnim);

		// The bound is the current child count, which shrinks as images are deleted, not the size
		// of the original list.
		if (curItemIndex == (viewFlipper.getChildCount() - 1)) {

			Toast.makeText(ShowUploadImageActivity.this, "已经是最后一张",
					Toast.LENGTH_LONG).show();
		} else {
			curItemIndex++;
			viewFlipper.showNext();
		}

	}

	@Override
	public void onClick(View v) {

		Intent intent = getIntent();
		switch (v.getId()) {
		case R.id.do_delete:

			// 更新删除的图片索引
			deleteItems.add((Integer) viewFlipper.getChildAt(curItemIndex)
					.getTag());
			// Removing the child shifts later children down, so curItemIndex now points at the
			// following image; with three images at index 2, the count drops to 2 and the index
			// wraps to 0.
			viewFlipper.removeViewAt(curItemIndex);

			// When no image is left, the result is returned straight away with the same payload as
			// the close button.
			if (viewFlipper.getChildCount() == 0) {
				if (photoItems != null) {

					intent.putExtra("imgType", "photoItems");
				} else {
					intent.putExtra("imgType", "imgUrls");
				}
				intent.putExtra("deleteItems", deleteItems);
				setResult(ResultCode.SHOW_UPLOAD_SUC, intent);
				finish();
			} else if (curItemIndex == viewFlipper.getChildCount()) {

				curItemIndex = 0;
			}
			// Removal changes the displayed child, so the flipper is pointed back at curItemIndex
			// explicitly.
			viewFlipper.setDisplayedChild(curItemIndex);

			break;
		case R.id.viewflipper:
			if (imgOperWrap.getVisibility() == View.VISIBLE) {
				imgOperWrap.setVisibility(View.GONE);
			} else {
				imgOperWrap.setVisibility(View.VISIBLE);
			}
			// Clicking stays off until the next onDown re-enables it.
			viewFlipper.setClickable(false);
			break;
		case R.id.do_close:
			// imgType tells the caller which list the indexes in deleteItems refer to.
			if (photoItems != null) {

				intent.putExtra("imgType", "photoItems");
			} else {
				intent.putExtra("imgType", "imgUrls");
			}
			intent.putExtra("deleteItems", deleteItems);
			setResult(ResultCode.SHOW_UPLOAD_SUC, intent);
			finish();
			break;
		default:
			break;
		}

	}
}
