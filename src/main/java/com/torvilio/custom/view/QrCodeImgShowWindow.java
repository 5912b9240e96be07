package com.torvilio.custom.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.torvilio.R;
import com.torvilio.adapter.ImageAdapter;
import com.torvilio.common.WindowConstant;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

//二维码图片浮动窗口
public class QrCodeImgShowWindow {

	/**
	 * Shows the QR image at imgUrl in a square popup in the middle of the screen. A tap on the
	 * image, a touch outside it or the back key closes it.
	 */
	private Activity parentActivity;
	private String imgUrl;
	PopupWindow popuWindow;
	ImageView qrCodeImg;
	ProgressBar progressBar;

	// The server draws the code; the image is loaded afresh each time it is shown.
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnFail(R.drawable.ic_error).cacheInMemory(false)
			.cacheOnDisk(false).build();

	public QrCodeImgShowWindow(Activity parentActivity, String imgUrl) {
		this.parentActivity = parentActivity;
		this.imgUrl = imgUrl;
	}

	public void popuShow() {
		View popuView = parentActivity.getLayoutInflater().inflate(R.layout.qr_code_img_popu, null);
		qrCodeImg = (ImageView) popuView.findViewById(R.id.qr_code_img);
		progressBar = (ProgressBar) popuView.findViewById(R.id.qr_code_progress);
		int side = WindowConstant.displayWidth * 3 / 4;
		if (side <= 0) {
			side = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		popuWindow = new PopupWindow(popuView, side, side, true);
		popuWindow.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		popuWindow.setOutsideTouchable(true);
		popuWindow.showAtLocation(parentActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		qrCodeImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popuWindow.dismiss();
			}
		});
		ImageLoader.getInstance().displayImage(imgUrl, qrCodeImg, options, new ImageAdapter.ProgressListener(progressBar));
	}
}
