/*
 * Activity that centres a map on the device's location, fetches nearby records from a server and
 * shows them as map markers, as a list and in a detail panel. The first location fix sets up the
 * map and starts a nearby POI search. Whenever that search returns any POI, findRangeRecords
 * fetches records on a background thread and posts them to handler, which removes duplicates by
 * recordId, appends the rest to recordObjs, refreshes RecordAdapter and adds markers through
 * fillOverlay. Each marker's title is its record's index in recordObjs, so selectRecord can set
 * recordObj and post SHOW_RECORD_SUC to fill the panel. An accelerometer listener integrates
 * filtered acceleration into speedValues, and later fixes use that speed and the distance from
 * centerBdLocation to decide when to recentre, draw a track segment and search again.
 */
package com.torvilio;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.utils.DistanceUtil;
import com.torvilio.adapter.ImageAdapter;
import com.torvilio.common.WindowConstant;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.TaskRecordUtil;
import com.torvilio.util.sp.MovingAverage;
import com.torvilio.util.sp.SignalProcess;
import com.torvilio.util.sp.ZeroBackFalseMoveCompensationOfACCSensor;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The user field used below for the session id and user id is not declared in this class, so it
 * comes from BaseFragmentActivity.
 */
public class EncounterInLife extends BaseFragmentActivity implements OnClickListener,OnGetPoiSearchResultListener{
	final static String LOG_TAG="EncounterInLife";
	RecordAdapter mAdapter;
	/**
	 * Search keywords tried one at a time, in order, by poiSearch; searchContentIndex picks the
	 * current one and onGetPoiResult advances it.
	 */
	static final String[] poiSearchContents={"道路","街道","车站","火车","机场","广场","公交","公园","餐馆","餐厅"};
	/**
	 * Stays within 0..poiSearchContents.length-1, because onGetPoiResult wraps it back to 0 after
	 * the last keyword.
	 */
	private int searchContentIndex=0;
	MapView map_wrap;
	RelativeLayout map_oper;	
	RelativeLayout record_show;
	TextView task_title;
	TextView record_time;
	TextView record_content;
	TextView no_record_data;
	TextView no_record_list;
	TextView record_user_name;
	GridView record_img_gv;
	ImageView show_list_records;
	ListView record_list;
	RelativeLayout record_content_wrap;
	PoiSearch mPoiSearch;
	JSONObject jsonObj=null;
	/**
	 * Records in the order they arrived; a record's index here is both its list position and its
	 * marker's title, and nothing in this class removes entries.
	 */
	List<JSONObject> recordObjs=new ArrayList<JSONObject>();
	/**
	 * Ids of every record in recordObjs, checked by handler so that a record returned by a later
	 * query is not added twice.
	 */
	List<Integer> recordIds=new ArrayList<Integer>();
	/**
	 * Record shown in the detail panel; selectRecord sets it and the panel's click actions set it
	 * back to null when they hide the panel.
	 */
	private JSONObject recordObj;
	/**
	 * Message codes for handler; FIND_RECORD_SUC comes from the network thread, the other two are
	 * posted on the main thread.
	 */
	static final int FIND_RECORD_SUC=1;
	static final int SHOW_RECORD_SUC=2;
	static final int NO_POI_SEARCHED=3;
	/**
	 * Radius in metres sent to the server with each record query, around centerBdLocation.
	 */
	static final int recordSearchRadius=100;//人周围的视界范围(米)
	/**
	 * Radius in metres of the POI search around the latest fix.
	 */
	static final int poiSearchRadius=500;//人周围的视界范围(米)
	private BaiduMap mBaiduMap;
	private LocationClient locationClient;	
	private MyLocationListener locationListener;
	private List<Marker> markers=new ArrayList<Marker>() ;
	/**
	 * Marker currently drawn in red; selectRecord turns it back to blue when another marker is
	 * tapped.
	 */
	private Marker preClickMarker;
	/**
	 * Height passed to every ImageAdapter; with a display width of 1080 it is 360.
	 */
	private int gvImageHeight=WindowConstant.displayWidth/3;
	DecimalFormat df = new DecimalFormat("#.#");
	private DisplayImageOptions options;
	private boolean isLoadingMapVision=false;
	
	private double minLat=0;
	private double maxLat=0;
	private double minLng=0;
	private double maxLng=0;
	
	boolean  isInputFocus=false;
	/**
	 * True until the first fix arrives; that fix sets up the map instead of being compared with a
	 * previous one.
	 */
	boolean isFirstLocation=true;
	/**
	 * Latest location fix; poiSearch and initBaiduMap read it, so neither may run before the first
	 * fix.
	 */
	private BDLocation bdLocation;
	/**
	 * Point the current record query is centred on; it moves only when the device has measured
	 * speed and is more than 50 m away from it.
	 */
	private BDLocation centerBdLocation;
	
