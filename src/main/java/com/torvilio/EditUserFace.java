/*
 * Lets the user replace their profile picture. The current face is loaded into show_face by user
 * id; a new image comes from the gallery or the camera, goes to a crop activity for a square 150
 * by 150 result, and the cropped bitmap is saved as head.jpg in a temp folder on external storage.
 * Save uploads that file from a worker thread with the user's session id. The static path field
 * links the steps: setPicToView sets it, and both the preview reload and upUserFace read it. On a
 * positive server state the activity returns the local file URI under faceImgUrl with result code
 * ResultCode.UP_USER_FACE.
 */
package com.torvilio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.adapter.ImageAdapter;
import com.torvilio.application.MainApplication;
import com.torvilio.common.ResultCode;
import com.torvilio.entities.User;
import com.torvilio.util.HttpUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class EditUserFace extends AlertFragmentActivity implements
		android.view.View.OnClickListener, android.view.View.OnTouchListener {

	OnHeadlineSelectedListener mCallback;
	private Thread loadThread;
	private User user;

	/**
	 * Set in getImageFromCamera before the camera starts and read back in onActivityResult, so the
	 * captured image is taken from this file rather than from the returned intent.
	 */
	private String capturePath;

	/**
	 * Root of external storage; both the camera capture and the cropped head go into its temp
	 * subfolder.
	 */
	private String SAVED_IMAGE_DIR_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	private ProgressDialog proDialog;
	private Bitmap head;// 头像Bitmap

	/**
	 * Static, so it outlives this activity instance; it stays empty until setPicToView has written
	 * a cropped image.
	 */
	private static String path = "";// sd路径

	/*
	 * 视图元素
	 */

	ImageView show_face;

	TextView photo_album;
	TextView camera;
	Button cancel;
	Button save;
	private DisplayImageOptions options;

	final static String LOG_TAG = "EditUserFace";
	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult;
	 * UP_PASSWORD_SUCCESS is used only as a handler message code.
	 */
	final static int REQUEST_CODE_CAPTURE_CAMEIA = 2;
	final static int REQUEST_CODE_PICK_IMAGE = 3;
	final static int CROP_PHOTO = 4;
	final static int UP_PASSWORD_SUCCESS = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.i(LOG_TAG, "-------------------onCreate");
		MainApplication application = (MainApplication) getApplication();
		user = application.getUser_2();
		ImageLoadingListener animateFirstListener = new ImageAdapter.AnimateFirstDisplayListener();

		// Rounded corners of radius 10, cached in memory but not on disk, with placeholder
		// drawables for loading, an empty URI and failure.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisk(false).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(10)) // 设置每个imageView的圆角
				.build();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_user_face);

		/*
		 * 初始化视图元素
		 */

		this.show_face = (ImageView) findViewById(R.id.show_face);
		// Shows the face stored on the server for this user id.
		ImageLoader.getInstance().displayImage(
				"http://www.app-server.example/img/getImg.action?userId="
						+ user.getUserId(), show_face, options,
				animateFirstListener);

		this.photo_album = (TextView) findViewById(R.id.photo_album);
		this.camera = (TextView) findViewById(R.id.camera);

		this.cancel = (Button) findViewById(R.id.cancel);
		this.save = (Button) findViewById(R.id.save);

		this.cancel.setOnClickListener(this);
		this.save.setOnClickListener(this);
		this.photo_album.setOnClickListener(this);
		this.camera.setOnClickListener(this);

	}

	// 定义Handler
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UP_PASSWORD_SUCCESS:
				System.out.println("--------UP_USER_SUCCESS:");
				EditUserFace.this.finish();
				break;
			}
			handler.removeMessages(msg.what);
		}
	};

	/**
	 * Runs only while external storage is mounted; the capture file is named from the current time
	 * in milliseconds, so each capture gets a new file in temp.
	 */
	protected void getImageFromCamera() {
		// 如果设备有SD存储卡
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Intent getImageByCamera = new Intent(
					"android.media.action.IMAGE_CAPTURE");
			// 拍照时的图片是临时图片
			String out_file_path = SAVED_IMAGE_DIR_PATH + "/temp/";
			File dir = new File(out_file_path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			capturePath = SAVED_IMAGE_DIR_PATH + "/temp/"
					+ System.currentTimeMillis() + ".jpg";

			getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile((new File(capturePath))));
			// 按质量来拍，质量最高的画面
			getImageByCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			startActivityForResult(getImageByCamera,
					REQUEST_CODE_CAPTURE_CAMEIA);
		} else {
			Toast.makeText(getApplicationContext(), "请确认已经插入SD卡",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Uploads the file at path as a one-element file list with no other parameters. Only a state
	 * above 0 sets the result and finishes; any other reply, or an exception, leaves the activity
	 * open once the progress dialog is dismissed.
	 */
	private void upUserFace() {
		proDialog = ProgressDialog.show(this, "", "正在上传头像……");
		new Thread() {

			@Override
			public void run() {

				String url = "https://www.app-server.example/img/upMUserFace.action";
				Map<String, String> params = new HashMap<String, String>();
				List<File> files = new ArrayList<File>();
				File file = new File(EditUserFace.path);
				files.add(file);
				try {
					String result = HttpUtil.postFileRequest(url, params,
							files, user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject json = (JSONObject) jsonParser.nextValue();
					if (json.getInt("state") > 0) {
						proDialog.dismiss();
						Intent intent = EditUserFace.this.getIntent();
						intent.putExtra("faceImgUrl", "file:///" + path);
						EditUserFace.this
								.setResult(ResultCode.UP_USER_FACE, intent);
						EditUserFace.this.finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				proDialog.dismiss();

			}
		}.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Chains the steps: a picked gallery image or a finished capture goes to cropPhoto, and
		// the crop result carries the bitmap in the data extra because cropPhoto asks for
		// return-data.
		if (requestCode == REQUEST_CODE_PICK_IMAGE) {
			if (resultCode == RESULT_OK) {

				cropPhoto(data.getData());
			}
		} else if (requestCode == REQUEST_CODE_CAPTURE_CAMEIA) {
			if (resultCode == RESULT_OK) {
				File temp = new File(capturePath);
				cropPhoto(Uri.fromFile(temp));
			}
		} else if (requestCode == CROP_PHOTO) {
			if (data != null) {
				Bundle extras = data.getExtras();
				head = extras.getParcelable("data");
				if (head != null) {
					setPicToView(head);
					// The preview URI is the same head.jpg each time, so the memory cache is
					// cleared to keep a bitmap cached for that URI from showing the older crop.
					ImageLoader.getInstance().getMemoryCache().clear();
					ImageLoader.getInstance().displayImage(
							"file:///" + path, show_face, options, null);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Requests a 1:1 crop scaled to 150 by 150 pixels, with the bitmap returned in the result
	 * intent rather than written to a file.
	 */
	public void cropPhoto(Uri uri) {

		System.out.println("--------cropPhoto");
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, CROP_PHOTO);

	}

	// 将裁剪后的头像保存到SD卡的temp目录
	private void setPicToView(Bitmap mBitmap) {
		// Without mounted storage it returns early, leaving path at its earlier value.
		String sdStatus = Environment.getExternalStorageState();
		if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) { // 检测sd是否可用
			return;
		}
		FileOutputStream b = null;
		File file = new File(SAVED_IMAGE_DIR_PATH + "/temp/");

		if (!file.exists()) {
			file.mkdirs();// 创建文件夹
		}
		// A fixed name, so each new crop overwrites the previous head.jpg.
		path = SAVED_IMAGE_DIR_PATH + "/temp/" + "head.jpg";// 图片名字
		try {
			b = new FileOutputStream(path);
			// JPEG at quality 100, the highest setting.
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);// 把数据写入文件

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (b != null) {
				try {
					// 关闭流
					b.flush();
					b.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

	public interface OnHeadlineSelectedListener {
		public void onArticleSelected(int position);
	}

	@Override
	public void onStart() {

		Log.i(LOG_TAG, "------------------------onStart-------------");
		super.onStart();
	}

	@Override
	public void onResume() {

		Log.i(LOG_TAG, "------------------------onResume-------------");
		super.onResume();
	}

	@Override
	public void onPause() {

		Log.i(LOG_TAG, "------------------------onPause-------------");
		super.onPause();
	}

	@Override
	public void onStop() {

		Log.i(LOG_TAG, "------------------------onStop-------------");
		super.onStop();
	}

	@Override
	public void onDestroy() {

		Log.i(LOG_TAG, "------------------------onDestroy-------------");
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// photo_album starts a pick over external images with REQUEST_CODE_PICK_IMAGE; save
		// uploads whatever file path currently names.
		switch (v.getId()) {
		case R.id.cancel:
			EditUserFace.this.finish();
			break;
		case R.id.save:
			upUserFace();
			break;
		case R.id.photo_album:
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"image/*");
			startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
			break;
		case R.id.camera:
			getImageFromCamera();
			break;
		default:
			break;
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// No view id is matched, so the listener only consumes each touch by returning true.
		switch (v.getId()) {

		}

		return true;
	}
}
