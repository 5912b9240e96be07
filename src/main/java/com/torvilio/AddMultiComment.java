/*
 * Lets the user compose a comment or a reply on a post, attach up to five photos from an album
 * picker or the camera, and optionally tag a location. onCreate reads the post and reply ids from
 * the launching intent and builds the form. The add button either posts at once or sends LOCATING
 * to the handler, which polls the location client once a second and calls addComment once a fix
 * arrives. addComment sends the form fields and photo files as one multipart request on a
 * background thread and returns the server's reply as the activity result. photoItems is shared by
 * the thumbnail grid, onActivityResult and the upload thread. Camera shots go into a temp folder
 * that is emptied on upload success and on destroy.
 */
package com.torvilio;

import android.app.ProgressDialog;
import android.content.ContentResolver;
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

public class AddMultiComment extends AlertFragmentActivity implements
		View.OnClickListener {

	static final String LOG_TAG = "AddMultiComment";
	EditText contentInputET;
	CheckBox locateCB;
	Button add, cancel;

	// 中间传递消息的Handler 更新UI
	static final int UPLOAD_SUCCESS = 1;
	/**
	 * The message codes 1, 2, 6, 7, 8 and 9 all pass through the one handler switch, so they must
	 * stay distinct.
	 */
	static final int DO_UPLOAD = 2;
	// 上传的照片，拍照或者照片库
	TextView photoAlbumTv, cameraTv;
	/**
	 * Request codes pick the branch in onActivityResult. SHOW_PIC marks the preview screen, where
	 * the user can delete attached photos.
	 */
	static final int REQUEST_CODE_PICK_IMAGE = 3;
	static final int REQUEST_CODE_CAPTURE_CAMEIA = 4;
	static final int SHOW_PIC = 5;

	private ProgressDialog proDialog;

	private LocationClient locationClient;
	private BDLocation bdLocation;
	static final int LOCATING = 6;
	static final int LOCATING_SUC = 7;
	static final int LOCATING_FAIL = 8;
	static final int UPLOAD_FAIL = 9;

	/**
	 * This timer is replaced on each locating attempt. timerCount counts its one-second ticks.
	 */
	Timer timer = new Timer();
	private int timerCount = 0;
	/**
	 * These ids default to 0 when the intent lacks them. replyToUser > 0 switches the screen into
	 * reply mode.
	 */
	private int postId, replyToUser, replyToComment;

	private String replyToUserName;

	/**
	 * Root of external storage. Camera captures are written under its /temp/ subfolder.
	 */
	private String SAVED_IMAGE_DIR_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	private PhotoAdappter photoAdappter;
	HorizontalScrollView showUploadImg;
	GridView showImgGv;

	/**
	 * The grid adapter is built over this list and notified after every change. The list is also
	 * passed to the preview screen and read by the upload thread.
	 */
	private ArrayList<PhotoItem> photoItems = new ArrayList<PhotoItem>();
	List<String> loadPaths = new ArrayList<String>();

	/**
	 * This is the file the camera app is told to write. It is saved in onSaveInstanceState so it
	 * is still known if the activity is recreated while the camera is open.
	 */
	private String capturePath;

	Handler handler = new Handler() {

		// 接受消息,处理消息 此Handler会与当前主线程一块运行
		@Override
		public void handleMessage(Message msg) {
			// Clears the pending upload state and temp files, then finishes with result code 2.
			if (msg.what == UPLOAD_SUCCESS) {
				capturePath = null;
				loadPaths.clear();
				FileUtil.delAllFile(SAVED_IMAGE_DIR_PATH + "/temp/");
				Toast.makeText(AddMultiComment.this, "上传文件成功！",
						Toast.LENGTH_LONG).show();
				Intent in = new Intent();
				AddMultiComment.this.setResult(2, in);
				finish();
			} else if (msg.what == DO_UPLOAD) {
				if (capturePath != null) {
					new Thread() {
						public void run() {
							File file = new File(capturePath);
						}
					}.start();

				} else {
					if (loadPaths.size() > 0) {
						new Thread() {
							public void run() {
								List<File> files = new ArrayList<File>();
								for (String p : loadPaths) {
									File file = new File(p);
									files.add(file);
								}
							}
						}.start();
					}

				}
			} else if (msg.what == LOCATING) {
				System.out.println("------------------LOCATING");
				proDialog = ProgressDialog.show(AddMultiComment.this, "",
						"正在定位……");
				// The timer task runs on a background thread, so it reports back through handler
				// messages instead of touching the UI itself.
				locationClient.start();
				// a cancelled timer cannot be reused, so each attempt gets a fresh one
				timer = new Timer();
				timerCount = 0;
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// The first tick runs at once, then once a second. With no fix, timerCount
						// reaches 6 on the tick at about five seconds, and that tick reports
						// LOCATING_FAIL.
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
				// bdLocation now holds the fix. The locating dialog is swapped for the posting
				// dialog before the upload starts.
				proDialog.dismiss();
				proDialog = ProgressDialog.show(AddMultiComment.this, "",
						"正在发布……");
				addComment();
			} else if (msg.what == LOCATING_FAIL) {
				if (proDialog != null) {
					proDialog.dismiss();
				}
				Toast.makeText(AddMultiComment.this, "定位失败", Toast.LENGTH_SHORT)
						.show();
			} else if (msg.what == UPLOAD_FAIL) {
				proDialog.dismiss();
				Toast.makeText(AddMultiComment.this, "发布失败！", Toast.LENGTH_SHORT)
						.show();
			}
			// Drops any other queued messages with the same code, so a burst of identical messages
			// is handled only once.
			handler.removeMessages(msg.what);
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("----------------------AddMultiComment onCreate");
		super.onCreate(savedInstanceState);
		// Restores the pending camera output path after the activity is recreated.
		if (savedInstanceState != null) {
			capturePath = savedInstanceState.getString("capturePath");
		}

		postId = this.getIntent().getIntExtra("postId", 0);
		replyToUser = this.getIntent().getIntExtra("replyToUser", 0);
		replyToComment = this.getIntent().getIntExtra("replyToComment", 0);
		replyToUserName = this.getIntent().getStringExtra("replyToUserName");
		String content = this.getIntent().getStringExtra("content");

		// Reply mode gets a different title from a new comment.
		if (replyToUser > 0) {
			setTitle("编辑回复");
		} else {
			setTitle("编辑评论");
		}

		this.setContentView(R.layout.add_multi_comment);

		contentInputET = (EditText) findViewById(R.id.content_input);

		add = (Button) findViewById(R.id.add);
		cancel = (Button) findViewById(R.id.cancel);
		photoAlbumTv = (TextView) findViewById(R.id.photo_album);
		cameraTv = (TextView) findViewById(R.id.camera);

		showUploadImg = (HorizontalScrollView) findViewById(R.id.show_upload_img);
		showImgGv = (GridView) findViewById(R.id.show_img_gv);

		// Five 70dp columns with no spacing exactly fill the 350dp grid width. At density 2.0 that
		// is a 700px grid with 140px columns. NO_STRETCH keeps the columns from widening.
		int numColumns = 5;
		float imgGroupWidth = 350 * WindowConstant.displayDensity;
		float tdWidth = 70 * WindowConstant.displayDensity;
		int horizontalSpacingIn = 0;
		int columnWidth = (int) tdWidth;
		int stretchMode = GridView.NO_STRETCH;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) imgGroupWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		showImgGv.setLayoutParams(params);
		showImgGv.setColumnWidth(columnWidth);
		showImgGv.setHorizontalSpacing(horizontalSpacingIn);
		showImgGv.setStretchMode(stretchMode);
		showImgGv.setNumColumns(numColumns);
		locateCB = (CheckBox) findViewById(R.id.locate);

		// Text passed in by the caller takes priority. Otherwise reply mode pre-fills "@name :"
		// addressed to the replied-to user.
		if (content != null) {
			contentInputET.setText(content);
		} else if (replyToUser > 0) {
			contentInputET.setText("回复给@" + replyToUserName + " :");
			contentInputET.setHint("回复内容……");
			add.setText("回复");
		}

		photoAlbumTv.setOnClickListener(this);
		cameraTv.setOnClickListener(this);

		add.setOnClickListener(this);
		cancel.setOnClickListener(this);
		photoAdappter = new PhotoAdappter(AddMultiComment.this, photoItems);
		showImgGv.setAdapter(photoAdappter);
		// Opens the preview screen at the tapped index with the whole list. It returns the indexes
		// to delete as deleteItems.
		showImgGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(AddMultiComment.this,
						ShowUploadImageActivity.class);
				intent.putExtra("itemIndex", position);
				intent.putExtra("photoItems", photoItems);
				startActivityForResult(intent, SHOW_PIC);
			}
		});

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// capturePath is stored before the superclass saves its own state.
		savedInstanceState.putString("capturePath", capturePath);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ContentResolver resolver = getContentResolver();

		boolean upImg = false;

		// A picked batch is accepted whole or not at all. With 3 photos attached and 3 picked, the
		// total 6 exceeds 5, so a toast appears and none are added.
		if (requestCode == REQUEST_CODE_PICK_IMAGE) { // 相册数据
			if (resultCode == ResultCode.SELECT_PHOTO_SUC) {
				List<PhotoItem> tempPhotoItems = (List<PhotoItem>) data
						.getExtras().get("gl_arr");
				if (tempPhotoItems != null) {
					if (tempPhotoItems.size() + photoItems.size() > 5) {
						Toast.makeText(this, "上传的图片不能超过5张。", Toast.LENGTH_LONG)
								.show();
					} else {
						photoItems.addAll(tempPhotoItems);
						upImg = true;
					}
				}
			}
		} else if (requestCode == REQUEST_CODE_CAPTURE_CAMEIA
				&& resultCode == RESULT_OK) { // 照相机程序返回的
			// Uses the path chosen in getImageFromCamera, because the camera app wrote the image
			// there.
			PhotoItem photoItem = new PhotoItem(0, capturePath);
			photoItems.add(photoItem);
			upImg = true;
		} else if (requestCode == SHOW_PIC
				&& resultCode == ResultCode.SHOW_UPLOAD_SUC) {
			// The items to delete are looked up first, while the indexes still match the list, and
			// removed together afterwards. Removing by index one at a time would shift later
			// positions: deleting [1, 3] from five items would drop the wrong second item.
			List<Integer> items = (List<Integer>) data.getExtras().get(
					"deleteItems");
			if (items != null) {
				List<PhotoItem> removePhotoItems = new ArrayList<PhotoItem>();
				for (Integer item : items) {
					removePhotoItems.add(photoItems.get(item));
				}
				photoItems.removeAll(removePhotoItems);
				upImg = true;
			}
		}
		System.out.println("------------photoItems.size:" + photoItems.size());

		// The thumbnail strip is shown or hidden, and the adapter refreshed, only when the photo
		// list actually changed.
		if (upImg) {
			if (photoItems.size() > 0) {
				showUploadImg.setVisibility(View.VISIBLE);
			} else {
				showUploadImg.setVisibility(View.GONE);
			}
			photoAdappter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 通过照相得到图片
	protected void getImageFromCamera() {
		// The camera output goes to external storage, so capture is only offered while it is
		// mounted.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			Intent getImageByCamera = new Intent(
					"android.media.action.IMAGE_CAPTURE");
			String out_file_path = SAVED_IMAGE_DIR_PATH + "/temp/";
			File dir = new File(out_file_path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// A millisecond timestamp name gives each capture its own file in the temp folder.
			capturePath = SAVED_IMAGE_DIR_PATH + "/temp/"
					+ System.currentTimeMillis() + ".jpg";
			getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(capturePath)));

			getImageByCamera.putExtra("android.intent.extra.videoQuality", 1);
			startActivityForResult(getImageByCamera, REQUEST_CODE_CAPTURE_CAMEIA);
		} else {
			Toast.makeText(getApplicationContext(), "请确认已经插入SD卡", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * The text, checkbox state and photo list are read inside the worker thread at send time.
	 * Location fields are added only when the box is ticked and a fix exists. The device MAC
	 * address, manufacturer, content and the three ids are always sent, along with the inherited
	 * user's session id.
	 */
	private void addComment() {
		new Thread() {
			public void run() {
				String content = contentInputET.getText().toString();
				String url = "https://www.socialapp.example/mobileSocial/addMComment.action".replaceAll(" ",
						"%20");
				Map<String, String> params = new HashMap<String, String>();
				if (locateCB.isChecked()) {
					if (bdLocation != null) {
						params.put("longitude",
								Double.toString(bdLocation.getLongitude()));
						params.put("latitude",
								Double.toString(bdLocation.getLatitude()));
						params.put("addrStr", bdLocation.getAddrStr());
					}
				}
				params.put("macAddress",
						WindowConstant.getMacAddress(AddMultiComment.this));
				params.put("MANUFACTURER", WindowConstant.MANUFACTURER);
				params.put("commentContent", content);
				params.put("postId", postId + "");
				params.put("replyToUser", replyToUser + "");
				params.put("replyToComment", replyToComment + "");

				List<File> files = new ArrayList<File>();
				for (int i = 0; i < photoItems.size(); i++) {
					PhotoItem photoItem = photoItems.get(i);
					File file = new File(photoItem.getPath());
					files.add(file);
				}

				// On success the launching intent is reused as the result, carrying the server
				// response as newJsonObjStr. Any exception instead sends UPLOAD_FAIL, whose
				// handler branch dismisses the progress dialog and shows a toast.
				try {
					String dataListStr = HttpUtil.postFileRequest(url, params,
							files, user.getSessionId());
					Intent intent = AddMultiComment.this.getIntent();
					intent.putExtra("newJsonObjStr", dataListStr);
					AddMultiComment.this.setResult(
							ResultCode.ADD_MULTI_COMMENT_SUC, intent);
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
		System.out.println("--------------------onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		System.out.println("--------------------onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		System.out.println("--------------------onDestroy");
		super.onDestroy();
		// Empties the temp capture folder and closes any dialog still showing.
		FileUtil.delAllFile(SAVED_IMAGE_DIR_PATH + "/temp/");
		if (proDialog != null) {
			proDialog.dismiss();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// locationClient is assigned in onResume, which always runs before onPause, so it is set
		// here.
		locationClient.stop();
		MobclickAgent.onPageEnd("AddMultiComment");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The location client is shared through the application object and restarted each time the
		// screen resumes.
		locationClient = ((MainApplication) getApplication())
				.getmLocationClient();
		locationClient.start();
		MobclickAgent.onPageStart("AddMultiComment");
		MobclickAgent.onResume(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.photo_album:
			// Both photo sources are blocked once five photos are attached. The album path also
			// checks the batch total when results come back.
			if (photoItems.size() == 5) {
				Toast.makeText(this, "上传的图片不能超过5张。", Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(AddMultiComment.this, PhotoActivity.class);
			startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
			break;
		case R.id.camera:
			if (photoItems.size() == 5) {
				Toast.makeText(this, "上传的图片不能超过5张。", Toast.LENGTH_LONG).show();
				return;
			}
			getImageFromCamera();
			break;
		case R.id.cancel:
			finish();
			break;
		case R.id.add:

			// Text that is empty after trimming is rejected with a dialog and nothing is sent.
			if (contentInputET.getText().toString().trim().equals("")) {
				DialogUtil.showDialog(AddMultiComment.this, "评论内容不能为空！", false);
			} else {
				// With location ticked, posting waits for a fix through the handler. Otherwise the
				// dialog is shown and the upload starts at once.
				if (locateCB.isChecked()) {
					Message msg = new Message();
					msg.what = LOCATING;
					handler.sendMessage(msg);
				} else {
					proDialog = ProgressDialog.show(this, "", "正在发布……");
					addComment();
				}
			}
			break;
		default:
			break;
		}
	}

}
