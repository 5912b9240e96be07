/*
 * Shows a grid of time-power items for one referenced track, loaded from the server one page at a
 * time in one of five views: two process views loaded by loadDirectionProcess and three power
 * lists loaded by loadTimePowers. Worker threads do the HTTP request and JSON parsing, then post a
 * Message to handler. The handler appends the page to that view's cached list, points
 * timePowerList at the cache for the current view and refreshes TimePowerAdapter. findMode,
 * powerListMode and trackType are set in onCreate and onClick and decide which loader runs and
 * which cache is shown. Tapping a cell's replace label sends the replacement to the server and
 * returns the result to the calling screen.
 */
package com.torvilio;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.adapter.ImageAdapter;
import com.torvilio.common.ResultCode;
import com.torvilio.common.WindowConstant;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.IntentSpan;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TimePower extends AlertFragmentActivity implements View.OnClickListener, AbsListView.OnScrollListener{
	/**
	 * Comes from the "trackId" extra; it is sent with power-list queries and replacements, and put
	 * back into the result intent.
	 */
	private int referringTrack = 0;     //参考路线Id
	/**
	 * Set to the chosen item's trackId only after the server accepts a replacement;
	 * updateDynamicInfo then sends it.
	 */
	private int timePowerId = 0;    //参考时光Id
	/**
	 * Chosen query mode: 0 or 1 in the process views (time power, vision), 0, 1 or 2 in the power
	 * lists (normal, business, special). Loaders copy it into the message's arg1.
	 */
	private int findMode=0;  //查询模式
	/**
	 * Sent only by loadDirectionProcess: 1 for the time-power view, 6 for the vision view.
	 */
	private int trackType=0;  //路线类型
	/**
	 * Sent as maxsize, with offset set to the current list size, so pages follow on; after two
	 * full pages the offset is 30.
	 */
	private int lvPageSize=15;
	/**
	 * Set when a load starts and cleared by the handler only when the page held at least one item;
	 * a touch scroll starts no new load while it is true.
	 */
	private boolean isLoading=false;
	/**
	 * When true, loads go through loadTimePowers and the LOADING_SUC branch; when false, through
	 * loadDirectionProcess and LOADING_TRACK_ABOUT_TIME_SUC.
	 */
	private boolean powerListMode=false;  //当前为普通/机构/特邀时光列表
	private LinearLayout type_list;
	
	GridView gv;
	JSONObject jsonObj;
	TextView type_text, noData;
	ImageView more_type;
	/**
	 * Height applied to each cell's image and text area: half the screen width.
	 */
	private int lHeight = (WindowConstant.displayWidth) / 2;
	/**
	 * The list the adapter shows. It is pointed at one of the five caches below, not copied, so
	 * pages appended to that cache appear in the grid.
	 */
	List<JSONObject> timePowerList;
	List<JSONObject> timePowerShows;
	List<JSONObject> normalList;
	List<JSONObject> businessList;
	List<JSONObject> specialList;
	List<JSONObject> normalTrackShows;
	TimePowerAdapter mAdapter;
	ProgressBar progressBar;
	/**
	 * Taken from the "position" extra and only echoed back in the result intent.
	 */
	private int positionOfTrackListView;  
	TextView normal_power, business_power, special_power, time_power, visionView;
	/**
	 * Shown while a replacement runs; both replacement outcomes in the handler dismiss it.
	 */
	private ProgressDialog proDialog;
	/**
	 * Message codes for handler: LOADING_TRACK_ABOUT_TIME_SUC carries a process-list page,
	 * LOADING_SUC a power-list page, and the other two end a replacement.
	 */
	static final int LOADING_TRACK_ABOUT_TIME_SUC = -1;
	static final int LOADING_SUC = 1;
    static final int REPLACE_FAIL = 2;
    static final int REPLACE_DYNAMIC_INFO = 3;
    static final String LOG_TAG="TimePower";
    private Thread loadThread;
	@Override
	  public void onCreate(Bundle savedInstanceState) {
		// Image options are built before super.onCreate. Covers are cached in memory but not on
		// disk, and the rounded displayer uses radius 0.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheInMemory(true)
		.cacheOnDisk(false)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(0))
		.build();
		referringTrack = getIntent().getIntExtra("trackId",0);
		positionOfTrackListView=getIntent().getIntExtra("position", 0);
		
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.time_power);
	    noData = (TextView) findViewById(R.id.no_data);
	    type_text = (TextView) findViewById(R.id.type_text);
	    normal_power = (TextView) findViewById(R.id.normal_power);
	    business_power = (TextView) findViewById(R.id.business_power);
	    special_power = (TextView) findViewById(R.id.special_power);
	    more_type = (ImageView) findViewById(R.id.more_type); 
	    type_list = (LinearLayout) findViewById(R.id.type_list); 
	    time_power = (TextView) findViewById(R.id.time_power); 
	    visionView = (TextView) findViewById(R.id.vision); 
	    
	    noData.setText("还没有相应数据。");
	   
	    gv = (GridView) findViewById(R.id.data_list_wrap);
	    
	    more_type.setOnClickListener(this);
	    normal_power.setOnClickListener(this);
	    business_power.setOnClickListener(this);
	    special_power.setOnClickListener(this);
	    time_power.setOnClickListener(this);
	    visionView.setOnClickListener(this);

	    
	    progressBar=(ProgressBar) findViewById(R.id.progress_bar);
	    
		// The adapter reads timePowerList on each call, so the grid has zero cells until the first
		// page arrives.
		mAdapter=new TimePowerAdapter(this);
		gv.setAdapter(mAdapter);
	    gv.setOnScrollListener(this);
	    gv.setOnItemLongClickListener(onItemLongClickListener);
	    gv.setOnItemClickListener(onItemClickListener);

	    // Starts in the time-power process view: findMode 0, trackType 1, powerListMode false.
	    findMode=0;  // for normal time power
	    trackType=1;
	    loadDirectionProcess();
	  }

	public void onBackPressed(){
		Log.i(LOG_TAG, "-------------onBackPressed");
		super.onBackPressed();
	}
	
	/**
	 * Loads the next page of the current power list on a new thread. The mode is captured in a
	 * final local so the request and the message's arg1 keep the findMode from the moment of the
	 * call, even if the user switches views meanwhile.
	 */
	private void loadTimePowers(){
		isLoading=true;
		final int mode=findMode;
		new Thread(){
			public void run(){
				int offset=0;
				// The offset is the size of the list now shown, or 0 if that list was never
				// loaded.
				if(timePowerList!=null) offset=timePowerList.size();				
				String url="https://www.app-host.example/mobileFile/findMTimePower.action?trackId="+
						referringTrack+"&findMode="+mode+"&offset="+offset+"&maxsize="+lvPageSize;
				String dataListStr;
				JSONObject result=null;
				try {
					// A failed request or parse leaves result null, but the message is still sent
					// so the handler hides the progress bar.
					dataListStr = HttpUtil.getRequest(url,  user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(dataListStr);
					result= (JSONObject) jsonParser.nextValue();
					Log.v(LOG_TAG, "timePowerList:"+timePowerList);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}							
				Message message=new Message();
				message.what=LOADING_SUC; 
				message.arg1=mode;
				message.obj=result;
		        handler.sendMessage(message);
			}
		}.start();
	}
	
	/**
	 * Posts trackAId (the referenced track) and trackBId (curSelectObj's trackId), so curSelectObj
	 * must be set first, as onClick's replace case does. A reply of exactly "1" counts as success.
	 * Any other reply or exception posts REPLACE_FAIL.
	 */
	public void replaceTimePowerRefer(){
		new Thread(){
			public void run(){
				try {
					String url="https://www.app-host.example/file/replaceTimePower.action";
					Map<String,String> rawParams=new HashMap<String,String>();
					rawParams.put("trackAId", referringTrack+"");
					rawParams.put("trackBId", curSelectObj.getInt("trackId")+"");
					String result=HttpUtil.postRequest(url, rawParams);
					if(result.equals("1")){
						// Stored before the second thread starts, because updateDynamicInfo sends
						// timePowerId in its query.
						timePowerId=curSelectObj.getInt("trackId");
						new Thread(){
							public void run(){
								isLoading=true;
								String loadResult=updateDynamicInfo();
								Log.i(LOG_TAG, "thread,loadResult:"+loadResult);
								Message message=new Message();
								Bundle bundle = new Bundle();
								// The fetched text, or null, goes to the handler in the message
								// bundle under "dynamicInfo".
								bundle.putString("dynamicInfo", loadResult);
								message.setData(bundle); 
								message.what=REPLACE_DYNAMIC_INFO; 
						        handler.sendMessage(message);
							}
						}.start();
						
					}else{
						Message message=new Message();
						message.what=REPLACE_FAIL; 
				        handler.sendMessage(message);
					}
				} catch (Exception e) {
					Message message=new Message();
					message.what=REPLACE_FAIL;
					handler.sendMessage(message);
					
				}
			}
		}.start();
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only the start of a touch drag triggers a page load; fling and idle just log.
		switch (scrollState) {
	        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
	            Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_FLING");
	            break;
	        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
	        	// 开始拖动时加载下一页
	        	synchronized(view){
	        		System.out.println("--------------isLoading:"+isLoading);
					if(!isLoading){
						progressBar.setVisibility(View.VISIBLE);
						if(powerListMode) loadTimePowers();
						else loadDirectionProcess();
					}
				}
	            break;
	        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
	        	Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
	            break;
	       default:
	    	   Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
	            break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	/**
	 * Created with the activity on the UI thread, so messages from the worker threads are handled
	 * there and can touch views.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			JSONObject jsonObj=(JSONObject)msg.obj;
			switch (msg.what) {
			// Process-list page: arg1, the findMode at request time, picks the JSON key and cache,
			// 0 for timePowerShows and 1 for normalTrackShows.
			case LOADING_TRACK_ABOUT_TIME_SUC:
				progressBar.setVisibility(View.GONE);
				// Made non-null so the size() call below cannot fail even when the page was empty
				// or failed.
				if(timePowerList==null)  timePowerList= new ArrayList<JSONObject>();
				JSONArray showArray2;
		        if(jsonObj!=null){
		        	try{
		        		if(msg.arg1==0){
		        			showArray2 = jsonObj.getJSONArray("timePowerShows");
			        		int dataLength = showArray2.length();
			        		if(dataLength>0){
					        	if(timePowerShows==null) timePowerShows=new ArrayList<JSONObject>();
					        	for(int i=0;i<dataLength;i++){
					        		JSONObject obj = showArray2.getJSONObject(i);
					        		timePowerShows.add(obj);
					        	}
					        	isLoading=false;
			        		}
		        		}else if(msg.arg1==1){
		        			showArray2 = jsonObj.getJSONArray("normalTrackShows");
			        		int dataLength = showArray2.length();
			        		if(dataLength>0){
					        	if(normalTrackShows==null) normalTrackShows=new ArrayList<JSONObject>();
					        	for(int i=0;i<dataLength;i++){
					        		JSONObject obj = showArray2.getJSONObject(i);
					        		normalTrackShows.add(obj);
					        	}
					        	isLoading=false;
			        		}
		        		}
			        }catch (JSONException e) {
						e.printStackTrace();
					}
		        }
		        gv.setSelection(timePowerList.size());
		        // The rebind uses the current findMode rather than arg1. A page requested for one
		        // view is filed in that view's cache, and the grid still shows the view now
		        // selected.
		        if(!powerListMode&&findMode==0){
		        	timePowerList=timePowerShows;
				}else if(!powerListMode&&findMode==1){
					timePowerList=normalTrackShows;
				}
		        mAdapter.notifyDataSetChanged();
		        // The no-data label appears when the shown list is null or empty, for example when
		        // the first page failed.
		        if(timePowerList==null||timePowerList.size()==0) noData.setVisibility(View.VISIBLE);
				else noData.setVisibility(View.GONE);
				break;
			// Power-list page: all three modes read the "timePowerShows" key, and arg1 0, 1 or 2
			// appends to normalList, businessList or specialList.
			case LOADING_SUC:
				progressBar.setVisibility(View.GONE);
				if(timePowerList==null) timePowerList= new ArrayList<JSONObject>();
				JSONArray showArray;
		        if(jsonObj!=null){
		        	try{
			        	showArray = jsonObj.getJSONArray("timePowerShows");
			        	int dataLength = showArray.length();
			        	if(dataLength>0){
			        		if(msg.arg1==0){
			        			if(normalList==null) normalList=new ArrayList<JSONObject>();
				        		for(int i=0;i<dataLength;i++){
				        			JSONObject obj = showArray.getJSONObject(i);
					        		normalList.add(obj);
				        		}
			        		}else if(msg.arg1==1){
			        			if(businessList==null) businessList=new ArrayList<JSONObject>();
				        		for(int i=0;i<dataLength;i++){
				        			JSONObject obj = showArray.getJSONObject(i);
				        			businessList.add(obj);
				        		}
			        		}else if(msg.arg1==2){
			        			if(specialList==null) specialList=new ArrayList<JSONObject>();
				        		for(int i=0;i<dataLength;i++){
				        			JSONObject obj = showArray.getJSONObject(i);
				        			specialList.add(obj);
				        		}
			        		}
			        		mAdapter.notifyDataSetChanged();
			        		isLoading=false;
			        	}
		        	}catch (JSONException e) {
						e.printStackTrace();
					}
		        }
		        // Same rebinding as the process branch, keyed on the current findMode, for the
		        // three power lists.
		        if(powerListMode&&findMode==0){
		        	timePowerList=normalList;
				}else if(powerListMode&&findMode==1){
					timePowerList=businessList;
				}else if(powerListMode&&findMode==2){
					timePowerList=specialList;
				}
		        if(timePowerList==null||timePowerList.size()==0)  noData.setVisibility(View.VISIBLE);
				else noData.setVisibility(View.GONE);
		        break;
			case REPLACE_FAIL:
				if(proDialog!=null) proDialog.dismiss();
				Toast.makeText(TimePower.this, "替换失败！",Toast.LENGTH_SHORT).show();
				break;
			// On success, the activity's own launch intent becomes the result. It gets the new
			// timePowerId (curSelectObj's trackId), the original position and trackId, and the
			// dynamic info text, then the activity finishes with
			// ResultCode.REPLACE_TIME_POWER_REFER_SUC.
			case REPLACE_DYNAMIC_INFO:
				if(proDialog!=null) proDialog.dismiss();
				Toast.makeText(TimePower.this, "替换成功！", Toast.LENGTH_SHORT).show();
				try {
					Intent intent=TimePower.this.getIntent();
					intent.putExtra("timePowerId", curSelectObj.getInt("trackId"));
					intent.putExtra("position",positionOfTrackListView);
					intent.putExtra("trackId", referringTrack);
					String dynamicInfo=msg.getData().getString("dynamicInfo");
					intent.putExtra("dynamicInfo", dynamicInfo);
					setResult(ResultCode.REPLACE_TIME_POWER_REFER_SUC, intent);
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
	        }
		};
	};
	
	/**
	 * Toggles the cell's replace label. Returning true consumes the long press, so the click
	 * listener does not also run.
	 */
	AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {  
        public boolean onItemLongClick(AdapterView<?> parent, View view,  
                int position, long id) {  
            System.out.println("---------------onItemLongClick:"+position);  
            TextView replace=(TextView) view.findViewById(R.id.replace);
            if(replace.getVisibility()==View.VISIBLE) replace.setVisibility(View.GONE);
            else replace.setVisibility(View.VISIBLE);
            return true;  
        }  
    };  
    
    /**
     * If the cell's replace label is showing, a tap only hides it. Otherwise the tap opens
     * GeneralTrackProcess for that item.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {  
        public void onItemClick(AdapterView<?> parent, View view,  
                int position, long id) {  
            System.out.println("---------------onItemClick:"+position);  
            TextView replace=(TextView) view.findViewById(R.id.replace);
            if(replace.getVisibility()==View.VISIBLE) replace.setVisibility(View.GONE);
            else {
            	try {
                	// position indexes timePowerList directly, matching the adapter, whose count
                	// is that list's size.
                	JSONObject curSelectTrackObj=timePowerList.get(position);
            		int trackId = curSelectTrackObj.getInt("trackId");
                	int trackType;
                	// With findMode 0 the type is fixed at 1; other modes read the item's own
                	// trackType.
                	if(findMode==0) {
                		trackType=1;  // normal track
                	}else {
                		trackType = curSelectTrackObj.getInt("trackType");
                	}
                	Log.i(LOG_TAG, "-------------trackType:"+trackType);

                	String trackContent=curSelectTrackObj.getString("topic");
    				Intent intent = new Intent();
    				intent.setClass(getApplicationContext(), GeneralTrackProcess.class);
    				intent.putExtra("trackId",trackId);
    				intent.putExtra("trackType", trackType);
    				intent.putExtra("trackContent", trackContent);
    				startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        }  
    }; 
    
    AdapterView.OnItemClickListener onImgItemClickListener = new AdapterView.OnItemClickListener() {  
        @Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
		}  
    }; 
	
	/**
	 * Built in onCreate and passed to every displayImage call in getView.
	 */
	private DisplayImageOptions options;
	
	/**
	 * Item picked by the last des or replace tap; read by the replace thread and by the handler on
	 * success.
	 */
	JSONObject curSelectObj;
	@Override
	public void onClick(View v) {
		int position;
		switch(v.getId()){
		case R.id.more_type:
			if(type_list.getVisibility()==View.VISIBLE) type_list.setVisibility(View.GONE);
			else type_list.setVisibility(View.VISIBLE);
			// Re-registers the listener already set in onCreate.
			more_type.setOnClickListener(this);
			break;
		// Each view switch first points timePowerList at that view's cache, so a first load starts
		// at offset 0. It fetches only if the cache was never created; otherwise it redisplays the
		// cache.
		case R.id.time_power:	
			timePowerList=timePowerShows;
			findMode=0;
			trackType=1;
			powerListMode=false;
	    	type_text.setText(R.string.time_power);
	    	// timePowerShows stays null until a page with items arrives, so an empty first page
	    	// makes each later switch fetch again.
	    	if(timePowerShows==null) loadDirectionProcess();
			else {
				if(timePowerList!=null&&timePowerList.size()>0){
					gv.setSelection(timePowerList.size());
					mAdapter.notifyDataSetChanged();
				}
			}
			type_list.setVisibility(View.GONE);
			break;
		case R.id.vision:	
			timePowerList=normalTrackShows;
			findMode=1;   // findMode for vision
			powerListMode=false;
			trackType=6;
	    	type_text.setText(R.string.vision);
	    	if(normalTrackShows==null) loadDirectionProcess();
			else {
				if(timePowerList!=null&&timePowerList.size()>0){
					gv.setSelection(timePowerList.size());
					mAdapter.notifyDataSetChanged();
				}
			}
			type_list.setVisibility(View.GONE);
			break;
		// The three power-list cases set powerListMode and use findMode 0, 1 or 2, so a new page
		// lands in the matching cache.
		case R.id.normal_power:		
			findMode=0;
			powerListMode=true;
			timePowerList=normalList;
			type_text.setText(R.string.normal_power);
			if(normalList==null)loadTimePowers();
			else {
		    	// This branch runs only when the cache exists, so the size() call has a list.
		    	gv.setSelection(timePowerList.size());
				mAdapter.notifyDataSetChanged();
			}
			type_list.setVisibility(View.GONE);
			break;
		case R.id.business_power:		
			timePowerList=businessList;
			findMode=1;
			powerListMode=true;
			type_text.setText(R.string.business_power);
			if(businessList==null)loadTimePowers();
			else {
		    	gv.setSelection(timePowerList.size());
				mAdapter.notifyDataSetChanged();
			}
			type_list.setVisibility(View.GONE);
			break;
		case R.id.special_power:		
			timePowerList=specialList;
			findMode=2;
			powerListMode=true;
			type_text.setText(R.string.special_power);
			if(specialList==null)loadTimePowers();
			else {
		    	gv.setSelection(timePowerList.size());
				mAdapter.notifyDataSetChanged();
			}
			type_list.setVisibility(View.GONE);
			break;
		case R.id.des:	
			// The tag is the cell position that getView put on the des view.
			position = (Integer)v.getTag();
			curSelectObj=timePowerList.get(position);
			Intent intent=new Intent(TimePower.this,OtherUserActivity.class);
			try {
				intent.putExtra("userId", curSelectObj.getInt("referedUserId"));
				intent.putExtra("userName", curSelectObj.getString("referedUserName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivity(intent);
			break;
		case R.id.replace:		
			// The dialog is shown before the worker starts; the handler dismisses it on success or
			// failure.
			proDialog=ProgressDialog.show(TimePower.this, "", "正在替换……");
			position = (Integer)v.getTag();
			curSelectObj=timePowerList.get(position);
			replaceTimePowerRefer();
			break;
		}
	}
	
	/**
	 * Reads the activity's timePowerList on every call, so reassigning that field and calling
	 * notifyDataSetChanged switches the grid between views. getItem returns null; callers use
	 * timePowerList directly.
	 */
	class TimePowerAdapter extends BaseAdapter{
		private LayoutInflater mInflater=null;
		public TimePowerAdapter(Context context){
			mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			int count=0;
			if(timePowerList!=null){
				count=timePowerList.size();
			}
			return count;
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return  position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TimePowerHolder holder;		
			System.out.println("-------------getView");
			// First inflation of a cell sizes the image and text area to lHeight and keeps the
			// child views in a holder; recycled cells reuse the holder from the tag.
			if(convertView == null)
			 {
				 holder=new TimePowerHolder();
				 convertView=mInflater.inflate(R.layout.time_power_item, null);
				 holder.title = (TextView) convertView.findViewById(R.id.title);
				 holder.content = (TextView) convertView.findViewById(R.id.content);
				 holder.des = (TextView) convertView.findViewById(R.id.des);				 
				 holder.show_image=(ImageView)convertView.findViewById(R.id.show_image);
				 holder.content_wrap = (LinearLayout) convertView.findViewById(R.id.content_wrap); 
				 holder.replace = (TextView) convertView.findViewById(R.id.replace); 

				 LinearLayout.LayoutParams lp1=(LinearLayout.LayoutParams) holder.show_image.getLayoutParams();
				 lp1.height = lHeight;
				 holder.show_image.setLayoutParams(lp1);
				 LinearLayout.LayoutParams lp2=(LinearLayout.LayoutParams) holder.content_wrap.getLayoutParams();
				 lp2.height = lHeight;
				 holder.content_wrap.setLayoutParams(lp2);
				 
				 convertView.setTag(holder);
			 }else {
				 holder=(TimePowerHolder)convertView.getTag();
			 } 
			 
			 try {
				JSONObject obj = timePowerList.get(position);
				// Each bind hides the replace label, so a recycled cell does not keep a label that
				// a long press showed for another item.
				holder.replace.setVisibility(View.GONE);
				
				holder.title.setText(obj.getString("topic"));
				String coverImage = obj.getString("coverImage");
				// A non-blank coverImage is shown as a picture loaded from a path under the site
				// root. Otherwise coverContent is rendered as HTML text in place of the picture.
				if(coverImage!=null&&!coverImage.trim().equals("")){
					String imgUrl="http://www.app-host.example/"+coverImage;
					ImageLoader.getInstance().displayImage(imgUrl, holder.show_image, options,  animateFirstListener);
					holder.show_image.setVisibility(View.VISIBLE);
					holder.content_wrap.setVisibility(View.GONE);
				}else {
					holder.content.setText(Html.fromHtml(obj.getString("coverContent"),null,null));
					holder.show_image.setVisibility(View.GONE);
					holder.content_wrap.setVisibility(View.VISIBLE);
				}
				String des1Str="已历经"+obj.getInt("sustainedTime")+"天,";
				// endTime is compared with the text "null" to choose between the finished and
				// still-in-progress wording.
				if(!"null".equals(obj.getString("endTime")))des1Str+="已经完结<br/>";
				else des1Str+="仍在路上<br/>";
				des1Str+=obj.getInt("countOfReferUser")+"人正一起经历<br/>";
				
				String des2Str2 = obj.getString("referedUserName");
				int referedUserType = obj.getInt("referedUserType");
				// Suffix by referedUserType: 1 gives an institution record, 2 a specially invited
				// record, and anything else a plain record.
				if(referedUserType==1){
					des2Str2+="机构记录";
				}else if(referedUserType==2){
					des2Str2+="特邀记录";
				}else des2Str2+="记录";
				
				// Converting the HTML to plain text turns the br tags into line breaks, so the
				// lengths measure the displayed text. If that text is 20 characters and the name
				// is 4, characters 20 to 24 are colored and clickable.
				Spanned des1Span=Html.fromHtml(des1Str);
				des1Str=des1Span.toString();
				String stirngGray=Html.fromHtml(des2Str2).toString();
				SpannableString spanStr = new SpannableString(des1Span.toString()+stirngGray); 
				int endIndex=des1Str.length()+obj.getString("referedUserName").length();
		        spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkTextColor)), des1Str.length(), endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spanStr.setSpan(new IntentSpan(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        	System.out.println("-----------click");
			        	try {
				        	// Reads the position from the clicked view's tag, which is set on the
				        	// des view below.
				        	int position=(Integer)v.getTag();
				        	JSONObject obj = timePowerList.get(position);
					        Intent intent=new Intent(TimePower.this,OtherUserActivity.class);
							intent.putExtra("userId", obj.getInt("referedUserId"));
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
			        }
			    }, position), des1Str.length(), endIndex,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				holder.des.setText(spanStr);
				holder.des.setTag(position);
				// The des view also routes to onClick's des case, which opens OtherUserActivity
				// with both userId and userName.
				holder.des.setOnClickListener(TimePower.this);
				
				holder.replace.setTag(position);
				holder.replace.setOnClickListener(TimePower.this);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}		
	}
	
	
	/**
	 * Child views of one cell, kept in the cell's tag so getView finds them without searching
	 * again.
	 */
	class TimePowerHolder
    {
		TextView title;
		TextView content;
		TextView des;
		ImageView show_image;
		LinearLayout content_wrap;
		TextView replace;
    }
	
	/**
	 * Blocking GET that sends referringTrack and timePowerId. It returns the server text, or null
	 * when the reply is empty or the request fails, and it runs only on the replace worker thread.
	 */
	public String updateDynamicInfo(){
		String dataListStr=null;
		String url="https://www.app-host.example/mobileTask/reCompareTimepowerForChange.action?trackId="+
				referringTrack+"&timePowerId="+timePowerId;
		try {
			dataListStr = HttpUtil.getRequest(url,  user.getSessionId());
			Log.i(LOG_TAG, "dataListStr:"+dataListStr);
			if(dataListStr!=null&&!dataListStr.equals("")){
		
			}else {
				dataListStr=null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return dataListStr;
		}
	/**
	 * Same paging as loadTimePowers, but it calls the process endpoint. It sends trackType instead
	 * of trackId and posts LOADING_TRACK_ABOUT_TIME_SUC with the captured mode as arg1.
	 */
	private void loadDirectionProcess(){
		isLoading=true;
		final int mode=findMode;
		new Thread(){
			public void run(){
				int offset=0;
				if(timePowerList!=null) offset=timePowerList.size();
				String url="https://www.app-host.example/mobileFile/findMProcesses.action?findMode="+
						mode+"&offset="+offset+"&maxsize="+lvPageSize+"&trackType="+trackType;
				String dataListStr;
				JSONObject result=null;
				try {
					dataListStr = HttpUtil.getRequest(url,  user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(dataListStr);
					result= (JSONObject) jsonParser.nextValue();
					Log.v(LOG_TAG, "timePowerList:"+timePowerList);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}							
				Message message=new Message();
				message.what=LOADING_TRACK_ABOUT_TIME_SUC; 
				message.arg1=mode;
				message.obj=result;
		        handler.sendMessage(message);
			}
		}.start();
	}
	/**
	 * Passed with each cover image load in getView.
	 */
	ImageLoadingListener animateFirstListener = new ImageAdapter.AnimateFirstDisplayListener();
}
