/*
 * Shows a Baidu map centred on the device's position, puts a marker for each "vision" JSON object
 * the server returns for the visible area, and opens a detail panel with that vision's latest
 * records when a marker or list row is picked. The first location fix from MyLocationListener
 * calls initBaiduMap. Once the map has loaded, it requests the on-screen rectangle through
 * findRangeVisions. That request runs on a background thread and posts its JSON to handler, which
 * either rebuilds every marker (LOCATION_DATA) or appends new ones (FIND_VISION_SUC). Panning the
 * map asks only for newly exposed strips. The ordering rule that matters most is that marker
 * titles hold indexes into visonMAPObjs, and markers is kept in that same order. Selection, the
 * list adapter and the record panel all depend on this.
 */
package com.torvilio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.baidu.mapapi.utils.DistanceUtil;
import com.torvilio.adapter.ImageAdapter;
import com.torvilio.common.ResultCode;
import com.torvilio.common.WindowConstant;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.PreferenceUtil;
import com.torvilio.util.TaskRecordUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Also serves as the click listener for every view registered in initUI. onClick dispatches on the
 * view id.
 */
public class VisonMapActivity extends BaseFragmentActivity implements View.OnClickListener{

	static final String LOG_TAG = "VisonMapActivity";
	
	/**
	 * Latest fix from the location client, replaced on every callback, which arrives about every
	 * 10 seconds because of the scan span set in initLocation.
	 */
	private BDLocation bdLocation;
	
	/**
	 * Point that distances and the "can catch" test are measured from. It is set only on the first
	 * fix and in reLocation, so it can lag behind bdLocation.
	 */
	private BDLocation centerBdLocation;
	
	private LocationClient locationClient;

	private MyLocationListener locationListener;
	
	private BaiduMap mBaiduMap;

	MapView map_wrap;
	
	ImageView add_vision_map;
	
	ImageView switch_to_vr;
	
	ImageView show_list_visions;
	
	TextView record_time;

	ImageView location;

	GridView vision_img_gv;

	TextView vision_des;
	
	TextView to_our_time;
	
	TextView vision_title;
	
	TextView vision_time;
	
	TextView vision_user_name;
	
	RelativeLayout map_oper;
	
	RelativeLayout vision_show;
	
	RelativeLayout vision_content_wrap;
	
	/**
	 * Scratch slot shared by onActivityResult and handler. handleMessage overwrites it with
	 * msg.obj for every message, and most cases set it back to null when done.
	 */
	JSONObject jsonObj = null;
	
	TextView no_vision_data;
	
	TextView no_vision_list;
	
	/**
	 * Visions currently on the map. Index i matches the marker whose title is "i" and row i of
	 * vision_list, so order changes must be mirrored in markers.
	 */
	List<JSONObject> visonMAPObjs = new ArrayList<JSONObject>();
	
	/**
	 * Records of the vision shown in the panel, stored in reverse of the server's array order.
	 * Position i also indexes image i in vision_img_gv.
	 */
	List<JSONObject> tempRecordDatas = new ArrayList<JSONObject>();

	ListView vision_list;
	
	VisionAdapter mAdapter;
	
	/**
	 * Message codes for handler. Codes 1, 2 and 5 come from network threads; codes 3 and 4 come
	 * from onActivityResult.
	 */
	final static int FIND_VISION_SUC = 1;
	
	final static int FIND_RECORD_SUC = 2;
	
	final static int ADD_VISION_SUC = 3;
	
	final static int ADD_VISION_RECORD_SUC = 4;
	
	final static int LOCATION_DATA = 5;
	
	private DisplayImageOptions options;
	
	/**
	 * Previously highlighted marker and its catchable flag, kept so visionSelected can repaint it
	 * orange or blue before highlighting a new one.
	 */
	private Marker preSeletMarker;
	
	private boolean preVisionCanCatch;
	
	/**
	 * Markers in creation order. Title of the marker at position i is "i", which lets list row i
	 * map to markers.get(i).
	 */
	private List<Marker> markers = new ArrayList<Marker>();
	
	/**
	 * Height given to each record thumbnail, one third of the display width; for example, 1080 px
	 * wide gives 360 px.
	 */
	private int gvImageHeight = WindowConstant.displayWidth / 3;
	
	private static int MAX_RADIUS_OF_VISION_FINDING = 100;
	
	DecimalFormat df = new DecimalFormat("#.#");
	
	/**
	 * Index into visonMAPObjs of the vision whose details are in the panel. It is taken from a
	 * marker title or set to the last index after an add.
	 */
	private int indexOfShowedVision = 0;
	
	/**
	 * trackItemId of the selected vision. findRecords reads it when its thread runs, and the
	 * vision_title click passes it on.
	 */
	private int trackId = 0;
	
	private String trackContent;
	
	private int taskId = 0;
	
	private int taskUserId = 0;
	
	private int recordUserId = 0;
	
	private String recordUserName = "";
	
	/**
	 * True while a range request is in flight. Pans that finish meanwhile request nothing and roll
	 * the loaded bounds back.
	 */
	private boolean isLoadingMapVision = false;
	
	/**
	 * The next four fields hold the rectangle already requested from the server. onMapLoaded sets
	 * it, and each pan that sends a request widens it.
	 */
	private double minLat = 0;

	private double maxLat = 0;

	private double minLng = 0;

	private double maxLng = 0;

	boolean isInputFocus = false;

	private int getLocationCount = 0;
	
	private boolean isEnterringApp;
	
	final Timer timer = new Timer();

	/**
	 * Chooses how the next range response is handled: true sends it as LOCATION_DATA, which
	 * rebuilds all markers, and false as FIND_VISION_SUC, which appends them. It starts true so
	 * the first response, from onMapLoaded, goes through the rebuild path.
	 */
	private boolean isLocation = true;

	/**
	 * Distance from centerBdLocation within which a vision counts as catchable, in metres as
	 * returned by DistanceUtil.getDistance.
	 */
	private int canCatchRadius = 30;
	
