/*
 * Shows a captured image named by the launching intent, lets the user type a description and
 * uploads both as a vision record. When Add is tapped with non-blank text, a progress dialog opens
 * and a worker thread posts the image file with the location, device and track-item fields as a
 * multipart request under the inherited user's session id. On success the server's response string
 * goes back to the caller in the result intent under ADD_VISION_RECORD_SUC and the activity
 * finishes. On failure the worker posts SAVE_FAIL to the main-thread handler, which dismisses the
 * dialog and shows a toast. Tapping the image opens it in a full-screen viewer.
 */
package com.torvilio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.torvilio.common.ResultCode;
import com.torvilio.common.WindowConstant;
import com.torvilio.util.DialogUtil;
import com.torvilio.util.HttpUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class AddVisionRecord extends AlertFragmentActivity implements
		View.OnClickListener {
	static final String LOG_TAG = "AddVisionRecord";
	static final int REQUEST_CODE_PICK_IMAGE = 1;
	/**
	 * Message code posted by the upload thread when the request throws; handler is its only
	 * consumer.
	 */
	static final int SAVE_FAIL = 2;

	EditText contentInputET;
	Button add;
	ImageView show_vision;
	Timer timer = new Timer();
	int maxImgSize = 0;
	private ProgressDialog proDialog;

	/**
	 * Launch extras, read once in onCreate; numeric ones fall back to 0 and strings to null when
	 * the extra is absent.
	 */
	private int trackItemId;
	private String capturePath;
	private String addrStr;
	private double longitude;
	private double latitude;
	private double heightToGround;
	private float xRotation;
	private float yRotation;
	private float zRotation;
	private String eRotMatrixStr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("----------------------AddMultiPost onCreate");

		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		trackItemId = intent.getIntExtra("trackItemId", 0);
		capturePath = intent.getStringExtra("capturePath");
		addrStr = intent.getStringExtra("addrStr");
		longitude = intent.getDoubleExtra("longitude", 0);
		latitude = intent.getDoubleExtra("latitude", 0);
		heightToGround = intent.getDoubleExtra("heightToGround", 0);
		xRotation = intent.getFloatExtra("xRotation", 0);
		yRotation = intent.getFloatExtra("yRotation", 0);
		zRotation = intent.getFloatExtra("zRotation", 0);
		eRotMatrixStr = intent.getStringExtra("eRotMatrixStr");

		setContentView(R.layout.add_vision);
		contentInputET = (EditText) findViewById(R.id.content_input);

		show_vision = (ImageView) findViewById(R.id.show_vision);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.ic_error)// 设置图片加载/解码过程中错误时候显示的图片
				.resetViewBeforeLoading(false)// 设置图片在加载前是否重置view
				.cacheOnDisk(false)// 不把图片缓存在SD卡中
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
				.considerExifParams(true)// 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.displayer(new FadeInBitmapDisplayer(300))
				.build();

		System.out.println("-------------capturePath:" + capturePath);
		ImageLoader.getInstance().displayImage("file:///" + capturePath,
				show_vision, options,
				null);

		// The hint changes only when a positive track item id was passed; with the default 0 the
		// layout's hint stays.
		if (trackItemId > 0) {
			contentInputET.setHint("视角记录的内容");
		}

		add = (Button) findViewById(R.id.add);
		add.setOnClickListener(this);
		show_vision.setOnClickListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Stores the capture path in the state bundle under the same key used for the intent
		// extra.
		savedInstanceState.putString("capturePath", capturePath);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Created while the activity is constructed, so it runs on the main thread; the worker posts
	 * SAVE_FAIL here because the dialog and toast must be touched from that thread, and
	 * removeMessages drops any queued copies of the same code.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SAVE_FAIL) {
				proDialog.dismiss();
				Toast.makeText(AddVisionRecord.this, "保存失败！", Toast.LENGTH_SHORT).show();
			}
			handler.removeMessages(msg.what);
		}
	};

	/**
	 * Precondition: onClick has already shown proDialog, which the failure path dismisses.
	 */
	private void addVisionRecord() {
		new Thread() {
			@Override
			public void run() {
				String content = contentInputET.getText().toString();

				String url = "https://www.app-server.example/mobileTask/addVisionRecord.action";
				// Replaces any spaces in the URL with %20.
				url = url.replaceAll(" ", "%20");
				Map<String, String> params = new HashMap<String, String>();
				params.put("addrStr", addrStr);
				// Numbers become text by concatenation, so a missing longitude of 0 is sent as
				// "0.0" and a missing trackItemId as "0".
				params.put("longitude", longitude + "");
				params.put("latitude", latitude + "");
				params.put("macAddress",
						WindowConstant.getMacAddress(AddVisionRecord.this));
				params.put("MANUFACTURER", WindowConstant.MANUFACTURER);
				params.put("trackItemId", trackItemId + "");
				params.put("recordContent", content);
				params.put("upToPost", "1");

				List<File> files = new ArrayList<File>();
				// -----添加照片------
				File file = new File(capturePath);
				files.add(file);
				try {
					// Any exception from the request or from the lines after it in this block
					// lands in the catch and becomes SAVE_FAIL.
					String dataListStr = HttpUtil.postFileRequest(url,
							params, files, user.getSessionId());
					// The launching intent is reused as the result, so the caller gets back its
					// own extras plus the response under newRecJsonObjStr.
					Intent intent = getIntent();
					intent.putExtra("newRecJsonObjStr", dataListStr);
					System.out.println("--------ADD_VISION_SUC dataListStr:"
							+ dataListStr);
					setResult(ResultCode.ADD_VISION_RECORD_SUC, intent);
					finish();

				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(SAVE_FAIL);

				}
			}
		}.start();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the timer and closes a still-open dialog so its window does not outlive the
		// activity.
		timer.cancel();
		if (proDialog != null) {
			proDialog.dismiss();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ends the analytics page and session timing begun in onResume under the same tag.
		MobclickAgent.onPageEnd(LOG_TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(LOG_TAG); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.show_vision:
			// The viewer takes an array of image URLs and a start index; here it is a one-element
			// array opened at index 0.
			String[] imgUrls = new String[1];
			imgUrls[0] = "file:///" + capturePath;
			Intent intent = new Intent();
			intent.setClass(this, ShowImageActivity.class);
			intent.putExtra("imgUrls", imgUrls);
			intent.putExtra("imgIndex", 0);
			// The request code only tags the call; onActivityResult just forwards to the
			// superclass.
			startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
			break;
		case R.id.add:
			// Text that trims to empty, such as "   ", is rejected with a dialog; otherwise the
			// progress dialog is shown before the upload starts so the failure handler has
			// something to dismiss.
			if (!contentInputET.getText().toString().trim().equals("")) {
				proDialog = ProgressDialog.show(this, "", "正在保存……");
				addVisionRecord();
			} else {
				DialogUtil.showDialog(this, "视角描述不能为空！", false);
			}
			break;
		}
	}

}
