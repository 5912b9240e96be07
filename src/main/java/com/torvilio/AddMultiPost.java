/*
 * Lets the user write a post, or a repost when the launching intent carries a positive postId,
 * attach up to five images from an album screen or the camera, and upload text, images and an
 * optional location in one multipart request. The images live in photoItems, which backs the
 * thumbnail grid and is changed in onActivityResult for the pick, capture and preview requests.
 * Pressing add either calls addPost at once or, when the locate box is checked, sends LOCATING to
 * the handler, which polls for a location fix before calling addPost. addPost uploads on a worker
 * thread; on success it returns the server response through setResult and finishes, and on failure
 * it posts UPLOAD_FAIL to the handler.
 */
package com.torvilio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.torvilio.adapter.PhotoAdappter;
import com.torvilio.application.MainApplication;
import com.torvilio.common.ResultCode;
import com.torvilio.common.WindowConstant;
import com.torvilio.entities.PhotoItem;
import com.torvilio.util.DialogUtil;
import com.torvilio.util.FileUtil;
import com.torvilio.util.HttpUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * 发布多图帖子
 * 
 */
public class AddMultiPost extends AlertFragmentActivity implements View.OnClickListener {

	static final String LOG_TAG = "AddMultiPost";

	TextView photoAlbumTv;

	TextView cameraTv;

	Button add;

	Button cancel;

	EditText contentInputET;

	HorizontalScrollView showUploadImg;

	GridView showImgGv;

	CheckBox locateCB;

	/**
	 * Replaced with a new Timer on every LOCATING message; timerCount counts the ticks of the
	 * current attempt only.
	 */
	Timer timer = new Timer();
	private int timerCount = 0;

	private LocationClient locationClient;
	/**
	 * Written by the polling timer task and read by addPost only when the locate box is checked.
	 */
	private BDLocation bdLocation;

	private PhotoAdappter photoAdappter;

	/**
	 * The adapter holds this same list, so notifyDataSetChanged shows changes made here; positions
	 * in it are the indices the preview screen returns in deleteItems.
	 */
	private ArrayList<PhotoItem> photoItems = new ArrayList<PhotoItem>();

	/**
	 * Camera shots go to its temp subfolder, which is emptied in onDestroy and on UPLOAD_SUCCESS.
	 */
	private String SAVED_IMAGE_DIR_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	/**
	 * Request codes for startActivityForResult; the message codes below must stay distinct from
	 * each other because the handler dispatches on msg.what alone.
	 */
	static final int REQUEST_CODE_PICK_IMAGE = 3;

	static final int REQUEST_CODE_CAPTURE_CAMEIA = 4;

	static final int SHOW_PIC = 5;

	static final int DO_UPLOAD = 2;

	static final int UPLOAD_SUCCESS = 1;

	static final int LOCATING = 6;

	static final int LOCATING_SUC = 7;

	static final int LOCATING_FAIL = 8;

	static final int UPLOAD_FAIL = 9;

	/**
	 * Kept in the saved instance state because the activity can be recreated while the camera app
	 * is in front, and the capture result needs this path.
	 */
	private String capturePath;

	/**
	 * Read only by the DO_UPLOAD branch and cleared on UPLOAD_SUCCESS.
	 */
	List<String> loadPaths = new ArrayList<String>();

	private ProgressDialog proDialog;
	