	private SensorManager mSensorManager;
	private Sensor aSensor;
	/**
	 * Latest raw accelerometer reading, passed with gravityVector to SignalProcess.highPass to get
	 * linear acceleration.
	 */
	private float[] avalues=new float[3];
	private float[] accelerometerValues=new float[3];
	private float[] gravityVector=new float[4];
	
	/**
	 * Zero means no earlier sample has been seen, so the first sample only primes the timestamps
	 * and accValues.
	 */
	private float linAcTimestamp;
	private long lastAccTimestampNs;
	private boolean hadFirstAccValue=false;
	/**
	 * Converts sensor timestamps in nanoseconds to seconds; 20,000,000 ns becomes 0.02 s.
	 */
	private static final float NS2S = 1.0f / 1000000000.0f;
	
	/**
	 * Speed per device axis, built up by onSensorChanged and read by the location listener, which
	 * uses only the first two components.
	 */
	private float[] speedValues={0.0f,0.0f,0.0f};
	/**
	 * Filtered acceleration of the previous sample, the second point of the trapezoid in each
	 * integration step.
	 */
	private float[] accValues={0.0f,0.0f,0.0f};
	/**
	 * One compensation object per axis; each one's finalCompensationSpeed is added to its axis at
	 * every step, and the z one is restarted when the device is judged still.
	 */
	private ZeroBackFalseMoveCompensationOfACCSensor zeroBackCompx=new ZeroBackFalseMoveCompensationOfACCSensor();
	private ZeroBackFalseMoveCompensationOfACCSensor zeroBackCompy=new ZeroBackFalseMoveCompensationOfACCSensor();
	private ZeroBackFalseMoveCompensationOfACCSensor zeroBackCompz=new ZeroBackFalseMoveCompensationOfACCSensor();
	/**
	 * Linear acceleration with a magnitude below this is treated as zero.
	 */
	private final static float THRESHOLD_LINE_ACC=0.5f;
	/**
	 * Consecutive samples below THRESHOLD_LINE_ACC; any sample above it resets the count to 0.
	 */
	private int accZeroCount;
	/**mov avg of speed Amplitude**/
	private MovingAverage SMAOfSpeedAmplitude;
	/**speed mov avg count**/
	private final static int MOV_AVG_COUNT_OF_SPEED=5;
	/**
	 * Set after two consecutive low samples; while it is true, every low sample zeroes the speed
	 * again.
	 */
	private boolean isNoMovingForSpeed;
	/**
	 * Location scan span in milliseconds; divided by 100 it also gives the 50 passed to
	 * registerListener, which takes a value that large as a sampling period in microseconds and
	 * treats it only as a hint.
	 */
	private int getLocationAndSpeedPeriod=5*1000;
	private static int MAX_RADIUS_OF_VISION_FINDING=100;
	private double preAvg;
	
	@Override  
	public void onCreate(Bundle savedInstanceState) { 
		// requestWindowFeature must run before any content is set, which is why it comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);		
		// The location and POI listeners are registered, and the options set in initLocation,
		// before locationClient.start() so that no result arrives without a receiver.
		locationClient = new LocationClient(getApplicationContext()); 
		locationListener = new MyLocationListener(); 
		locationClient.registerLocationListener(locationListener);
		mPoiSearch = PoiSearch.newInstance(); 
		mPoiSearch.setOnGetPoiSearchResultListener(this);
		initLocation();
		locationClient.start();
		//获取传感器管理器的实例
		mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		//获取加速度传感器
		aSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		options=new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.resetViewBeforeLoading(false)
		.cacheOnDisk(false)
		.cacheInMemory(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(300))
		.build();
		setContentView(R.layout.encounter_in_life_map);
		initUI();
	}
	
	/**
	 * Asks for the first page of POIs within 500 m of the latest fix that match the current
	 * keyword; the answer arrives asynchronously in onGetPoiResult.
	 */
	public void poiSearch(){
		System.out.println("-------poiSearch,searchContentIndex:"+searchContentIndex);
		PoiNearbySearchOption poiNSOption = new PoiNearbySearchOption();
		LatLng ll = new LatLng(bdLocation.getLatitude(),bdLocation.getLongitude());
		Log.d(LOG_TAG,"poiSearch,bdLocation.getLatitude():"+ll.latitude);
		Log.d(LOG_TAG,"poiSearch,bdLocation.getLongitude():"+ll.longitude);
		poiNSOption.location(ll).radius(poiSearchRadius).keyword(poiSearchContents[searchContentIndex]).pageNum(0);
		mPoiSearch.searchNearby(poiNSOption);		
	}
	
