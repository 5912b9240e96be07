/*
 * Shows one task's records on a scrollable timeline with a proportional time axis, and lets the
 * user add, edit, delete, comment on and extract records. Network work runs on short-lived
 * threads. They store results in shared fields such as jsonObj or commentArray, or pass them in
 * Message.obj, then post a code to handler. The handler updates recordList, the list adapter and
 * the axis views on the UI thread. The first page load waits until a pre-draw callback has
 * measured the layout, because initTimeAxis sizes the axis from those heights. Older pages are
 * fetched when the list is dragged at its top, or when a point touched on the axis strip lies
 * before the oldest loaded record.
 */
package com.torvilio;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.internal.view.menu.ActionMenuPresenter;
import android.support.v7.internal.view.menu.BaseMenuPresenter;
import android.support.v7.internal.view.menu.MenuBuilder;
import android.support.v7.internal.view.menu.MenuPresenter;
import android.support.v7.internal.widget.ActionBarView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.torvilio.adapter.ImageAdapter;
import com.torvilio.application.MainApplication;
import com.torvilio.common.ResultCode;
import com.torvilio.common.WindowConstant;
import com.torvilio.custom.view.QrCodeImgShowWindow;
import com.torvilio.util.CommonUtil;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.TaskRecordUtil;
import com.torvilio.util.TimeUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The activity is its own click, scroll and touch listener, so initView and popuOperRecord
 * register this and onClick dispatches by view id; the fragment callback interface lets the info
 * panel ask to be hidden.
 */
public class TaskRecord extends AlertFragmentActivity implements OnClickListener,OnScrollListener,OnTouchListener,TaskInfoFragment.TaskInfoFragToProClickListener{
	
	
	final static String LOG_TAG = "TaskRecord";
	
	/**
	 * Message codes for handler: background threads send them and handleMessage branches on them.
	 * Each branch assumes the fields it reads, such as jsonObj, curSelectRecordObj, commentArray
	 * or recordItemOperWindow, were set before the message was posted.
	 */
	final static int START_LOADING = -1;
	final static int FIRST_LOADING_SUCCESS = 0;
	final static int LOADING_SUCCESS = 1;
	final static int DEL_REFRESH = 2;
	final static int DISMISS_POPUWINDOW = 3;
	final static int REFRESH_TIME_LINE = 4;
	final static int LOCATION_DATA = 5;
	final static int ADD_RECORD_SUCCESS = 6;
	final static int NO_NEW_DATA = 7;
	final static int RECORD_HAS_COMMENT = 8;
	final static int TRANS_TO_WAY_SUCCESS = 9;
	final static int TRANS_TO_WAY_FAIL = 10;
	final static int UP_RECORD_SUC = 11;
	final static int TASK_TRANS_TO_WAY_SUCCESS = 12;
	final static int TASK_TRANS_TO_WAY_FAIL = 13;
	final static int LOAD_ERROR = 14;
	final static int GET_SHARESTR_SUC = 15;
	final static int GET_SHARESTR_FAIL = 16;
	final static int ADD_RECORD_FAIL = 17;

	/**
	 * Negative like HAVE_TIME_AXIS_HEIGHT and START_LOADING, so it cannot collide with the 0 to 17
	 * codes above.
	 */
	final static int NO_PROCESS_DATA = -3;
	
	/**
	 * taskId, taskUserId and taskTopic are read from the launching intent in onCreate; the numeric
	 * ones fall back to 0 when the extra is absent.
	 */
	protected int taskId = 0;
	protected String taskTopic = null;
	protected int taskUserId = 0;
	protected Fragment curFragment = null;
	protected TaskInfoFragment taskInfoFragment = null;
	
	/**
	 * When true, onCreate adds the info fragment and does not send START_LOADING, so the first
	 * load waits until that code is posted through getHandler.
	 */
	protected boolean needShowProcInfoFirst = false;
	
	/**
	 * Built by makeFirstLoadingThreadForProcessData and started by the START_LOADING branch. A
	 * Thread can be started only once, so START_LOADING must arrive only once per activity
	 * instance.
	 */
	protected Thread loadProcessDataThread = null;
	
	protected RelativeLayout dataWrapView;
	View processTimeShowpWrapView;
	View processOperWrapView;
	protected View listViewStuffView;
	View listItemStuffView;
	View loadingView;
	
	RelativeLayout timeAxisShrankView;
	RelativeLayout tasHistoryWrapView;
	RelativeLayout tasFutureWrapView;
	View tasSelTimeHistoryView;
	View tasSelTimeFutureView;
	
	RelativeLayout timeAxisExpandedView;
	RelativeLayout layerTimeAxisExpandedView;
	RelativeLayout timeLine;

	protected ListView lv;
	protected TextView noRecordsData;
	
	RelativeLayout timeLinePointerWrap;
	ImageView tlPointer;
	protected ProgressBar progressBar;
	
	private int cursorPos;
	private boolean resetText;
	private String tmp;
	/**
	 * Filled from the first page's visibleRight and forwarded to AddMultiRecord when adding or
	 * editing.
	 */
	protected int visibleRight = 0;
	protected int isVisible = -1;
	protected int lvPageSize = 10;   //一页显示十条过程
	/**
	 * Number of records currently in recordList. loadRecords sends it as the offset, so after 20
	 * loaded records the next page request asks for offset 20.
	 */
	protected int lastItemPosition = 0;
	/**
	 * Loaded records, oldest first. Each page is prepended item by item, which reverses its order
	 * in front of the list, and the insertion scans in ADD_RECORD_SUCCESS and UP_RECORD_SUC assume
	 * beginTimeOfCover ascends from index 0 to the end.
	 */
	protected List<JSONObject> recordList = new ArrayList<JSONObject>();
	
	/**
	 * Hand-off between threads: loadRecords, loadPeroidRecords and onActivityResult store a parsed
	 * reply here, the handler branch that follows reads it, and most branches set it back to null
	 * when done.
	 */
	JSONObject jsonObj;

	/**
	 * Set true by loadRecords and loadPeroidRecords at the start of a request and cleared by the
	 * handler branches that finish a load; onScrollStateChanged and showPointerRecords start no
	 * new load while it is true.
	 */
	protected boolean isLoading = false;
	/**
	 * Size of the latest non-empty page, written by the loading threads.
	 */
	protected int newlyLoadedDataSize = 0;
	
	/**
	 * Raw text of the period bounds from the first page, shown as labels at both ends of the
	 * expanded axis.
	 */
	String processPeriodBeginTimeStr;
	String processPeriodEndTimeStr;
	
	/**
	 * Thread for older pages and period jumps; a new Thread is assigned each time, since a
	 * finished thread cannot be restarted.
	 */
	protected Thread loadThread;
	RecordListAdapter mAdapter;
	
	protected TextView selectedTimeView;
	protected ImageView turn_ref;
	protected ImageView turn_record;
	protected ImageView add_more;
	protected TextView sub_record;
	protected TextView add_task;
	protected TextView add_record;
	protected TextView addRecord;
	protected EditText record_input;

	/**
	 * Read from the first page's wayId.
	 */
	protected int wayId;
	protected Button pourer_to_listeners;
	protected Button listener_to_pourers;
	protected RelativeLayout ref_oper_wrap;
	protected LinearLayout record_oper_wrap;
	protected LinearLayout more_oper_wrap;
	
	
	
	/**
	 * cycleEnd is optional in the first page and stays null when absent; both it and cycleScope
	 * are forwarded to AddTask.
	 */
	protected String cycleEnd;
	protected int cycleScope;
	
	/**
	 * Last share text fetched by the menu's share action, or null when that fetch failed.
	 */
	protected String shareStr;

	
	
	/**
	 * proBTime and proTimeL hold the period start and its length in milliseconds, set once with
	 * the period bounds; showPointerRecords scales proTimeL by the touch position.
	 */
	long proBTime;
	/**
	 * Formatted time of the axis point last touched; loadPeroidRecords uses it as the lower bound
	 * of its request.
	 */
	String findDataEndTime;
	long proTimeL;
	/**
	 * beginTimeOfCover of recordList's first element, the oldest loaded record; a touched time
	 * earlier than this needs a network fetch.
	 */
	Date lastItemDate;
	
	//提取操作
	TextView do_comment;
	/**
	 * Views of the current operations popup, kept as fields so the RECORD_HAS_COMMENT branch can
	 * update them after the asynchronous lookup finishes.
	 */
	TextView to_way;
	View to_way_gap;
	
	/**
	 * Popup for the long-pressed record; several handler branches dismiss it directly, so they
	 * rely on popuOperRecord having run first.
	 */
	PopupWindow recordItemOperWindow;

	/**
	 * Record chosen by long-press. Delete, edit, comment and extract all act on it, and
	 * DEL_REFRESH and UP_RECORD_SUC remove this exact object from recordList.
	 */
	JSONObject curSelectRecordObj;
	/**
	 * Server reply read by RECORD_HAS_COMMENT: index 0 is the post id, index 1 the comment count,
	 * index 2 the transToWayId.
	 */
	JSONArray commentArray;
	/**
	 * Shown by recordTransToWay and dismissed by the TRANS_TO_WAY and TASK_TRANS_TO_WAY handler
	 * branches.
	 */
	protected ProgressDialog proDialog;
	/**
	 * Set from commentArray index 2; it is sent back with the next social-info request and decides
	 * whether the extract action is shown.
	 */
	protected int transToWayId;
	
	
	/**
	 * Location client taken from the application object and started in onCreate; when bdLocation
	 * is non-null, addRecord adds its coordinates and address to the request.
	 */
	protected LocationClient locationClient;
	protected BDLocation bdLocation;
	
	/**
	 * List index that handler branches pass to setSelection after the records change.
	 */
	int pointerPosition;
	
	/**
	 * Selection state of a tapped row: while hasSelectedProcData is true, getView and the click
	 * listener paint the row at curSelectedProcDataPosition orange.
	 */
	boolean hasSelectedProcData = false;
	int curSelectedProcDataPosition;
	View curRecordItemView;


	/**
	 * Root layout, measured once by the pre-draw listener in onCreate.
	 */
	View taskRecordLayout;
	/**
	 * Height of the selected-time display; it is subtracted from the shrank axis height to get the
	 * length usable for mapping time.
	 */
	int processTimeShowpWrapViewH;
	int processOperWrapViewH;
	
	//时间轴部分
	int timeAxisShrankShowH = 0;
	/**
	 * Show heights are measured view heights; valid heights are the part used for mapping time,
	 * both set in initTimeAxis.
	 */
	int timeAxisShrankValidH = 0;
	int timeAxisExpandedShowH = 0;
	int timeAxisExpandedValidH = 0;
	
	/**
	 * Milliseconds one pixel of axis stands for, rounded up. It is 0 when the period has zero
	 * length, and the distance code then yields 0 pixels instead of dividing.
	 */
	int timeAxisRatio = 0;
	Date baseTimeOfAxis = null;
	/**
	 * Reference point for distances: the current time clamped into the period by updateAnchorTime.
	 */
	Date anchorTimeForTimeDistance = null;
	/**
	 * 0 when now is at or before the period start, 1 at or after its end, 2 strictly inside it.
	 */
	int positionOfCurTimeInProcessPeriod = 0;
	
	/**
	 * Pixel heights of the past and future segments of the shrank axis; configTimeAxisShrankView
	 * makes them add up to the valid height.
	 */
	int tasHistoryWrapViewH = 0;
	int tasFutureWrapViewH = 0;
	
	/**
	 * Pixel distance between the selected record's time and the anchor.
	 */
	int timeDistanceInSelAndCur = 0;
	
	/**
	 * Period bounds, parsed once from the first page; every axis method dereferences them, so none
	 * of those may run before that.
	 */
	Date processPeriodBeginTime = null;
	Date processPeriodEndTime = null;
	
	/**
	 * Time of the record shown in selectedTimeView; the handler branches set
	 * curSelectedItemBTimeStr first and parse it into this field.
	 */
	Date curSelectedItemBTime = null;
	String curSelectedItemBTimeStr;
	
	/**
	 * Set to 1 by the HAVE_TIME_AXIS_HEIGHT branch on the UI thread and polled by the first
	 * loading thread; volatile makes that write visible to the polling thread.
	 */
	volatile int hadTimeAxisHeight = 0;
	
	private String htmlStr = "";
	
	/**
	 * Set to 1.5 times the time display height once the first page arrives, for example 60 px
	 * gives 90.
	 */
	int loadingThresthOfFirstItemViewTopToOriginOfListView = 0;
	
	/**
	 * One pattern for both parsing and formatting record times, so formatted times round-trip
	 * through TimeUtil.StringToDate.
	 */
	SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Grid image size: a third of the display width minus 30 px, for example 720 px gives 230. It
	 * is computed when the activity object is constructed, from the width known at that moment.
	 */
	private int gvImageHeight = (WindowConstant.displayWidth-30)/3;
	
	
	//记录是否有效
	String regEx =  "^[A-Za-z\\d\\u4E00-\\u9FA5\\p{P}‘’“”]+$";
	Pattern p = Pattern.compile(regEx);

