/*
 * Shows the signed-in user's tracks in a list. The list is filled either from a per-user
 * preference cache saved earlier the same day or from a network request run on a background
 * thread. The loader thread parses the server reply into trackList and the today/not-today counts,
 * writes them back to the cache, and reports the outcome as a message to loadingHandler. The
 * handler switches between the loading tip and the list, and records the last state so
 * onCreateView can replay it after the view is rebuilt. TrackListAdapter renders each JSON track
 * object and tags row views with their position, which the show/change methods read to pick the
 * track and start other screens. A time-power replacement returned to onActivityResult is merged
 * into that row in memory and saved to the cache on the next onPause.
 */
package com.torvilio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.adapter.ImageAdapter;
import com.torvilio.application.MainApplication;
import com.torvilio.common.ResultCode;
import com.torvilio.common.WindowConstant;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.PreferenceUtil;
import com.torvilio.util.TaskRecordUtil;
import com.torvilio.util.TimeUtil;
import com.torvilio.common.UpdateAlertConstant;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fragment that owns the track data (trackList plus counts), the loader thread and the UI state;
 * the adapter and listeners below all read the outer trackList directly instead of holding their
 * own copy.
 */
public class TracksFragment extends BaseFragment implements android.view.View.OnClickListener{

	static final String LOG_TAG =  "TracksFragment";		
	private View fragLayout;

    private List<HashMap<String,Object>> itemDataList;
    
    /**
     * Recreated by creatLoadTracksThread before every start, because a Java Thread object can be
     * started only once.
     */
    private Thread loadTracksThread;
    
    TrackListAdapter mAdapter;

    private ListView lv;
    private ListView notTodayLv;
    TextView noDatas;
    Button addNewTrackView;
    RelativeLayout loadTipsView;
    ProgressBar progressBar;
    
    /**
     * Array of JSON track objects shared by the adapter, the click handlers and the cache writers;
     * it is replaced wholesale by a successful load and edited in place by onActivityResult.
     */
    private JSONArray trackList;
    private JSONArray todayTrackList;
    private JSONArray notTodayTrackList;
    
    /**************related status***************/
    private int curStateMessage = -1000;

    /************* save todays tracks datas **********/
    private int todayTrackCount=0;
    /**
     * Number of leading rows in trackList that count as today's tracks; getView styles positions
     * below todayTrackCount differently, and both counts are restored from the cache in onCreate.
     */
    private int notTodayTrackCount=0;
    /**
     * Set when a row is edited in memory so onPause knows the cached TODAY_TRACKS string is stale;
     * cleared after it is written.
     */
    private boolean isChangedOfTracklist=false;
    
    int curTracksDataFrom = 0;
    
    private RelativeLayout tracksContentView;
    
//// variate for load more start ////
    private int lvLastItemPosition; //Last pos
    private int lvCurrentPage = 1;
    private int lvPageSize = 10;  //****which define the page size*****
    private boolean isLoading = false;
    private boolean isLoadingAll = false; 
    OnHeadlineSelectedListener mCallback;
    View loadingView;
    private int curDataFrom = 0;
    JSONObject curSelectTrackObj;
    View curTrackItemView;

    private GestureDetector mGestureDetector;
    
    /**
     * Full timestamp pattern; onCreate compares against the full string, while loadListViewData
     * stores only the part before the space as the cache date.
     */
    SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Cell height for the per-row image grid: one third of the display width after 20 pixels of
     * margin, using integer division, e.g. a width of 720 gives (720 - 20) / 3 = 233.
     */
    private int gvImageHeight; 
    
    public TracksFragment(){
    	super();
    	this.gvImageHeight = (WindowConstant.displayWidth - 20) / 3;
    }
    
    public interface OnHeadlineSelectedListener {
        public void onArticleSelected(int position);
    }

    public void onCreate(Bundle savedInstanceState) {
    	System.out.println("-----track--------------onCreate");
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so trackList, curStateMessage and the counts, across activity
        // recreation; only the view is rebuilt, which is why onCreateView replays the last state.
        this.setRetainInstance(true);

        // All cache keys live in a preference file named per user id, so each account has its own
        // cached list, date and counts.
        String todayTracks = PreferenceUtil.getString(this.getActivity(),
        		"TorvilioAndroidCommon_" + this.user.getUserId(),
        		"TODAY_TRACKS");
        String todayTracksDate = PreferenceUtil.getString(this.getActivity(),
        		"TorvilioAndroidCommon_" + this.user.getUserId(),
        		"TODAY_TRACKS_DATE");
        String todayTrackCountStr = PreferenceUtil.getString(this.getActivity(),
        		"TorvilioAndroidCommon_" + this.user.getUserId(),
        		"TODAY_TRACK_COUNT");
        String notTodayTrackCountStr = PreferenceUtil.getString(this.getActivity(),
        		"TorvilioAndroidCommon_" + this.user.getUserId(),
        		"NOT_TODAY_TRACK_COUNT");
        // Counts are stored as strings; an absent or empty value leaves the field at 0, which
        // makes every row use the not-today style.
        if(todayTrackCountStr!=null && !todayTrackCountStr.equals("")){
        	this.todayTrackCount = Integer.parseInt(todayTrackCountStr);
        }
        if(notTodayTrackCountStr!=null && !notTodayTrackCountStr.equals("")){
        	this.notTodayTrackCount = Integer.parseInt(notTodayTrackCountStr);
        }
        System.out.println("-------------todayTracks:"+todayTracks);
        // The stored date holds only the date part, so this contains check passes only when the
        // cache was written on the current day; an older or missing date, or an empty cached list,
        // leaves trackList null and forces a network load.
        String curDate = this.tDateFormat.format(TimeUtil.getDateTime());
        // cached tracks are used only if they were saved today
        if(todayTracksDate!=null && curDate.contains(todayTracksDate)
        		&& todayTracks!=null && !todayTracks.trim().equals("")){
	    	try{
	    		this.trackList = new JSONArray(todayTracks);
	    	}catch(JSONException e){
	    		e.printStackTrace();
	    	}
        }
    	// The thread is created even when the cache is used, so onClick can always call isAlive on
    	// a non-null thread.
    	this.creatLoadTracksThread();
        /********load data list must base on thread*****/
        if(this.trackList!=null && this.trackList.length()!=0){
        	Message message = new Message();
        	message.what = UpdateAlertConstant.NEW_TRACKS_DATA;
        	this.loadingHandler.sendMessage(message);
        }else{
            //load datas
        	this.loadTracksThread.start();
        }
    }

    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	System.out.println("-----track--------------onCreateView");
    	Log.i(LOG_TAG, "--------------------1----onCreateView");
        this.fragLayout = inflater.inflate(R.layout.tracks_tab_content, container, false);
        this.initView();