	/**
	 * Lets only the first location callback build the map. Later callbacks just refresh
	 * bdLocation.
	 */
	private boolean isFirstLocation = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Location updates start before the layout exists. The listener guards on map_wrap, and
		// initBaiduMap runs only from the first callback.
		locationClient = new LocationClient(getApplicationContext());
		locationListener = new MyLocationListener();
		locationClient.registerLocationListener(locationListener);
		initLocation();
		locationClient.start();
		
		// Display options for list thumbnails: memory cache only, RGB_565 bitmaps to halve memory
		// per pixel, and a 300 ms fade-in.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.resetViewBeforeLoading(false)
				.cacheOnDisk(false)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		
		// requestWindowFeature has to run before setContentView, or Android throws when the
		// feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags( 
		WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		WindowManager.LayoutParams.FLAG_FULLSCREEN); 

		// When true, the go_ahead click opens MainActivity before finishing; otherwise it only
		// finishes.
		isEnterringApp = getIntent().getBooleanExtra("enterApp", false);
		
		setContentView(R.layout.activity_vision_map);
		initUI();
		
		// The adapter reads visonMAPObjs directly instead of a copy, so every change to that list
		// needs notifyDataSetChanged.
		mAdapter = new VisionAdapter(this);
		vision_list.setAdapter(mAdapter);
		vision_list.setOnItemClickListener(onItemClickListener);
		mAdapter.notifyDataSetChanged();
	} 

	/**
	 * Options must be set before start() in onCreate. bd09ll coordinates match the coordinate
	 * system the Baidu map expects, so fixes can go onto it without conversion.
	 */
	public void initLocation(){
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setProdName("visionapp");
		//设置定位模式，高精度
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		//返回的定位结果是百度经纬度
		option.setCoorType("bd09ll");
		//设置发起定位请求的间隔时间为10000ms
		option.setScanSpan(10000);
		//返回的定位结果包含地址信息
		option.setIsNeedAddress(true);
		//返回的定位结果包含手机机头的方向
		option.setNeedDeviceDirect(true);
		locationClient.setLocOption(option);
	}
	
	/**
	 * Binds the views of activity_vision_map and routes their clicks to onClick. The grid selector
	 * gives image taps a pressed state.
	 */
	private void initUI() {
		map_wrap = (MapView)findViewById(R.id.map_wrap);
		map_oper = (RelativeLayout)findViewById(R.id.map_oper);
		vision_show = (RelativeLayout)findViewById(R.id.vision_show);
		vision_content_wrap = (RelativeLayout)findViewById(R.id.vision_content_wrap);
		vision_title = (TextView)findViewById(R.id.vision_title);
		to_our_time = (TextView)findViewById(R.id.to_our_time);
		vision_time = (TextView)findViewById(R.id.vision_time);
		record_time = (TextView)findViewById(R.id.record_time);
		vision_des = (TextView)findViewById(R.id.vision_des);
		vision_user_name = (TextView)findViewById(R.id.vision_user_name);
		no_vision_data = (TextView)findViewById(R.id.no_vision_data);
		no_vision_list = (TextView)findViewById(R.id.no_vision_list);
		vision_img_gv = (GridView)findViewById(R.id.vision_img_gv);
		add_vision_map = (ImageView)findViewById(R.id.add_vision_map);
		switch_to_vr = (ImageView)findViewById(R.id.switch_to_vr);
		location = (ImageView)findViewById(R.id.location);
		show_list_visions = (ImageView)findViewById(R.id.show_list_visions);
		vision_list = (ListView)findViewById(R.id.vision_list);

		vision_title.setOnClickListener(this);
		to_our_time.setOnClickListener(this);
		add_vision_map.setOnClickListener(this);
		switch_to_vr.setOnClickListener(this);
		show_list_visions.setOnClickListener(this);
		location.setOnClickListener(this);
		vision_user_name.setOnClickListener(this);
		vision_show.setOnClickListener(this);
		
		vision_img_gv.setSelector(R.drawable.grid_view_selector);
	}
	
	/**
	 * Runs once, from the first location callback, when centerBdLocation and bdLocation are the
	 * same object. It draws the my-location dot with a fixed direction of 100, zooms to level 20,
	 * and animates the map to the fix.
	 */
	private void initBaiduMap(){
		Log.d(LOG_TAG, "initBaiduMap");
		mBaiduMap = map_wrap.getMap();
		
		Log.d(LOG_TAG, "initBaiduMap,mBaiduMap.getMapStatus().zoom:" + mBaiduMap.getMapStatus().zoom);

		Log.d(LOG_TAG, "initBaiduMap,bdLocation:" + centerBdLocation);
		Log.d(LOG_TAG, "initBaiduMap,bdLocation.getLatitude():" + centerBdLocation.getLatitude());
		Log.d(LOG_TAG, "initBaiduMap,bdLocation.getLongitude():" + centerBdLocation.getLongitude());
		Log.d(LOG_TAG, "initBaiduMap,bdLocation.getRadius():" + centerBdLocation.getRadius());
		
		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);

		// 构造定位数据
		MyLocationData locData = new MyLocationData.Builder()
				.accuracy(centerBdLocation.getRadius())
				// 方向信息，顺时针0-360
				.direction(100).latitude(centerBdLocation.getLatitude())
				.longitude(centerBdLocation.getLongitude()).build();
		// 设置定位数据
		mBaiduMap.setMyLocationData(locData);
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(20.0f);
		mBaiduMap.setMapStatus(msu);
		mBaiduMap.setOnMapStatusChangeListener(onMapStatusChangeListener);
		LatLng ll = new LatLng(bdLocation.getLatitude(),
				bdLocation.getLongitude());
		MapStatusUpdate u = MapStatusUpdateFactory
				.newLatLng(ll);
		mBaiduMap.animateMapStatus(u);
		// After the map loads, the screen corners give the visible rectangle: top-left (0,0)
		// yields max latitude and min longitude, and bottom-right (displayWidth, displayHeight)
		// yields min latitude and max longitude.
		mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {

			public void onMapLoaded() {
				Point pt = new Point();
				pt.x = 0;
				pt.y = 0;
				LatLng lt = map_wrap.getMap().getProjection()
						.fromScreenLocation(pt);
				Log.d(LOG_TAG, "左上角经纬度 x:" + lt.latitude + " y:" + lt.longitude);

				Point pty = new Point();
				pty.x = WindowConstant.displayWidth;
				pty.y = WindowConstant.displayHeight;

				LatLng rb = map_wrap.getMap().getProjection()
						.fromScreenLocation(pty);
				Log.d(LOG_TAG, "右下角经纬度 x:" + rb.latitude + " y:" + rb.longitude);

				maxLat = lt.latitude;

				minLng = lt.longitude;

				minLat = rb.latitude;

				maxLng = rb.longitude;
				
				StringBuilder latLanSb = new StringBuilder();
				// Appending the digit 0 to each key gives names like "&minLat0=...", so the query
				// becomes "moduleCount=1&minLat0=..&maxLat0=..&minLng0=..&maxLng0=..", the same
				// indexed format the pan handler uses.
				latLanSb.append("&minLat" + 0).append("=" + minLat)
						.append("&maxLat" + 0).append("=" + maxLat)
						.append("&minLng" + 0).append("=" + minLng)
						.append("&maxLng" + 0).append("=" + maxLng);
				findRangeVisions("moduleCount=1" + latLanSb.toString());
			}
		});
		// Returning true consumes the click, so the map does no default handling after
		// visionSelected.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			
			public boolean onMarkerClick(Marker marker) {
				visionSelected(marker);
				return true;
			}
		});
	}
	
	/**
	 * Starts Baidu navigation from the latest fix to the selected vision. If indexOfShowedVision
	 * is outside the list, start and end are the same point.
	 */
	public void startNavi(View view) {
		LatLng pt1 = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
		LatLng pt2 = pt1;
		if (indexOfShowedVision < visonMAPObjs.size()) {
			JSONObject targetVision = visonMAPObjs.get(indexOfShowedVision);
			pt2 = new LatLng(targetVision.optDouble("latitude"), targetVision.optDouble("longitude"));
		}
		// 构建 导航参数
		NaviParaOption para = new NaviParaOption()
				.startPoint(pt1).endPoint(pt2);
		// Thrown when the Baidu Maps app is missing or too old. Both dialog buttons only dismiss
		// the dialog.
		try {
			BaiduMapNavigation.openBaiduMapNavi(para, this);
		} catch (BaiduMapAppNotSupportNaviException e) {
			e.printStackTrace();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("您尚未安装百度地图app或app版本过低，点击确认安装？");
			builder.setTitle("提示");
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}});
			builder.setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	} 
	
	/**
	 * Dispatch is on resultCode alone; requestCode is only logged. Each branch parses a JSON
	 * string extra and hands the work to handler on the main thread.
	 */
	@Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  
		Log.i(LOG_TAG, "------------------------onActivityResult-------------requestCode:"+requestCode);
		Log.i(LOG_TAG, "--------ADD_VISION_SUC resultCode:"+resultCode);
        if(resultCode == ResultCode.ADD_VISION_SUC){
			String newJsonObjStr = data.getStringExtra("newJsonObjStr");
	        if(newJsonObjStr != null){
	                JSONTokener jsonParser = new JSONTokener(newJsonObjStr);
	                try {
	        			jsonObj = (JSONObject) jsonParser.nextValue();
	        			Log.d(LOG_TAG, "--------ADD_VISION_SUC jsonObj:"+jsonObj);
	        			if(jsonObj != null){
	        				Message message1 = new Message();
	        				message1.what = ADD_VISION_SUC;
	        				message1.obj = jsonObj;
	        				// The new object travels in msg.obj, because handleMessage replaces
	        				// jsonObj with msg.obj before reading it.
	        				handler.sendMessage(message1);
	        			}else{
	        				Toast.makeText(this, "无法增加新视角！", Toast.LENGTH_SHORT).show();
	        			}
	        		} catch (JSONException e) {
	        			e.printStackTrace();
	        		}
	        }
        }else if(resultCode == ResultCode.ADD_VISION_RECORD_SUC){
			String newRecJsonObjStr = data.getStringExtra("newRecJsonObjStr");
	        if(newRecJsonObjStr != null){
	                JSONTokener jsonParser = new JSONTokener(newRecJsonObjStr);
	                try {
	        			JSONObject rjsonObj = (JSONObject) jsonParser.nextValue();
	        			Log.d(LOG_TAG, "--------ADD_VISION_RECORD_SUC rjsonObj:"+rjsonObj);
	        			if(rjsonObj != null){
	        				Message message1 = new Message();
	        				message1.what = ADD_VISION_RECORD_SUC;
	        				// No object is attached. handleMessage will set jsonObj to null, which
	        				// this case does not read.
	        				handler.sendMessage(message1);
	        			}else{
	        				Toast.makeText(this, "无法新增视角记录！", Toast.LENGTH_SHORT).show();
	        			}
	        		} catch (JSONException e) {
	        			e.printStackTrace();
	        		}
	        }
        }else if(resultCode == ResultCode.VISION_REALITY_RETURN){
        	
        }
    	super.onActivityResult(requestCode, resultCode, data);
    }  
	
	@Override
	public void onStart() {
		Log.i(LOG_TAG, "------------------------onStart-------------");
		super.onStart();
	}

	@Override
	public void onResume() {
		Log.i(LOG_TAG, "------------------------onResume-------------");
		// Restarts the updates stopped in onPause. gvImageHeight is recomputed in case
		// WindowConstant.displayWidth changed while paused.
		locationClient.start();
		super.onResume();
		gvImageHeight = WindowConstant.displayWidth / 3;
		if (map_wrap != null) {
			map_wrap.onResume();
		}
	}

	@Override
	public void onPause() {
		Log.i(LOG_TAG, "------------------------onPause-------------");
		// Stops location callbacks while the activity is not in the foreground.
		locationClient.stop();
		super.onPause();
		if (map_wrap != null) {
			map_wrap.onPause();
		}
	}

	@Override
	public void onStop() {
		Log.i(LOG_TAG, "------------------------onStop-------------");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "------------------------onDestroy-------------");
		// Cancels the timer's thread and then tears down the map view.
		timer.cancel();
		
		super.onDestroy();
		if (map_wrap != null) {
			map_wrap.destroyDrawingCache();
			map_wrap.onDestroy();
		}
	}

	public void onClick(View v) {
		System.out.println("---------click v:" + v.getId());
		switch (v.getId()) {
			// Finishes in every case. MainActivity is started first only when the activity was
			// launched with enterApp true.
			case R.id.go_ahead:
				if(isEnterringApp){
					Intent intent = new Intent(this, MainActivity.class);
					startActivity(intent);
				}
				this.finish();
				break;
			case R.id.vision_show:
				vision_show.setVisibility(View.GONE);
				break;
			case R.id.vision_title:
				// Opens the track screen with trackType 6 and the trackId, taskId and trackContent
				// left by the last selection and FIND_RECORD_SUC.
				Intent intent = new Intent(this, GeneralTrackProcess.class);
				intent.putExtra("trackId", trackId);
				intent.putExtra("taskId", taskId);
				intent.putExtra("trackType", 6);
				intent.putExtra("trackUserId", user.getUserId());
				intent.putExtra("trackContent", trackContent);
				startActivity(intent);
				break;
			case R.id.to_our_time:
				System.out.println("---------click to_our_time");
				// Passes the selected vision as JSON with showMode 3. This button is visible only
				// when visionSelected found the vision within canCatchRadius.
				Intent toOurTimeintent = new Intent(this, VisionActivity.class);
				toOurTimeintent.putExtra("fromWhere", 1);
				toOurTimeintent.putExtra("showMode", 3);
				toOurTimeintent.putExtra("visionJson", visonMAPObjs.get(indexOfShowedVision).toString());
				startActivityForResult(toOurTimeintent, 1);
				break;
			case R.id.vision_user_name:
				Intent intentPerson;
				// A record written by the logged-in user opens the user's own profile; anyone
				// else's opens the other-user screen.
				if(recordUserId == user.getUserId()){
					intentPerson = new Intent(this, UserActivity.class);
				}else{
					intentPerson = new Intent(this, OtherUserActivity.class);
				}
				intentPerson.putExtra("userId", recordUserId);
				intentPerson.putExtra("userName", recordUserName);
				startActivity(intentPerson);
				break;
			case R.id.add_vision_map:
				// Opens the add screen with showMode 2. A successful add comes back to
				// onActivityResult with ResultCode.ADD_VISION_SUC.
				Intent addIntent = new Intent(this, VisionActivity.class);
				addIntent.putExtra("fromWhere", 1);
				addIntent.putExtra("showMode", 2);
				startActivityForResult(addIntent, 1);
				break;
			case R.id.switch_to_vr:
				Intent intentVR = new Intent(this, VisionActivity.class);
				intentVR.putExtra("fromWhere", 1);
				startActivity(intentVR);
				// Stores VISION_MODE = 1 in the per-user preference file "userInfo_<userId>". The
				// ADD_VISION_SUC case reads this value.
				PreferenceUtil.putInt(this, "userInfo_" + user.getUserId(), "VISION_MODE", 1);
				break;
			case R.id.location:
				// reLocation recentres on the newest fix and sets isLocation, so the next range
				// response rebuilds and re-sorts the markers.
				vision_show.setVisibility(View.GONE);
				reLocation();
				break;
			case R.id.show_list_visions:
				// Shows the list when there are visions, or the empty notice otherwise. Back hides
				// either one.
				if(visonMAPObjs != null && visonMAPObjs.size() > 0){
					vision_list.setVisibility(View.VISIBLE);
				}else{
					no_vision_list.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Back closes the topmost overlay first, in the order detail panel, list, then empty notice.
	 * With none open it starts MainActivity and finishes. The back key is always consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(vision_show.getVisibility() == View.VISIBLE){
				vision_show.setVisibility(View.GONE);
			}else if(vision_list.getVisibility() == View.VISIBLE){
				vision_list.setVisibility(View.GONE);
			}else if(no_vision_list.getVisibility() == View.VISIBLE){
				no_vision_list.setVisibility(View.GONE);
			}else{
				Intent intent = new Intent();
				intent.setClass(this, MainActivity.class);
				startActivity(intent);
				VisonMapActivity.this.finish();//我在进入另一个activity之后，就finish掉现在的页面
			}
			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * params must already hold "moduleCount=N" and the indexed bounds. The loading flag is set
	 * before the thread starts. On failure it is cleared here; on success the handler clears it.
	 */
	public void findRangeVisions(final String params) {
		isLoadingMapVision  = true;
		new Thread() {
			public void run() {
				String url = "https://www.vision-server.example/mobileVision/findVisions.action?" + params;
				Log.d(LOG_TAG, "-----url:"+url);
				try {
					String result = HttpUtil.getRequest(url, user.getSessionId());
					
					Log.i(LOG_TAG, "findVisions,result" + result);
					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject resultObj = (JSONObject) jsonParser.nextValue();
					// isLocation is read when the response arrives, not when the request was made,
					// so a reLocation in between sends this result through the rebuild path.
					if(isLocation){
						Message message = new Message();
						message.what = LOCATION_DATA;
						message.obj = resultObj;
						handler.sendMessage(message);
					}else{
						Message message = new Message();
						message.what = FIND_VISION_SUC;
						message.obj = resultObj;
						handler.sendMessage(message);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					isLoadingMapVision = false;
				}
			}
		}.start();
	}
	
	/**
	 * The query asks for at most three latest records of the current trackId, read when the thread
	 * runs. On any failure nothing is posted, so the panel stays unchanged.
	 */
	public void findRecords() {
		new Thread() {

			public void run() {
				System.out.println("---trackId2:"+trackId);
				String url = "https://www.vision-server.example/mobileTask/findLatestRecords.action?trackItemId="+trackId+"&maxsize=3";
				
				try {
					String result = HttpUtil.getRequest(url, user.getSessionId());
					System.out.println("---result:"+result);
					JSONTokener jsonParser = new JSONTokener(
							result);
					JSONObject recordObj = (JSONObject) jsonParser
									.nextValue();
					Message message = new Message();
					message.what = FIND_RECORD_SUC;
					message.obj = recordObj;
					handler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * 在主线程处理网络请求结果并更新UI
	 */
	Handler handler = new Handler() {
		
		// Runs on the main thread, where the handler was created with the activity. It is the only
		// place besides onClick that touches views after a network call.
		public void handleMessage(Message msg) {
			System.out.println("---------------msg:"+msg.what);
			jsonObj = (JSONObject) msg.obj;
			switch (msg.what) {
				case LOCATION_DATA:
					// From here on, range responses append markers until reLocation sets the flag
					// again.
					isLocation = false;
					if (jsonObj != null) {
						try {
							if (jsonObj.getInt("state") > 0) {
								if (jsonObj.getInt("size") > 0) {
									JSONArray visions = jsonObj
											.getJSONArray("visions");
									List<JSONObject> newAddvisonObjs = new ArrayList<JSONObject>();
									for (int i = 0; i < visions.length(); i++) {
										JSONObject obj = visions
												.getJSONObject(i);
										newAddvisonObjs.add(obj);
									}
									
									// New visions are merged into the existing list first, then
									// all of them are re-ranked below.
									visonMAPObjs.addAll(newAddvisonObjs);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					if (visonMAPObjs != null && visonMAPObjs.size() > 0) {
						List<JSONObject> tempVisonMAPObjs = new ArrayList<JSONObject>();
						
						for (int i = 0; i < visonMAPObjs.size(); i++) {
							JSONObject obj = visonMAPObjs
									.get(i);
							try {
								// Every vision's flag is reset first, so a stale true from an
								// earlier center does not survive.
								obj.put("canCatch", false);
								LatLng preLL = new LatLng(
										centerBdLocation.getLatitude(), centerBdLocation.getLongitude());
								LatLng visonLL = new LatLng(
										obj.getDouble("latitude"),
										obj.getDouble("longitude"));
								double distance = DistanceUtil
										.getDistance(preLL, visonLL);
								// 可捕获的视角排在前面
								if (distance <= canCatchRadius) {
									obj.put("canCatch", true);
									// Catchable visions go to the front in reverse encounter
									// order. Example: A at 50 m, B at 10 m, C at 5 m gives [A],
									// then [B, A], then [C, B, A]. A vision without latitude or
									// longitude is left out of the new list.
									tempVisonMAPObjs.add(0, obj);
								}else{
									tempVisonMAPObjs.add(obj);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						visonMAPObjs = tempVisonMAPObjs;
					}
					
					if (visonMAPObjs.size() > 0) {
						show_list_visions.setVisibility(View.VISIBLE);
					}
					
					// Markers are cleared before fillOverlay because it numbers titles from
					// markers.size(). Starting from an empty list makes the titles 0..n-1 match
					// the re-sorted list.
					tempRecordDatas.clear();
					markers.clear();
					clearOverlay(map_wrap);
					fillOverlay(visonMAPObjs);
					mAdapter.notifyDataSetChanged();
					
					jsonObj = null;
					isLoadingMapVision = false;
					break;
				// Appends without a distance check, so new visions are never catchable until the
				// next rebuild.
				case FIND_VISION_SUC:
					System.out.println("---FIND_VISION_SUC,isLocation:"+isLocation);
					if (jsonObj != null) {
						try {
							if (jsonObj.getInt("state") > 0) {
								if (jsonObj.getInt("size") > 0) {
									JSONArray visions = jsonObj
											.getJSONArray("visions");
									List<JSONObject> newAddvisonObjs = new ArrayList<JSONObject>();
									for (int i = 0; i < visions.length(); i++) {
										JSONObject obj = visions
												.getJSONObject(i);
										obj.put("canCatch", false);
										newAddvisonObjs.add(obj);
									}
									if (newAddvisonObjs.size() > 0) {
										// fillOverlay runs before addAll and numbers from
										// markers.size(). With 5 aligned items and 2 new ones, the
										// titles are "5" and "6", the indexes the new visions get
										// after addAll.
										fillOverlay(newAddvisonObjs);
									}
									visonMAPObjs.addAll(newAddvisonObjs);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					mAdapter.notifyDataSetChanged();
					jsonObj = null;
					isLoadingMapVision = false;
					break;
				case FIND_RECORD_SUC:
					Log.d(LOG_TAG, "--------------FIND_RECORD_SUC");
					tempRecordDatas.clear();
					// The panel opens even when the request produced no usable data. Content is
					// filled only when state is 1.
					vision_show.setVisibility(View.VISIBLE);
					vision_show.requestFocus();
					
					if (jsonObj != null) {
						try {
							int state = jsonObj.getInt("state");
							if (state == 1) {
								String createTime = jsonObj.getString("createTime");
								trackContent = jsonObj.getString("content");
								taskId = jsonObj.getInt("taskId");
								
								vision_title.setText(trackContent);
								vision_time.setText(createTime);
								
								if (jsonObj.getInt("size") > 0) {
									no_vision_data.setVisibility(View.GONE);
									JSONArray recordDatas = jsonObj
											.getJSONArray("recordDatas");
									List<Integer> imgIds = new ArrayList<Integer>();
									// Iterating backwards reverses the server order: [r0, r1, r2]
									// becomes [r2, r1, r0]. Index 0 below is therefore the
									// server's last record, and imgIds stays parallel to
									// tempRecordDatas.
									for (int i = recordDatas.length() - 1; i >= 0; i--) {
										tempRecordDatas.add(recordDatas
												.getJSONObject(i));
										// The first element decoded from each record's recordData
										// is taken as that record's image id.
										imgIds.add((Integer) TaskRecordUtil
												.decodeRecordData(
														recordDatas.getJSONObject(
																i).getString(
																"recordData"))
												.get(0));
									}
									
									recordUserId = tempRecordDatas
											.get(0).getInt("userId");
									
									String userName = tempRecordDatas
											.get(0).getString("userName");
									recordUserName = userName;
									vision_user_name.setText(userName);
									String recordContent = tempRecordDatas
											.get(0).getString("recordContent");
									vision_des.setText(recordContent);
									String recordCreateTime = tempRecordDatas
											.get(0).getString("createTime");
									record_time.setText(recordCreateTime);
									if (imgIds.size() > 0) {
										// One image URL per record, in the same order as
										// tempRecordDatas, so grid position i matches record i in
										// onImgItemClickListener.
										String[] imgURLS = new String[imgIds.size()];
										for (int i = 0; i < imgIds.size(); i++) {
											String imgUrl = "http://www.vision-server.example/img/get/"
													+ String.valueOf(imgIds
															.get(i));
											imgURLS[i] = imgUrl;
										}
										vision_img_gv
												.setAdapter(new ImageAdapter(
														VisonMapActivity.this,
														imgURLS,
														gvImageHeight));
										vision_img_gv
												.setOnItemClickListener(onImgItemClickListener);
									}
									
									vision_content_wrap.setVisibility(View.VISIBLE);
									no_vision_data.setVisibility(View.GONE);
								}else{
									// When size is 0, the content block is swapped for the "no
									// data" notice.
									vision_content_wrap.setVisibility(View.GONE);
									no_vision_data.setVisibility(View.VISIBLE);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					jsonObj = null;
					break;
				case ADD_VISION_SUC:
					
					// The stored mode is only logged here.
					int changeMode = PreferenceUtil.getInt(VisonMapActivity.this, "userInfo_" + user.getUserId(), "VISION_MODE", 0);
					System.out.println("--------ADD_VISION_SUC changeMode:"+changeMode);

					try {
						
						// The marker is made before the vision is appended, so its title equals
						// markers.size(), which is the index the vision takes. The new vision is
						// then selected and its records fetched.
						JSONObject newVision = jsonObj.getJSONObject("vision");
						List<JSONObject> newAddvisonObjs = new ArrayList<JSONObject>();
						newAddvisonObjs.add(newVision);
						fillOverlay(newAddvisonObjs);
						visonMAPObjs.add(newVision);
						mAdapter.notifyDataSetChanged();
						indexOfShowedVision = visonMAPObjs.size() - 1;
						JSONObject obj = newVision;
						trackId = obj.getInt("trackItemId");
						System.out.println("---trackId1:"+trackId);
						findRecords();
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					jsonObj = null;
					break;
				case ADD_VISION_RECORD_SUC:
					// Records are refetched only if the panel is open, for the vision at
					// indexOfShowedVision. The toast appears either way.
					if(vision_show.getVisibility() == View.VISIBLE){
						JSONObject robj = visonMAPObjs.get(indexOfShowedVision);
						try {
							trackId = robj.getInt("trackItemId");
							System.out.println("---trackId1:"+trackId);
							findRecords();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Toast.makeText(VisonMapActivity.this, "已新增视角记录！", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	/**
	 * Tapping image i shows record i's author, text and time. It also updates recordUserId and
	 * recordUserName, which the vision_user_name click uses.
	 */
	AdapterView.OnItemClickListener onImgItemClickListener = new AdapterView.OnItemClickListener() {
	
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			JSONObject obj = tempRecordDatas.get(position);
			try {
				String userName = obj.getString("userName");
				vision_user_name.setText(userName);
				String recordContent = obj.getString("recordContent");
				vision_des.setText(recordContent);
				String recordCreateTime = obj.getString("createTime");
				record_time.setText(recordCreateTime);
				recordUserId = obj.getInt("userId");
				recordUserName = userName;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	BaiduMap.OnMapStatusChangeListener onMapStatusChangeListener = new BaiduMap.OnMapStatusChangeListener() {
		
		public void onMapStatusChangeStart(MapStatus arg0) {
		}
		
		// After each pan or zoom, the new screen rectangle is compared with the loaded bounds, and
		// up to four exposed strips are requested. Example: loaded lat 10–20, lng 100–110, new
		// view lat 12–22, lng 98–108. This gives strip 0 at lat 20–22, lng 98–108 and strip 1 at
		// lat 12–20, lng 98–100, so moduleCount is 2.
		public void onMapStatusChangeFinish(MapStatus arg0) {
			Log.d(LOG_TAG, "onMapStatusChangeFinish");
			
			Point pt = new Point();
			pt.x = 0;
			pt.y = 0;
			LatLng lt = map_wrap.getMap().getProjection().fromScreenLocation(pt);
			Log.d(LOG_TAG, "左上角经纬度 x:" + lt.latitude + " y:" + lt.longitude);

			Point pty = new Point();
			pty.x = WindowConstant.displayWidth;
			pty.y = WindowConstant.displayHeight;

			LatLng rb = map_wrap.getMap().getProjection().fromScreenLocation(pty);
			Log.d(LOG_TAG, "右下角经纬度 x:" + rb.latitude + " y:" + rb.longitude);

			double preMinLat = minLat;
			double preMaxLat = maxLat;
			double preMinLng = minLng;
			double preMaxLng = maxLng;

			// 只请求新露出的区域
			StringBuilder latLanSb = new StringBuilder();
			// Serves as both the key suffix (minLat0, minLat1, ...) and the strip count sent as
			// moduleCount.
			int moduleCount = 0;	
			double tempMaxLat = lt.latitude;
			double tempMinLat = rb.latitude;
			if(lt.latitude > maxLat){
				latLanSb.append("&minLat"+moduleCount).append("="+maxLat)
						.append("&maxLat"+moduleCount).append("="+lt.latitude)
						.append("&minLng"+moduleCount).append("="+lt.longitude)
						.append("&maxLng"+moduleCount).append("="+rb.longitude);
				moduleCount++;
				// West and east strips use tempMinLat..tempMaxLat, which is clipped to the old
				// latitude range once a north or south strip was added, so corner areas are not
				// requested twice.
				tempMaxLat = maxLat;
				maxLat = lt.latitude;
			}

			if(rb.latitude < minLat){
				latLanSb.append("&minLat"+moduleCount).append("="+rb.latitude)
						.append("&maxLat"+moduleCount).append("="+minLat)
						.append("&minLng"+moduleCount).append("="+lt.longitude)
						.append("&maxLng"+moduleCount).append("="+rb.longitude);
				moduleCount++;
				tempMinLat = minLat;
				minLat = rb.latitude;
			}

			if(lt.longitude < minLng){
				latLanSb.append("&minLat"+moduleCount).append("="+tempMinLat)
						.append("&maxLat"+moduleCount).append("="+tempMaxLat)
						.append("&minLng"+moduleCount).append("="+lt.longitude)
						.append("&maxLng"+moduleCount).append("="+minLng);
				moduleCount++;
				minLng = lt.longitude;
			}

			if(rb.longitude > maxLng){
				latLanSb.append("&minLat"+moduleCount).append("="+tempMinLat)
						.append("&maxLat"+moduleCount).append("="+tempMaxLat)
						.append("&minLng"+moduleCount).append("="+maxLng)
						.append("&maxLng"+moduleCount).append("="+rb.longitude);
				moduleCount++;
				maxLng = rb.longitude;
			}
			// When nothing new is exposed or a request is already running, the widened bounds are
			// rolled back. The skipped area stays unloaded and is requested on a later pan.
			if(moduleCount > 0 && !isLoadingMapVision){
				findRangeVisions("moduleCount=" + moduleCount + latLanSb.toString());
			}else{
				minLat = preMinLat;
				maxLat = preMaxLat;
				minLng = preMinLng;
				maxLng = preMaxLng;
			}
		}
		
		public void onMapStatusChange(MapStatus arg0) {
		}
	};
	
	/**
	 * 填充地图覆盖物
	 * @param newVisionObj
	 */
	public void fillOverlay(List<JSONObject> newVisionObj) {
		
		// Marker titles continue from the current marker count, which keeps them equal to the
		// objects' future indexes in visonMAPObjs.
		int markerSize = markers.size();
			
		for (int i = 0; i < newVisionObj.size(); i++) {
			JSONObject obj = newVisionObj.get(i);
			try {
				double bLat = obj.getDouble("latitude");
				double bLon = obj.getDouble("longitude");
				LatLng latLng = new LatLng(bLat, bLon);
				
				LayoutInflater mInflater = (LayoutInflater)getSystemService( 
	                    Context.LAYOUT_INFLATER_SERVICE ); 
				// Each icon is rendered from a freshly inflated layout: orange for catchable, blue
				// otherwise. Every object needs a "canCatch" key.
				View convertView = mInflater.inflate(R.layout.vision_map_item,  null);
				assert convertView != null;
				FrameLayout visonWrap = (FrameLayout)convertView.findViewById(R.id.visonWrap);
				if(obj.getBoolean("canCatch")){
					visonWrap.setBackgroundResource(R.drawable.orange_vision_bg);
				}else{
					visonWrap.setBackgroundResource(R.drawable.blue_vision_bg);
				}
				BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(getBitmapFromView(convertView));
				// 构建MarkerOption，用于在地图上添加Marker
				OverlayOptions ooE = new MarkerOptions().position(latLng).icon(bd)
				.zIndex(9).draggable(false);
				// 在地图上添加Marker，并显示
				Marker marker = (Marker) mBaiduMap.addOverlay(ooE);
				// 标题保存该视角在visonMAPObjs中的下标
				marker.setTitle((markerSize + i) + "");
				markers.add(marker);
				Log.d(LOG_TAG, "fillOverlay,markers.size()" + markers.size());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
	}
	 
    /**
     * The view has no parent, so it is measured with UNSPECIFIED to take its natural size and laid
     * out at the origin. This gives the drawing cache a size before the bitmap is read.
     */
    public static Bitmap getBitmapFromView(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(
                0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    /**
     * 清除所有Overlay
     * @param view
     */
    public void clearOverlay(View view){
    	// Clears every overlay on the map, not only the markers in the markers list.
    	mBaiduMap.clear();
    }

    /**
     * 清除所有Overlay
     * @param view
     */
    public void resetOverlay(View view){
        clearOverlay(null);
    }
    
	/**
	 * Moves the distance center to the newest fix and routes the next range response through
	 * LOCATION_DATA. The animation fires onMapStatusChangeFinish, which sends a request only if
	 * new area was exposed, so isLocation can stay true until a later response.
	 */
	public void reLocation(){
		centerBdLocation = bdLocation;
		isLocation = true;
		System.out.println("----centerBdLocation,getLatitude:"+centerBdLocation.getLatitude());
		System.out.println("----centerBdLocation,getLongitude:"+centerBdLocation.getLongitude());
    	LatLng ll = new LatLng(centerBdLocation.getLatitude(),
				centerBdLocation.getLongitude());
		MapStatusUpdate u = MapStatusUpdateFactory
				.newLatLng(ll);
		mBaiduMap.animateMapStatus(u);
	}
	
	public void visionSelected(Marker marker) {
		// Before highlighting the new marker, the previous one is repainted orange or blue
		// according to preVisionCanCatch and dropped back to z-index 9.
		if (preSeletMarker != null) {
			LayoutInflater mInflater = (LayoutInflater)getSystemService( 
					Context.LAYOUT_INFLATER_SERVICE ); 
			View convertView = mInflater.inflate(R.layout.vision_map_item,  null);
			assert convertView != null;
			FrameLayout visonWrap = (FrameLayout)convertView.findViewById(R.id.visonWrap);
			if(preVisionCanCatch){
				visonWrap.setBackgroundResource(R.drawable.orange_vision_bg);
			}else{
				visonWrap.setBackgroundResource(R.drawable.blue_vision_bg);
			}
			BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(getBitmapFromView(convertView));
			preSeletMarker.setIcon(bd);
			preSeletMarker.setZIndex(9);
		}
		
		LayoutInflater mInflater = (LayoutInflater)getSystemService( 
				Context.LAYOUT_INFLATER_SERVICE ); 
		View convertView = mInflater.inflate(R.layout.vision_map_item,  null);
		assert convertView != null;
		FrameLayout visonWrap = (FrameLayout)convertView.findViewById(R.id.visonWrap);
		visonWrap.setBackgroundResource(R.drawable.red_vision_bg);
		BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(getBitmapFromView(convertView));
		marker.setIcon(bd);
		// Red icon with z-index 10 draws the selected marker above the others at 9.
		marker.setZIndex(10);
		Log.d(LOG_TAG, "marker title:"+marker.getTitle());
		// The title is the vision's index, as set by fillOverlay.
		indexOfShowedVision = Integer.parseInt(marker.getTitle());
		JSONObject obj = visonMAPObjs.get(indexOfShowedVision);
		try {
			LatLng preLL = new LatLng(
					centerBdLocation.getLatitude(), centerBdLocation.getLongitude());
			LatLng visonLL = new LatLng(
					obj.getDouble("latitude"),
					obj.getDouble("longitude"));
			double distance = DistanceUtil
					.getDistance(preLL, visonLL);
			// Distance is rechecked against the stored flag. When the two disagree, because the
			// user has moved, reLocation is called so the next response recomputes every flag. The
			// button follows the fresh distance either way.
			if(obj.getBoolean("canCatch")){
				if (distance <= canCatchRadius) {
					preVisionCanCatch = true;
					to_our_time.setVisibility(View.VISIBLE);
				}else{
					preVisionCanCatch = false;
					to_our_time.setVisibility(View.GONE);
					reLocation();
				}
			}else{
				if (distance <= canCatchRadius) {
					preVisionCanCatch = true;
					to_our_time.setVisibility(View.VISIBLE);
					reLocation();
				}else{
					preVisionCanCatch = false;
					to_our_time.setVisibility(View.GONE);
				}
			}
			trackId = obj.getInt("trackItemId");
			System.out.println("---trackId1:"+trackId);
			findRecords();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		preSeletMarker = marker;
	}
	
	/**
	 * 实现定位回调监听
	 */
	public class MyLocationListener implements BDLocationListener {
		
		/**
		 * The first fix builds the map. Later fixes only update bdLocation, so distance checks
		 * keep using the old center until reLocation.
		 */
		public void onReceiveLocation(BDLocation location) {
			// map view 销毁后不在处理新接收的位置
			if (location == null || map_wrap == null)
				return;
			
			if(isFirstLocation){
				bdLocation = location;
				isFirstLocation = false;
				centerBdLocation = bdLocation;
				initBaiduMap();
			}else{
				bdLocation = location;
			}
		}

	}
	
	/**
	 * 视角列表项的视图缓存
	 */
	class VisionHolder {
		
		TextView vision_des;
		
		TextView vision_addr;
		
		ImageView vision_image;
		
		LinearLayout vision_list_wrap;
	}
	
	/**
	 * Row i shows visonMAPObjs[i] live, and a row tap maps position i to markers.get(i). getItem
	 * returns null and the item id is the position.
	 */
	public class VisionAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		public VisionAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	
		public int getCount() {
			int count = 0;
			if (visonMAPObjs != null) {
				count = visonMAPObjs.size();
			}
			return count;
		}
	
		public Object getItem(int position) {
			return null;
		}
	
		public long getItemId(int position) {
			return position;
		}
	
		/**
		 * Holder pattern: views are looked up once per inflated row and reused through the tag
		 * when the list recycles rows.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			VisionHolder holder;
			if (convertView == null) {
				holder = new VisionHolder();
				convertView = mInflater.inflate(R.layout.vision_list_item, null);
				holder.vision_des = ((TextView) convertView
						.findViewById(R.id.vision_des));
				holder.vision_addr = ((TextView) convertView
						.findViewById(R.id.vision_addr));
				holder.vision_image = (ImageView) convertView
						.findViewById(R.id.vision_image);
				holder.vision_list_wrap = (LinearLayout) convertView
						.findViewById(R.id.vision_list_wrap);
				convertView.setTag(holder);
			} else {
				holder = (VisionHolder) convertView.getTag(); 
			}
			try {
				JSONObject obj = visonMAPObjs.get(position);
				holder.vision_des.setText(obj.getString("description"));
				holder.vision_addr.setText(obj.getString("addrStr"));
				// Only the height is forced to the display width; width comes from the row layout.
				holder.vision_image.getLayoutParams().height = WindowConstant.displayWidth;
				holder.vision_image.setLayoutParams(holder.vision_image.getLayoutParams());

                // Thumbnail is requested by the vision's "id" at 400×400. ImageLoader loads it
                // asynchronously with the memory-only options from onCreate.
                String imgURl = "http://www.vision-server.example/img/getImg.action?visionId=" + obj.getInt("id") + "&size=400_400"; 
				ImageLoader.getInstance().displayImage(imgURl, holder.vision_image, options);
				
				boolean canCatch = obj.getBoolean("canCatch");
				// Row colour mirrors the marker colour: orange for catchable, blue-green
				// otherwise.
				if(canCatch){
					holder.vision_list_wrap.setBackgroundColor(getResources().getColor(R.color.orange));
				}else{
					holder.vision_list_wrap.setBackgroundColor(getResources().getColor(R.color.blueGreen));
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}	
	

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		// Row position is used as the index into markers, so it relies on markers and visonMAPObjs
		// staying in the same order.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Marker marker = markers.get(position);
			vision_list.setVisibility(View.GONE);
			visionSelected(marker);
		}
	};
}