	/**
	 * Requests high-accuracy fixes with GPS in bd09ll coordinates every getLocationAndSpeedPeriod
	 * milliseconds, with address and device direction included.
	 */
	public void initLocation() {

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setProdName("encounter");
		option.setLocationMode(LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");
		option.setScanSpan(getLocationAndSpeedPeriod);
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(true);
		locationClient.setLocOption(option);

	}
	
	/**
	 * Binds the layout's views and click handlers; RecordAdapter reads recordObjs directly, so the
	 * list reflects new records once notifyDataSetChanged is called.
	 */
	private void initUI() {
		map_wrap=(MapView) findViewById(R.id.map_wrap);
		map_oper=(RelativeLayout) findViewById(R.id.map_oper);		
		record_show=(RelativeLayout) findViewById(R.id.record_show);		
		record_content_wrap=(RelativeLayout) findViewById(R.id.record_content_wrap);
		task_title=(TextView) findViewById(R.id.task_title);		
		record_time=(TextView) findViewById(R.id.record_time);
		record_content=(TextView) findViewById(R.id.record_content);		
		no_record_data=(TextView) findViewById(R.id.no_record_data);	
		no_record_list=(TextView) findViewById(R.id.no_record_list);	
		record_user_name=(TextView) findViewById(R.id.record_user_name);	
		record_img_gv=(GridView) findViewById(R.id.record_img_gv);
		record_list=(ListView) findViewById(R.id.record_list);
		show_list_records=(ImageView) findViewById(R.id.show_list_records);
		task_title.setOnClickListener(this);
		show_list_records.setOnClickListener(this);
		record_user_name.setOnClickListener(this);
		record_show.setOnClickListener(this);
		record_img_gv.setSelector(R.drawable.grid_view_selector);
		mAdapter=new RecordAdapter(this);
		record_list.setAdapter(mAdapter);
	}
	
	/**
	 * Runs once, on the first fix: it shows the device's position, fixes the zoom at 20 with zoom
	 * gestures off, centres the map on the fix and routes marker taps to selectRecord.
	 */
	private void initBaiduMap(){
		Log.d(LOG_TAG,"initBaiduMap");
		mBaiduMap=map_wrap.getMap();	
		Log.d(LOG_TAG,"initBaiduMap,mBaiduMap.getMapStatus().zoom:"+mBaiduMap.getMapStatus().zoom);
		Log.d(LOG_TAG,"initBaiduMap,bdLocation:"+bdLocation);
		Log.d(LOG_TAG,"initBaiduMap,bdLocation.getLatitude():"+bdLocation.getLatitude());
		Log.d(LOG_TAG,"initBaiduMap,bdLocation.getLongitude():"+bdLocation.getLongitude());
		Log.d(LOG_TAG,"initBaiduMap,bdLocation.getRadius():"+bdLocation.getRadius());
		mBaiduMap.setMyLocationEnabled(true);
		MyLocationData locData = new MyLocationData.Builder()
		.accuracy(bdLocation.getRadius())
		// 此处设置开发者获取到的方向信息，顺时针0-360
		.direction(100).latitude(bdLocation.getLatitude())
		.longitude(bdLocation.getLongitude()).build();
		mBaiduMap.setMyLocationData(locData);
		MapStatusUpdate msu=MapStatusUpdateFactory.zoomTo(20);
		mBaiduMap.setMapStatus(msu);
		mBaiduMap.getUiSettings().setZoomGesturesEnabled(false);
		LatLng ll = new LatLng(bdLocation.getLatitude(),bdLocation.getLongitude());
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
		mBaiduMap.animateMapStatus(u);
		mBaiduMap.setOnMarkerClickListener(
				new BaiduMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(final Marker marker) {
						// Returning true below marks the tap as handled by this listener.
						selectRecord(marker);
						return true;
					}
				});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG,"------------------------onActivityResult-------------requestCode:"+requestCode);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onGetPoiDetailResult(PoiDetailResult res) {
		System.out.println("-------poiSearch,onGetPoiDetailResult:"+res);
	}

	@Override
	public void onGetPoiResult(PoiResult res) {
		System.out.println("-------poiSearch,onGetPoiResult:"+res.getTotalPoiNum());
		List<PoiInfo> pis=res.getAllPoi();
		if(pis!=null&&pis.size()>0){
			findRangeRecords();
		}else{
			if(searchContentIndex==poiSearchContents.length-1){				
				searchContentIndex=0;
				Message message=new Message();
				message.what=NO_POI_SEARCHED;
				handler.sendMessage(message);						
			}else{
				searchContentIndex++;
				poiSearch();
			}
		}
	}    
	
	@Override  
	public void onStart() {
		Log.i(LOG_TAG,"------------------------onStart-------------");
		super.onStart();
	}  
	
	@Override  
	public void onResume() {
		Log.i(LOG_TAG,"------------------------onResume-------------");
		locationClient.start();
		mSensorManager.registerListener(aSensorEventListener, aSensor, getLocationAndSpeedPeriod/100);
		super.onResume();
		if(map_wrap!=null){
			map_wrap.onResume();
		}
	}
	