        this.mAdapter = new TrackListAdapter(this.getActivity());
        this.lv.setAdapter(this.mAdapter);
        this.lv.setOnItemClickListener(this.itemClickListener);
        System.out.println("--------------------2");
        this.mGestureDetector = new GestureDetector(this.getActivity(), new MyGestureListener());  
        
        // -1000 means the handler has not run yet; otherwise the last loading state is re-sent so
        // the newly inflated views show the same tip or list as before.
        if(this.curStateMessage!=-1000){
        	Message message = new Message();
        	message.what = this.curStateMessage;
        	this.loadingHandler.sendMessage(message);
        }
        return this.fragLayout;
    }
    
    /////try to change time power ////
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked, not the request code; this result arrives here from
        // TimePower, which changeTimePowerOfTrack starts through the fragment.
        if(resultCode==ResultCode.REPLACE_TIME_POWER_REFER_SUC){//replace time power refer success
        	data.getIntExtra("trackId", 0);
        	int position = data.getIntExtra("position", 0);
        	int timePowerId = data.getIntExtra("timePowerId", 0);
        	String dynamicInfoJson = data.getStringExtra("dynamicInfo"); 
        	// The returned JSON is accepted only if it parses to an object whose state is 1; a
        	// null string or a parse error falls to the toast branch.
        	boolean isValidDynamicInfo = false; 
        	if(dynamicInfoJson!=null){
        	   try {
             	    JSONTokener jsonParser = new JSONTokener(dynamicInfoJson);
             	    JSONObject compareInfo = (JSONObject) jsonParser.nextValue(); 
                    int state = ((Integer)compareInfo.get("state"));
                    if(state==1)
                    	isValidDynamicInfo = true;
     	    	}catch(JSONException e){
     	    		e.printStackTrace();
     	    	}
        	}
        	// The new time-power id is stored on the row at the returned position so that
        	// showTimePowerOfTrack opens the replacement; updateDynamicInfo then copies the
        	// comparison data into the same row and refreshes the list.
        	if(isValidDynamicInfo){
        	   try {
				((JSONObject)this.trackList.get(position)).put("tpTrackItemId", timePowerId);
				this.updateDynamicInfo(dynamicInfoJson, position);
        	   } catch (JSONException e) {
					e.printStackTrace();
				}
        	   // The list was changed only in memory, so this flag makes onPause write it back to
        	   // the cache.
        	   this.isChangedOfTracklist = true;
        	}else{
        		Toast.makeText(this.getActivity().getApplicationContext(),
           			 "已替换为新的时间故事！",Toast.LENGTH_SHORT).show();                     
        	}
        }
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
/*----- Life cycle ----*/
    @Override
    public void onAttach(Activity activity) {
    	Log.i(LOG_TAG, "------------------------onAttach-------------");
    	super.onAttach(activity);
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
        // Paired with onPageEnd in onPause under the same page name, so the analytics page session
        // spans the time the fragment is resumed.
        MobclickAgent.onPageStart(LOG_TAG); //统计页面
    }

    @Override
    public void onPause() {
    	Log.i(LOG_TAG, "------------------------onPause-------------");
    	/**********saved data ************/
    	if(this.isChangedOfTracklist){
            PreferenceUtil.putString(this.getActivity(),
            		"TorvilioAndroidCommon_" + this.user.getUserId(),
            		"TODAY_TRACKS",
            		this.trackList.toString());
    	    this.isChangedOfTracklist = false;
    	}
        super.onPause();
        MobclickAgent.onPageEnd(LOG_TAG);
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
    public void onDetach() {
    	Log.i(LOG_TAG, "------------------------onDetach-------------");
    	super.onDetach();
	}

    /*-----Click action----*/
	public void onClick(View v){
		Log.i(LOG_TAG, "onClick,v.getId():"+v.getId());
        // Clicks reach here only from the two views whose listener initView sets to this fragment.
        switch(v.getId()){
        case R.id.no_datas:
        	Log.i(LOG_TAG, "onClick,R.id.no_datas,noDatas.isClickable():"+this.noDatas.isClickable());
        	// when is loading null dataset, try to load dataset when click on "noDatas"
    		this.noDatas.setText(R.string.load_running);
    		this.loadTipsView.setVisibility(View.VISIBLE);
    		this.tracksContentView.setVisibility(View.GONE);
    		Log.i(LOG_TAG, "onClick,R.id.no_datas,START_LOADING");
    		// If a load is already running, a second thread is not started; a finished thread is
    		// replaced because it cannot be restarted.
    		if(!this.loadTracksThread.isAlive()){
           	   this.creatLoadTracksThread();
           	   this.loadTracksThread.start();
            }
    		// Blocks repeated taps until the handler reports another failure, which is the only
    		// case that makes noDatas clickable again.
    		this.noDatas.setClickable(false);
        	break;
        case R.id.add_new_track:
        	Intent intent=new Intent(this.getActivity(), AddTrackItem.class);
        	// Started through the activity, so the result goes to the activity's onActivityResult
        	// rather than straight to this fragment.
        	this.getActivity().startActivityForResult(intent, 1);
        	break;
        }
	}
	
/*========================= private func===========================*/
	/*-----initial func-----*/
	private void initView(){
		 /*************binding view start*****************/
        this.lv = ((ListView) this.fragLayout.findViewById(R.id.track_list));
        this.noDatas = (TextView) this.fragLayout.findViewById(R.id.no_datas);
        this.addNewTrackView = (Button) this.fragLayout.findViewById(R.id.add_new_track);
        this.loadTipsView = (RelativeLayout) this.fragLayout.findViewById(R.id.load_tips);
        this.progressBar = (ProgressBar) this.fragLayout.findViewById(R.id.progress_bar);
        this.tracksContentView = (RelativeLayout) this.fragLayout.findViewById(R.id.tracks_content);
        
        /**binding listener**/
        this.noDatas.setOnClickListener(this);
        // The retry text starts disabled; only an INVALID_TRACKS_DATA message enables it.
        this.noDatas.setClickable(false);
        this.addNewTrackView.setOnClickListener(this);
    /*************binding view end*****************/
        
        this.loadTipsView.setVisibility(View.VISIBLE);
		this.tracksContentView.setVisibility(View.GONE);
    }
	
	/******************************************************************/
	public void showTrack(View v){
		 System.out.println("Click on the item on ListItem ");
		 try {
			// The row position comes from the tag getView sets on each row view, so the track
			// object matches the row even after the row view has been recycled.
			this.curSelectTrackObj=(JSONObject)this.trackList.get((Integer)v.getTag(R.id.tag_list_position));
			 this.curTrackItemView = v;

			 int trackId = this.curSelectTrackObj.getInt("trackItemId");
			 int trackType = this.curSelectTrackObj.getInt("trackItemType");
			 int taskId = this.curSelectTrackObj.getInt("auxTaskId");
			 int trackUserId =((MainApplication)this.getActivity().getApplication()).getUser_2().getUserId();
			 String trackContent = this.curSelectTrackObj.getString("trackItemContent");
			 Intent intent = new Intent();
			 Log.i(LOG_TAG, "showTrack,taskId:"+taskId);
			 Log.i(LOG_TAG, "showTrack,runningTaskId:"+AlertFragmentActivity.runningTaskId);
			 // A track whose task is the one currently running opens the running-task screen; any
			 // other opens the record screen, with the same extras in both cases.
			 if(taskId == AlertFragmentActivity.runningTaskId){//the task is in running
                 intent.setClass(this.getActivity(),RunTask.class);					 
			 }else{
	    	     intent.setClass(this.getActivity(),TrackRecord.class);
			 }
			 intent.putExtra("trackId",trackId);
			 intent.putExtra("taskId",taskId);
			 intent.putExtra("trackType",trackType);
			 intent.putExtra("trackUserId",trackUserId);
			 intent.putExtra("trackContent",trackContent);
			 intent.putExtra("taskTopic",trackContent);
			 this.getActivity().startActivityForResult(intent,
					 1);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void showSimilarMatchesOfTrack(View v){
		System.out.println("Click on showSimilarMatchesOfTrack of the item on ListItem ");
		 // The position is the plain tag set on this child view in getView.
		 int position = (Integer) v.getTag();	     
         try {
        	JSONObject obj = (JSONObject) this.trackList.get(position);
 			Intent intent = new Intent(this
 			.getActivity(), SimilarTracks.class);
 	        intent.putExtra("trackItemId",obj.getInt("trackItemId"));
 	        // Started through the fragment, so any result is delivered to this fragment's
 	        // onActivityResult.
 	        this.startActivityForResult(intent,
	    			 1);
         } catch (JSONException e) {
 			e.printStackTrace();
 		}
	}
	
	public void showEchoesOfTrack(View v){
		System.out.println("Click on showEchoOfTrack of the item on ListItem ");
		
		try{
			int position = (Integer) v.getTag();
			JSONObject obj = (JSONObject) this.trackList.get(position);
		    int trackId = obj.getInt("trackItemId");
		    int taskId = obj.getInt("auxTaskId");
		    Intent intent = new Intent();
            intent.setClass(this.getActivity().getApplication(), Echo.class);
            intent.putExtra("taskId",taskId);
            intent.putExtra("trackId",trackId);
            startActivity(intent);
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void showTimePowerOfTrack(View v){
		System.out.println("Click on showTimePowerOfTrack of the item on ListItem ");
        try{
        	int position = (Integer) v.getTag();
		    // Uses the time-power id, which onActivityResult may have replaced; if the row has no
		    // such key, getInt throws, the exception is printed and nothing is opened.
		    int trackId = ((JSONObject) this.trackList.get(position)).getInt("tpTrackItemId");
			Intent intent = new Intent();
	        intent.setClass(this.getActivity().getApplication(), GeneralTrackProcess.class);
            intent.putExtra("trackId",trackId);
            intent.putExtra("trackContent","");
			startActivity(intent);
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void changeTimePowerOfTrack(View v){
		System.out.println("-------------changeTimePowerOfTrack");
		int position = (Integer) v.getTag();
		try {
			JSONObject obj = (JSONObject) this.trackList.get(position);			
			Intent intent = new Intent(this.getActivity(), TimePower.class);
			intent.putExtra("trackId",obj.getInt("trackItemId"));
			// The row position travels with the request; onActivityResult reads a "position" extra
			// from the returned intent to pick which row to update.
			intent.putExtra("position",position);
			this.startActivityForResult(intent,
	    			 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Merges a server comparison reply into one row: on state 1, the timeCompareWithTimePowerDto
	 * and lastRecordDto entries, when present, overwrite the row's values, and the adapter redraws
	 * the list.
	 */
	public void updateDynamicInfo(String dataStr, int position){
		try {
			Log.i(LOG_TAG, "dataListStr:"+dataStr);
			if(dataStr!=null && !dataStr.equals("")){
         	      JSONTokener jsonParser = new JSONTokener(dataStr);
				  JSONObject compareInfo = (JSONObject) jsonParser.nextValue(); 
    	          int state = ((Integer)compareInfo.get("state"));
    	          // Any other state leaves the row unchanged and the list is not refreshed.
    	          if(state==1){//success
    	        	 JSONObject obj = (JSONObject) this.trackList.get(position);            	
                	 if(compareInfo.has("timeCompareWithTimePowerDto")){//put real time compare data to data list
               	        obj.put("timeCompareWithTimePowerDto",compareInfo.get("timeCompareWithTimePowerDto"));
                	 }
                	 if(compareInfo.has("lastRecordDto")){//put last record data to data list
               	        obj.put("lastRecordDto",compareInfo.get("lastRecordDto"));
                	 }   	           	
                	 this.mAdapter.notifyDataSetChanged();
    	          }
			}
         } catch (JSONException e) {
  	           e.printStackTrace();
        } catch (Exception e) {
  	           e.printStackTrace();
        }
 
	}
	
	/****load ListView data ****/
    private String loadListViewData() {
    	String result;
        // Runs on the loader thread; the session id is sent with the request.
        String url = "https://www.tracks-app.example/mobileFile/userToday.action";
    	try {
    		String trackListDataStr = HttpUtil.getRequest(url,
    				this.user.getSessionId());
            Log.d(LOG_TAG, "loadListViewData,"+"trackListDataStr:"+trackListDataStr);
    		JSONTokener jsonParser = new JSONTokener(trackListDataStr);
	    	// The reply is expected to be a JSON array of [status, todayCount, notTodayCount,
	    	// tracks]; the status string is returned as the result, so the thread sees "success",
	    	// "empty" or anything else.
	    	JSONArray mJsonArray = (JSONArray) jsonParser.nextValue();
    		result = mJsonArray.getString(0);
	    	// Only on "success" are the counts and list replaced; for any other status the
	    	// previous trackList and counts stay in memory.
	    	if(result.equals("success")){
	    		this.todayTrackCount = mJsonArray.getInt(1);
	    		this.notTodayTrackCount = mJsonArray.getInt(2);
	    		JSONArray trackitemDataList = mJsonArray.getJSONArray(3);
				
				this.trackList = trackitemDataList;
			    if(this.trackList!=null){
			    	/**********for saved today timeline data ************/
			        String curDate = this.tDateFormat.format(TimeUtil.getDateTime()).split(" ")[0];
			    	
			        PreferenceUtil.putString(this.getActivity(),
			        		"TorvilioAndroidCommon_" + this.user.getUserId(),
			        		"TODAY_TRACKS",
			        		this.trackList.toString());
			        PreferenceUtil.putString(this.getActivity(),
			        		"TorvilioAndroidCommon_" + this.user.getUserId(),
			        		"TODAY_TRACKS_DATE",
			        		curDate);
			        PreferenceUtil.putString(this.getActivity(),
			        		"TorvilioAndroidCommon_" + this.user.getUserId(),
			        		"TODAY_TRACK_COUNT",
			        		(new Integer(this.todayTrackCount)).toString());
			        PreferenceUtil.putString(this.getActivity(),
			        		"TorvilioAndroidCommon_" + this.user.getUserId(),
			        		"NOT_TODAY_TRACK_COUNT",
			        		(new Integer(this.notTodayTrackCount)).toString());
			    }
	    	}
	    	
		} catch (JSONException e) {
			e.printStackTrace();
			// Any parse or request failure becomes "fail", which the thread maps to
			// INVALID_TRACKS_DATA.
			result = "fail";
		} catch (Exception e) {
			e.printStackTrace();
			result = "fail";
		}

    	return result;
    }

    /**
     * Performs a GET with 60-second connect and read timeouts and returns the body decoded as
     * UTF-8; it returns null when the status is not 200 or the request throws.
     */
    private String getData(String url)
    {
    	String responseData = null;
    	int timeoutConnection = 60000;
    	int timeoutSocket = 60000;
 
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

         HttpClient httpClient = new DefaultHttpClient(httpParameters);
         new HttpPost(url);
        HttpGet httpRequest2 = new HttpGet(url);
        try {
           Log.i(LOG_TAG, "getSources,"+"begin to post access url:"+url);
           Log.i(LOG_TAG, "getSources,"+"httpClient.so-timeout:"+httpClient.getParams().getParameter(CoreConnectionPNames.SO_TIMEOUT));
           Log.i(LOG_TAG, "getSources,"+"httpClient.conn-timeout:"+httpClient.getParams().getParameter(CoreConnectionPNames.CONNECTION_TIMEOUT));
           HttpResponse httpResponse = httpClient.execute(httpRequest2);

           int statusCode = httpResponse.getStatusLine().getStatusCode();
           if(statusCode == 200){
               // The buffer is sized from Content-Length, and when the length is unknown the value
               // is negative, so 10000 is used instead.
               int bufferSize =(int) httpResponse.getEntity().getContentLength();
               if (bufferSize < 0)
                bufferSize = 10000;
               StringBuffer sbuffer = new StringBuffer(bufferSize);
               try {    
            	   InputStreamReader input0 = new InputStreamReader(httpResponse.getEntity().getContent(),"UTF-8");//obtain response
                   char[] buffer = new char[bufferSize];  
                   int charCount;
                   // Each read asks for at most bufferSize - 1 characters and the loop ends when
                   // read returns -1 at end of stream; each chunk is appended in order.
                   while((charCount = input0.read(buffer, 0,bufferSize - 1)) > 0)
                   {
                    //process the character buffer read from the InputStream
                    sbuffer.append(buffer, 0, charCount);
                   }
               }catch(UnsupportedEncodingException e){
                      Log.e(LOG_TAG,e.getMessage());
               }catch(IllegalStateException e)          
               	{          
                   Log.e(LOG_TAG,e.getMessage());
               	}catch(IOException e){           
                   Log.e(LOG_TAG,e.getMessage());
               	}
               // Read errors are only logged, so whatever was read before the error is still
               // returned as the body.
               responseData = sbuffer.toString();

           }
           
       } catch (Exception e) {
           Log.i(LOG_TAG, "exception:"+e);
           Log.i(LOG_TAG, "exception:"+e.getMessage());

       }
       return responseData;
    }
    
    
    public void creatLoadTracksThread(){
    	// The thread calls loadListViewData off the main thread and only posts a message; all view
    	// changes happen in loadingHandler on the handler's thread.
    	this.loadTracksThread = new Thread(){
            public void run() {
            	Log.i(LOG_TAG, "creatLoadTracksThread,"+"Thread,id:"+this.getId());
            	String loadResult;
            	TracksFragment.this.isLoading = true;
           	    loadResult = TracksFragment.this.loadListViewData();
           	    Log.i(LOG_TAG, "thread,loadResult:"+loadResult);
           	    // The result string picks the message: "success" gives NEW_TRACKS_DATA, "empty"
           	    // gives EMPTY_TRACKS_DATA, and any other value, including "fail", gives
           	    // INVALID_TRACKS_DATA.
           	    if(loadResult.equals("success")){
           	    	Message message = new Message();
           	    	message.what = UpdateAlertConstant.NEW_TRACKS_DATA;
           	    	TracksFragment.this.loadingHandler.sendMessage(message);
                }else if(loadResult.equals("empty")){
             	    Message message = new Message();
           	    	message.what = UpdateAlertConstant.EMPTY_TRACKS_DATA;
           	    	TracksFragment.this.loadingHandler.sendMessage(message);
                }else{//load failure
           	    	Message message = new Message();
           	    	message.what = UpdateAlertConstant.INVALID_TRACKS_DATA;
           	    	TracksFragment.this.loadingHandler.sendMessage(message);
                }
            }
        };
    }
    
    /*-----------for refresh----------*/
    public Thread getLoadTracksThread(){
    	return this.loadTracksThread;
    }
    
    public JSONArray getTrackList(){
    	return this.trackList;
    }
    
	/*-------------- used class -----------*/
    /*
     * View Holder
     */
      class ViewHolder { 
         public TextView trackTitle;	
         public TextView trackPlanBeginTime;
         public TextView trackPlanEndTime;
         public TextView trackStaticsTotalTimeTitle;
         public TextView trackStaticsTotalTimeValue;
         public TextView trackStaticsAccuInProcValue; 
         public TextView trackProcessDynamicTitle;
         public TextView trackProcessDynamicCont;
         public GridView trackProcessDynamicImgs;
         public TextView trackSimilarMatches;
         public TextView trackEchoes;
         public View trackProcessDynamic;
         public Button trackProcessCompareChange;
     }
      
   	 /*===========Inner class==========*/
     private class MyGestureListener extends GestureDetector.SimpleOnGestureListener  
     {  
         @Override   
         public boolean onSingleTapUp(MotionEvent ev) {  
             Log.d("onSingleTapUp", ev.toString());  
             return true;  
         }  
  
         @Override   
         public void onShowPress(MotionEvent ev) {  
             Log.d("onShowPress", ev.toString());  
         }  
  
         @Override   
         public void onLongPress(MotionEvent ev) {          
             Log.d("onLongPress", ev.toString());  
         }  
  
         @Override   
         public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {  
              return true;  
         }  
     }   
  
     
     /*
     * Adapter class for list display
     */
   public class TrackListAdapter extends BaseAdapter {
       private LayoutInflater mInflater = null; 
       
       
       public TrackListAdapter(Context context) {
           this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       }
       
       //how many items are in the data set represented by this Adapter.
       @Override
       public int getCount() {
    	   // Reads the fragment's current trackList on every call, so a null list shows zero rows
    	   // and a reload only needs notifyDataSetChanged.
    	   int count = 0;
    	   if(trackList!=null){
    		   count = trackList.length();	
    	   }
           return count;     
       }
       //get data item associated with specified position in the data set.
       @Override
       public Object getItem(int position) { 
    	   // Rows read trackList by position directly, so no item object is handed out.
    	   return null;
       }
       //get the row id associated with the specified position in the list.
       @Override
       public long getItemId(int position) { 
           return position;  
       }
       
       @Override
       public View getView(int position, View convertView, ViewGroup parent) {
           ViewHolder holder;
           //optimize list performance by the ViewHolder in Android foundation app frame
           if (convertView == null) {             
               holder=new ViewHolder();
               //get the object instantiates a layout XML file into its corresponding View objects
               convertView = mInflater.inflate(R.layout.track_list_item, null);
               holder.trackTitle=(TextView)convertView.findViewById(R.id.track_title);
               Log.i(LOG_TAG, "converView,holder.trackTitle:"+holder.trackTitle);
               holder.trackPlanBeginTime=(TextView)convertView.findViewById(R.id.track_plan_b);
               holder.trackPlanEndTime=(TextView)convertView.findViewById(R.id.track_plan_e);
               holder.trackStaticsTotalTimeTitle=(TextView)convertView.findViewById(R.id.track_statics_total_time_title);
               holder.trackStaticsTotalTimeValue=(TextView)convertView.findViewById(R.id.track_statics_total_time_value);
               holder.trackStaticsAccuInProcValue=(TextView)convertView.findViewById(R.id.track_statics_accu_in_proc_value);
               holder.trackProcessDynamicTitle=(TextView)convertView.findViewById(R.id.track_process_dynamic_title);
               holder.trackProcessDynamicCont=(TextView)convertView.findViewById(R.id.track_process_dynamic_cont);
               holder.trackProcessDynamicImgs=(GridView)convertView.findViewById(R.id.track_process_dynamic_imgs);
               holder.trackSimilarMatches=(TextView)convertView.findViewById(R.id.track_similar_matches_value);
               holder.trackEchoes=(TextView)convertView.findViewById(R.id.track_echoes_value);
               holder.trackProcessDynamic=convertView.findViewById(R.id.track_process_dynamic);
               holder.trackProcessCompareChange=(Button)convertView.findViewById(R.id.track_process_compare_change);
                
                
               //set TAG
               convertView.setTag(R.id.tag_holder,holder);
           }else{
            //get ViewHolder for cache in converView,recover ViewHolder and its row view object from cache
               holder=(ViewHolder)convertView.getTag(R.id.tag_holder);
           }   

           // Position tags are reset on every bind because a recycled row view may have shown a
           // different position; the click handlers and the image listener read these tags.
           convertView.setTag(R.id.tag_list_position,position);
           holder.trackSimilarMatches.setTag(position);
           holder.trackEchoes.setTag(position);
           holder.trackProcessDynamic.setTag(position);
           holder.trackProcessCompareChange.setTag(position);
           
           //bind related data sources of this row
           
           try{//use objs of datalist to set data sources
		        // Each value is read with getString/getInt/getLong; a missing key throws
		        // JSONException, which skips the rest of this row's binding, including the
		        // today/not-today styling below.
		        convertView.setTag(R.id.tag_track_id,TracksFragment.this.trackList.getJSONObject(position).getString("trackItemId"));
          	    holder.trackTitle.setText(TracksFragment.this.trackList.getJSONObject(position).getString("trackItemContent"));
          	    holder.trackPlanBeginTime.setText(TracksFragment.this.trackList.getJSONObject(position).getString("auxTaskTodayBTime"));
          	    holder.trackPlanEndTime.setText(TracksFragment.this.trackList.getJSONObject(position).getString("auxTaskTodayETime"));
          	    //statics
          	    if(TracksFragment.this.trackList.getJSONObject(position).getInt("trackItemType")==1){//if is instant track,show timeLength info
          	    	holder.trackStaticsTotalTimeTitle.setText(getResources().getString(R.string.totalTime));
          	    	String timeLengthStr = TimeUtil.getWordsOfTimeLength(
                    		              TracksFragment.this.trackList.getJSONObject(position).getLong("sustainedTime"),
                    		              1);
                    Log.i(LOG_TAG, "converView,trackList.getJSONObject(position).getLong('sustainedTime'):"+TracksFragment.this.trackList.getJSONObject(position).getLong("sustainedTime"));
                    Log.i(LOG_TAG, "converView,timeLengthStr:"+timeLengthStr);
          	    	// An empty phrase from TimeUtil shows a fixed "just started" text; otherwise
          	    	// the phrase is shown with an "about" prefix.
          	    	if(timeLengthStr.equals("")){
                        timeLengthStr = "刚刚开始";
                    }else{
                    	timeLengthStr = "约"+timeLengthStr;
                    }
          	    	holder.trackStaticsTotalTimeValue.setText(timeLengthStr);
          	    	
          	    	// The payout is rounded away from zero to a whole number, e.g. 12.3 becomes
          	    	// 13; this branch shows it as a double ("13.0") while the other branch shows
          	    	// an int ("13").
          	    	BigDecimal tBigDec = new BigDecimal(TracksFragment.this.trackList
          	    	             .getJSONObject(position).getDouble("accumOfPayoutFromPerson"));
          	    	double tnumOfSec = tBigDec.setScale(0,BigDecimal.ROUND_UP).doubleValue();
          	    	String accumStr = (new Double(tnumOfSec)).toString();
          	    	Log.i(LOG_TAG, "converView,accumStr:"+accumStr);
          	    	holder.trackStaticsAccuInProcValue.setText(accumStr);
          	    }else{
          	    	//total execute period time of the track
          	    	String timeLengthStr = TimeUtil.getWordsOfTimeLength(
                            TracksFragment.this.trackList.getJSONObject(position).getLong("totalExecutePeriodTime"),
                            1);
          	    	Log.i(LOG_TAG, "converView,trackList.getJSONObject(position).getLong('totalExecutePeriodTime'):"+TracksFragment.this.trackList.getJSONObject(position).getLong("totalExecutePeriodTime"));
          	    	Log.i(LOG_TAG, "converView,timeLengthStr:"+timeLengthStr);
          	    	if(timeLengthStr.equals("")){
                        timeLengthStr = "还没有";
                    }else{
                    	timeLengthStr = "约"+timeLengthStr;
                    }
          	    	holder.trackStaticsTotalTimeValue.setText(timeLengthStr);
          	    	
          	    	BigDecimal tBigDec = new BigDecimal(TracksFragment.this.trackList
         	    	             .getJSONObject(position).getDouble("accumOfPayoutFromPerson"));
         	    	int tnumOfSec = tBigDec.setScale(0,BigDecimal.ROUND_UP).intValue();
         	    	String accumStr = (new Integer(tnumOfSec)).toString();
         	    	Log.i(LOG_TAG, "converView,accumStr:"+accumStr);
         	    	holder.trackStaticsAccuInProcValue.setText(accumStr);
          	    	
          	    }
          	    //item dynamic
          	    
          	    Object tcwpObj = TracksFragment.this.trackList.getJSONObject(position).get("timeCompareWithTimePowerDto");
          	    Object lrdObj =  TracksFragment.this.trackList.getJSONObject(position).get("lastRecordDto");
          	    // A JSON null value prints as "null", so this check treats an explicit null the
          	    // same as no comparison data.
          	    if(tcwpObj!=null && !tcwpObj.toString().equals("null")){
          	    	JSONObject tcwp = (JSONObject)tcwpObj;
            	    holder.trackProcessDynamicTitle.setText(getResources().getString(R.string.procCompareTimeHere));
            	    holder.trackProcessDynamicCont.setText(Html.fromHtml(tcwp.getString("tpTaskTimeTip"),
            	    		null, null));
                    // One image URL is built per decoded id; an empty id list hides the grid
                    // instead.
                    List<Integer> imgIds = TaskRecordUtil.decodeRecordData(
            			 tcwp.getString("tpTaskTimeTipExtraData"));
          	        if(imgIds.size()>0){
            	        holder.trackProcessDynamicImgs.setVisibility(View.VISIBLE); 
            	        String[] imgURLS = new String[imgIds.size()];
            	        for(int i = 0; i < imgIds.size(); i++){
           	        	  String imgUrl = "https://www.tracks-app.example/img/get/"+String.valueOf(imgIds.get(i));
           	        	  imgURLS[i] = imgUrl;
           	           }
		                  // Prepare the ImageViews
            	        holder.trackProcessDynamicImgs.setAdapter(new
            	                  ImageAdapter(TracksFragment.this.getActivity(),
            	                                            imgURLS,gvImageHeight));	                  
            	        // The grid carries its row position so onImgItemClickListener can find the
            	        // same track's image ids again.
            	        holder.trackProcessDynamicImgs.setTag(position);
            	        holder.trackProcessDynamicImgs
                	         .setOnItemClickListener(onImgItemClickListener);
		            }else{
		               holder.trackProcessDynamicImgs.setVisibility(View.GONE); 
		            }
            	    
          	    	View procDyn = holder.trackProcessDynamic;
          	    	procDyn.setVisibility(View.VISIBLE);
          	    }else if(lrdObj!=null && !lrdObj.toString().equals("null")){
      	    		JSONObject object = (JSONObject)lrdObj;
          	    	View procDyn = holder.trackProcessDynamic;
          	    	procDyn.setVisibility(View.GONE);
          	    }else{
          	    	View procDyn = holder.trackProcessDynamic;
         	    	procDyn.setVisibility(View.GONE);
          	    }
               
          	    
          	  //set the layout, today's tracks are styled differently
          	    if(position<TracksFragment.this.todayTrackCount){
                    convertView.setPadding(2,2,2,2);	
          	        convertView.findViewById(R.id.track_survey).setBackgroundResource(R.drawable.today_top_radius_shape);
                    holder.trackProcessDynamic.setBackgroundResource(R.drawable.today_bottom_radius_shape);
                    convertView.findViewById(R.id.track_plan_time).setVisibility(View.VISIBLE);

          	     }else{
          	    	convertView.setPadding(2,2,2,2);
              	    convertView.findViewById(R.id.track_survey).setBackgroundResource(R.drawable.top_bottom_radius_shape);
                    holder.trackProcessDynamic.setBackgroundResource(R.drawable.bottom_radius_shape);
                    convertView.findViewById(R.id.track_plan_time).setVisibility(View.GONE);
          	    }
          	    
           }catch (JSONException e) {
               e.printStackTrace();
          }
           
           //set listener for the item
           convertView.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
            	   TracksFragment.this.showTrack(v);
               }
           });
           holder.trackSimilarMatches.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {	
            	   TracksFragment.this.showSimilarMatchesOfTrack(v);
               }
           });
           holder.trackEchoes.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
            	   
            	   TracksFragment.this.showEchoesOfTrack(v);
            	   
               }
           });
           holder.trackProcessDynamic.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
            	   TracksFragment.this.showTimePowerOfTrack(v);
               }
           });
           holder.trackProcessCompareChange.setTag(position);
           holder.trackProcessCompareChange.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
            	   TracksFragment.this.changeTimePowerOfTrack(v);
               }
           });

           //return cureent view in ListView
           return convertView;
       }  
       
   }
   
   /*
    * ListItem Listener class
    */
   AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {

       public void onItemClick(AdapterView<?> listView,
               View view, int position, long id) {
           // Only logs the position; row clicks are handled by the listener each row view gets in
           // getView.
           Log.v(LOG_TAG, "你点击了ListView条目"+position);   
       }
   }; 
   /*****update data  by threads based handler****/
   Handler loadingHandler = new Handler(){
       public void handleMessage(Message msg) {
           Log.d(LOG_TAG, "----------msg:" + msg.what);
           // Records the state so onCreateView can replay it when the view is rebuilt.
           TracksFragment.this.curStateMessage = msg.what;
           TracksFragment.this.progressBar.setVisibility(View.GONE);
           switch (msg.what) {
	           // Load failure: shows the error text in the tip area and makes it clickable so
	           // onClick can retry.
	           case UpdateAlertConstant.INVALID_TRACKS_DATA: // invalid tracks data
	            	   TracksFragment.this.noDatas.setText(R.string.load_exception);
	            	   TracksFragment.this.loadTipsView.setVisibility(View.VISIBLE);
	            	   TracksFragment.this.tracksContentView.setVisibility(View.GONE);
	            	   TracksFragment.this.noDatas.setClickable(true);
	            	   Log.i(LOG_TAG, "loadingHandler,INVALID_TRACKS_DATA,noDatas.isClickable()"
	            			   +TracksFragment.this.noDatas.isClickable());
	               break;
	               
	           // No tracks: shows the empty tip with the add-track button and keeps retry
	           // disabled.
	           case UpdateAlertConstant.EMPTY_TRACKS_DATA: // track list empty
	            	   TracksFragment.this.noDatas.setText(R.string.noTrackTip);
	            	   TracksFragment.this.addNewTrackView.setVisibility(View.VISIBLE);
	            	   TracksFragment.this.loadTipsView.setVisibility(View.VISIBLE);
	            	   TracksFragment.this.tracksContentView.setVisibility(View.GONE);
	            	   TracksFragment.this.noDatas.setClickable(false);                 
	               break;
	               
	           case UpdateAlertConstant.NEW_TRACKS_DATA: // track list loaded
	            	   // Makes sure an adapter exists before notifying it; the list then redraws
	            	   // from the current trackList and replaces the tip.
	            	   if(TracksFragment.this.mAdapter==null){
	            		   TracksFragment.this.mAdapter = new TrackListAdapter(TracksFragment.this.getActivity());
	            	   }
		               TracksFragment.this.mAdapter.notifyDataSetChanged();	               
		               TracksFragment.this.loadTipsView.setVisibility(View.GONE);
		               TracksFragment.this.tracksContentView.setVisibility(View.VISIBLE);
		               TracksFragment.this.noDatas.setClickable(false);
	               break;
           }
           // Drops any still-queued messages whose what is 0 from this handler.
           TracksFragment.this.loadingHandler.removeMessages(0);

       }   
   };
   
   /***img click**/
   AdapterView.OnItemClickListener onImgItemClickListener = new AdapterView.OnItemClickListener()
   {
      public void onItemClick(AdapterView<?> parent,
           View view,
           int position,
           long id)
       {
          // Row position stored on the grid in getView; the image ids are decoded again from that
          // row so the full URL list and the tapped index can be passed on.
          int prePosition = (Integer)parent.getTag();
          try {
		    	List<Integer> imgIds = TaskRecordUtil.decodeRecordData(
		    	 TracksFragment.this.trackList.getJSONObject(prePosition).getJSONObject("timeCompareWithTimePowerDto").getString("tpTaskTimeTipExtraData"));
		    	String[] imgUrls = new String[imgIds.size()];
		    	for(int i = 0; i < imgIds.size(); i++){
		    		imgUrls[i] = "https://www.tracks-app.example/img/get/"+String.valueOf(imgIds.get(i));
		    	}
		    	
		        Intent intent = new Intent();
		     	intent.setClass(TracksFragment.this.getActivity(),
		    				ShowImageActivity.class); 
		     	// The viewer gets every image URL of the row plus the index of the tapped cell, so
		     	// it can open at that image.
		     	intent.putExtra("imgUrls",imgUrls);
		     	intent.putExtra("imgIndex",position);     	
		     	TracksFragment.this.startActivityForResult(intent,
		    			1);
          } catch (JSONException e) {
				e.printStackTrace();
			}
       }
    };
}