	/**
	 * Layout passed to setContentView in onCreate; it must contain every id that onCreate and
	 * initView look up.
	 */
	protected int activityLayoutId = R.layout.task_record;


	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters below: the layout is set before initView, the measurement listener before
		// the first load, and the adapter before any handler branch touches the list.
		super.onCreate(savedInstanceState);
		
		// Starts the shared location client; addRecord later reads bdLocation for the request.
		locationClient =  ((MainApplication)getApplication()).getmLocationClient();
		locationClient.start();
		
		taskId = getIntent().getIntExtra("taskId", 0);
		taskUserId = getIntent().getIntExtra("taskUserId", 0);
		taskTopic = getIntent().getStringExtra("taskTopic");
		
		// Must come before initView, which resolves every view by id.
		setContentView(activityLayoutId);
		
		Log.v(LOG_TAG,"onCreate,initView");
		initView();
		
		Log.v(LOG_TAG,"onCreate,ViewTreeObserver");
		taskRecordLayout = findViewById(R.id.task_record);
		Log.v(LOG_TAG,"onCreate,trackRecordLayout:"+taskRecordLayout);
		
		// Heights are zero until the first layout pass, so they are captured in a pre-draw
		// listener instead of here.
		ViewTreeObserver vto = taskRecordLayout.getViewTreeObserver(); 
		vto.addOnPreDrawListener(new OnPreDrawListener(){

			@Override
			public boolean onPreDraw() {
				// Removed first so the callback runs only once, on the first frame.
				taskRecordLayout.getViewTreeObserver().removeOnPreDrawListener(this);
				
				// The shrank axis takes the data area's height and the expanded axis the whole
				// root layout's height.
				timeAxisShrankShowH = dataWrapView.getHeight();
				timeAxisExpandedShowH = taskRecordLayout.getHeight();
				processTimeShowpWrapViewH = processTimeShowpWrapView.getHeight();
				
				Log.v(LOG_TAG,"taskRecordLayout.vto.OnPreDrawListener,onPreDraw,trackRecordLayout.getHeight():"+taskRecordLayout.getHeight());
				Log.v(LOG_TAG,"taskRecordLayout.vto.OnPreDrawListener,onPreDraw,processOperWrapView.getHeight():"+processOperWrapView.getHeight());
				Log.v(LOG_TAG,"taskRecordLayout.vto.OnPreDrawListener,onPreDraw,timeAxisShrankShowH:"+timeAxisShrankShowH);
				Log.v(LOG_TAG,"taskRecordLayout.vto.OnPreDrawListener,onPreDraw,processTimeShowpWrapViewH:"+processTimeShowpWrapViewH);
				
				// Tells the handler the heights are ready; the first loading thread waits for the
				// resulting flag before posting FIRST_LOADING_SUCCESS.
				Message message = new Message();
				message.what = HAVE_TIME_AXIS_HEIGHT;
				handler.sendMessage(message);
				
				// Returning false cancels this drawing pass; later frames draw normally because
				// the listener is already removed.
				return false;
			}
			
		});
		
		
		// Overflow handling and the action bar are set up before the options menu is first built.
		setOverflowShowingAlways();
		setUpActionBar();
		
		
		if(needShowProcInfoFirst){
			initTaskInfoFragment();	
		}
		
		
		// The adapter reads recordList directly, so every change to the list must be followed by
		// notifyDataSetChanged on the UI thread.
		mAdapter = new RecordListAdapter(this);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(itemClickListener);
		lv.setOnItemLongClickListener(itemLongClickListener);
		lv.setOnScrollListener(this);
		
		// Only builds the first-page thread; the START_LOADING branch starts it.
		makeFirstLoadingThreadForProcessData();
		