	/**
	 * A value above zero switches to repost mode: other title, hint and button text, and blank
	 * content is allowed.
	 */
	private int postId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("----------------------AddMultiPost onCreate");

		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			capturePath = savedInstanceState.getString("capturePath");
		}
		postId = getIntent().getIntExtra("postId", 0);
		if (postId > 0) {
			setTitle("编辑转发");
		} else {
			setTitle("编辑发布");
		}
		setContentView(R.layout.add_multi_post);

		contentInputET = (EditText) this.findViewById(R.id.content_input);

		add = (Button) this.findViewById(R.id.add);
		cancel = (Button) this.findViewById(R.id.cancel);

		photoAlbumTv = (TextView) this.findViewById(R.id.photo_album);
		cameraTv = (TextView) this.findViewById(R.id.camera);

		showUploadImg = (HorizontalScrollView) this
				.findViewById(R.id.show_upload_img);

		showImgGv = (GridView) this.findViewById(R.id.show_img_gv);

		// Five columns of 70 dp inside a 350 dp grid, e.g. at density 2.0 a 700 px grid with 140
		// px columns, so with no stretching and no spacing five thumbnails fill the width exactly.
		int photoCount = 5;

		float displayDensity = WindowConstant.displayDensity;
		int pictureImgGvWidth = (int) (350 * displayDensity);
		int imageWidth = (int) (70 * displayDensity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				pictureImgGvWidth, LinearLayout.LayoutParams.FILL_PARENT);
		showImgGv.setLayoutParams(lp);
		showImgGv.setColumnWidth(imageWidth);
		showImgGv.setHorizontalSpacing(0);
		showImgGv.setStretchMode(GridView.NO_STRETCH);
		showImgGv.setNumColumns(photoCount);

		locateCB = (CheckBox) this.findViewById(R.id.locate);
		System.out.println("-----------------2,locateCB:" + locateCB);

		if (postId > 0) {
			contentInputET.setHint("转发理由……");
			add.setText("转发");
		}
		photoAlbumTv.setOnClickListener(this);
		cameraTv.setOnClickListener(this);
		add.setOnClickListener(this);
		cancel.setOnClickListener(this);

		System.out.println("-----------------3");

		photoAdappter = new PhotoAdappter(AddMultiPost.this, photoItems);

		showImgGv.setAdapter(photoAdappter);
		// A tap opens the preview screen with the whole list and the tapped index; deletions made
		// there come back under SHOW_PIC.
		showImgGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(AddMultiPost.this,
						ShowUploadImageActivity.class);

				intent.putExtra("itemIndex", position);

				intent.putExtra("photoItems", photoItems);

				startActivityForResult(intent, SHOW_PIC);
			}
		});

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("capturePath", capturePath);
		super.onSaveInstanceState(savedInstanceState);
	}

	@SuppressWarnings("unchecked")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		getContentResolver();

		// Set only when photoItems changed, so the strip visibility and adapter refresh run just
		// then.
		boolean upImg = false;
		if (requestCode == REQUEST_CODE_PICK_IMAGE) {
			if (resultCode == ResultCode.SELECT_PHOTO_SUC) {
				List<PhotoItem> tempPhotoItems = (List<PhotoItem>) data
						.getExtras().get("gl_arr");

				if (tempPhotoItems != null) {
					
					// The limit counts existing and newly picked images together, e.g. 3 held plus
					// 3 picked is 6, so the whole batch is refused and nothing is added, while 2
					// plus 3 is accepted.
					if (tempPhotoItems.size() + photoItems.size()  > 5) {
						
						Toast.makeText(AddMultiPost.this, "上传的图片不能超过5张。",
								Toast.LENGTH_LONG).show();
						
					} else {
						photoItems.addAll(tempPhotoItems);
						
						upImg = true;
					}

				}

			}
		} else if (requestCode == REQUEST_CODE_CAPTURE_CAMEIA && resultCode == RESULT_OK) {
			// Uses the path chosen in getImageFromCamera before the camera was launched.
			PhotoItem photoItem = new PhotoItem(0, capturePath);

			photoItems.add(photoItem);

			upImg = true;

		} else if (requestCode == SHOW_PIC) {
			if (resultCode == ResultCode.SHOW_UPLOAD_SUC) {

				List<Integer> items = (List<Integer>) data.getExtras().get(
						"deleteItems");

				if (items != null) {

					// Indices are turned into objects first and removed together, because removing
					// by index one by one would shift later indices, e.g. deleting 1 and 3 would
					// hit the old item 4 after index 1 is gone.
					List<PhotoItem> removePhotoItems = new ArrayList<PhotoItem>();
					for (Integer item : items) {

						removePhotoItems.add(photoItems.get(item));
					}

					photoItems.removeAll(removePhotoItems);
					upImg = true;
				}
			}
		}

		if (upImg) {
			// The image strip is shown only while at least one image is held.
			if (photoItems.size() > 0) {

				showUploadImg.setVisibility(View.VISIBLE);
			} else {
				showUploadImg.setVisibility(View.GONE);
			}

			photoAdappter.notifyDataSetChanged();

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 从照相机获取图片
	 */
	protected void getImageFromCamera() {

		// Capture is offered only with mounted external storage; otherwise a toast asks for an SD
		// card.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			Intent getImageByCamera = new Intent(
					"android.media.action.IMAGE_CAPTURE");
			String out_file_path = SAVED_IMAGE_DIR_PATH + "/temp/";

			File dir = new File(out_file_path);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			// The millisecond timestamp gives each capture its own file name in the temp folder.
			capturePath = out_file_path + System.currentTimeMillis() + ".jpg";

			System.out.println("--------------getImageFromCamera capturePath:"
					+ capturePath);
			// 吧照片保存指定的位置，指定文件名
			getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(capturePath)));
			getImageByCamera.putExtra("android.intent.extra.videoQuality", 1);
			startActivityForResult(getImageByCamera,
					REQUEST_CODE_CAPTURE_CAMEIA);
		} else {
			Toast.makeText(getApplicationContext(), "请确认已经插入SD卡",
					Toast.LENGTH_LONG).show();
		}
	}

	private void addPost() {
		// Runs off the main thread, so the upload does not block the UI.
		new Thread() {
			public void run() {

				String content = contentInputET.getText().toString();

				// A blank text reaches this point only in repost mode, since onClick rejects it
				// for new posts, and is replaced with the default repost text.
				if (content.trim().equals("")) {
					content = "默认转发";
				}
				String url = "https://www.social-app.example/mobileSocial/addMPost.action";
				url = url.replaceAll(" ", "%20");
				Map<String, String> params = new HashMap<String, String>();

				// Location fields are sent only when the box is checked and a fix was obtained;
				// otherwise the request has none.
				if (locateCB.isChecked() && bdLocation != null) {
					params.put("longitude",
							Double.toString(bdLocation.getLongitude()));
					params.put("latitude",
							Double.toString(bdLocation.getLatitude()));
					params.put("addrStr", bdLocation.getAddrStr());
				}

				params.put("macAddress",
						WindowConstant.getMacAddress(AddMultiPost.this));
				params.put("MANUFACTURER", WindowConstant.MANUFACTURER);
				params.put("postContent", content);
				// Sent as a decimal string, "0" for a new post.
				params.put("postId", new StringBuilder().append(postId).toString());

				List<File> files = new ArrayList<File>();
				// One File per held image, in list order.
				for (int i = 0; i < photoItems.size(); i++) {
					PhotoItem photoItem = photoItems.get(i);
					File file = new File(photoItem.getPath());
					files.add(file);
				}

				String dataListStr;
				try {
					// The session id comes from the inherited user field; the response text is
					// passed back to the caller in the launching intent under newJsonObjStr with
					// ADD_MULTI_POST_SUC. Any exception instead sends UPLOAD_FAIL so the handler
					// dismisses the dialog on the main thread.
					dataListStr = HttpUtil.postFileRequest(url, params, files,
							user.getSessionId());

					Intent intent = getIntent();

					intent.putExtra("newJsonObjStr", dataListStr);

					setResult(ResultCode.ADD_MULTI_POST_SUC, intent);
					finish();

				} catch (Exception e1) {
					e1.printStackTrace();
					handler.sendEmptyMessage(UPLOAD_FAIL);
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
		

		// delete all files in the SD card temp directory
		FileUtil.delAllFile(SAVED_IMAGE_DIR_PATH + "/temp/");

		if (proDialog != null) {
			proDialog.dismiss();
		}
	}

	/**
	 * onPause() 方法
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the client fetched in onResume; onResume fetches the shared client from the
		// application again each time.
		locationClient.stop();

		MobclickAgent.onPageEnd("AddMultiPost"); // 保证 onPageEnd 在onPause 之前调用
		MobclickAgent.onPause(this);
	}

	/**
	 * onResume() 方法
	 */
	@Override
	protected void onResume() {
		super.onResume();
		locationClient = ((MainApplication) getApplication())
				.getmLocationClient();
		locationClient.start();

		MobclickAgent.onPageStart("AddMultiPost");
		MobclickAgent.onResume(this);
	}

	/**
	 * onClick(View v) 方法
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.photo_album:
			// Both album and camera are refused once five images are held; an album pick that
			// would overflow is caught in onActivityResult.
			if (photoItems.size() == 5) {

				Toast
						.makeText(this, "上传的图片不能超过5张。",
								Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(this,
						PhotoActivity.class);

				startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
			}
			break;

		case R.id.camera:

			if (photoItems.size() == 5) {

				Toast
						.makeText(this, "上传的图片不能超过5张。",
								Toast.LENGTH_LONG).show();
			} else {
				getImageFromCamera();
			}
			break;
		case R.id.cancel:

			finish();
			break;

		case R.id.add:

			// Blank content blocks only new posts; a repost may be empty.
			if (contentInputET.getText().toString().trim().equals("") && postId <= 0) {

				DialogUtil.showDialog(AddMultiPost.this, "发布内容不能为空！",
						false);
			} else {
				System.out.println("--------------locateCB.isChecked():"+locateCB.isChecked());
				// With locating on, the upload starts only after the handler gets LOCATING_SUC.
				if (locateCB.isChecked()) {
					Message msg = new Message();
					msg.what = LOCATING;
					handler.sendMessage(msg);
				} else {
					proDialog = ProgressDialog.show(AddMultiPost.this, "",
							"正在发布……");
					addPost();
				}
			}

			break;

		}
	}

	/**
	 * Created in a field initializer, so it is bound to the main thread's looper and all dialog
	 * and toast work below runs there.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Clears captured state and temp files, then finishes with DO_UPLOAD as the result
			// code.
			if (msg.what == UPLOAD_SUCCESS) {

				capturePath = null;
				loadPaths.clear();

				FileUtil.delAllFile(SAVED_IMAGE_DIR_PATH + "/temp/");
				Toast.makeText(AddMultiPost.this, "上传文件成功！", Toast.LENGTH_LONG)
						.show();

				Intent in = new Intent();
				setResult(DO_UPLOAD, in);
				finish();
			} else if (msg.what == DO_UPLOAD) {
				if (capturePath != null) {
					Thread t = new Thread() {
						public void run() {
							File file = new File(capturePath);
						}
					};
					t.start();
				} else if (loadPaths.size() > 0) {
					Thread t = new Thread() {
						public void run() {

							List<File> files = new ArrayList<File>();
							for (String loadPath : loadPaths) {
								files.add(new File(loadPath));
							}
						}

					};
					t.start();
				}

			} else if (msg.what == LOCATING) {
				System.out.println("------------------LOCATING");
				// Starting the client again makes sure it is running even if it was stopped by an
				// earlier fix or failure.
				proDialog = ProgressDialog.show(AddMultiPost.this, "",
						"正在定位……");
				locationClient.start();

				// a cancelled timer cannot be reused, so each attempt gets a fresh one
				timer = new Timer();
				timerCount = 0;
				// Polls at once and then every 1000 ms. A fix stops the client and posts
				// LOCATING_SUC; with no fix, the sixth tick (timerCount 6 > 5, about 5 seconds in)
				// posts LOCATING_FAIL. Either way the timer is cancelled so no further ticks run.
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						timerCount++;
						bdLocation = locationClient.getLastKnownLocation();
						if (bdLocation != null) {
							locationClient.stop();
							Message message = new Message();
							message.what = LOCATING_SUC;
							handler.sendMessage(message);
							timer.cancel();
						} else if (timerCount > 5) {
							locationClient.stop();
							Message message = new Message();
							message.what = LOCATING_FAIL;
							handler.sendMessage(message);
							timer.cancel();
						}
					}
				}, 0, 1000);

			} else if (msg.what == LOCATING_SUC) {

				// Swaps the locating dialog for the publishing one before the upload starts.
				proDialog.dismiss();

				proDialog = ProgressDialog.show(AddMultiPost.this, "",
						"正在发布……");
				addPost();

			} else if (msg.what == LOCATING_FAIL) {

				// The null check guards a failure arriving when no dialog was shown.
				if (proDialog != null) {
					proDialog.dismiss();
				}
				Toast.makeText(AddMultiPost.this, "定位失败", Toast.LENGTH_SHORT)
						.show();
			} else if (msg.what == UPLOAD_FAIL) {
				proDialog.dismiss();
				Toast.makeText(AddMultiPost.this, "发布失败！", Toast.LENGTH_SHORT)
						.show();
			}

			// Drops any queued messages with the same code, so duplicate posts of one event are
			// not handled again.
			handler.removeMessages(msg.what);
		}
	};
}
