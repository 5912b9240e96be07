/*
 * Composes a new task record or edits an existing one: text, up to five images, an optional past
 * date-time, an optional location, and a flag to also post it. onCreate reads the intent extras,
 * and when "recordObjStr" holds JSON it pre-fills the form and shows the record's server images in
 * a second grid. The album picker, the camera and the preview/delete screen all report back
 * through onActivityResult. That method updates photoItems (local files) and loadedPhotos (server
 * image URLs) and refreshes their grids. Submitting either calls addRecord or upRecord at once, or
 * first runs a location poll through handler, whose LOCATING_SUC message then starts the same
 * upload. The upload threads finish the activity with the server reply as its result, or post
 * UPLOAD_FAIL.
 */
package com.torvilio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.torvilio.adapter.PhotoAdappter;
import com.torvilio.adapter.RecordImageAdappter;
import com.torvilio.application.MainApplication;
import com.torvilio.common.ResultCode;
import com.torvilio.common.WindowConstant;
import com.torvilio.entities.PhotoItem;
import com.torvilio.util.DialogUtil;
import com.torvilio.util.FileUtil;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.TaskRecordUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMultiRecord extends AlertFragmentActivity implements
		View.OnClickListener {
	static final String LOG_TAG = "AddMultiComment";
	static final int REQUEST_CODE_PICK_IMAGE = 1; // 请求码，相册
	static final int REQUEST_CODE_CAPTURE_CAMEIA = 2; // 请求码，相机
	/**
	 * Request code for the preview screen; both grids use it, and the returned "imgType" tells
	 * onActivityResult which list to trim.
	 */
	static final int SHOW_PIC = 3;
	/**
	 * Codes 4 to 7 are handler message codes, not request codes, so they only have to differ from
	 * each other.
	 */
	static final int LOCATING = 4;
	static final int LOCATING_SUC = 5;
	static final int LOCATING_FAIL = 6;
	static final int UPLOAD_FAIL = 7;
	/**
	 * A fresh Timer replaces this one at each location attempt, because a cancelled Timer cannot
	 * schedule again; onDestroy cancels whichever one is current.
	 */
	Timer timer = new Timer();
	/**
	 * Counts the one-second polls of the current location attempt; a count above five with no fix
	 * ends the attempt as failed.
	 */
	private int timerCount = 0;
	EditText contentInputET;
	Button add;
	TextView photoAlbumTv, cameraTv;
	HorizontalScrollView showUploadImg, show_loaded_img; // 显示已选图片的区域
	LinearLayout muliti_oper;
	GridView showImgGv, show_loaded_img_gv;
	CheckBox locateCB, addToPostCB;
	JSONObject recordObj;
	/**
	 * taskId is sent with new records; a visibleRight of 0, which is also the default when the
	 * extra is absent, locks the add-to-post box unchecked.
	 */
	private int taskId, visibleRight;
	EditText historyDateET;
	RadioGroup recordTypeRG;
	/**
	 * 0 means the record is for now, 1 means a past time taken from historyDateET; only 1 sends
	 * that field's text.
	 */
	int recordType = 0;
	
	private LocationClient locationClient;
	private BDLocation bdLocation;
	/**
	 * Kept in the saved instance state because the activity may be recreated while the camera app
	 * is in front, and onActivityResult needs this path when the camera returns.
	 */
	private String capturePath; // 照相后存储路径
	private ProgressDialog proDialog;
	/**
	 * Pending local images that are uploaded as files; photoAdappter holds this same list, so
	 * notifyDataSetChanged redraws what was added or removed.
	 */
	private ArrayList<PhotoItem> photoItems = new ArrayList<PhotoItem>();
	private PhotoAdappter photoAdappter;
	private RecordImageAdappter recordImageAdappter;
	/**
	 * Server image URLs of an edited record; stays null for a new record, and that null is how the
	 * image-limit checks tell the two modes apart.
	 */
	private ArrayList<String> loadedPhotos;
	/**
	 * Root of the temp/ directory where camera captures are written; onDestroy empties that
	 * directory.
	 */
	private String SAVED_IMAGE_DIR_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	@Override
	protected void onStart(){
		super.onStart();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("----------------------AddMultiPost onCreate");
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			capturePath = savedInstanceState.getString("capturePath");
		}
		String recordObjStr = getIntent().getStringExtra("recordObjStr");
		visibleRight = getIntent().getIntExtra("visibleRight", 0);
		taskId = getIntent().getIntExtra("taskId", 0);
		// A blank or malformed JSON string leaves recordObj null, so the screen behaves as a
		// new-record form.
		if (recordObjStr != null && !recordObjStr.trim().equals("")) {
			try {
				recordObj = new JSONObject(recordObjStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		setContentView(R.layout.add_multi_record);
		contentInputET = (EditText) findViewById(R.id.content_input);
		add = (Button) findViewById(R.id.add);
		photoAlbumTv = (TextView) findViewById(R.id.photo_album);
		cameraTv = (TextView) findViewById(R.id.camera);
		showUploadImg = (HorizontalScrollView) findViewById(R.id.show_upload_img);
		show_loaded_img = (HorizontalScrollView) findViewById(R.id.show_loaded_img);
		muliti_oper = (LinearLayout)findViewById(R.id.muliti_oper);
		
		showImgGv = (GridView) findViewById(R.id.show_img_gv);
		show_loaded_img_gv = (GridView) findViewById(R.id.show_loaded_img_gv);
		// Each cell is 70 dp wide with no spacing, and the grid is made exactly five cells wide;
		// at density 2.0 the grid is 700 px and each column 140 px, so inside the
		// HorizontalScrollView the images sit in one row.
		int spacingPx = (int) (0f * WindowConstant.displayDensity);
		int columnNum = 5;
		int allWidth = (int) (70f * columnNum * WindowConstant.displayDensity);
		int columnWidth = (int) (70f * WindowConstant.displayDensity);
		android.widget.LinearLayout.LayoutParams param = new android.widget.LinearLayout.LayoutParams(
				allWidth, LinearLayout.LayoutParams.FILL_PARENT);
		showImgGv.setLayoutParams(param); // 设置GirdView布局参数,横向布局的关键
		showImgGv.setColumnWidth(columnWidth); // 设置列表项宽
		showImgGv.setHorizontalSpacing(spacingPx); // 设置列表项水平间距
		showImgGv.setStretchMode(GridView.NO_STRETCH);
		showImgGv.setNumColumns(columnNum); // 设置列数量
		show_loaded_img_gv.setLayoutParams(param); // 设置GirdView布局参数,横向布局的关键
		show_loaded_img_gv.setColumnWidth(columnWidth); // 设置列表项宽
		show_loaded_img_gv.setHorizontalSpacing(spacingPx); // 设置列表项水平间距
		show_loaded_img_gv.setStretchMode(GridView.NO_STRETCH);
		show_loaded_img_gv.setNumColumns(columnNum); // 设置列数量
		
		locateCB = (CheckBox) findViewById(R.id.locate);
		historyDateET = (EditText) findViewById(R.id.history_date_time);
		recordTypeRG = (RadioGroup) findViewById(R.id.record_type);
		addToPostCB = (CheckBox) findViewById(R.id.add_to_post);
		
		historyDateET.setOnTouchListener(touchListener);

		photoAlbumTv.setOnClickListener(this);
		cameraTv.setOnClickListener(this);
		add.setOnClickListener(this);
		
		if(visibleRight == 0){
			addToPostCB.setChecked(false);
			addToPostCB.setClickable(false);
		}
		// Keeps recordType and the visibility of the date field in step with the chosen radio
		// button.
		recordTypeRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(group.getCheckedRadioButtonId() == R.id.record_in_time){
					historyDateET.setVisibility(View.GONE);
					recordType = 0;
				}else{
					historyDateET.setVisibility(View.VISIBLE);
					recordType = 1;
				}
			}
			
		});
		
		//显示本地图片
		photoAdappter = new PhotoAdappter(this,photoItems);
		showImgGv.setAdapter(photoAdappter);
		// The preview gets the whole list and the tapped index, and it returns the indices to
		// delete under SHOW_PIC.
		showImgGv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent getIntent = new Intent(AddMultiRecord.this,ShowUploadImageActivity.class);
				getIntent.putExtra("itemIndex", position);
				getIntent.putExtra("photoItems", photoItems);
				startActivityForResult(getIntent, SHOW_PIC);
			}
			
		});
		// In edit mode the button label changes to save, and the fields are filled from the
		// record's JSON; a missing key stops the filling at that point.
		if (recordObj != null) {
			add.setText("保存");
			try {
				contentInputET.setText(recordObj.getString("content"));
				// subType 9 selects the history option and shows its stored begin time, and 0
				// selects the in-time option; any other value leaves the group as laid out.
				int subType = recordObj.getInt("subType");
				if(subType == 9 ){
					recordTypeRG.check(R.id.record_hitory);
					historyDateET.setText(recordObj.getString("beginTimeOfCover"));
					historyDateET.setVisibility(View.VISIBLE);
				}else if(subType == 0){
					recordTypeRG.check(R.id.record_in_time);
					historyDateET.setVisibility(View.GONE);
				}
				addToPostCB.setChecked(false);
				locateCB.setChecked(false);
				String recordDataStr = recordObj.getString("recordData");
				// Each decoded id becomes an image URL ending in "/" plus the id; upRecord reads
				// the id back from the text after the last slash, so this URL form and that
				// parsing must change together.
				List<Integer> imgIds = TaskRecordUtil.decodeRecordData(recordDataStr);
				// maxImgSize holds the number of server images at load time and is only checked in
				// onCreate.
				maxImgSize = imgIds.size();
				if(imgIds.size()>0){
					loadedPhotos = new ArrayList<String>();
					show_loaded_img.setVisibility(View.VISIBLE);
					for(int i = 0; i < imgIds.size(); i++){
						String imgUrl = "http://www.records.example/img/get/" + imgIds.get(i);
						loadedPhotos.add(imgUrl);
					}
					recordImageAdappter = new RecordImageAdappter(AddMultiRecord.this,loadedPhotos);
					show_loaded_img_gv.setAdapter(recordImageAdappter);
					show_loaded_img_gv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							Intent getIntent = new Intent(AddMultiRecord.this,ShowUploadImageActivity.class);
							getIntent.putExtra("itemIndex", position);
							getIntent.putExtra("imgURls", loadedPhotos);
							startActivityForResult(getIntent, SHOW_PIC);
						}
						
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// With five server images no more can be added, so the album and camera controls are
		// hidden; deleting server images in the preview shows them again.
		if(maxImgSize>=5){
			muliti_oper.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("capturePath", capturePath);
		super.onSaveInstanceState(savedInstanceState);
	}

	List<String> loadPaths = new ArrayList<String>();
	int maxImgSize = 0;
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent returnedIntent) {
		getContentResolver();
		// These flags say which grid changed, so only that grid's visibility and adapter are
		// refreshed.
		boolean upLoadedImg = false;
		boolean upUploadImg = false;
		switch (requestCode) {
		case REQUEST_CODE_PICK_IMAGE:
			// Picked photos are added only if the total stays at or below five; for an edited
			// record, 2 new + 2 pending + 1 server = 5 is accepted, while 3 + 2 + 1 = 6 is
			// rejected as a whole with a toast. For a new record the server count is not part of
			// the sum.
			if (resultCode == ResultCode.SELECT_PHOTO_SUC) {
				List<PhotoItem> tempPhotoItems = (List<PhotoItem>) returnedIntent.getExtras().get("gl_arr");
				if (tempPhotoItems != null) {
					if(loadedPhotos != null){
						if(tempPhotoItems.size() + photoItems.size() + loadedPhotos.size() > 5){
							Toast.makeText(AddMultiRecord.this, "记录包含的图片不能超过5张。", Toast.LENGTH_LONG).show();
						}else{
							photoItems.addAll(tempPhotoItems);
							upUploadImg = true;
						}
					}else{
						if(tempPhotoItems.size() + photoItems.size() > 5){
							Toast.makeText(AddMultiRecord.this, "上传的图片不能超过5张。", Toast.LENGTH_LONG).show();
						}else{
							photoItems.addAll(tempPhotoItems);
							upUploadImg = true;
						}
					}
				}
			}
			break;
		case REQUEST_CODE_CAPTURE_CAMEIA:
			// 取消拍照时不添加图片
			if (resultCode == RESULT_OK) {
				PhotoItem photoItem = new PhotoItem(0, capturePath);
				photoItems.add(photoItem);
				upUploadImg = true;
			}
			break;
		case SHOW_PIC:
			if(resultCode == ResultCode.SHOW_UPLOAD_SUC){
				String imgType = returnedIntent.getExtras().getString("imgType");
				List<Integer> items = (List<Integer>) returnedIntent.getExtras().get("deleteItems");
				// Indices are first mapped to items and then removed together, because removing by
				// index in a loop would shift the later indices; deleting [0, 2] from [a, b, c]
				// collects a and c and leaves [b].
				if(imgType.equals("photoItems")){
					if (items != null) {
						List<PhotoItem> removePhotoItems = new ArrayList<PhotoItem>();
						for(Integer item:items){
							removePhotoItems.add(photoItems.get(item));
						}
						photoItems.removeAll(removePhotoItems);
						upUploadImg = true;
					}
				}else{
					if (items != null) {
						List<String> removePhotos = new ArrayList<String>();
						for(Integer item:items){
							removePhotos.add(loadedPhotos.get(item));
						}
						loadedPhotos.removeAll(removePhotos);
						upLoadedImg = true;
					}
				}
			}
			break;
		}
		System.out.println("------------photoItems.size:" + photoItems.size());
		// The scroll area is hidden when its list is empty, so no blank strip stays on screen.
		if(upUploadImg){
			if(photoItems.size()>0){
				showUploadImg.setVisibility(View.VISIBLE);
			}else{
				showUploadImg.setVisibility(View.GONE);
			}
			photoAdappter.notifyDataSetChanged();
		}
		// Re-shows the add controls, which onCreate may have hidden at five server images.
		if(upLoadedImg){
			muliti_oper.setVisibility(View.VISIBLE);
			if(loadedPhotos.size()>0){
				show_loaded_img.setVisibility(View.VISIBLE);
			}else{
				show_loaded_img.setVisibility(View.GONE);
			}
			// The adapter exists here, because upLoadedImg is only set after indices were read
			// from loadedPhotos, which is non-null only when onCreate built this adapter.
			recordImageAdappter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, returnedIntent);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// 相册
		case R.id.photo_album:
			// The album check counts only pending local images; the combined limit with server
			// images is applied when the picker returns.
			if(loadedPhotos != null){
				if(photoItems.size() == 5){
					Toast.makeText(AddMultiRecord.this, "记录包含的图片不能超过5张。", Toast.LENGTH_LONG).show();
				}else{
					Intent getImage = new Intent(AddMultiRecord.this, PhotoActivity.class);
					startActivityForResult(getImage,REQUEST_CODE_PICK_IMAGE);
				}
			}else{
				if(photoItems.size() == 5){
					Toast.makeText(AddMultiRecord.this, "上传的图片不能超过5张。", Toast.LENGTH_LONG).show();
				}else{
					Intent getImage = new Intent(AddMultiRecord.this, PhotoActivity.class);
					startActivityForResult(getImage,REQUEST_CODE_PICK_IMAGE);
				}
			}
			break;
		// 相机
		case R.id.camera:
			if(loadedPhotos != null){
				// The camera adds exactly one image, so it is refused once pending and server
				// images together reach five.
				if(photoItems.size()+loadedPhotos.size() == 5){
					Toast.makeText(AddMultiRecord.this, "记录包含的图片不能超过5张。", Toast.LENGTH_LONG).show();
				}else{
					getImageFromCamera();
				}
			}else{
				if(photoItems.size() == 5){
					Toast.makeText(AddMultiRecord.this, "上传的图片不能超过5张。", Toast.LENGTH_LONG).show();
				}else{
					getImageFromCamera();
				}
			}
			break;
		// 提交
		case R.id.add:
			String txt = contentInputET.getText().toString();
			// Whitespace-only content is refused with a dialog before any location request or
			// upload starts.
			if(!txt.trim().equals("")){
				// With location on, the upload waits until handler gets LOCATING_SUC; in both
				// paths recordObj decides between save and publish.
				if(locateCB.isChecked()){
					Message locatingMessage = new Message();
					locatingMessage.what = LOCATING;
					handler.sendMessage(locatingMessage);
				}else{
					if(recordObj != null){
						proDialog = ProgressDialog.show(this, "",
			                    "正在保存……");
						upRecord();
					}else{
						proDialog = ProgressDialog.show(this, "",
	                    "正在发布……");
						addRecord();
					}
				}
			}else{
				DialogUtil.showDialog(AddMultiRecord.this, "记录内容不能为空！",false);
			}
			break;
		}
	}

	/**
	 * 照相获取图片
	 */
	protected void getImageFromCamera() {
		String state = Environment.getExternalStorageState();
		// The capture is written under external storage, so the camera is only started when that
		// storage is mounted.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			Intent getImageByCamera = new Intent(
					"android.media.action.IMAGE_CAPTURE");
			String out_file_path = SAVED_IMAGE_DIR_PATH + "/temp/";
			File dir = new File(out_file_path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// The timestamped name keeps each capture from overwriting earlier ones still listed
			// in photoItems, all of which are uploaded from these files.
			capturePath = SAVED_IMAGE_DIR_PATH + "/temp/"
					+ System.currentTimeMillis() + ".jpg";
			getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri
					.fromFile(new File(capturePath)));
			getImageByCamera.putExtra("android.intent.extra.videoQuality", 1);
			startActivityForResult(getImageByCamera,
					REQUEST_CODE_CAPTURE_CAMEIA);
		} else {
			Toast.makeText(getApplicationContext(), "请确认已经插入SD卡",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 发布记录
	 */
	private void addRecord() {
		// Runs the multipart upload off the main thread; the form views and photoItems are read at
		// the moment the thread runs.
		new Thread() {
			public void run() {
				String content = contentInputET.getText().toString();
				String url = "https://www.records.example/mobileTask/addRecord.action";
				url = url.replaceAll(" ", "%20");
				Map<String, String> params = new HashMap<String, String>();
				
				// Location fields are sent only when the box is checked and a fix exists; when the
				// upload comes from LOCATING_SUC, the poll has already set bdLocation.
				if (locateCB.isChecked() && bdLocation != null) {
					params.put("longitude",
							Double.toString(bdLocation.getLongitude()));
					params.put("latitude",
							Double.toString(bdLocation.getLatitude()));
					params.put("addrStr", bdLocation.getAddrStr());
				}
				params.put("macAddress", WindowConstant.getMacAddress(AddMultiRecord.this));
				params.put("MANUFACTURER", WindowConstant.MANUFACTURER);
				params.put("taskId", taskId + "");
				params.put("recordContent", content);
				int upToPost = 0;
				if(addToPostCB.isChecked()){
					upToPost = 1;
				}
				params.put("upToPost", upToPost + "");
				// In-time records send an empty string, so the parameter is always present.
				String newHistoryRTimeStr = "";
				if(recordType == 1){
					newHistoryRTimeStr = historyDateET.getText().toString();
				}
				params.put("newHistoryRTimeStr", newHistoryRTimeStr);
				// Each pending item's path becomes one file part; server images are not sent as
				// files.
				List<File> files = new ArrayList<File>();
				for (int i = 0; i < photoItems.size(); i++) {
					PhotoItem photoItem = photoItems.get(i);
					File file = new File(photoItem.getPath());
					files.add(file);
				}
				// On success the server reply goes back to the caller under "newJsonObjStr" and
				// the activity finishes; any exception posts UPLOAD_FAIL so the main thread closes
				// the dialog.
				try {
					String dataListStr = HttpUtil.postFileRequest(url, params,
							files, user.getSessionId());
					Intent intent = getIntent();
					intent.putExtra("newJsonObjStr", dataListStr);
					setResult(ResultCode.ADD_MULTI_RECORD_SUC, intent);
					finish();
				} catch (Exception e1) {
					e1.printStackTrace();
					handler.sendEmptyMessage(UPLOAD_FAIL);
				}
			}
		}.start();
	}

	/**
	 * Saves edits to the record whose "dataId" is read from recordObj; a missing id leaves 0 in
	 * the request.
	 */
	private void upRecord() {
		new Thread() {
			public void run() {
				int recordId = 0;
				try {
					recordId = recordObj.getInt("dataId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Ids of the server images still listed go in the query string, one "imgIds" per
				// URL, each taken after the last slash; URLs ending in /12 and /40 give
				// "&imgIds=12&imgIds=40", and images deleted in the preview are left out.
				String imgStr = "";
				if(loadedPhotos != null){
					if(loadedPhotos.size()>0){
						for(int i=0; i<loadedPhotos.size(); i++){
							String imgUrl = loadedPhotos.get(i);
							System.out.println("-------imgUrl:" + imgUrl);
							imgStr += "&imgIds=" + imgUrl.substring(imgUrl.lastIndexOf("/") + 1, imgUrl.length());
						}
					}
				}
				System.out.println("---------imgStr:"+imgStr);
				String content = contentInputET.getText().toString();
				String url = "https://www.records.example/mobileTask/upRecord.action?recordId="+recordId+imgStr;
				// Only spaces are percent-encoded; other characters go into the URL as they are.
				url = url.replaceAll(" ", "%20");
				Map<String, String> params = new HashMap<String, String>();
				if (locateCB.isChecked() && bdLocation != null) {
					params.put("longitude",
							Double.toString(bdLocation.getLongitude()));
					params.put("latitude",
							Double.toString(bdLocation.getLatitude()));
					params.put("addrStr", bdLocation.getAddrStr());
				}
				params.put("macAddress", WindowConstant.getMacAddress(AddMultiRecord.this));
				params.put("MANUFACTURER", WindowConstant.MANUFACTURER);
				params.put("recordContent", content);
				int upToPost = 0;
				if(addToPostCB.isChecked()){
					upToPost = 1;
				}
				params.put("upToPost", upToPost + "");
				String newHistoryRTimeStr = "";
				if(recordType == 1){
					newHistoryRTimeStr = historyDateET.getText().toString();
				}
				params.put("newHistoryRTimeStr", newHistoryRTimeStr);
				List<File> files = new ArrayList<File>();
				for (int i = 0; i < photoItems.size(); i++) {
					PhotoItem photoItem = photoItems.get(i);
					File file = new File(photoItem.getPath());
					files.add(file);
				}
				try {
					String dataListStr = HttpUtil.postFileRequest(url, params,
							files, user.getSessionId());
					Intent intent = getIntent();
					intent.putExtra("newJsonObjStr", dataListStr);
					setResult(ResultCode.UP_RECORD_SUC, intent);
					finish();
				} catch (Exception e1) {
					e1.printStackTrace();
					handler.sendEmptyMessage(UPLOAD_FAIL);
				}
			}
		}.start();
	}

	/**
	 * Runs on the main thread, so the polling task and the upload threads post codes here instead
	 * of touching dialogs themselves.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == LOCATING) {
				System.out.println("------------------LOCATING");
				proDialog = ProgressDialog.show(AddMultiRecord.this, "",
	                    "正在定位……");
				locationClient.start();
				// 已取消的Timer不能再调度，每次定位使用新的Timer
				timer.cancel();
				timer = new Timer();
				timerCount = 0;
				// Polls the last known location every second, starting at once; the first non-null
				// fix succeeds, and with no fix the sixth poll (count 6 > 5), about five seconds
				// in, reports failure.
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						timerCount++;
						bdLocation = locationClient.getLastKnownLocation();
						if (bdLocation != null) {
							locationClient.stop();
							Message locatingSuc = new Message();
							locatingSuc.what = LOCATING_SUC;
							handler.sendMessage(locatingSuc);
							timer.cancel();
						} else if (timerCount > 5) {
							locationClient.stop();
							Message locatingFail = new Message();
							locatingFail.what = LOCATING_FAIL;
							handler.sendMessage(locatingFail);
							timer.cancel();
						}
					}

				}, 0, 1000);
			} else if(msg.what == LOCATING_SUC){
				// The location dialog is swapped for a save or publish dialog, and the same upload
				// runs as when location is off.
				proDialog.dismiss();
				if(recordObj != null){
					proDialog = ProgressDialog.show(AddMultiRecord.this, "",
		                    "正在保存……");
					upRecord();
				}else{
					proDialog = ProgressDialog.show(AddMultiRecord.this, "",
		                    "正在发布……");
					addRecord();
				}
			} else if (msg.what == LOCATING_FAIL) {
				if (proDialog != null) {
					proDialog.dismiss();
				}
				Toast.makeText(AddMultiRecord.this, "定位失败", Toast.LENGTH_SHORT)
						.show();
			} else if (msg.what == UPLOAD_FAIL) {
				// Closes the dialog shown before the upload thread started, so the user can edit
				// and submit again.
				proDialog.dismiss();
				Toast.makeText(AddMultiRecord.this, "保存失败！", Toast.LENGTH_SHORT)
						.show();
			}
			// Drops any still-queued messages with the same code.
			handler.removeMessages(msg.what);
		};
	};

	/**
	 * Opens the date-time picker on touch-down; returning false lets the field go on handling the
	 * touch itself.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (view.getId()) {
			case R.id.history_date_time:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showDateTimeSelector(event, historyDateET);
				}
				break;
			}
			return false;
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any running location poll, and the temp capture directory is emptied.
		timer.cancel();
		FileUtil.delAllFile(SAVED_IMAGE_DIR_PATH + "/temp/");
		if (proDialog != null){
			proDialog.dismiss();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The location client is taken from the application and started again in onResume, which
		// runs before any click can reach handler.
		locationClient.stop();
		MobclickAgent.onPageEnd(LOG_TAG);  
	    MobclickAgent.onPause(this); 
	}

	@Override
	protected void onResume() {
		super.onResume();
		locationClient = ((MainApplication) getApplication()).getmLocationClient();
		locationClient.start();
		MobclickAgent.onPageStart( LOG_TAG );
	    MobclickAgent.onResume(this);
	}
	
	private void showDateTimeSelector(MotionEvent event, EditText et) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.date_time_selector, null);
		final DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.date_picker);
		final TimePicker timePicker = (TimePicker) view
				.findViewById(R.id.time_picker);

		builder.setView(view);
		builder.setTitle("选取历史时间");
		// The touch is forwarded while the input type is TYPE_NULL, then the original type is
		// restored and the cursor is moved to the end.
		int inType = et.getInputType();
		et.setInputType(InputType.TYPE_NULL);
		et.onTouchEvent(event);
		et.setInputType(inType);
		et.setSelection(et.getText().length());
		String etText = et.getText().toString();
		// The pickers start from the field's current text through DialogUtil.
		DialogUtil.initDateTimePickers(datePicker, timePicker, etText);
		
		builder.setPositiveButton("确  定", new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Builds "year-MM-dd HH:mm:00" with every part padded to two digits; DatePicker
				// months start at 0, so month 0 becomes "01", and hour 9 with minute 5 becomes
				// "09:05:00".
				StringBuffer sb = new StringBuffer();
				sb.append(String.format("%d-%02d-%02d", datePicker.getYear(),
						datePicker.getMonth() + 1, datePicker.getDayOfMonth()));
				sb.append(" ");
				int hour = timePicker.getCurrentHour();
				if(hour <10){
					sb.append("0" + hour);
				}else{
					sb.append(hour);
				}
				int minute = timePicker.getCurrentMinute();
				if(minute<10){
					sb.append(":").append("0" + minute);
				}else{
					sb.append(":").append(minute);
				}
				sb.append(":00");
				et.setText(sb);
				et.requestFocus();
				dialog.cancel();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}
}