		if(!needShowProcInfoFirst){
			Message message = new Message();
			message.what = START_LOADING;
			handler.sendMessage(message);
		}
		
	}
	
	/**
	 * Replaces the root layout's content with a new info fragment and keeps it in
	 * taskInfoFragment. No tag is given, so findFragmentByTag with taskInfo would not find this
	 * instance.
	 */
	private void setDefaultFragment(){
		FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        
        taskInfoFragment = new TaskInfoFragment();
        transaction.replace(R.id.task_record, taskInfoFragment);
 			       
        transaction.commit();
	}
	
	/**
	 * Posted once by the pre-draw listener; negative to stay apart from the loading codes.
	 */
	static final int HAVE_TIME_AXIS_HEIGHT = -2;
	
	/**
	 * Created on the UI thread, so its messages are handled there; every view change requested by
	 * the background threads goes through this method.
	 */
	Handler handler =  new Handler(){
		public void handleMessage(Message msg){
			System.out.println("------------msg:"+msg.what);
			switch(msg.what){
				// Unblocks the first loading thread, which polls hadTimeAxisHeight.
				case HAVE_TIME_AXIS_HEIGHT:
					Log.v(LOG_TAG,"handle.handleMessage,timeAxisShrankShowH:"+timeAxisShrankShowH);
			        
			        hadTimeAxisHeight = 1;
					
					break;
					
				// The first page was empty: hide the list area, show the no-records text and
				// unlock loading.
				case NO_PROCESS_DATA:
					progressBar.setVisibility(View.GONE);
					dataWrapView.setVisibility(View.GONE);
					noRecordsData.setVisibility(View.VISIBLE);
					
					isLoading = false;
					jsonObj = null;
					
					Log.i(LOG_TAG,"--------------NO_PROCESS_DATA-------------isLoading:"+isLoading);
					
					break;
				
				// The stuff spacer is shown only while the time display is visible; then the
				// prebuilt first-page thread starts.
				case START_LOADING:
					Log.i(LOG_TAG,"handler,START_LOADING");
					progressBar.setVisibility(View.VISIBLE);
					if(processTimeShowpWrapView.getVisibility()==View.VISIBLE){
						listViewStuffView.setVisibility(View.VISIBLE);
					}
					loadProcessDataThread.start();
					break;
				// First page: read the settings, parse the period once, insert the records, select
				// the newest one and lay out the time axis. The time text shows -- until a record
				// is selected.
				case FIRST_LOADING_SUCCESS:
					selectedTimeView.setText("--");
					if(jsonObj != null){
						try {
							
							visibleRight = jsonObj.getInt("visibleRight");
							cycleScope = jsonObj.getInt("cycleScope");
							if (jsonObj.has("cycleEnd"))
								cycleEnd = jsonObj.getString("cycleEnd");
							
								// Period bounds are parsed only while unset, so a later call keeps
								// the first values.
								if(processPeriodBeginTime == null){
									processPeriodBeginTimeStr = jsonObj.getString("processPeriodBeginTime");
									processPeriodEndTimeStr = jsonObj.getString("processPeriodEndTime");
								
									processPeriodBeginTime = TimeUtil.StringToDate(processPeriodBeginTimeStr);
									processPeriodEndTime = TimeUtil.StringToDate(processPeriodEndTimeStr);
									
									// Period length in milliseconds, for example a one-day period
									// gives 86,400,000.
									proTimeL = processPeriodEndTime.getTime()-processPeriodBeginTime.getTime();
									proBTime = processPeriodBeginTime.getTime();
								}
							
							
							wayId = jsonObj.getInt("wayId");
							
							
							// Each item is put at index 0, so the page ends up reversed in front
							// of the list.
							JSONArray processDataList = jsonObj.getJSONArray("processDataList");
							int dataLength = processDataList.length();
							if(dataLength>0){
								for(int i=0;i<dataLength;i++){
									JSONObject obj = processDataList.getJSONObject(i);
									// findComment false marks the social info as not yet fetched;
									// popuOperRecord queries the server on the first long-press.
									obj.put("findComment", false);
									recordList.add(0,obj);
								}
								System.out.println("-------------1 recordList.size:"+recordList.size());
								// On the first page the page length equals the list size, so the
								// list scrolls to its end.
								pointerPosition = dataLength;
								
								// Index 0 now holds the oldest record and the last index the
								// newest, whose time becomes the selected time.
								lastItemDate = TimeUtil.StringToDate(recordList.get(0).getString("beginTimeOfCover"));
								
								curSelectedItemBTimeStr = recordList.get(recordList.size()-1).getString("beginTimeOfCover");
								curSelectedItemBTime = TimeUtil.StringToDate(curSelectedItemBTimeStr);
								lastItemPosition = recordList.size();
								
								selectedTimeView.setText(curSelectedItemBTimeStr);
								noRecordsData.setVisibility(View.GONE);
								lv.setSelection(pointerPosition);
								mAdapter.notifyDataSetChanged();
								
								// initTimeAxis needs the period bounds, the measured heights and
								// curSelectedItemBTime, all set above.
								initTimeAxis();
								
								loadingThresthOfFirstItemViewTopToOriginOfListView = Double.valueOf(processTimeShowpWrapViewH*1.5).intValue();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// These run even after a JSONException, so the spinner is hidden and loading
					// can start again.
					progressBar.setVisibility(View.GONE);
					isLoading = false;
					jsonObj = null;
					
					Log.i(LOG_TAG,"--------------FIRST_LOADING_SUCCESS-------------isLoading:"+isLoading);
					
					break;
				// Older page: prepended in reverse like the first page; the selection and axis
				// stay as they were, and lastItemPosition grows to become the next offset.
				case LOADING_SUCCESS:
					if(jsonObj != null){
						try {
							
							JSONArray processDataList = jsonObj.getJSONArray("processDataList");
							int dataLength = processDataList.length();
							if(dataLength>0){
								for(int i=0;i<dataLength;i++){
									JSONObject obj = processDataList.getJSONObject(i);
									obj.put("findComment", false);
									recordList.add(0,obj);
								}
								lastItemPosition = recordList.size();
								noRecordsData.setVisibility(View.GONE);
								mAdapter.notifyDataSetChanged();
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					progressBar.setVisibility(View.GONE);
					isLoading = false;
					jsonObj = null;
					
					Log.i(LOG_TAG,"--------------LOADING_SUCCESS-------------isLoading:"+isLoading);
					break;
					
				// The server confirmed the deletion: drop the selected object, update the offset,
				// and switch to the empty state when nothing is left.
				case DEL_REFRESH :
					
					delRecordCount++;
					
					Toast.makeText(TaskRecord.this, "删除成功！", Toast.LENGTH_LONG).show();
					recordList.remove(curSelectRecordObj);
					
					lastItemPosition = recordList.size();
					
					recordItemOperWindow.dismiss();
					if(recordList!=null&&recordList.size()>0){
						noRecordsData.setVisibility(View.GONE);
						lv.setSelection(pointerPosition);
						mAdapter.notifyDataSetChanged();
						
					}
					else{
						noRecordsData.setVisibility(View.VISIBLE);
						dataWrapView.setVisibility(View.GONE);
					}
					break;
				case DISMISS_POPUWINDOW:
					recordItemOperWindow.dismiss();
					break;
				// Re-parses curSelectedItemBTimeStr and moves the selected-time marker on the
				// axis.
				case REFRESH_TIME_LINE:
					selectedTimeView.setText(curSelectedItemBTimeStr);
					curSelectedItemBTime = TimeUtil.StringToDate(curSelectedItemBTimeStr);
					updateTimeDistanceOfSelTime(curSelectedItemBTime);
					break;
				// Finishes an axis jump. With a fetched batch, it is prepended in reverse, the
				// selection goes to the newest fetched record at index dataLength - 1 and the
				// scroll target to dataLength, the first record that was already loaded. An empty
				// batch selects the oldest record. With no batch, the index and time set by
				// showPointerRecords are used as they are.
				case LOCATION_DATA:
					if(jsonObj != null){
						try {
							
							JSONArray processDataList = jsonObj.getJSONArray("processDataList");
							int dataLength = processDataList.length();
							if(dataLength>0){
								for(int i=0;i<dataLength;i++){
									JSONObject obj = processDataList.getJSONObject(i);
									obj.put("findComment", false);
									recordList.add(0,obj);
								}
								
								pointerPosition = dataLength;
								lastItemDate = TimeUtil.StringToDate(recordList.get(0).getString("beginTimeOfCover"));
								curSelectedItemBTimeStr = recordList.get(dataLength-1).getString("beginTimeOfCover");
							}
							else{
								pointerPosition = 0;
								curSelectedItemBTimeStr = recordList.get(0).getString("beginTimeOfCover");
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					System.out.println("------------------pointerPosition:"+pointerPosition);
					
					lastItemPosition = recordList.size();
					
					lv.setSelection(pointerPosition);
					mAdapter.notifyDataSetChanged();
					
					selectedTimeView.setText(curSelectedItemBTimeStr);
					
					//配置时间轴缩略视图选中时间显示区域
					curSelectedItemBTime = TimeUtil.StringToDate(curSelectedItemBTimeStr);
					updateTimeDistanceOfSelTime(curSelectedItemBTime);
					
					// Plays the pointer animation and hides the pointer when it ends.
					Animation anim = AnimationUtils.loadAnimation(TaskRecord.this,R.anim.timeline_pointer);
					tlPointer.setAnimation(anim);
					anim.setAnimationListener(new AnimationListener(){

						@Override
						public void onAnimationStart(Animation animation) {
							
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							System.out.println("--------------onAnimationEnd");
							tlPointer.setVisibility(View.GONE);
						}
						
					});
					
					jsonObj = null;
					isLoading = false;
					
					break;
					
				// Inserts a new record by time. The JSON comes in msg.obj from addRecord, or in
				// jsonObj from onActivityResult for records added on another screen.
				case ADD_RECORD_SUCCESS:
					addRecordCount++;
					// Re-enables the submit button that onClick disabled.
					sub_record.setClickable(true);
					
					int addIndex = recordList.size();
					try {
						JSONObject processDataDto = ((JSONObject)(msg.obj!=null?msg.obj:jsonObj)).getJSONObject("processDataDto");
						processDataDto.put("findComment", false);
						String  proTime = processDataDto.getString("beginTimeOfCover");
						Date  proHTime = TimeUtil.StringToDate(proTime);
						
	                     // Walks back from the newest record while records are later than the new
	                     // one. Example: times 9:00, 10:00 and 11:00 with a new 10:30 start
	                     // addIndex at 3, drop it to 2 at 11:00, and the loop stops at 10:00, so
	                     // the record goes to index 2.
	                     for (int i = recordList.size() - 1; i >= 0; i--) {
	                         try {
	                             JSONObject obj = recordList.get(i);
	                             String objTime = obj.getString("beginTimeOfCover");
	                            
	                             Date objHTime = TimeUtil.StringToDate(objTime);
	                             if (objHTime.getTime() > proHTime.getTime()) {
	                            	 addIndex--;
	                             }
	                             else{
	                            	 break;
	                             }
	                         } catch (JSONException e) {
	                             e.printStackTrace();
	                         }
	                     }
	                     //早于所有已加载记录时不插入
	                     if(addIndex!=0||recordList.size()==0){
	                    	pointerPosition = addIndex;
	                    	curSelectedItemBTimeStr = tDateFormat.format(proHTime);
	                    	recordList.add(addIndex, processDataDto);
	                     }
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
					Toast.makeText(TaskRecord.this, "添加成功！", Toast.LENGTH_SHORT).show();
					record_input.setText("");
					
					lastItemPosition = recordList.size();
					
					// Scrolls to addIndex whether or not the record was inserted.
					lv.setSelection(addIndex);
					mAdapter.notifyDataSetChanged();
					selectedTimeView.setText(curSelectedItemBTimeStr);
					
					//配置时间轴缩略视图选中时间显示区域
					curSelectedItemBTime = TimeUtil.StringToDate(curSelectedItemBTimeStr);
					updateTimeDistanceOfSelTime(curSelectedItemBTime);
					
					// jsonObj is cleared only when it was the source of this message.
					if(msg.obj==null){
						jsonObj = null;
					}
					
					break;
					
				// No older page: unlock loading and hide the spinner; the list is left unchanged.
				case NO_NEW_DATA:
					isLoading = false;
					if(processTimeShowpWrapView.getVisibility()==View.VISIBLE){
						listViewStuffView.setVisibility(View.VISIBLE);
					}
					
					Log.i(LOG_TAG,"--------------NO_NEW_DATA-------------isLoading:"+isLoading);
					progressBar.setVisibility(View.GONE);
					
					break;
				
				// Shows the error and unlocks loading; the empty-state views appear only when
				// nothing has been loaded yet.
				case LOAD_ERROR:
					
					progressBar.setVisibility(View.GONE);
					
					Toast.makeText(TaskRecord.this,"加载出错！",Toast.LENGTH_SHORT).show();
					isLoading = false;
					
					if(recordList.size()==0){
						dataWrapView.setVisibility(View.GONE);
						noRecordsData.setVisibility(View.VISIBLE);
						isLoading = false;
						jsonObj = null;
					}
					
					break;
					
				// Caches the reply on the selected record as findComment, postId and commentCount,
				// so the next long-press on it skips the request.
				case RECORD_HAS_COMMENT:
					if(recordItemOperWindow!=null&&do_comment!=null){
						
						try {
							curSelectRecordObj.put("findComment", true);
							
							System.out.println("----------p postId:"+commentArray.get(0));
							curSelectRecordObj.put("postId", commentArray.get(0));
							// The comment action becomes active only for a positive post id.
							if((Integer)commentArray.get(0)>0){
								curSelectRecordObj.put("commentCount", commentArray.get(1));
								do_comment.setText("评论("+commentArray.get(1)+")");
								
								do_comment.setTextColor(Color.WHITE);
								do_comment.setOnClickListener(TaskRecord.this);
							}
							
							transToWayId = (Integer)commentArray.get(2);
							
							System.out.println("----------p transToWayId:"+transToWayId);
							
							// The extract action is shown only when the reply's third value is
							// positive.
							if(transToWayId>0){
								to_way_gap.setVisibility(View.VISIBLE);
								to_way.setVisibility(View.VISIBLE);
							}
								
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
					
				// Each extract result closes the popup and the progress dialog and reports the
				// outcome in a toast.
				case TRANS_TO_WAY_SUCCESS:
					recordItemOperWindow.dismiss();
					proDialog.dismiss();
					Toast.makeText(TaskRecord.this, "提取记录到方法成功！", Toast.LENGTH_LONG).show();
					break;
				case TRANS_TO_WAY_FAIL:
					recordItemOperWindow.dismiss();
					proDialog.dismiss();
					Toast.makeText(TaskRecord.this, "提取记录到方法失败！", Toast.LENGTH_LONG).show();
					break;
				case TASK_TRANS_TO_WAY_SUCCESS:
					recordItemOperWindow.dismiss();
					proDialog.dismiss();
					Toast.makeText(TaskRecord.this, "提取任务到方法成功！", Toast.LENGTH_LONG).show();
					break;
				case TASK_TRANS_TO_WAY_FAIL:
					recordItemOperWindow.dismiss();
					proDialog.dismiss();
					Toast.makeText(TaskRecord.this, "提取任务到方法失败！", Toast.LENGTH_LONG).show();
					break;
				// Edited record: the old object is removed and the new version reinserted by the
				// same backward scan as ADD_RECORD_SUCCESS, so a changed time moves the record to
				// its new place.
				case UP_RECORD_SUC:
					
					int addIndex2 = recordList.size();
					try {
						JSONObject processDataDto = jsonObj.getJSONObject("processDataDto");
						String  proTime = processDataDto.getString("beginTimeOfCover");
						Date  proHTime = TimeUtil.StringToDate(proTime);
						
						recordList.remove(curSelectRecordObj);
						addIndex2 = recordList.size();
						
	                     for (int i = recordList.size() - 1; i >= 0; i--) {
	                         try {
	                             JSONObject obj = recordList.get(i);
	                             String objTime = obj.getString("beginTimeOfCover");
	                            
	                             Date objHTime = TimeUtil.StringToDate(objTime);
	                             if (objHTime.getTime() > proHTime.getTime()) {
	                            	 addIndex2--;
	                             }
	                             else{
	                            	 break;
	                             }
	                         } catch (JSONException e) {
	                             e.printStackTrace();
	                         }
	                     }
	                     //早于所有已加载记录时不插入
	                     if(addIndex2!=0||recordList.size()==0){
	                    	 pointerPosition = addIndex2;
	                    	 curSelectedItemBTimeStr = tDateFormat.format(proHTime);
	                    	 processDataDto.put("findComment", false);
	                    	 // Appending when the index equals the size gives the same position as
	                    	 // add(index), so both branches keep the order.
	                    	 if(addIndex2==recordList.size()){
	                    		 recordList.add(processDataDto);
	                    	 }else{
	                    		 recordList.add(addIndex2, processDataDto);
	                    	 }
	                     }
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
					Toast.makeText(TaskRecord.this, "修改成功！", Toast.LENGTH_SHORT).show();
					
					mAdapter.notifyDataSetChanged();
					lv.setSelection(pointerPosition);
					selectedTimeView.setText(curSelectedItemBTimeStr);
					
					//配置时间轴缩略视图选中时间显示区域
					curSelectedItemBTime = TimeUtil.StringToDate(curSelectedItemBTimeStr);
					updateTimeDistanceOfSelTime(curSelectedItemBTime);
					
					jsonObj = null;
					
					break;
					
				// The share reply is a JSON array whose element 1 is the text passed to the share
				// screen; a parse failure shows the failure toast.
				case GET_SHARESTR_SUC:
					
					JSONTokener tokener=new JSONTokener((String) msg.obj);
					try {
						JSONArray shareObj = (JSONArray)tokener.nextValue();
						System.out.println("-----shareObj.getString(1):"+shareObj.getString(1));
						
						Intent intent=new Intent();
                        intent.setClass(TaskRecord.this, WBShareActivity.class);
                        intent.putExtra("shareStr", shareObj.getString(1));
                        startActivityForResult(intent,1);
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(TaskRecord.this, "分享失败！", Toast.LENGTH_SHORT).show();
					}
					break;
				case GET_SHARESTR_FAIL:
					
					Toast.makeText(TaskRecord.this, "分享失败！", Toast.LENGTH_SHORT).show();
					
					break;
				// Re-enables the submit button so the user can retry.
				case ADD_RECORD_FAIL:
					sub_record.setClickable(true);
					Toast.makeText(TaskRecord.this, "添加出错！", Toast.LENGTH_SHORT).show();
					break;
				// Any code not listed above only hides the spinner.
				default:
					progressBar.setVisibility(View.GONE);
					break;
			}
			
			// Drops any queued messages with the same code, so several pending posts of one kind
			// collapse into this one.
			handler.removeMessages(msg.what);
		}
	};
	
	/**
	 * Tapping the selected row again unselects it and hides the time display; tapping another row
	 * moves the orange highlight and updates the selected time and the axis marker.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try{
				Log.i(LOG_TAG,"view"+view);
				RelativeLayout info_wrap = (RelativeLayout)view.findViewById(R.id.record_info_wrap);
				
				if(hasSelectedProcData&&curSelectedProcDataPosition==position){
					listViewStuffView.setVisibility(View.GONE);
					processTimeShowpWrapView.setVisibility(View.GONE);
						
					info_wrap.setBackgroundResource(getBackgroundSourceOfProcData(recordList, curSelectedProcDataPosition));
					hasSelectedProcData = false;
				}
				else{
					Log.i(LOG_TAG,"onItemClick,----------------curSelectedProcDataPosition:"+curSelectedProcDataPosition);
					// getChildAt takes an index among the visible rows, so the old position is
					// offset by the first visible one. It gives null when that row is off screen,
					// and getView repaints the row when it scrolls back in.
					View lastSelView = parent.getChildAt(curSelectedProcDataPosition - parent.getFirstVisiblePosition());
					if(lastSelView!=null){
						RelativeLayout c_info_wrap = (RelativeLayout)lastSelView.findViewById(R.id.record_info_wrap);
						c_info_wrap.setBackgroundResource(getBackgroundSourceOfProcData(recordList, curSelectedProcDataPosition));
					}
					info_wrap.setBackgroundResource(R.drawable.timeline_content_orange);
					
					hasSelectedProcData = true;
					
					curSelectedProcDataPosition = position;
					
					curRecordItemView = view;
					JSONObject clickItemObj = recordList.get(position);
					curSelectedItemBTimeStr = clickItemObj.getString("beginTimeOfCover");
					
					//配置时间轴缩略视图选中时间显示区域
					selectedTimeView.setText(curSelectedItemBTimeStr);
					processTimeShowpWrapView.setVisibility(View.VISIBLE);
					// The stuff spacer is shown only for the row at position 0; getView sets that
					// tag.
					if((Integer)view.getTag(R.id.tag_list_position)==0){
						listViewStuffView.setVisibility(View.VISIBLE);
					}
					
					curSelectedItemBTime = TimeUtil.StringToDate(curSelectedItemBTimeStr);
					updateTimeDistanceOfSelTime(curSelectedItemBTime);
				}
			}
			catch(JSONException e){
				e.printStackTrace();
			}
		}
		
	};
	
	/**
	 * Only non-task records with subType 9 or 0 get the operations popup; returning true consumes
	 * the long-press in every case.
	 */
	AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener(){

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			curSelectRecordObj = recordList.get(position);
			
			try {
				if(!curSelectRecordObj.getString("dataType").equals("task")){
					int type = curSelectRecordObj.getInt("subType");
					if (type == 9 || type == 0) {
						popuOperRecord();
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}
		
	};
	
	/**
	 * The grid's tag holds the record position set in getView; position is the tapped image,
	 * passed as the start index of the viewer.
	 */
	AdapterView.OnItemClickListener onImgItemClickListener = new AdapterView.OnItemClickListener(){

		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			int prePosition = (Integer)parent.getTag();
			JSONObject object = recordList.get(prePosition);
			try {

				List<Integer> imgIds = TaskRecordUtil.decodeRecordData(object.getString("recordData"));
				
				
				
				String[] imgUrls = new String[imgIds.size()];
				for (int i = 0; i < imgIds.size(); i++) {
					// One image address per decoded id, in the same order the grid shows them.
					String imgUrl = "http://www.taskapp.example/img/get/"+String.valueOf(imgIds.get(i));
					imgUrls[i] = imgUrl;
				}
				
				Intent intent=new Intent();
				intent.setClass(TaskRecord.this, ShowImageActivity.class);
				intent.putExtra("imgUrls", imgUrls);
				intent.putExtra("imgIndex", position);
				startActivityForResult(intent,1);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	};
	
	
	/**
	 * Resolves every view used elsewhere and registers this activity as their click listener; it
	 * must run after setContentView.
	 */
	protected void initView(){
		processTimeShowpWrapView= findViewById(R.id.process_time_show_wrap);
		processOperWrapView= findViewById(R.id.process_oper_wrap);
		listViewStuffView= findViewById(R.id.list_view_stuff);
		timeAxisShrankView= (RelativeLayout)findViewById(R.id.time_axis_shrank);
		
		
		tasHistoryWrapView= (RelativeLayout)findViewById(R.id.tas_history_wrap);
		tasFutureWrapView= (RelativeLayout)findViewById(R.id.tas_future_wrap);
		tasSelTimeHistoryView= findViewById(R.id.tas_selected_time_history_post);
		tasSelTimeFutureView= findViewById(R.id.tas_selected_time_future_post);
		
		
		timeAxisExpandedView= (RelativeLayout)findViewById(R.id.time_axis_expanded);
		layerTimeAxisExpandedView= (RelativeLayout)findViewById(R.id.layer_time_axis_expanded);
		
		
		
		lv = (ListView)findViewById(R.id.record_lv);
		noRecordsData = (TextView)findViewById(R.id.no_records);
		
		dataWrapView = (RelativeLayout)findViewById(R.id.data_wrap);
		
		timeLinePointerWrap = (RelativeLayout)findViewById(R.id.time_line_pointer_wrap);
		tlPointer = (ImageView)findViewById(R.id.tl_pointer);
		progressBar = (ProgressBar)findViewById(R.id.progress_bar);
		
		selectedTimeView = (TextView)findViewById(R.id.selected_time);
		
		turn_ref = (ImageView)findViewById(R.id.turn_ref);
		turn_record = (ImageView)findViewById(R.id.turn_record);
		add_more = (ImageView)findViewById(R.id.add_more);
		sub_record = (TextView)findViewById(R.id.sub_record);
		add_task = (TextView)findViewById(R.id.add_task);
		add_record = (TextView)findViewById(R.id.add_record);
		record_input = (EditText)findViewById(R.id.record_input);
		pourer_to_listeners = (Button)findViewById(R.id.pourer_to_listeners);
		listener_to_pourers = (Button)findViewById(R.id.listener_to_pourers);
		ref_oper_wrap =   (RelativeLayout)findViewById(R.id.ref_oper_wrap);
		record_oper_wrap = (LinearLayout)findViewById(R.id.record_oper_wrap);
		more_oper_wrap = (LinearLayout)findViewById(R.id.more_oper_wrap);
		
		turn_ref.setOnClickListener((OnClickListener) this);
		turn_record.setOnClickListener((OnClickListener) this);
		add_more.setOnClickListener((OnClickListener) this);
		sub_record.setOnClickListener((OnClickListener) this);
		pourer_to_listeners.setOnClickListener((OnClickListener) this);
		listener_to_pourers.setOnClickListener((OnClickListener) this);
		add_record.setOnClickListener((OnClickListener) this);
		add_task.setOnClickListener((OnClickListener) this);
		
		Log.v(LOG_TAG,"initView,init views");
		
		// Shows the submit button only when the input has non-blank text, otherwise the more
		// button; for example, a string of spaces counts as blank.
		record_input.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String recordInputText = record_input.getText().toString();
				
				if(recordInputText==null||recordInputText.trim().equals("")){
					add_more.setVisibility(View.VISIBLE);
					sub_record.setVisibility(View.GONE);
				}
				else{
					add_more.setVisibility(View.GONE);
					sub_record.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		// Touches on the pointer strip go to onTouch.
		timeLinePointerWrap.setOnTouchListener(this);
		
	}
	
	/**
	 * Adds a new info fragment tagged taskInfo, the tag the menu, the back key and
	 * onActivityResult search for. It is told not to start loading itself and gets this activity
	 * as its callback. It is then sent this class's FIRST_LOADING_SUCCESS code (0) on its own
	 * handler. The local variable shadows the taskInfoFragment field, which keeps its previous
	 * value.
	 */
	protected void initTaskInfoFragment(){
		FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        TaskInfoFragment taskInfoFragment = new TaskInfoFragment();
        
        
        taskInfoFragment.setNeedStartProcDataLoading(false);
        taskInfoFragment.setTaskInfoFragToProClickListener(this);

        
        transaction.add(R.id.task_record, taskInfoFragment,"taskInfo");
 			       
        transaction.commit();
        
        Message message = new Message();
		message.what = FIRST_LOADING_SUCCESS;
		taskInfoFragment.handler.sendMessage(message);
	}
	
	/**
	 * Builds, without starting, the first-page thread. It fetches from offset lastItemPosition (0
	 * at start), waits until hadTimeAxisHeight is 1, then posts FIRST_LOADING_SUCCESS. An empty
	 * list posts NO_PROCESS_DATA, and a null reply or one without processDataList posts
	 * LOAD_ERROR.
	 */
	protected void makeFirstLoadingThreadForProcessData(){
		loadProcessDataThread =  new Thread(){
			@Override
			public void run() {
				System.out.println("--------------onCreate-------------isLoading:"+isLoading);	
				loadRecords();
				
				try {
					Log.i(LOG_TAG,"loadProcessDataThread,Thread,jsonObj:"+jsonObj);	
					if(jsonObj != null){
						JSONArray processDataList = jsonObj.getJSONArray("processDataList");
						int dataLength = processDataList.length();
						if(dataLength>0){
							newlyLoadedDataSize = dataLength;
							
							Log.i(LOG_TAG,"onCreate,Thread,recordList.size:"+recordList.size());
							
							Log.i(LOG_TAG,"onCreate,Thread,hadTimeAxisHeight:"+hadTimeAxisHeight);
							//等待时间轴高度测量完成后再进行初次加载
							while(hadTimeAxisHeight!=1){
							
							}
							
							// Reached only after the loop above sees hadTimeAxisHeight become 1,
							// so the handler can size the axis from measured heights.
							Message message = new Message();
							message.what = FIRST_LOADING_SUCCESS;
					       
							handler.sendMessage(message);
						}else{
							Message message = new Message();
							message.what = NO_PROCESS_DATA;
						   
							handler.sendMessage(message);
						}
					}
					else{
						Message message = new Message();
						message.what = LOAD_ERROR;
					    
					   	handler.sendMessage(message);
					}
						
				} catch (JSONException e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = LOAD_ERROR;
				       
				   	handler.sendMessage(message);
				}
			}
		};
	}
	
	/**
	 * Builds a fresh thread for the next older page. A non-empty page posts LOADING_SUCCESS, an
	 * empty or null reply NO_NEW_DATA, and a reply without processDataList LOAD_ERROR.
	 */
	protected void makeLoadingThreadForProcessDataWithPage(){
		loadThread =  new Thread(){
			@Override
			public void run() {
				loadRecords();
				try {
					Log.i(LOG_TAG,"loadProcessDataThread,Thread,jsonObj:"+jsonObj);	
					if(jsonObj != null){
						JSONArray processDataList = jsonObj.getJSONArray("processDataList");
						int dataLength = processDataList.length();
						if(dataLength>0){
							newlyLoadedDataSize = dataLength;
							
							Log.i(LOG_TAG,"onCreate,Thread,recordList.size:"+recordList.size());
							
							Message message = new Message();
							message.what = LOADING_SUCCESS;
					       
							handler.sendMessage(message);
						}else{
							Message message = new Message();
							message.what = NO_NEW_DATA;
							handler.sendMessage(message);
						}
					}
					else{
						Message message = new Message();
						message.what = NO_NEW_DATA;
						handler.sendMessage(message);
					}
						
				} catch (JSONException e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = LOAD_ERROR;
				       
				   	handler.sendMessage(message);
				}
			}
		};
	}
	
	
	
	
	/**
	 * Shows the operations popup for curSelectRecordObj, centred over the window and focusable.
	 * The comment and extract views are kept in fields. If the record already has findComment
	 * true, its cached post data fills them. Otherwise getProcessDataSocialInfo fetches that data
	 * and RECORD_HAS_COMMENT fills them later.
	 */
	public void popuOperRecord() {

	        View popuView = getLayoutInflater().inflate(
	                R.layout.record_list_oper, null);
	        recordItemOperWindow = new PopupWindow(popuView,ViewGroup.LayoutParams.WRAP_CONTENT,
	                ViewGroup.LayoutParams.WRAP_CONTENT, true);
	        recordItemOperWindow.setBackgroundDrawable(getDrawable());
	        recordItemOperWindow.setOutsideTouchable(true);
	        recordItemOperWindow.showAtLocation(getWindow().getDecorView(),
	                Gravity.CENTER, 0, 0);
	        recordItemOperWindow.update();

	        LinearLayout oper_wrap = (LinearLayout)popuView.findViewById(R.id.oper_wrap);
	        TextView do_del    = (TextView)popuView.findViewById(R.id.do_del);
	        TextView do_up    = (TextView)popuView.findViewById(R.id.do_up);
	        do_comment    = (TextView)popuView.findViewById(R.id.do_comment);
	        to_way = (TextView)popuView.findViewById(R.id.to_way);
	        to_way_gap = popuView.findViewById(R.id.to_way_gap);
	        
	        // Tapping the popup's wrapper dismisses it through onClick.
	        oper_wrap.setOnClickListener((OnClickListener) this);
	        do_del.setOnClickListener((OnClickListener) this);
	        do_up.setOnClickListener((OnClickListener) this);
	        to_way.setOnClickListener((OnClickListener) this);
	        
	        try {
	        	 Log.v(LOG_TAG,"--------------findComment:"+curSelectRecordObj.getBoolean("findComment"));
				if (curSelectRecordObj.getBoolean("findComment")) {
					try {
						System.out.println("--------------postId:"
								+ curSelectRecordObj.getInt("postId"));
						// Only a positive post id activates the comment action, matching the rule
						// in RECORD_HAS_COMMENT.
						if ((Integer) curSelectRecordObj.getInt("postId") > 0) {
							do_comment.setTextColor(Color.WHITE);
							do_comment.setText("评论(" + curSelectRecordObj.getInt("commentCount") + ")");
							do_comment.setOnClickListener(TaskRecord.this);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					System.out.println("--------------transToWayId:"
							+ transToWayId);
				}
				else {
					getProcessDataSocialInfo();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

	    }
	
	
	/**
	 * 初始化时间轴
	 */
	public void initTimeAxis(){
		// Must run after the heights are measured and the period bounds parsed;
		// FIRST_LOADING_SUCCESS calls it once the first page is in.
		Log.i(LOG_TAG,"initTimeAxis");
		
		Log.i(LOG_TAG,"initTimeAxis,timeAxisShrankShowH:"+timeAxisShrankShowH);
		Log.i(LOG_TAG,"initTimeAxis,timeAxisExpandedShowH:"+timeAxisExpandedShowH);
		
		RelativeLayout.LayoutParams tlViewParams = (RelativeLayout.LayoutParams)timeAxisShrankView.getLayoutParams();
		
		// The shrank axis is fixed to the data area height measured at first draw.
		tlViewParams.height  = timeAxisShrankShowH;
		timeAxisShrankView.setLayoutParams(tlViewParams);
		
		View timeAxisStuff = findViewById(R.id.time_axis_stuff);
		ViewGroup.LayoutParams tvgParams = timeAxisStuff.getLayoutParams();
		tvgParams.height  = processTimeShowpWrapViewH;
		timeAxisStuff.setLayoutParams(tvgParams);
		timeAxisStuff.invalidate();
		
		TextView taeProcBeginView = (TextView)timeAxisExpandedView.findViewById(R.id.tae_process_begin_time);
		tvgParams = taeProcBeginView.getLayoutParams();
		tvgParams.height = processTimeShowpWrapViewH;
		taeProcBeginView.setLayoutParams(tvgParams);
		taeProcBeginView.setText(processPeriodBeginTimeStr);
		taeProcBeginView.invalidate();
		
		Log.i(LOG_TAG,"initTimeAxis,processOperWrapView,h:"+processOperWrapView.getHeight());
		Log.i(LOG_TAG,"initTimeAxis,h_gap,h:"+findViewById(R.id.h_gap).getHeight());
		
		TextView taeProcEndView = (TextView)timeAxisExpandedView.findViewById(R.id.tae_process_end_time);
		tvgParams = taeProcEndView.getLayoutParams();
		// The end label takes the height the expanded axis has beyond the shrank one.
		tvgParams.height = timeAxisExpandedShowH-timeAxisShrankShowH;
		taeProcEndView.setLayoutParams(tvgParams);
		taeProcEndView.setText(processPeriodEndTimeStr);
		taeProcEndView.invalidate();
		
		// The valid height is the shrank height minus the time display, for example 500 - 60 = 440
		// px; the expanded axis uses the same value, so both share one scale.
		timeAxisExpandedValidH = timeAxisShrankValidH = timeAxisShrankShowH-processTimeShowpWrapViewH;
		
		// Clamps now into the period, then sizes the past and future segments and the
		// selected-time marker.
		Calendar curTime = Calendar.getInstance();
		updateAnchorTime(curTime.getTime());
		
		Log.i(LOG_TAG,"initTimeAxis,anchorTimeForTimeDistance:"+anchorTimeForTimeDistance);
		
		configTimeAxisShrankView(timeAxisShrankValidH,processPeriodBeginTime,processPeriodEndTime,anchorTimeForTimeDistance);
		
		Log.i(LOG_TAG,"initTimeAxis,curSelectedItemBTime:"+curSelectedItemBTime);
		updateTimeDistanceOfSelTime(curSelectedItemBTime);
		TextView scView = (TextView)findViewById(R.id.selected_time);
		// Tapping the selected time toggles the expanded axis and tapping its overlay hides it;
		// the empty listener on the axis itself takes taps there, so they do not reach the
		// overlay.
		scView.setOnClickListener(new OnClickListener(){
			public void onClick(View view){
			   showTimeAxisExpaned();
			}
		});
		
		layerTimeAxisExpandedView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view){
				layerTimeAxisExpandedView.setVisibility(View.GONE);
			 }
		});
		
		timeAxisExpandedView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view){
			 }
		});
		
	}
	
	/**
	 * 刷新时间轴缩略信息
	 */
	public void refreshTimeAxisSrankView(){
		// Re-anchors to now, but resizes the segments only when now has just passed the period end
		// (position 2 to 1); other moves keep the old sizes.
		Log.i(LOG_TAG,"refreshTimeAxisSrankView");
		Calendar curTime = Calendar.getInstance();
		
		int oldPositionOfCurTimeInProcessPeriod = positionOfCurTimeInProcessPeriod;
		updateAnchorTime(curTime.getTime());
		if(positionOfCurTimeInProcessPeriod == 1 && oldPositionOfCurTimeInProcessPeriod == 2){
			configTimeAxisShrankView(timeAxisShrankValidH,processPeriodBeginTime,processPeriodEndTime,anchorTimeForTimeDistance);
		}
	}
	
	
	/**
	 * Maps time to pixels. Example: a 10-day period (864,000,000 ms) on 400 px gives 2,160,000 ms
	 * per px; an anchor 5 days in gives a 200 px past segment, leaving 200 px for the future.
	 */
	public void configTimeAxisShrankView(int timeAxisValidH,Date processPeriodBeginTime,Date processPeriodEndTime,Date anchorTimeForTimeDistance){
		Log.i(LOG_TAG,"configTimeAxis");
		
		// The ratio is rounded up, so the whole period fits within timeAxisValidH.
		timeAxisRatio = Double.valueOf(Math.ceil(Math.abs(processPeriodEndTime.getTime()-processPeriodBeginTime.getTime())/(double)timeAxisValidH)).intValue();
		baseTimeOfAxis = processPeriodBeginTime;
		
		// Both operands of the division are integral, so the quotient is already whole when
		// Math.ceil receives it; a zero ratio gives the past segment the full height.
		tasHistoryWrapViewH = timeAxisRatio == 0 ? timeAxisValidH : Double.valueOf(Math.ceil((anchorTimeForTimeDistance.getTime()-processPeriodBeginTime.getTime())/timeAxisRatio)).intValue();
		Log.i(LOG_TAG,"configTimeAxis,tasHistoryWrapViewH:"+tasHistoryWrapViewH);
		
		RelativeLayout.LayoutParams tvgParams2 = (RelativeLayout.LayoutParams)tasHistoryWrapView.getLayoutParams();
		tvgParams2.height = tasHistoryWrapViewH;
		tasHistoryWrapView.setLayoutParams(tvgParams2);
		
		// The future segment takes the rest, so the two always add up to timeAxisValidH.
		tasFutureWrapViewH = timeAxisValidH - tasHistoryWrapViewH;
		Log.i(LOG_TAG,"configTimeAxis,tasFutureWrapViewH:"+tasFutureWrapViewH);
		RelativeLayout.LayoutParams tvgParams1 = (RelativeLayout.LayoutParams)tasFutureWrapView.getLayoutParams();
		tvgParams1.height = tasFutureWrapViewH;
		tasFutureWrapView.setLayoutParams(tvgParams1);
		
		tasHistoryWrapView.invalidate();
		tasFutureWrapView.invalidate();
	}
	
	/**
	 * 更新锚点时间：当前时间在过程周期内时取当前时间，早于起始时间时取起始时间，晚于结束时间时取结束时间
	 * @param curTime 当前时间
	 */
	public void updateAnchorTime(Date curTime){
		// Requires both period bounds. A time equal to a bound counts as outside, for example now
		// equal to the start gives position 0.
		Log.i(LOG_TAG,"updateAnchorTime");
		
			if(curTime.getTime()<=processPeriodBeginTime.getTime()){
				anchorTimeForTimeDistance = processPeriodBeginTime;
				positionOfCurTimeInProcessPeriod = 0;
			}
			else if(curTime.getTime()>=processPeriodEndTime.getTime()){
				anchorTimeForTimeDistance = processPeriodEndTime;
				positionOfCurTimeInProcessPeriod = 1;
			}
			else{
				anchorTimeForTimeDistance = curTime;
				positionOfCurTimeInProcessPeriod = 2;
			}
	}
	
	/**
	 * 刷新选中时间到“现在”的距离
	 * @param curSelectedItemBTime 时间轴选中时间
	 */
	public void updateTimeDistanceOfSelTime(Date curSelectedItemBTime){
		// A negative difference means the selected record lies before the anchor, so its distance
		// goes to the past marker and the future marker is set to 0; otherwise it is the reverse.
		// Example: a ratio of 2,160,000 and a record one day (86,400,000 ms) before the anchor
		// give 40 px on the past side.
		Log.i(LOG_TAG,"updateTimeDistanceOfSelTime");
		Log.i(LOG_TAG,"updateTimeDistanceOfSelTime,curSelectedItemBTime:"+curSelectedItemBTime);
		long timeDiff = curSelectedItemBTime.getTime()-anchorTimeForTimeDistance.getTime();
		Log.i(LOG_TAG,"updateTimeDistanceOfSelTime,timeDiff:"+timeDiff);
		Log.i(LOG_TAG,"updateTimeDistanceOfSelTime,timeAxisRatio:"+timeAxisRatio);
		if(timeDiff<0){
			timeDistanceInSelAndCur = timeAxisRatio == 0 ? 0 : Double.valueOf(Math.ceil(-1L*timeDiff/timeAxisRatio)).intValue();
			Log.i(LOG_TAG,"updateTimeDistanceOfSelTime,timeDistanceInSelAndCur:"+timeDistanceInSelAndCur);
			
			RelativeLayout.LayoutParams tvgParams = (RelativeLayout.LayoutParams)tasSelTimeHistoryView.getLayoutParams();
			tvgParams.height = timeDistanceInSelAndCur;
			tasSelTimeHistoryView.setLayoutParams(tvgParams);
			tasSelTimeHistoryView.invalidate();
			
			tvgParams = (RelativeLayout.LayoutParams)tasSelTimeFutureView.getLayoutParams();
			tvgParams.height = 0;
			tasSelTimeFutureView.setLayoutParams(tvgParams);
			tasSelTimeFutureView.invalidate();
		}
		else{
			timeDistanceInSelAndCur = timeAxisRatio == 0 ? 0 : Double.valueOf(Math.ceil(timeDiff/timeAxisRatio)).intValue();
			
			RelativeLayout.LayoutParams tvgParams = (RelativeLayout.LayoutParams)tasSelTimeFutureView.getLayoutParams();
			tvgParams.height = timeDistanceInSelAndCur;
			tasSelTimeFutureView.setLayoutParams(tvgParams);
			tasSelTimeFutureView.invalidate();
			
			tvgParams = (RelativeLayout.LayoutParams)tasSelTimeHistoryView.getLayoutParams();
			tvgParams.height = 0;
			tasSelTimeHistoryView.setLayoutParams(tvgParams);
			tasSelTimeHistoryView.invalidate();
		}
	}
	
	/**
	 * 扩展视图刷新
	 */
	public void refreshTimeAxisExpandedView(){
		// Copies the shrank axis sizes to the expanded one. The marker sizes come from getHeight,
		// which reflects the last completed layout, not layout params set since then.
		Log.i(LOG_TAG,"refreshTimeAxisExpandedView");
		RelativeLayout taeHistoryWrapView = (RelativeLayout)timeAxisExpandedView.findViewById(R.id.tae_history_wrap);
		RelativeLayout taeFutureWrapView = (RelativeLayout)timeAxisExpandedView.findViewById(R.id.tae_future_wrap);
		View taeSelTimeHistoryView = timeAxisExpandedView.findViewById(R.id.tae_selected_time_history_post);
		View taeSelTimeFutureView = timeAxisExpandedView.findViewById(R.id.tae_selected_time_future_post);
		
		Log.i(LOG_TAG,"refreshTimeAxisExpandedView,tasHistoryWrapViewH:"+tasHistoryWrapViewH);
		ViewGroup.LayoutParams tvgParams = taeHistoryWrapView.getLayoutParams();
		tvgParams.height = tasHistoryWrapViewH;
		taeHistoryWrapView.setLayoutParams(tvgParams);
		
		Log.i(LOG_TAG,"refreshTimeAxisExpandedView,tasFutureWrapViewH:"+tasFutureWrapViewH);
		tvgParams = taeFutureWrapView.getLayoutParams();
		tvgParams.height = tasFutureWrapViewH;
		taeFutureWrapView.setLayoutParams(tvgParams);
		
		Log.i(LOG_TAG,"refreshTimeAxisExpandedView,taeHistoryWrapViewH:"+tasSelTimeHistoryView.getHeight());
		tvgParams = taeSelTimeHistoryView.getLayoutParams();
		tvgParams.height = tasSelTimeHistoryView.getHeight();
		taeSelTimeHistoryView.setLayoutParams(tvgParams);
		
		Log.i(LOG_TAG,"refreshTimeAxisExpandedView,taeFutureWrapViewH:"+tasSelTimeFutureView.getHeight());
		tvgParams = taeSelTimeFutureView.getLayoutParams();
		tvgParams.height = tasSelTimeFutureView.getHeight();
		taeSelTimeFutureView.setLayoutParams(tvgParams);

		taeHistoryWrapView.invalidate();
		taeFutureWrapView.invalidate();
		taeSelTimeHistoryView.invalidate();
		taeSelTimeFutureView.invalidate();
	}
	
	/**
	 * Refreshes the sizes before toggling, so the overlay opens with current values.
	 */
	public void showTimeAxisExpaned(){
		Log.i(LOG_TAG,"showTimeAxisExpaned");
		refreshTimeAxisExpandedView();
		if(layerTimeAxisExpandedView.getVisibility()==View.VISIBLE){
			layerTimeAxisExpandedView.setVisibility(View.GONE);
		}
		else{
			layerTimeAxisExpandedView.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Turns the touch height y2 into a time within the period and selects the first loaded record
	 * after it. Example: y2 = 100 on a 400 px axis is a ratio of 0.25; for a 10-day period that is
	 * 2.5 days, or 216,000 s, past the start.
	 */
	private void showPointerRecords(){
		//获取pointer位置对应的记录时间
		double touchYratio = y2/timeAxisShrankValidH;
				
		double timeMs = proTimeL*touchYratio;
		TimeUtil.StringToDate(processPeriodBeginTimeStr);
		// Whole seconds are added, so any sub-second part of the offset is dropped.
		Date findDataTime = TimeUtil.addSecondsTODate(processPeriodBeginTime, Double.valueOf((timeMs/1000)).intValue());
		findDataEndTime = tDateFormat.format(findDataTime);
		
		System.out.println("---------------findDataEndTime:"+findDataEndTime);
		System.out.println("---------------lastItemDate:"+tDateFormat.format(lastItemDate));
		// The target is at or after the oldest loaded record, so the loaded list is scanned
		// without a request.
		if(findDataTime.getTime()>=lastItemDate.getTime()){
			// pointerPosition ends at the first record later than the target; if no record is
			// later it stays on the last index and the selected time string keeps its previous
			// value.
			for(int i=0;i<recordList.size();i++){
				pointerPosition = i;
				
				try {
					String objTime = recordList.get(i).getString("beginTimeOfCover");
		             Date objHTime = TimeUtil.StringToDate(objTime);
		             if(objHTime.getTime()>findDataTime.getTime()){
		            	 curSelectedItemBTimeStr = objTime;
		            	 break;
		             }
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			System.out.println("---pointerPosition:"+pointerPosition);
			System.out.println("---curSelectedItemBTimeStr:"+curSelectedItemBTimeStr);
			
			Message message = new Message();
			message.what = LOCATION_DATA;
			handler.sendMessage(message);
		}
		else{
			// The target is before the oldest loaded record: fetch the span from the target to the
			// oldest loaded time, then let LOCATION_DATA prepend it.
			if(!isLoading){
				if(loadThread==null||!loadThread.isAlive()){
					loadThread =  new Thread(){
						@Override
						public void run() {
							
							loadPeroidRecords();
							
							Message message = new Message();
							message.what = LOCATION_DATA;
							handler.sendMessage(message);
								
						}
					};
					loadThread.start();
				}
			}
			else{
				// While another load is running, jump to the oldest loaded record instead.
				System.out.println("-----------------------s");
				try {
					pointerPosition = 0;
					curSelectedItemBTimeStr = recordList.get(0).getString("beginTimeOfCover");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				Message message = new Message();
				message.what = LOCATION_DATA;
				handler.sendMessage(message);
			}
				
		}
		
	}
	
	/**
	 * Fetches the post id, comment count and extract target for the selected record on a
	 * background thread. Success stores the array in commentArray and posts RECORD_HAS_COMMENT;
	 * any failure closes the popup.
	 */
	public void getProcessDataSocialInfo(){
		new Thread(){
			public void run(){
				
				String url = "https://www.taskapp.example/social/getProcessDataSocialInfo.action";
				
				try {
					Map<String,String> rawParams =  new HashMap<String,String>();
					rawParams.put("recordId", Integer.valueOf(curSelectRecordObj.getInt("dataId")).toString());
					rawParams.put("transToWayId", Integer.valueOf(transToWayId).toString());
					// Sends the transToWayId left over from the previous lookup along with the
					// record id.
					String result = HttpUtil.postRequest(url,rawParams,user.getSessionId());
					
					JSONTokener jsonParser = new JSONTokener(result);
					commentArray = (JSONArray) jsonParser.nextValue();
					
					Message message = new Message();
					message.what = RECORD_HAS_COMMENT;
				    
			       	handler.sendMessage(message);
				}
				catch (Exception e) {
					e.printStackTrace();
					
					Message message = new Message();
					message.what = DISMISS_POPUWINDOW;
				       
				   	handler.sendMessage(message);
				}
			}
		}.start();
	}
	
	/**
	 * Only a reply that parses to 1 counts as deleted; any other number, or a reply that throws
	 * while parsing, just closes the popup.
	 */
	public void delRecord(){
		new Thread(){
			public void run(){
				
				String url = "https://www.taskapp.example/userTask/delTaskRecord.action";
				
				try {
					Map<String,String> rawParams =  new HashMap<String,String>();
					rawParams.put("recordId", Integer.valueOf(curSelectRecordObj.getInt("dataId")).toString());
					String result = HttpUtil.postRequest(url,rawParams,user.getSessionId());
					
					if(Integer.parseInt(result) == 1){
						Message message = new Message();
						message.what = DEL_REFRESH;
					       
					   	handler.sendMessage(message);
					}
					else{
						Message message = new Message();
						message.what = DISMISS_POPUWINDOW;
						handler.sendMessage(message);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					
					Message message = new Message();
					message.what = DISMISS_POPUWINDOW;
				       
				   	handler.sendMessage(message);
				}
			}
		}.start();
	}
	
	/**
	 * Blocking page request run on the loading threads. The offset is lastItemPosition and the
	 * size lvPageSize, for example offset 10 and maxsize 10 after one page. It sets isLoading
	 * first; the handler branch that consumes the result clears it.
	 */
	protected void loadRecords(){
		
		isLoading = true;
		System.out.println("---------------offset:"+lastItemPosition);
		String url = "https://www.taskapp.example/mobileTask/findMProcessDataInTimePeriod.action"
				+ "?taskId="+taskId
				+ "&offset="+lastItemPosition
				+ "&maxsize="+lvPageSize
				+ "&isProcOwner="+"1";
		
		try {
			if(recordList==null){
				recordList = new ArrayList<JSONObject>();
			}
			String dataListStr = HttpUtil.getRequest(url,user.getSessionId());
				
			Log.i(LOG_TAG,"dataListStr:"+dataListStr);
			// An empty or null body leaves jsonObj null; on an exception jsonObj keeps whatever
			// value it had.
			if (dataListStr != null && !dataListStr.equals("")) {
				JSONTokener jsonParser = new JSONTokener(dataListStr);
				
				jsonObj = (JSONObject) jsonParser.nextValue();
				
				
			}
			else {
				jsonObj = null;
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Requests the records between findDataEndTime and the oldest loaded time. Spaces in the
	 * formatted dates become %20 in the query string. The reply goes to jsonObj for LOCATION_DATA.
	 */
	protected void loadPeroidRecords(){
		
		isLoading = true;
		
		System.out.println("-------------findDataEndTime:"+findDataEndTime);
		System.out.println("-------------endTimeOfRPd:"+tDateFormat.format(lastItemDate));
		
		String url = ("https://www.taskapp.example/mobileTask/findMProcessDataInTimePeriod.action"
				+ "?beginTimeOfRPd="+findDataEndTime
				+ "&taskId="+taskId
				+ "&endTimeOfRPd="+tDateFormat.format(lastItemDate)
				+ "&isProcOwner="+"1").replaceAll(" ", "%20");
		try {
			if(recordList==null){
				recordList = new ArrayList<JSONObject>();
			}
			String dataListStr = HttpUtil.getRequest(url,user.getSessionId());
			JSONTokener jsonParser = new JSONTokener(dataListStr);
			
			jsonObj = (JSONObject) jsonParser.nextValue();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Adapter over recordList; getItem returns null, so code elsewhere reads records from
	 * recordList by position.
	 */
	public class RecordListAdapter extends BaseAdapter{

		private LayoutInflater mInflater = null;
		
		public RecordListAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			int count = 0;
			if(recordList!=null){
				count = recordList.size();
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

		/**
		 * Reuses row views through ViewHolder. Task rows get a generated summary: the task, its
		 * topic only when the row belongs to another task, the ordinal from numOfSubCoverPeriod
		 * with a unit chosen by exeOrCyc, then the duration or a not-ended note. Other rows show
		 * their content. They are titled and light blue for subType 9 or 0, and untitled and grey
		 * otherwise.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.record_list_item, null);
				holder.recordTitle = (TextView) convertView
						.findViewById(R.id.record_title);
				
				holder.recordContent = (TextView) convertView
						.findViewById(R.id.record_content);
				
				holder.info_wrap = (RelativeLayout) convertView
						.findViewById(R.id.record_info_wrap);
				
				holder.recordImgWrap = (GridView) convertView
						.findViewById(R.id.record_img_wrap);
				
				
				
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The position is re-tagged on every bind because recycled rows change position; the
			// click listener reads it.
			convertView.setTag(R.id.tag_list_position,position);
			
			try {
				JSONObject obj = recordList.get(position);
				String dataType = obj.getString("dataType");
				
				String  titleContent = "";
				String  content = "";
				
				int type = obj.getInt("subType");
				String exeOrCyc = obj.getString("exeOrCyc");
				int preTaskId = obj.getInt("taskId");
				int backGroundResc = 0;
				if(dataType.equals("task")){
					holder.recordTitle.setVisibility(View.GONE);
					backGroundResc = R.drawable.timeline_content;
					
					int numOfSubCoverPeriod = obj.getInt("numOfSubCoverPeriod");
					
					String exeOrCycStr = "循环周期";
					if(exeOrCyc.equals("e")){
						exeOrCycStr = "次执行";
					}
					else if(exeOrCyc.equals("c")){
						exeOrCycStr = "个循环周期";
					}
					
					StringBuilder sb_dataStream = new StringBuilder();
					sb_dataStream.append("任务");
					if(taskId!=preTaskId){
						String tmpTaskTopic = obj.getString("taskTopic");
						// The topic is cut to at most 15 characters, for example a 20-character
						// topic keeps its first 15.
						sb_dataStream.append("("+tmpTaskTopic.substring(0,tmpTaskTopic.length()>15?15:tmpTaskTopic.length())+")");
					}
					
					sb_dataStream.append("的第"+numOfSubCoverPeriod+exeOrCycStr);
					content = sb_dataStream.toString();
					
					Date bTime = tDateFormat.parse(obj.getString("beginTimeOfCover"));
					
					Date eTime = null;
					// An empty endTimeOfCover means the task has no end, so the row gets the
					// not-ended note.
					if(!obj.getString("endTimeOfCover").equals("")){
						eTime = tDateFormat.parse(obj.getString("endTimeOfCover"));
					}
					if(eTime!=null){
						
						// The duration in milliseconds from begin to end is turned into words by
						// TimeUtil.
						String timeLengthStr = TimeUtil.getWordsOfTimeLength(eTime.getTime()-bTime.getTime(), 1);
						
						content = content+"\n"+"时长"+timeLengthStr;
					}
					else{
						content = content+"\n"+"还未结束";
					}
				}else{
					holder.recordTitle.setVisibility(View.VISIBLE);	
					if (type == 9){
						titleContent = titleContent+"历史回忆";
						backGroundResc = R.drawable.timeline_content_lightblue;
					}
					else if (type == 0){
						titleContent = titleContent+"即时记录";
						backGroundResc = R.drawable.timeline_content_lightblue;
					}else{
						holder.recordTitle.setVisibility(View.GONE);	
						backGroundResc = R.drawable.timeline_content_gray;
					}
					holder.recordTitle.setText(titleContent);
					content = obj.getString("content");
				}
				
				if(hasSelectedProcData&&curSelectedProcDataPosition==position){
					backGroundResc = R.drawable.timeline_content_orange;
				}
				
				holder.info_wrap.setBackgroundResource(backGroundResc);

				// Content is parsed as HTML before display, so markup in a record is rendered.
				holder.recordContent.setText(Html.fromHtml(content, null, null));
				
				List<Integer> imgIds = TaskRecordUtil.decodeRecordData(obj.getString("recordData"));
								
				if(imgIds.size()>0){
					holder.recordImgWrap.setVisibility(View.VISIBLE);
					String[] imgURLS = new String[imgIds.size()];
					for(int i=0;i<imgIds.size();i++){
						String imgUrl = "http://www.taskapp.example/img/get/"+String.valueOf(imgIds.get(i));
						imgURLS[i] = imgUrl;
					}
					// A new ImageAdapter on each bind; the grid's tag carries the row position for
					// onImgItemClickListener.
					holder.recordImgWrap.setAdapter(new ImageAdapter(TaskRecord.this,imgURLS,gvImageHeight));
					holder.recordImgWrap.setTag(position);
					holder.recordImgWrap.setOnItemClickListener(onImgItemClickListener);
				}
				else{
					holder.recordImgWrap.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// Re-applied after the try block, so the selected row stays orange even when a field
			// was missing.
			if(hasSelectedProcData&&position==curSelectedProcDataPosition){
				holder.info_wrap.setBackgroundResource(R.drawable.timeline_content_orange);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Cached child views of one row, stored as the row's default tag.
	 */
	class ViewHolder {
		public TextView recordTitle;
		
		public TextView recordContent;
		
		public RelativeLayout info_wrap;
		
		public GridView recordImgWrap;
	}

	/**
	 * Transparent oval drawable used as the popup background.
	 */
	private Drawable getDrawable(){
		ShapeDrawable bgdrawable=new ShapeDrawable(new OvalShape());
	    bgdrawable.getPaint().setColor(this.getResources().getColor(android.R.color.transparent));
	    return bgdrawable;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Loads an older page when a touch scroll starts with the list at its very top: first visible
	 * row 0 with its top edge at or below the list's top. Otherwise the stuff spacer is hidden.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Log.i(LOG_TAG,"---------------onScrollStateChanged:"+scrollState);
		switch (scrollState) {
	        case OnScrollListener.SCROLL_STATE_IDLE:
	        	Log.i(LOG_TAG,"---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
	        	break;
	        case OnScrollListener.SCROLL_STATE_FLING:
	        	Log.i(LOG_TAG,"---------------onScrollStateChanged:SCROLL_STATE_FLING");
	        	break;
	        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
	            Log.i(LOG_TAG,"---------------view.getFirstVisiblePosition():"+view.getFirstVisiblePosition());
	            boolean needLoading = false;
	            if(view.getFirstVisiblePosition()==0){
	         	   if(view.getChildAt(0).getTop()>=0){
	         		   if(processTimeShowpWrapView.getVisibility()==View.VISIBLE){
	       					listViewStuffView.setVisibility(View.VISIBLE);
	       				}
	         		   needLoading = true; 
	         	   }
	            }
	            else{
	            	listViewStuffView.setVisibility(View.GONE);
	            }
	            
	            if(needLoading){
		            // The lock is on the list view. A load starts only when none is flagged and no
		            // loadThread is alive.
		            synchronized (view) {
		            	System.out.println("--------------isLoading:"+isLoading);
		            	if(!isLoading){
		            		if(loadThread==null||!loadThread.isAlive()){
		            			if(loadThread==null){
			            			progressBar.setVisibility(View.VISIBLE);
			            			// A new thread is built each time because a finished Thread
			            			// cannot be started again.
			            			makeLoadingThreadForProcessDataWithPage();
			            			loadThread.start();
			            		}
		            			else if(!loadThread.isAlive()){
			            			progressBar.setVisibility(View.VISIBLE);
			            			makeLoadingThreadForProcessDataWithPage();
			            			loadThread.start();
			            		}
		            		}
		            	}
		            }
	            }
	            break;
	        default:
	        	Log.i(LOG_TAG,"---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
	        	break;
		}
	}
	
	
	
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Shows the up arrow in standard navigation mode; android.R.id.home is handled in
	 * onOptionsItemSelected.
	 */
	protected void setUpActionBar(){
		ActionBar actionBar =getSupportActionBar();
		Log.i("TaskRecord", "actionBar.getNavigationMode:"+actionBar.getNavigationMode());
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}
	
	@Override
     public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.task_menu, menu);
       
        return super.onCreateOptionsMenu(menu);
    }
	

	/**
	 * The run item shows pause while this task is the running one and play otherwise.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		if(AlertFragmentActivity.runningTaskId==taskId){
			menu.findItem(R.id.action_task_run).setIcon(R.drawable.w_playback_pause);
		}
		else{
			menu.findItem(R.id.action_task_run).setIcon(R.drawable.w_playback_play);
		}
		return super.onPrepareOptionsMenu(menu);

	}
     
     
     /**
      * Handles action bar items; handled stays true for the listed ids, and other ids fall through
      * to the superclass.
      */
     @SuppressLint("NewApi")
     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
            // Handle presses on the action bar items
    	 	boolean handled = true;
            Intent intent=new Intent();
            FragmentTransaction transaction;
            FragmentManager fm;
            
            Log.d("TaskRecord", "onOptionsItemSelected,item.getItemId():"+item.getItemId());
            switch (item.getItemId()) {
	            case android.R.id.home:
	            	finish();
	            	break;
                case R.id.action_alarm:
                	popuAlertTaskWindow();
                	break;
                // Toggles the tagged info fragment, creating it on first use.
                case R.id.action_task_info:
                	fm = getSupportFragmentManager();
                	curFragment = fm.findFragmentByTag("taskInfo");
                	if(curFragment!=null){
                		if(curFragment.isHidden()){
                        	transaction = fm.beginTransaction();
        				    transaction.show(curFragment);
        				    
        				    transaction.commit();
        				}
        				else{
        					transaction = fm.beginTransaction();
        					transaction.hide(curFragment);
        				       
        				   	transaction.commit();
        				}
                	}
                	else{
                		initTaskInfoFragment();
                	}
                	
                	break;
                case R.id.action_task_propose:
                	intent.setClass(TaskRecord.this, Propose.class);
                    intent.putExtra("taskId", taskId);
                    startActivityForResult(intent,1);
                	break;
                case R.id.action_task_share_sinna:
                	
                	// Fetches the share text off the UI thread; the handler then opens the share
                	// screen or reports failure.
                	new Thread(){
    					
    					@Override
    					public void run(){
    						String str = CommonUtil.getShareStr(0,6,taskId,user.getSessionId());
    						shareStr = str;
    						if(str!=null){
    							Message message = new Message();
    							message.what = GET_SHARESTR_SUC;
    							message.obj = str;
    						       
    						   	handler.sendMessage(message);
    						}
    						else{
    							Message message = new Message();
    							message.what = GET_SHARESTR_FAIL;
    						       
    						   	handler.sendMessage(message);
    						}
    					}
    				}.start();
                	
                	break;
                case R.id.action_qr_code:
                	QrCodeImgShowWindow qrCodeImgShowWindow = new QrCodeImgShowWindow(TaskRecord.this,"http://www.taskapp.example/img/get-qrcode?taskId="+taskId);
                	qrCodeImgShowWindow.popuShow();
                	break;
                case R.id.action_proc_echo:
                	intent.setClass(TaskRecord.this, Echo.class);
                    intent.putExtra("taskId", taskId);
                    startActivity(intent);
                	break;
                case R.id.action_task_run:
			   		
                   // Run toggle. It stops this task if it is the running one. Otherwise it starts
                   // the task now and, unless one is already present, adds an alert entry that
                   // stops one day after the start, with no extensions.
                   if(taskId>0&&!taskTopic.equals("")){
   						Date beginDate;
   						if(AlertFragmentActivity.runningTaskId==taskId){
   							stopTask();
   						}
   						else{
   							
   							beginDate = TimeUtil.getDateTime();
       						
       						beginTask(taskId,taskTopic,beginDate);
       						
       						if(!checkIsInAlertTasks(taskId)){
       							JSONObject alertTask = new JSONObject();
       							try{
       								alertTask.put("taskId", taskId);
       								alertTask.put("topic", taskTopic);
       								alertTask.put("startTime", tDateFormat.format(beginDate));
       								alertTask.put("stopTime", tDateFormat.format(TimeUtil.addDayToDate(beginDate, 1)));
       								alertTask.put("extendCount", 0);
       								alertTask.put("isAlert", 0);
       								
       								alertTaskList.add(alertTask);
       							}
       							catch (JSONException e) {
       								e.printStackTrace();
       							}
       						}
   						}
   					
   					}
                	break;
                case R.id.action_task_edit:
                	
                	intent.setClass(TaskRecord.this, EditTask.class);
                    intent.putExtra("taskId", taskId);
                    startActivityForResult(intent,1);
                	
                	break;
                default:
                	handled = super.onOptionsItemSelected(item);
            }
            return  handled;
                  
    }
	
	/**
	 * Calls the hidden setOptionalIconsVisible(true) through reflection so overflow items show
	 * their icons. It acts only on a menu whose class is named MenuBuilder, and any reflection
	 * failure is ignored.
	 */
	protected void setOptionalIconsVisible(Menu menu)    
	{  
	    if (menu != null && menu.getClass().getSimpleName().equals("MenuBuilder"))    
	    {  
	        try  
	        {  
	        //反射调用  
	        Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);  
	        m.setAccessible(true);  
	        //传true参数  
	        m.invoke(menu, true);  
	        }  
	        catch (Exception e)  
	        {  
	        
	        }     
	    }  
	}  
	
	/**
	 * On API 14 and above it turns on icons for the action bar menu before the normal handling.
	 * Below 14, when no menu is passed, it reads the menu from the support action bar view's
	 * presenter by reflection. For other features it opens the overflow directly and returns
	 * false.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
	        boolean result = false;
	        //android 4.0或以上显示  
	        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)   
	        {  
	            if(featureId == Window.FEATURE_ACTION_BAR && menu != null)   
	            {  
	                //反射调用  
	                setOptionalIconsVisible(menu);  
	            }
	            result = super.onMenuOpened(featureId, menu);
	        }
	        else 
	        {  
	        	ActionBarView actionBarView = (ActionBarView)findViewById(R.id.action_bar);
	        	if(featureId == Window.FEATURE_ACTION_BAR)
	        	{
	        		if(menu == null)
	    			{
	        			try 
	    				{
	    					Field menuPresenterField = actionBarView.getClass().getSuperclass().getDeclaredField("mActionMenuPresenter");
	    					menuPresenterField.setAccessible(true);
	    					ActionMenuPresenter menuPresenter = (ActionMenuPresenter)menuPresenterField.get(actionBarView);
	    					
	    					Field menuField = BaseMenuPresenter.class.getDeclaredField("mMenu");
	    					menuField.setAccessible(true);
	    					menu = (Menu)menuField.get(menuPresenter);	
	    				} 
	    				catch (Exception e) 
	    				{
	    					e.printStackTrace();
	    				}
	    			}
	        			
	        		setOptionalIconsVisible(menu);
	        		result = super.onMenuOpened(featureId, menu);
	        	}
	        	else
	        	 	actionBarView.showOverflowMenu();
	        }
	        
	        return result;  
	} 
	
	//让actionbar始终显示溢出菜单，android 4.0以下通过反射替换菜单presenter
	protected void setOverflowShowingAlways() 
	{
		// On API 14 and above, clearing sHasPermanentMenuKey makes the framework treat the device
		// as having no menu key, so the overflow button is drawn. Below 14 the action bar's
		// presenter is replaced by one with a reserved overflow slot and a fresh expanded-view
		// presenter. Its callback closes the menu or forwards submenus. Failures are only printed.
		try
		{
	        // true if a permanent menu key is present, false otherwise.
	        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	        {
	        	ViewConfiguration config = ViewConfiguration.get(this);

	            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	            menuKeyField.setAccessible(true);
	            menuKeyField.setBoolean(config, false);
	        }
	        else
	        {
	        	ActionBarView actionBarView = (ActionBarView)findViewById(R.id.action_bar);
	        	MenuPresenter.Callback menuCallback = new MenuPresenter.Callback() 
		        {
		            
					@Override
					public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) 
					{
						closeOptionsMenu();
					}

					@Override
					public boolean onOpenSubMenu(MenuBuilder subMenu) 
					{
						boolean result = false;
						
						Window.Callback callBack = getWindow().getCallback();
			            if (callBack != null) 
			            {
			            	result = true;
			            	callBack.onMenuOpened(Window.FEATURE_ACTION_BAR, subMenu);
			            }
						
						return result;
					}
		        }; 
		        
		        Field menuPresenterField = actionBarView.getClass().getSuperclass().getDeclaredField("mActionMenuPresenter");
				menuPresenterField.setAccessible(true);
				ActionMenuPresenter menuPresenter = new ActionMenuPresenter(this);
		        
				menuPresenter.setReserveOverflow(true);
		        menuPresenter.setCallback(menuCallback);
		        menuPresenter.setId(R.id.action_menu_presenter);
		        
		        menuPresenterField.set(actionBarView, menuPresenter);
		        
		        Field expandedMenuPresenterField = actionBarView.getClass().getDeclaredField("mExpandedMenuPresenter");
		        expandedMenuPresenterField.setAccessible(true);
		        Constructor<?> contructor = Class.forName("android.support.v7.internal.widget.ActionBarView$ExpandedActionViewMenuPresenter").getDeclaredConstructor(actionBarView.getClass());
				contructor.setAccessible(true);
				Object expandedMenuPresenter = contructor.newInstance(actionBarView);
				expandedMenuPresenterField.set(actionBarView, expandedMenuPresenter);
	        }  
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }
	

	/**
	 * Asks the server to turn the whole task into a way. A positive state posts
	 * TASK_TRANS_TO_WAY_SUCCESS, otherwise TASK_TRANS_TO_WAY_FAIL; exceptions are only printed.
	 */
	public void transToWay(){
		
		new Thread(){
			public void run(){
				
				String url = "https://www.taskapp.example/mobileTask/transMUserTaskToWay.action?";
				
				try {
					Map<String,String> rawParams =  new HashMap<String,String>();
					rawParams.put("taskId", Integer.valueOf(taskId).toString());
					
					String result = HttpUtil.postRequest(url,rawParams,user.getSessionId());
					
					JSONTokener jsonParser = new JSONTokener(result);
					
					JSONObject object = (JSONObject) jsonParser.nextValue();
					
					if(object.getInt("state")>0){
						Message message = new Message();
						message.what = TASK_TRANS_TO_WAY_SUCCESS;
					       
					   	handler.sendMessage(message);
					}
					else{
						Message message = new Message();
						message.what = TASK_TRANS_TO_WAY_FAIL;
					       
					   	handler.sendMessage(message);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		
	}
	
	/**
	 * Posts the input text with device data, the location when known, upToPost 0 and an empty
	 * history time. The parsed reply travels in msg.obj to ADD_RECORD_SUCCESS, and any exception
	 * posts ADD_RECORD_FAIL. Either branch re-enables the submit button disabled in onClick.
	 */
	private void addRecord(){
		new Thread(){	
			@Override
			public void run(){
				String content = record_input.getText().toString();
				
				String url = ("https://www.taskapp.example/mobileTask/addRecord.action").replaceAll(" ", "%20");
				
				Map<String,String> params =  new HashMap<String,String>();
				
				// The location fields are sent only when a location is known; otherwise the
				// request goes without them.
				if (bdLocation != null) {
					params.put("longitude", Double.toString(bdLocation.getLongitude()));
					params.put("latitude", Double.toString(bdLocation.getLatitude()));
					params.put("addrStr",bdLocation.getAddrStr());
				}
				
				params.put("macAddress",WindowConstant.getMacAddress(TaskRecord.this));
				params.put("MANUFACTURER",WindowConstant.MANUFACTURER);
				
				params.put("taskId", Integer.valueOf(taskId).toString());
				params.put("recordContent", content);
				
				int addToPost = 0;
				params.put("upToPost", Integer.valueOf(addToPost).toString());
				
				String newHistoryRTime = "";
				params.put("newHistoryRTimeStr", newHistoryRTime);
				
				try {
					
					String dataListStr = HttpUtil.postFileRequest(url,params, null,user.getSessionId());

					System.out.println("----------dataListStr:"+dataListStr);
					
					JSONTokener jsonParser = new JSONTokener(dataListStr);
					JSONObject addedObj = (JSONObject) jsonParser.nextValue();
					
					Message message = new Message();
					message.what = ADD_RECORD_SUCCESS;
					message.obj = addedObj;
				       
				   	handler.sendMessage(message);
				}
				catch (Exception e) {
					e.printStackTrace();
					
					Message message = new Message();
					message.what = ADD_RECORD_FAIL;
					handler.sendMessage(message);
				}
			}
		}.start();
	}
	
	/**
	 * Shows a progress dialog, then asks the server to turn the selected record into a way. A
	 * positive state posts TRANS_TO_WAY_SUCCESS; a non-positive state or any exception posts
	 * TRANS_TO_WAY_FAIL, and both branches close the dialog.
	 */
	private void recordTransToWay(){
		proDialog = ProgressDialog.show(TaskRecord.this, "","正在提取……");
		new Thread() {

			@Override
			public void run() {
				record_input.getText().toString();

				String url = "https://www.taskapp.example/mobileTask/transMRecordToWay.action";

				try {
					Map<String,String> rawParams =  new HashMap<String,String>();
					rawParams.put("recordId", Integer.valueOf(curSelectRecordObj.getInt("dataId")).toString());
					
					String result = HttpUtil.postRequest(url,rawParams,user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject object = (JSONObject) jsonParser.nextValue();

					if(object.getInt("state")>0){
						Message message = new Message();
						message.what = TRANS_TO_WAY_SUCCESS;
					       
					   	handler.sendMessage(message);
					}
					else{
						Message message = new Message();
						message.what = TRANS_TO_WAY_FAIL;
					       
					   	handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					
					Message message = new Message();
					message.what = TRANS_TO_WAY_FAIL;
					handler.sendMessage(message);
				}
			}
		}.start();
		
		
		
	}
	
	/**
	 * Dispatches on resultCode rather than requestCode, since every child screen here is started
	 * with request code 1. Added or edited record JSON arrives in the newJsonObjStr extra and is
	 * routed through jsonObj to the matching handler branch.
	 */
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		Log.i(LOG_TAG,"------------------------onActivityResult-------------requestCode:"+requestCode);
		if(resultCode == ResultCode.ADD_MULTI_RECORD_SUC){
			String newJsonObjStr = data.getStringExtra("newJsonObjStr");
			if(newJsonObjStr != null){
				JSONTokener jsonParser = new JSONTokener(newJsonObjStr);
				try {
					jsonObj = (JSONObject) jsonParser.nextValue();
					Message message = new Message();
					message.what = ADD_RECORD_SUCCESS;
					handler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else if(resultCode == ResultCode.UP_RECORD_SUC){
			String newJsonObjStr = data.getStringExtra("newJsonObjStr");
			if(newJsonObjStr != null){
				JSONTokener jsonParser = new JSONTokener(newJsonObjStr);
				try {
					jsonObj = (JSONObject) jsonParser.nextValue();
					Message message = new Message();
					message.what = UP_RECORD_SUC;
					handler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}
		else if(resultCode == ResultCode.PROPOSE_SUCCESS||resultCode == ResultCode.PROPOSE_FAIL){
		}
		else if(resultCode == ResultCode.UP_TASK_SUC){
			
			// The new task topic is kept and flagged for the back key's result; the info fragment,
			// if present, is sent FIRST_LOADING_SUCCESS on its own handler.
			taskTopic = data.getStringExtra("taskTopic");
			hasUpTask = true;
			curFragment = null;
			curFragment = getSupportFragmentManager().findFragmentByTag("taskInfo");
			if(curFragment!=null){
				((TaskInfoFragment)curFragment).setNeedStartProcDataLoading(false);
				Message message = new Message();
                message.what = FIRST_LOADING_SUCCESS;
                ((TaskInfoFragment)curFragment).handler.sendMessage(message);
			}
		}else if(resultCode == ResultCode.ADD_TASK_SUC){
			hasAddTask = true;
			
		}
		System.out.println("------data:"+data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Flags reported to the caller when the activity finishes through the back key; an added task
	 * takes priority over an updated one.
	 */
	private boolean hasUpTask = false;
	private boolean hasAddTask = false;
	/**
	 * Counters increased by ADD_RECORD_SUCCESS and DEL_REFRESH.
	 */
	private int addRecordCount = 0;
	private int delRecordCount = 0;
	
	/**
	 * Dispatches every registered click by view id, including the popup views wired in
	 * popuOperRecord.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.add_task:
			intent=new Intent(this, AddTask.class);
			intent.putExtra("taskId", taskId);
			intent.putExtra("taskTopic", taskTopic);
			intent.putExtra("cycleScope", cycleScope);
			intent.putExtra("cycleEnd", cycleEnd);
			startActivityForResult(intent,1);
			break;
		case R.id.do_del:
			delRecord();
			break;
		case R.id.add_record:
			intent=new Intent(this, AddMultiRecord.class);
			intent.putExtra("taskId", taskId);
			intent.putExtra("visibleRight", visibleRight);
			startActivityForResult(intent,1);
			break;
		// Editing reuses AddMultiRecord with the record's JSON; the result comes back as
		// UP_RECORD_SUC.
		case R.id.do_up:
			if (recordItemOperWindow != null)
				recordItemOperWindow.dismiss();
			
			intent=new Intent(this, AddMultiRecord.class);
			intent.putExtra("recordObjStr", curSelectRecordObj.toString());
			intent.putExtra("visibleRight", visibleRight);
			startActivityForResult(intent,1);
			break;
		case R.id.do_comment:
			intent=new Intent(this, SocialPostShow.class);
			try {
				intent.putExtra("postId", curSelectRecordObj.getInt("postId"));
				intent.putExtra("postUserId", user.getUserId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			intent.putExtra("tabIndex", 1);
			startActivityForResult(intent,1);
			break;
		case R.id.to_way:
			recordTransToWay();
			break;
		// turn_ref and turn_record switch between the reference toolbar and the record toolbar.
		case R.id.turn_ref:
			ref_oper_wrap.setVisibility(View.VISIBLE);
			record_oper_wrap.setVisibility(View.GONE);
			more_oper_wrap.setVisibility(View.GONE);
			break;
			
		case R.id.add_more:
			if(more_oper_wrap.getVisibility()==View.VISIBLE){
				more_oper_wrap.setVisibility(View.GONE);
			}
			else{
				more_oper_wrap.setVisibility(View.VISIBLE);
			}
			break;
		// Hides the keyboard, then disables the submit button until addRecord's result arrives, so
		// a second tap cannot send the same record twice.
		case R.id.sub_record:
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	        if(imm != null && getCurrentFocus() != null)
	        {
	        	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	        }
	        
	        sub_record.setClickable(false);
	        addRecord();
			break;
		case R.id.turn_record:
			ref_oper_wrap.setVisibility(View.GONE);
			record_oper_wrap.setVisibility(View.VISIBLE);
			break;
		case R.id.oper_wrap:
			if (recordItemOperWindow != null)
				recordItemOperWindow.dismiss();
			break;
		case R.id.listener_to_pourers:
			intent=new Intent(this, ToReference.class);
			intent.putExtra("taskId", taskId);
			startActivityForResult(intent,1);
			break;
		case R.id.pourer_to_listeners:
			intent=new Intent(this, ReferenceTo.class);
			intent.putExtra("taskId", taskId);
			startActivityForResult(intent,1);
			break;
		}
	}
	
	
	/**
	 * On the pointer strip, a down event shows the pointer at the touch height, and an up event
	 * moves it there and resolves the records. Returning true claims the down event, which is what
	 * makes the up event arrive here.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.time_line_pointer_wrap:
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				x1 = event.getX();
				y1 = event.getY();
				tlPointer.setVisibility(View.VISIBLE);
				tlPointer.setY(y1);
				
				tlPointer.invalidate();
			}
			if(event.getAction()==MotionEvent.ACTION_UP){
				x2 = event.getX();
				y2 = event.getY();
				tlPointer.setY(y2);
				tlPointer.invalidate();
				
				showPointerRecords();
			}
			break;
		}
		return true;
    }
	
	
	/**
	 * Touch coordinates relative to the pointer strip; showPointerRecords reads y2.
	 */
	float x1 = 0, x2 = 0, y1 = 0, y2 = 0;
	
	/**
	 * Starts the analytics page and session here; onPause ends them, so the two must stay paired.
	 */
	@Override
	public void onResume() {
        Log.i(LOG_TAG, "------------------------onResume-------------");  
        super.onResume();
        
        MobclickAgent.onPageStart("TaskRecord");
        MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		Log.i(LOG_TAG, "------------------------onPause-------------");
		super.onPause();

		MobclickAgent.onPageEnd("TaskRecord");
	    MobclickAgent.onPause(this);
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
	
	
	
	
	/**
	 * Back first hides a visible info fragment. Otherwise it finishes, with ADD_TASK_SUC or
	 * UP_TASK_SUC as result if either happened. Repeats from a held key are ignored. Back always
	 * returns true, so the default handling never runs for it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(LOG_TAG, "------------------------onKeyDown-------------"); 
		
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			boolean needFinish = true;
			FragmentManager fm = getSupportFragmentManager();
			curFragment = fm.findFragmentByTag("taskInfo");
			if(curFragment!=null&&curFragment.isVisible()){
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.hide(curFragment);
				transaction.commit();
				needFinish = false;
			}
			
			if(needFinish){
				Intent intent = getIntent();
				if(hasAddTask){
					setResult(ResultCode.ADD_TASK_SUC,intent);
				}else if(hasUpTask){
					setResult(ResultCode.UP_TASK_SUC,intent);
				}
				finish();
			}
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	/**
	 * getHandler and getStartLoadingCaseValue let other code post START_LOADING to this activity
	 * when the first load was deferred.
	 */
	public Handler getHandler() {
		return handler;
	}

	public int getStartLoadingCaseValue(){
		return START_LOADING;
	}
	
	/**
	 * Callback from the info fragment: hides it to reveal the records underneath.
	 */
	@Override
	public void onTaskInfoFragToProClick() {
		FragmentManager fm = getSupportFragmentManager();
    	FragmentTransaction transaction = fm.beginTransaction();
    	curFragment = fm.findFragmentByTag("taskInfo");
    	Log.i(LOG_TAG,"onTaskInfoFragToProClick,curFragment"+curFragment);
		transaction.hide(curFragment);
        transaction.commit();
	}
	
	/**
	 * Same background choice as getView uses for an unselected row: task rows get the default,
	 * subType 9 or 0 light blue, others grey. subType is read first, so a task row without it also
	 * throws JSONException.
	 */
	public int getBackgroundSourceOfProcData(List<JSONObject> tRecordList,int tPosition) throws JSONException{
		int type = tRecordList.get(tPosition).getInt("subType");
		int resultSource = 0;
		if(tRecordList.get(tPosition).getString("dataType").equals("task")){
			resultSource = R.drawable.timeline_content;
		}else if(type==9){
			resultSource = R.drawable.timeline_content_lightblue;
		}
		else if(type==0){
			resultSource = R.drawable.timeline_content_lightblue;
		}
		else{
			resultSource = R.drawable.timeline_content_gray;
		}
		return resultSource;
	}
	
}