	@Override  
	public void onPause() {
		Log.i(LOG_TAG,"------------------------onPause-------------");
		locationClient.stop();
		mSensorManager.unregisterListener(aSensorEventListener);
		super.onPause();
		if(map_wrap!=null){
			map_wrap.onPause();
		}
	}
	
	@Override  
	public void onStop() {
		Log.i(LOG_TAG,"------------------------onStop-------------");
		super.onStop();
	}
	
	@Override  
	public void onDestroy() {
		Log.i(LOG_TAG,"------------------------onDestroy-------------");
		mPoiSearch.destroy();
		super.onDestroy();
		if(map_wrap!=null){
			map_wrap.destroyDrawingCache();
			map_wrap.onDestroy();
		}
	}

	@Override
	public void onClick(View v) {
		System.out.println("---------click v:"+v.getId());
		Intent intent;
		switch (v.getId()){
		case R.id.show_list_records:{
			no_record_list.setVisibility(View.GONE);
			record_list.setVisibility(View.VISIBLE);
		}break;
		case R.id.record_show:{
			record_show.setVisibility(View.GONE);
			recordObj=null;
		}break;
		case R.id.task_title:{				
			try {				
				// isTrack 0 opens the task screen; any other value opens the track screen with the
				// track item id.
				if(recordObj.getInt("isTrack")==0){
					intent=new Intent(EncounterInLife.this,GeneralTaskProcess.class);
					intent.putExtra("taskId", recordObj.getInt("taskId"));
					intent.putExtra("taskUserId", recordObj.getInt("taskUserId"));
					intent.putExtra("taskTopic", recordObj.getString("taskTopic"));
				}else{
					intent=new Intent(EncounterInLife.this,GeneralTrackProcess.class);
					intent.putExtra("trackId", recordObj.getInt("trackItemId"));
					intent.putExtra("taskId", recordObj.getInt("taskId"));
					intent.putExtra("trackType", 0);
					if(recordObj.getInt("taskType")==3){
						// putExtra with the same key replaces the 0 set above, so taskType 3 sends
						// trackType 6.
						intent.putExtra("trackType", 6);
					}
					intent.putExtra("trackContent", recordObj.getString("taskTopic"));
					intent.putExtra("trackUserId", recordObj.getInt("taskUserId"));
				}
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			record_show.setVisibility(View.GONE);
			recordObj=null;
		}break;
		case R.id.record_user_name:{
			try {				
				// The viewer's own records open their own profile screen; other people's open the
				// other-user screen.
				if(recordObj.getInt("recordUserId")==user.getUserId()){
					intent=new Intent(EncounterInLife.this,UserActivity.class);
				}else{
					intent=new Intent(EncounterInLife.this,OtherUserActivity.class);
				}
				intent.putExtra("userId", recordObj.getInt("recordUserId"));
				intent.putExtra("userName", recordObj.getString("recordUserName"));
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			record_show.setVisibility(View.GONE);
			recordObj=null;
		}break;
		default:break;
		}		
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		boolean result=false;
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:{
			if(record_show.getVisibility()==View.VISIBLE){
				record_show.setVisibility(View.GONE);
			}else if(record_list.getVisibility()==View.VISIBLE){
				record_list.setVisibility(View.GONE);
			}else{
				finish();
			}
			result=true;
		}break;
		default:{
			result=super.onKeyDown(keyCode, event);
		}
		}
		return result;  
	} 
	
	/**
	 * The request runs off the main thread and hands the parsed response to the handler through
	 * the message. On any exception nothing is posted, so the list and markers stay as they were and
	 * isLoadingMapVision is not reset.
	 */
	public void findRangeRecords(){
		new Thread() {						
			public void run() {
				// The query is centred on centerBdLocation rather than the latest fix, so records
				// stay tied to the point where the last search began.
				String url="https://www.encounter.example/mobileTask/findEncounterRecords.action?latitude="+centerBdLocation.getLatitude()+"&longitude="+centerBdLocation.getLongitude()+"&radius="+recordSearchRadius;
				Log.d(LOG_TAG,"-----url:"+url);
				try {
					// Sends the user's session id with the request.
					String result = HttpUtil.getRequest(url,user.getSessionId());
					Log.i(LOG_TAG,"findVisions,result" + result);					
					JSONTokener jsonParser = new JSONTokener(result);					
					Message message=new Message();
					message.what=FIND_RECORD_SUC;
					// A response whose top level is not a JSON object fails this cast and is
					// caught below.
					message.obj=(JSONObject) jsonParser.nextValue();
					// handler was created on the main thread along with the activity, so the
					// message is handled on the UI thread.
					handler.sendMessage(message);						
				} catch (Exception e) {						
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Adds one blue marker per record in the batch, each drawn from a freshly inflated item view,
	 * at z-index 9 so that a selected marker at 10 draws above them.
	 */
	public void fillOverlay(List<JSONObject> newVisionObj){
		int markerSize=recordObjs.size()-newVisionObj.size();
		for(int i=0;i<newVisionObj.size();i++){
			JSONObject obj=newVisionObj.get(i);
			try {				
				double bLat=obj.getDouble("latitude");
				double bLon=obj.getDouble("longitude");
				LatLng latLng = new LatLng(bLat, bLon);
				LayoutInflater mInflater = (LayoutInflater) 
						this.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 			
				View convertView= mInflater.inflate(R.layout.encounter_map_item, null); 
				assert convertView != null;
				// The inflated view is never attached to a window, so getBitmapFromView has to
				// size and lay it out before it can be drawn.
				BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(getBitmapFromView(convertView)); 			
				OverlayOptions ooE = new MarkerOptions().position(latLng).icon(bd).zIndex(9).draggable(false);
				System.out.println("----------mBaiduMap:"+mBaiduMap);
				final Marker marker = (Marker) mBaiduMap.addOverlay(ooE);
				// The title is the record's index in recordObjs. For example, with 3 records
				// already listed, a batch of 2 gets the titles "3" and "4". This holds because the
				// handler appends the same records to recordObjs, in the same order, just before
				// calling here.
				marker.setTitle(markerSize+i+"");
				markers.add(marker);			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Measuring with UNSPECIFIED lets the view take its natural size, and layout at the origin
	 * fixes its bounds; without both the drawing cache would have no size.
	 */
	public static Bitmap getBitmapFromView(View view) { 
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)); 
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight()); 
		view.buildDrawingCache(); 
		return view.getDrawingCache(); 
	} 
	
	/**
	 * Removes every overlay, markers and track lines alike, but leaves markers, recordObjs and
	 * recordIds as they are.
	 */
	public void clearOverlay(View view) {
		mBaiduMap.clear();
	}
	
	public void resetOverlay(View view) {
		clearOverlay(null);
	}
	
	/**
	 * Moves the highlight: the previous marker goes back to blue at z-index 9, and the tapped one
	 * turns red at 10 so it draws on top. The title gives the index into recordObjs; a title of
	 * "4" selects recordObjs.get(4). The panel is filled through a posted message, so it is
	 * updated after this listener returns.
	 */
	public void selectRecord(Marker marker){
		if(preClickMarker!=null){
			LayoutInflater mInflater = (LayoutInflater) 
			this.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 			
			View convertView= mInflater.inflate(R.layout.encounter_map_item, null); 
			assert convertView != null;
			FrameLayout marker_wrap=(FrameLayout) convertView.findViewById(R.id.marker_wrap);
			marker_wrap.setBackgroundResource(R.drawable.blue_vision_bg);
			BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(getBitmapFromView(convertView));
			preClickMarker.setIcon(bd);
			preClickMarker.setZIndex(9);
		}
		LayoutInflater mInflater = (LayoutInflater) 
				this.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 			
		View convertView= mInflater.inflate(R.layout.encounter_map_item, null); 
		assert convertView != null;
		FrameLayout marker_wrap=(FrameLayout) convertView.findViewById(R.id.marker_wrap);
		marker_wrap.setBackgroundResource(R.drawable.red_vision_bg);
		BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(getBitmapFromView(convertView));
		marker.setIcon(bd);
		marker.setZIndex(10);
		preClickMarker=marker;
		Log.d(LOG_TAG,"marker title:"+marker.getTitle());
		int index=Integer.parseInt(marker.getTitle());
		recordObj=recordObjs.get(index);		
		Message message=new Message();
		message.what=SHOW_RECORD_SUC;
		handler.sendMessage(message);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		gvImageHeight=WindowConstant.displayWidth/3;
	}
	
	/**
	 * List rows for recordObjs; getItem returns null, so position is the only key, and it doubles
	 * as the item id.
	 */
	public class RecordAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		public RecordAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			int count=0;
			if(recordObjs!=null){
				count=recordObjs.size();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RecordHolder holder;
			if (convertView == null) {
				holder = new RecordHolder();
				convertView = mInflater.inflate(
						R.layout.encounter_in_life_record_item, null);
				holder.task_title = (TextView) convertView.findViewById(R.id.task_title);
				holder.task_title_label = (TextView) convertView.findViewById(R.id.task_title_label);
				holder.record_time = (TextView) convertView.findViewById(R.id.record_time);
				holder.record_content = (TextView) convertView.findViewById(R.id.record_content);
				holder.record_user_name = (TextView) convertView.findViewById(R.id.record_user_name);
				holder.record_img_gv=(GridView) convertView.findViewById(R.id.record_img_gv);
				convertView.setTag(holder);
			} else {
				holder = (RecordHolder) convertView.getTag();
			}
			try {
				JSONObject obj=recordObjs.get(position);
				if(obj.getInt("isTrack")==0){
					holder.task_title_label.setText("任务");
				}else{
					holder.task_title_label.setText("焦点");
				}
				holder.task_title.setText(obj.getString("taskTopic"));
				holder.record_time.setText(obj.getString("createTime"));
				// isVisibleFlag 0 shows the author's name and lets it open the profile; any other
				// value shows an anonymous label instead.
				if(obj.getInt("isVisibleFlag")==0){
					holder.record_user_name.setText(obj.getString("recordUserName"));
					holder.record_user_name.setClickable(true);
				}else{
					holder.record_user_name.setText("匿名用户");
					holder.record_user_name.setClickable(false);
				}
				holder.record_content.setText(obj.getString("recordContent"));
				String recordData=obj.getString("recordData");
				List<Integer> imgIds = TaskRecordUtil.decodeRecordData(recordData);
				// Image ids decoded from recordData become image URLs; the grid's tag carries the
				// row position so that onImgItemClickListener finds the right record.
				if(imgIds.size()>0){
					String imgURLS[]=new String[imgIds.size()];	
					for(int i=0;i<imgIds.size();i++){
						String imgUrl="http://www.encounter.example/img/get/"+String.valueOf(imgIds.get(i));
						imgURLS[i]=imgUrl;	
					}
					holder.record_img_gv.setAdapter(new ImageAdapter(EncounterInLife.this,imgURLS,gvImageHeight));	
					holder.record_img_gv.setOnItemClickListener(onImgItemClickListener);
					holder.record_img_gv.setTag(position);
					holder.record_img_gv.setVisibility(View.VISIBLE);
				}else{
					// Hiding the grid keeps a reused row from showing an earlier record's images.
					holder.record_img_gv.setVisibility(View.GONE);
				}
				
				holder.task_title.setTag(position);
				holder.task_title.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						int position=(Integer)v.getTag();
						JSONObject obj=recordObjs.get(position);
						Intent intent=null;
						try {							
							if(obj.getInt("isTrack")==0){
								intent=new Intent(EncounterInLife.this,GeneralTaskProcess.class);
								intent.putExtra("taskId", obj.getInt("taskId"));
								intent.putExtra("taskUserId", obj.getInt("taskUserId"));
								intent.putExtra("taskTopic", obj.getString("taskTopic"));
							}else{
								intent=new Intent(EncounterInLife.this,GeneralTrackProcess.class);
								intent.putExtra("trackId", obj.getInt("trackItemId"));
								intent.putExtra("taskId", obj.getInt("taskId"));
								intent.putExtra("trackType", 0);
								if(obj.getInt("taskType")==3){
									intent.putExtra("trackType", 6);
								}
								intent.putExtra("trackContent", obj.getString("taskTopic"));
								intent.putExtra("trackUserId", obj.getInt("taskUserId"));
							}
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}						
					}
				});
				
				holder.record_user_name.setTag(position);
				holder.record_user_name.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						int position=(Integer)v.getTag();
						JSONObject obj=recordObjs.get(position);						
						Intent intent=null;
						try {							
							if(obj.getInt("recordUserId")==user.getUserId()){
								intent=new Intent(EncounterInLife.this,UserActivity.class);
							}else{
								intent=new Intent(EncounterInLife.this,OtherUserActivity.class);
							}
							intent.putExtra("userId", obj.getInt("recordUserId"));
							intent.putExtra("userName", obj.getString("recordUserName"));
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}						
					}
				});
				// setOnClickListener makes a view clickable, so clickability is set again after
				// the listener is attached; otherwise anonymous names would become tappable.
				holder.record_user_name.setClickable(obj.getInt("isVisibleFlag")==0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
	
	/**
	 * Child views of one list row, kept in the row's tag so they are looked up only once.
	 */
	class RecordHolder {
		TextView task_title;
		TextView record_time;
		TextView record_content;
		TextView record_user_name;
		TextView task_title_label;
		GridView record_img_gv;
	}
	
	/**
	 * Rebuilds the image URLs of the record whose grid was tapped and opens the image viewer at
	 * the tapped index; onActivityResult only logs the result.
	 */
	OnItemClickListener onImgItemClickListener=new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Intent intent;
			try {				
				// A list row's grid carries its row's position; the detail panel's grid shows recordObj.
				JSONObject obj=parent.getTag()==null?recordObj:recordObjs.get((Integer)parent.getTag());
				List<Integer> imgIds = TaskRecordUtil.decodeRecordData(obj.getString("recordData"));
				String imgUrls[]=new String[imgIds.size()];
				for(int i=0;i<imgIds.size();i++){
					imgUrls[i]="http://www.encounter.example/img/get/"+String.valueOf(imgIds.get(i));
				}
				intent = new Intent();
				intent.setClass(EncounterInLife.this, ShowImageActivity.class);
				intent.putExtra("imgUrls", imgUrls);
				intent.putExtra("imgIndex", position);
				startActivityForResult(intent, 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}  
		}
	};
	
	
	/**
	 * FIND_RECORD_SUC merges a server response, NO_POI_SEARCHED shows the empty-area text, and
	 * SHOW_RECORD_SUC fills the detail panel from recordObj.
	 */
	Handler handler = new Handler() {  
		@Override  
		public void handleMessage(Message msg) { 
			System.out.println("---------------msg:"+msg.what);
			switch(msg.what){
			case FIND_RECORD_SUC:{
				System.out.println("---FIND_RECORD_SUC");
				JSONObject jsonObj=(JSONObject)msg.obj;
				if(jsonObj!=null){					
					try {						
						// The server must report state>0 and size>0; anything else shows the
						// empty-area text.
						if(jsonObj.getInt("state")>0&&jsonObj.getInt("size")>0){
							JSONArray encounterRecordDatas=jsonObj.getJSONArray("encounterRecordDatas");							
							List<JSONObject> newRecordObjs=new ArrayList<JSONObject>();
							for (int i = 0; i < encounterRecordDatas.length(); i++) {
								JSONObject obj = encounterRecordDatas.getJSONObject(i);
								// Duplicates are dropped by recordId. If the known ids are 7 and 8
								// and the response holds 8 and 9, only 9 is appended and gets a
								// marker.
								if(!recordIds.contains(obj.getInt("recordId"))){
									recordIds.add(obj.getInt("recordId"));
									recordObjs.add(obj);
									newRecordObjs.add(obj);
								}
							}									
							if(newRecordObjs.size()>0){
								no_record_list.setVisibility(View.GONE);
								mAdapter.notifyDataSetChanged();
							}
							// fillOverlay relies on the new records having just been appended to
							// recordObjs; with an empty batch it adds nothing.
							fillOverlay(newRecordObjs);
						}else{							
							no_record_list.setText("此时这里寂静无声...");
							no_record_list.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The list button appears once any record is known, even if this response added
				// none.
				if(recordObjs.size()>0){
					show_list_records.setVisibility(View.VISIBLE);
				}
				jsonObj=null;
				isLoadingMapVision=false;
			}break;
			case NO_POI_SEARCHED:{									
				no_record_list.setText("此时这里寂静无声...");
				no_record_list.setVisibility(View.VISIBLE);
			}break;
			case SHOW_RECORD_SUC:{
				Log.d(LOG_TAG,"--------------SHOW_RECORD_SUC");
				record_show.setVisibility(View.VISIBLE);
				record_show.requestFocus();
				System.out.println("-----recordObj:"+recordObj);
				if(recordObj!=null){
					// The grid is hidden first so that a record without images does not show the
					// previous record's images.
					record_img_gv.setVisibility(View.GONE);
					try {
						if(recordObj.getInt("isTrack")==0){
							((TextView)findViewById(R.id.task_title_label)).setText("任务");
						}else{
							((TextView)findViewById(R.id.task_title_label)).setText("焦点");
						}
						task_title.setText(recordObj.getString("taskTopic"));						
						record_time.setText(recordObj.getString("createTime"));
						if(recordObj.getInt("isVisibleFlag")==0){
							record_user_name.setText(recordObj.getString("recordUserName"));
							record_user_name.setClickable(true);
						}else{
							record_user_name.setText("匿名用户");
							record_user_name.setClickable(false);
						}
						record_content.setText(recordObj.getString("recordContent"));
						no_record_data.setVisibility(View.GONE);
						record_content_wrap.setVisibility(View.VISIBLE);									
						String recordData=recordObj.getString("recordData");
						List<Integer> imgIds = TaskRecordUtil.decodeRecordData(recordData);
						if(imgIds.size()>0){
							String imgURLS[]=new String[imgIds.size()];	
							for(int i=0;i<imgIds.size();i++){
								String imgUrl="http://www.encounter.example/img/get/"+String.valueOf(imgIds.get(i));
								imgURLS[i]=imgUrl;	
							}
							record_img_gv.setAdapter(new ImageAdapter(EncounterInLife.this,imgURLS,gvImageHeight));		
							record_img_gv.setOnItemClickListener(onImgItemClickListener);
							record_img_gv.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					no_record_data.setVisibility(View.VISIBLE);
					record_content_wrap.setVisibility(View.GONE);
				}
			}break;
			}
		}                    
	};
	
	/**
	 * The first fix sets both locations, sets up the map and starts the POI search chain. Later
	 * fixes replace bdLocation and may move the search centre.
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if(isFirstLocation){
				bdLocation=location;
				isFirstLocation=false;
				centerBdLocation=bdLocation;
				initBaiduMap();
				poiSearch();
			}else{
				LatLng preLL = new LatLng(bdLocation.getLatitude(),bdLocation.getLongitude());
				LatLng curLL1 = new LatLng(location.getLatitude(),location.getLongitude());
				double distance1=DistanceUtil.getDistance(preLL, curLL1);
				bdLocation=location;
				// Horizontal speed from the device's x and y speeds; 3 and 4 m/s give 5 m/s.
				double speed=Math.sqrt(speedValues[0]*speedValues[0]+speedValues[1]*speedValues[1]);
				
				System.out.println("b--speedValues[0]:"
						+speedValues[0]+"--speedValues[1]:"
						+speedValues[1]+"--speedValues[2]:"
						+speedValues[2]);
				System.out.println("b--speed:"+speed+"--distance1:"+distance1);
				
				if(speed>0){
					final LatLng centerLL = new LatLng(centerBdLocation.getLatitude(),centerBdLocation.getLongitude());
					final LatLng curLL = new LatLng(location.getLatitude(),location.getLongitude());
					double distance2=DistanceUtil.getDistance(centerLL, curLL);
					// Recentring needs measured speed above zero and more than 50 m from the
					// current centre; it draws a red line from the old centre to the new fix, pans
					// the map and starts a new POI search, which may lead to a new record query.
					if(distance2>50){
						centerBdLocation=location;
						List<LatLng> pts   =new ArrayList<LatLng>();
						pts.add(centerLL);
						pts.add(curLL);
						List<Integer> colors=new ArrayList<Integer>();
						colors.add(Color.RED);
						OverlayOptions ooPolyline = new PolylineOptions().width(5)
								.color(Color.RED).points(pts);
						mBaiduMap.addOverlay(ooPolyline);						
						LatLng ll = new LatLng(centerBdLocation.getLatitude(),centerBdLocation.getLongitude());
						MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
						mBaiduMap.animateMapStatus(u);
						poiSearch();
					}
				}
			}
		}
	}
	
	//根据加速度传感器数据计算当前速度
		final SensorEventListener aSensorEventListener = new SensorEventListener(){
			// High-pass filters each accelerometer sample against gravityVector and integrates the
			// result into speedValues with the trapezoid rule plus each axis's compensation. With
			// a previous value of 1.0, a current value of 0.6 and a dT of 0.02 s, one axis gains
			// 0.8 * 0.02 = 0.016 m/s plus its compensation. Below THRESHOLD_LINE_ACC a sample
			// counts as zero, and a second low sample in a row resets the speed.
			@Override
			public void onSensorChanged(SensorEvent sensorEvent){
				float[] fs = sensorEvent.values.clone();
		        float[] cLinearAccValues=new float[3];
		        if(sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
		        	avalues=sensorEvent.values;
		            cLinearAccValues=SignalProcess.highPass(gravityVector, avalues);
		        }
		        float[] values=cLinearAccValues.clone();
		        
				// The first sample has no earlier timestamp to form dT, so integration starts with
				// the second one.
				if (linAcTimestamp != 0) {
					// Sensor timestamps are in nanoseconds; NS2S turns the gap into seconds.
					final float dT = (sensorEvent.timestamp - lastAccTimestampNs) * NS2S;
					if(Math.sqrt(values[0]*values[0]+values[1]*values[1]+values[2]*values[2])<THRESHOLD_LINE_ACC){
						values[0]=0.0f;
						values[1]=0.0f;
						values[2]=0.0f;
						accZeroCount++;
						if(!isNoMovingForSpeed){
							// A single low sample is not enough: speed is reset only when the
							// second low sample arrives in a row.
							if(accZeroCount>1){
								speedValues[0]=0.0f;
								speedValues[1]=0.0f;
								speedValues[2]=0.0f;
								isNoMovingForSpeed=true;
								zeroBackCompz.restartCompensation();
							}
						}else{
							speedValues[0]=0.0f;
							speedValues[1]=0.0f;
							speedValues[2]=0.0f;
						}
					}else{
						// A sample above the threshold ends any still period and starts a new
						// moving average.
						accZeroCount=0;
						SMAOfSpeedAmplitude=new MovingAverage(MOV_AVG_COUNT_OF_SPEED);
						isNoMovingForSpeed=false;
					}
					speedValues[0] += (values[0] + accValues[0])/2 * dT+zeroBackCompx.finalCompensationSpeed;
					speedValues[1] += (values[1] + accValues[1])/2 * dT+zeroBackCompy.finalCompensationSpeed;
					speedValues[2] += (values[2] + accValues[2])/2 * dT+zeroBackCompz.finalCompensationSpeed;
				}
				// Stores this sample's time and filtered values so the next step can integrate
				// between the two samples.
				linAcTimestamp=sensorEvent.timestamp;
				lastAccTimestampNs=sensorEvent.timestamp;
				accValues[0] = (float) values[0];
				accValues[1] = (float) values[1];
				accValues[2] = (float) values[2];
			}
			// Changes in accuracy are ignored.
			public void onAccuracyChanged(Sensor sensor,int accuracy){	
				
			}
		}; 
}
