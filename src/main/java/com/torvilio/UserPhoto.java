/*
 * Shows the photos under one user id and photo id in a paged grid, and lets the owner add, rename
 * and delete them. Each network call runs on its own thread and posts a result code to handler,
 * which changes photoList, the adapter and the views on the main thread. Worker threads hand
 * parsed responses to handler through jsonObj, which handler clears after use. A long press stores
 * selectPositon, which the delete and edit actions read later. Picked or captured files gather in
 * photoItems until uploadImgs sends them and empties the list.
 */
package com.torvilio;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.adapter.ImageAdapter;
import com.torvilio.adapter.PhotoAdappter;
import com.torvilio.common.ResultCode;
import com.torvilio.common.WindowConstant;
import com.torvilio.entities.PhotoItem;
import com.torvilio.util.HttpUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UserPhoto extends AlertFragmentActivity implements OnClickListener, OnScrollListener {
	static final String LOG_TAG = "UserPhoto";
	/**
	 * Result codes that worker threads post to handler; each value selects one branch of
	 * handleMessage.
	 */
	static final int LOADING_SUC = 1;
	static final int DEL_SUC = 2;
	static final int ADD_SUC = 3;
	static final int UP_SUC = 4;
	static final int LOADING_FAIL = 8;
	static final int OPER_FAIL = 9;
	static final int SHOW_PIC = 7;
	// ---选择相册---
	static final int REQUEST_CODE_PICK_IMAGE = 5;
	// ---采用相机拍摄---
	static final int REQUEST_CODE_CAPTURE_CAMEIA = 6;
	/**
	 * Reads photoList directly, so every change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	PhotoAdapter mAdapter;
	GridView photo_gv;
	ProgressBar progressBar;

	private DisplayImageOptions options;
	private PhotoAdappter photoAdappter;

	LinearLayout photo_oper;

	PopupWindow popupWindow;

	EditText photo_name_input;

	EditText photo_des_input;

	TextView noData;

	Button cancel_bt;

	Button add_bt;

	JSONObject jsonObj;

	/**
	 * Full-size image URLs built by findAllPhotos and passed to ShowImageActivity.
	 */
	String[] allImgUrls;

	private ProgressDialog proDialog;

	/**
	 * Index into photoList set by a long press; doDelPhoto, doUpPhoto, popuUpPhoto and the DEL_SUC
	 * branch all read it.
	 */
	int selectPositon;

	int selectNoAddedTagPositon;

	TextView add_photo;

	TextView camera;

	TextView photo_album;

	/**
	 * Path of the file the camera app is told to write, kept so onActivityResult can queue that
	 * file for upload.
	 */
	private String capturePath;

	private int userId;

	private int photoId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "-------------onCreate-----");
		super.onCreate(savedInstanceState);
		// Both ids default to 0 when the intent lacks the extra; both go into every request URL
		// below.
		userId = getIntent().getIntExtra("userId", 0);
		photoId = getIntent().getIntExtra("photoId", 0);
		// Shows a stub while loading, one drawable for an empty URI and another on failure, and
		// caches in memory and on disk; considerExifParams lets EXIF orientation apply.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.build();
		setContentView(R.layout.user_photo);
		noData = (TextView) this.findViewById(R.id.no_data);
		noData.setText("还没有添加图片");
		photo_gv = (GridView) this.findViewById(R.id.photo_gv);
		add_photo = (TextView) this.findViewById(R.id.add_photo);
		photo_album = (TextView) this.findViewById(R.id.photo_album);
		camera = (TextView) this.findViewById(R.id.camera);
		photo_oper = (LinearLayout) this.findViewById(R.id.photo_oper);
		add_photo.setOnClickListener(this);
		photo_album.setOnClickListener(this);
		camera.setOnClickListener(this);
		progressBar = (ProgressBar) this.findViewById(R.id.progress_bar);
		mAdapter = new PhotoAdapter(this);
		photo_gv.setAdapter(mAdapter);
		photo_gv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each tap fetches the full image list again and opens the viewer at the tapped
				// position.
				findAllPhotos(position);
			}
		});

		photo_gv.setOnScrollListener(this);
		// Loads the first page off the main thread; the result arrives through handler.
		new Thread() {
			@Override
			public void run() {
				loadPhotos();
			}
		}.start();
		// Someone who is not the owner gets no add controls and no long-press menu; only the
		// owner's long press sets selectPositon and opens the action popup.
		if (userId != user.getUserId()) {
			LinearLayout oper_wrap = (LinearLayout) this.findViewById(R.id.oper_wrap);
			oper_wrap.setVisibility(View.GONE);
			View h_gap2 = this.findViewById(R.id.h_gap2);
			h_gap2.setVisibility(View.GONE);
		} else {
			photo_gv.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					selectPositon = position;
					popuOperPhoto();
					// Returning true consumes the long press, so no item click follows it.
					return true;
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Expects an object "imgMaps" whose keys run from imgMap0 to imgMap(n-1), each holding an id.
	 * For three entries the viewer gets three URLs ending in those ids, plus imgIndex set to the
	 * tapped position. Any failure is only printed, so the viewer does not open.
	 */
	public void findAllPhotos(final int position) {
		new Thread() {
			@Override
			public void run() {
				try {
					String url = "https://www.photo-host.example/img/findAllPhotoImags.action?photoId=" + photoId + "&userId="
							+ userId;
					String dataListStr = HttpUtil.getRequest(url, user.getSessionId());
					System.out.println("---------dataListStr:" + dataListStr);
					JSONTokener jsonParser = new JSONTokener(dataListStr);
					JSONObject obj = (JSONObject) jsonParser.nextValue();
					JSONObject imgs = obj.getJSONObject("imgMaps");
					// The array size is the number of keys; a gap in the numbering makes
					// getJSONObject throw, and the viewer is not started.
					allImgUrls = new String[imgs.length()];
					for (int i = 0; i < imgs.length(); i++) {
						allImgUrls[i] = "http://www.photo-host.example/img/get/"
								+ imgs.getJSONObject("imgMap" + i).getInt("id");
					}
					Intent intent = new Intent();
					intent.setClass(UserPhoto.this, ShowImageActivity.class);
					intent.putExtra("imgUrls", allImgUrls);
					intent.putExtra("imgIndex", position);
					startActivityForResult(intent, 1);

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Rows shown in the grid, in server order, filled page by page by LOADING_SUC and extended by
	 * ADD_SUC.
	 */
	List<JSONObject> photoList = new ArrayList<JSONObject>();
	/**
	 * Sent as maxsize, the largest number of rows a single page request returns.
	 */
	private int lvPageSize = 10;
	/**
	 * Offset of the next page, reset to photoList.size() after each load or delete; after two full
	 * pages it is 20.
	 */
	private int lastItemPosition = 0;

	/**
	 * Runs on a worker thread. A parsed response goes into jsonObj with LOADING_SUC; any exception
	 * posts LOADING_FAIL.
	 */
	private void loadPhotos() {
		// Set here and cleared only in handler, so a scroll cannot start a second load while this
		// one is pending.
		isLoading = true;
		String url = "https://www.photo-host.example/img/findMPhotoImags.action?userId=" + userId + "&photoId=" + photoId
				+ "&offset=" + lastItemPosition + "&maxsize=" + lvPageSize;
		try {
			String dataListStr = HttpUtil.getRequest(url, user.getSessionId());
			JSONTokener jsonParser = new JSONTokener(dataListStr);
			jsonObj = (JSONObject) jsonParser.nextValue();
			Message message = new Message();
			message.what = LOADING_SUC;
			handler.sendMessage(message);
			// Returning here stops the failure message below from being sent as well.
			return;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Message message = new Message();
		message.what = LOADING_FAIL;
		handler.sendMessage(message);
	}

	/**
	 * The progress dialog shown here is dismissed by handler in both the DEL_SUC and OPER_FAIL
	 * branches.
	 */
	public void doDelPhoto() {
		proDialog = ProgressDialog.show(this, "", "正在删除……");
		new Thread() {
			@Override
			public void run() {
				try {
					JSONObject obj = photoList.get(selectPositon);
					String url = "https://www.photo-host.example/img/delImage.action?imgId=" + obj.getInt("id");
					String result = HttpUtil.getRequest(url, user.getSessionId());
					// Only a body of exactly "1" counts as success; any other body or an exception
					// posts OPER_FAIL.
					if (result.equals("1")) {
						Message message = new Message();
						message.what = DEL_SUC;
						handler.sendMessage(message);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(OPER_FAIL);
			}
		}.start();
	}

	/**
	 * Reads both edit fields of the popup that popuUpPhoto opened, so it must run while that popup
	 * exists.
	 */
	public void doUpPhoto() {
		proDialog = ProgressDialog.show(this, "", "正在修改……");
		new Thread() {
			@Override
			public void run() {
				try {
					JSONObject obj = photoList.get(selectPositon);

					String photoName = photo_name_input.getText().toString();
					String photoDes = photo_des_input.getText().toString();

					// Name and description are URL-encoded as UTF-8 so spaces and non-ASCII text
					// survive in the query string.
					String url = "https://www.photo-host.example/img/upPhoto.action?imageName="
							+ URLEncoder.encode(photoName, "UTF-8") + "&imageDes="
							+ URLEncoder.encode(photoDes, "UTF-8") + "&imageId=" + obj.getInt("id");
					if (HttpUtil.getRequest(url, user.getSessionId()).equals("1")) {
						// Changes the cached row in place, so the UP_SUC redraw shows the new text
						// without reloading the page.
						obj.put("imgName", photoName);
						obj.put("description", photoDes);
						Message message = new Message();
						message.what = UP_SUC;
						handler.sendMessage(message);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(OPER_FAIL);
			}
		}.start();
	}

	/**
	 * Replaces the action popup with an edit popup pre-filled from the selected row; popupWindow
	 * then refers to the edit popup, which UP_SUC and cancel_bt close.
	 */
	public void popuUpPhoto() {
		this.popupWindow.dismiss();
		JSONObject obj = this.photoList.get(selectPositon);
		try {
			// If either key is missing, getString throws before any popup is created, so only the
			// action popup closes.
			String photoName = obj.getString("imgName");
			String photoDes = obj.getString("description");

			View popuView = this.getLayoutInflater().inflate(R.layout.add_photo_album, null);

			// Popup width is the display width less 50 pixels; for a display 1080 pixels wide that
			// gives 1030.
			popupWindow = new PopupWindow(popuView, WindowConstant.displayWidth - 50, LayoutParams.WRAP_CONTENT, true);
			// PopupWindow needs a background to close on outside touches; this one is transparent.
			popupWindow.setBackgroundDrawable(getDrawable());
			popupWindow.setOutsideTouchable(true);
			popupWindow.setAnimationStyle(R.style.PopupRefAnimation);
			popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			popupWindow.update();

			photo_name_input = (EditText) popuView.findViewById(R.id.photo_name_input);
			photo_des_input = (EditText) popuView.findViewById(R.id.photo_des_input);
			photo_name_input.setText(photoName);
			photo_des_input.setText(photoDes);
			cancel_bt = (Button) popuView.findViewById(R.id.cancel_bt);
			add_bt = (Button) popuView.findViewById(R.id.add_bt);
			// Reuses the add-album layout and relabels its confirm button for editing.
			add_bt.setText("确定");
			cancel_bt.setOnClickListener(this);
			add_bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					doUpPhoto();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Opens a full-screen popup whose wrapper, delete and edit views all go to onClick; tapping
	 * the wrapper closes the popup.
	 */
	public void popuOperPhoto() {
		View popuView = this.getLayoutInflater().inflate(R.layout.oper_photo_album, null);

		popupWindow = new PopupWindow(popuView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		popupWindow.setBackgroundDrawable(getDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.PopupRefAnimation);
		popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		popupWindow.update();

		LinearLayout album_oper_wrap = (LinearLayout) popuView.findViewById(R.id.album_oper_wrap);
		TextView do_del = (TextView) popuView.findViewById(R.id.do_del);
		TextView do_up = (TextView) popuView.findViewById(R.id.do_up);
		album_oper_wrap.setOnClickListener(this);
		do_del.setOnClickListener(this);
		do_up.setOnClickListener(this);
	}

	class PhotoAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		public PhotoAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * The grid shows one cell per row in photoList, and zero cells when the list is null.
		 */
		public int getCount() {
			int count = 0;
			if (photoList != null)
				count = photoList.size();
			return count;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			// The item id is just the position, so ids change when rows are removed.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			PhotoHolder holder;
			if (convertView == null) {
				holder = new PhotoHolder();
				convertView = mInflater.inflate(R.layout.user_photo_album_item, null);
				holder.photo_img = (ImageView) convertView.findViewById(R.id.photo_img);
				holder.photo_name = (TextView) convertView.findViewById(R.id.photo_name);
				holder.photo_des = (TextView) convertView.findViewById(R.id.photo_des);
				// Fixes the image height at imageHeight once, when the cell is first inflated;
				// recycled cells keep it.
				holder.photo_img.getLayoutParams().height = imageHeight;
				holder.photo_img.setLayoutParams(holder.photo_img.getLayoutParams());
				convertView.setTag(holder);
			} else {
				holder = (PhotoHolder) convertView.getTag();
			}
			try {
				JSONObject obj = photoList.get(position);
				// Each cell requests its image by the row's id through the shared loader using the
				// options built in onCreate.
				ImageLoader.getInstance().displayImage(
						"http://www.photo-host.example/img/getImg.action?imgId=" + obj.getInt("id"), holder.photo_img,
						options, animateFirstListener);
				holder.photo_name.setText(obj.getString("imgName"));
				holder.photo_des.setText(obj.getString("description"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}

	}

	ImageLoadingListener animateFirstListener = new ImageAdapter.AnimateFirstDisplayListener();

	/**
	 * Held in each cell's tag so recycled cells reuse their child views without another
	 * findViewById.
	 */
	class PhotoHolder {
		ImageView photo_img;
		TextView photo_name;
		TextView photo_des;
	}

	/**
	 * Transparent oval used only as popup background, so its shape never shows.
	 */
	private Drawable getDrawable() {
		ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
		bgdrawable.getPaint().setColor(getResources().getColor(android.R.color.transparent));
		return bgdrawable;
	}

	private ArrayList<PhotoItem> photoItems = new ArrayList<PhotoItem>();

	/**
	 * Root of external storage, read once when the activity object is built.
	 */
	private String SAVED_IMAGE_DIR_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

	/**
	 * Requires mounted external storage; otherwise it only shows a toast. It creates the temp
	 * folder if needed, names the file after the current time in milliseconds, and passes it as
	 * EXTRA_OUTPUT so the camera writes the image there.
	 */
	protected void getImageFromCamera() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
			String out_file_path = SAVED_IMAGE_DIR_PATH + "/temp/";
			File dir = new File(out_file_path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			capturePath = SAVED_IMAGE_DIR_PATH + "/temp/" + System.currentTimeMillis() + ".jpg";
			getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(capturePath)));
			getImageByCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			startActivityForResult(getImageByCamera, REQUEST_CODE_CAPTURE_CAMEIA);
		} else {
			Toast.makeText(getApplicationContext(), "请确认已经插入SD卡", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A gallery result adds the list under "gl_arr"; a camera result adds capturePath with id 0.
	 * Other request codes, such as the viewer's 1, add nothing. Any pending items are then
	 * uploaded at once.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		getContentResolver();
		if (requestCode == REQUEST_CODE_PICK_IMAGE) {
			if (resultCode == ResultCode.SELECT_PHOTO_SUC) {
				// Assumes data and its extras are non-null whenever the result code equals
				// SELECT_PHOTO_SUC.
				List<PhotoItem> tempPhotoItems = (List<PhotoItem>) data.getExtras().get("gl_arr");
				if (tempPhotoItems != null) {
					photoItems.addAll(tempPhotoItems);
				}
			}
		} else if (requestCode == REQUEST_CODE_CAPTURE_CAMEIA && resultCode == RESULT_OK) {
			PhotoItem photoItem = new PhotoItem(0L, capturePath);
			photoItems.add(photoItem);
		}

		if (photoItems != null && photoItems.size() > 0) {
			uploadImgs();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sends every pending file in one multipart POST with photoId as a form field; a parsed reply
	 * posts ADD_SUC, and any exception posts OPER_FAIL.
	 */
	private void uploadImgs() {
		proDialog = ProgressDialog.show(this, "", "正在上传……");
		new Thread() {
			@Override
			public void run() {
				String url = "https://www.photo-host.example/img/loadMobileImg.action";
				Map<String, String> params = new HashMap<String, String>();
				params.put("photoId", photoId + "");
				List<File> files = new ArrayList<File>();
				for (int i = 0; i < photoItems.size(); i++) {
					PhotoItem photoItem = photoItems.get(i);
					File file = new File(photoItem.getPath());
					files.add(file);
				}
				// The queue is cleared before the request is sent, so a failed upload leaves
				// nothing pending and the files must be chosen again.
				photoItems.clear();
				try {
					String dataListStr = HttpUtil.postFileRequest(url, params, files, user.getSessionId());
					System.out.println("---------dataListStr:" + dataListStr);
					JSONTokener jsonParser = new JSONTokener(dataListStr);
					jsonObj = (JSONObject) jsonParser.nextValue();
					Message message = new Message();
					message.what = ADD_SUC;
					handler.sendMessage(message);
				} catch (Exception e1) {
					e1.printStackTrace();
					handler.sendEmptyMessage(OPER_FAIL);
				}
			}
		}.start();
	}

	boolean isLoading = false;
	/**
	 * Cell image height from display width: a display 1080 pixels wide gives (1080 - 10) / 2 =
	 * 535.
	 */
	private int imageHeight = ((WindowConstant.displayWidth - 10) / 2);

	/**
	 * Built with the no-argument constructor while the activity object is created, so it is bound
	 * to the main thread's looper and all its view changes run there.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Appends a page only when "size" is above 0, then shows the empty text or moves the
			// offset; a first page of 10 rows sets lastItemPosition to 10.
			if (msg.what == LOADING_SUC) {
				progressBar.setVisibility(View.GONE);
				isLoading = false;
				if (jsonObj != null) {
					try {
						int size = jsonObj.getInt("size");
						if (size > 0) {
							JSONArray images = jsonObj.getJSONArray("images");
							for (int i = 0; i < images.length(); i++) {
								JSONObject obj = images.getJSONObject(i);
								photoList.add(obj);
							}
							mAdapter.notifyDataSetChanged();
							isLoading = false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (photoList.size() == 0) {
					noData.setVisibility(View.VISIBLE);
				} else {
					// Next request starts after the last row held locally.
					lastItemPosition = photoList.size();
					noData.setVisibility(View.GONE);
				}
				// Cleared so a later message cannot reuse this response.
				jsonObj = null;
			} else if (msg.what == DEL_SUC) {
				proDialog.dismiss();
				popupWindow.dismiss();
				photoList.remove(selectPositon);
				lastItemPosition = photoList.size();
				mAdapter.notifyDataSetChanged();
			} else if (msg.what == ADD_SUC) {
				proDialog.dismiss();
				photo_oper.setVisibility(View.GONE);
				if (jsonObj != null) {
					try {
						int state = jsonObj.getInt("state");
						if (state > 0) {
							JSONArray images = jsonObj.getJSONArray("images");
							for (int i = 0; i < images.length(); i++) {
								JSONObject obj = images.getJSONObject(i);
								photoList.add(obj);
							}
							mAdapter.notifyDataSetChanged();
							noData.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				jsonObj = null;
			} else if (msg.what == UP_SUC) {
				mAdapter.notifyDataSetChanged();
				proDialog.dismiss();
				popupWindow.dismiss();
			} else if (msg.what == LOADING_FAIL) {
				if (photoList.size() == 0) {
					noData.setText("加载数据出错");
					noData.setVisibility(View.VISIBLE);
				} else {
					Toast.makeText(UserPhoto.this, "加载数据出错！", Toast.LENGTH_SHORT).show();
				}

				progressBar.setVisibility(View.GONE);
				isLoading = false;
			} else if (msg.what == OPER_FAIL) {
				proDialog.dismiss();
				Toast.makeText(UserPhoto.this, "操作失败！", Toast.LENGTH_SHORT).show();
			}
			// Drops any queued messages with the same code, so duplicates of this result are not
			// handled again.
			handler.removeMessages(msg.what);
		}
	};

	private Thread loadThread;

	@Override
	public void onScrollStateChanged(AbsListView private_photo_gv, int scrollState) {
		Log.i(LOG_TAG, "---------------onScrollStateChanged");
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			if (private_photo_gv.getLastVisiblePosition() == private_photo_gv.getCount() - 1) {
				synchronized (private_photo_gv) {
					if (!isLoading && (loadThread == null || !loadThread.isAlive())) {
						progressBar.setVisibility(View.VISIBLE);
						loadThread = new Thread() {
							@Override
							public void run() {
								loadPhotos();
							}
						};
						loadThread.start();
					}
				}
			}
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_FLING");
			break;
		default:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		}
	}

	@Override
	public void onScroll(AbsListView private_photo_gv, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Handles every view that registers this activity as its listener, whether in the main layout
	 * or in a popup.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_bt:
			popupWindow.dismiss();
			break;
		case R.id.photo_album:
			// When five items are already pending, a toast is shown instead of opening the picker.
			if (photoItems.size() == 5) {
				Toast.makeText(this, "上传的图片不能超过5张。", Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(UserPhoto.this, PhotoActivity.class);
				startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
			}
			break;
		case R.id.camera:
			if (photoItems.size() == 5) {
				Toast.makeText(this, "上传的图片不能超过5张。", Toast.LENGTH_LONG).show();
			} else {
				getImageFromCamera();
			}
			break;
		case R.id.do_del:
			doDelPhoto();
			break;
		case R.id.album_oper_wrap:
			popupWindow.dismiss();
			break;
		case R.id.do_up:
			popuUpPhoto();
			break;
		case R.id.add_photo:
			// Toggles the bar that holds the album and camera buttons.
			if (photo_oper.getVisibility() == View.VISIBLE) {
				photo_oper.setVisibility(View.GONE);
			} else {
				photo_oper.setVisibility(View.VISIBLE);
			}
			break;
		}
	}
}
