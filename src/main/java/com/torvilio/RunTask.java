/*
 * Shows one running task as a scrollable timeline of records and, beside it, the timelines of the
 * tasks it listens to, each side held in an ExperienceProcessScene with its own record list,
 * RecordListAdapter and time-axis parameters. Background threads call the server, leave the parsed
 * JSON in jsonObj or in a scene, and post a code to the Handler, which applies the result to the
 * views on the main thread. Start-up order matters: onCreate measures layout heights in one
 * pre-draw pass, and the reference lookup (and any first load that found data) spins until that
 * pass sets hadTimeAxisHeight before reporting. recoverScene makes a scene current, binds its
 * adapter, restores its axis through one of two linked TimeAxisController objects and starts the
 * scene's first load if it has had none. Added, edited and deleted records come back as handler
 * messages that keep my record list and its begin-time list at matching indexes.
 */
package com.torvilio;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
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
import com.torvilio.custom.view.AddRecordPopuWindow;
import com.torvilio.custom.view.RefTaskPopuWindow;
import com.torvilio.custom.view.SlidingFinishLayout;
import com.torvilio.entities.User;
import com.torvilio.sinna.SinaWeiboUtil;
import com.torvilio.util.CommonUtil;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.PreferenceUtil;
import com.torvilio.util.TimeUtil;
import com.torvilio.util.WeiboListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RunTask extends AlertFragmentActivity implements View.OnClickListener,
		AbsListView.OnScrollListener,View.OnTouchListener,TaskInfoFragment.TaskInfoFragToProClickListener {

	
	/**
	 * Tag for the log calls in this class, and also the page name handed to the analytics agent in
	 * onResume and onPause.
	 */
	static final String LOG_TAG = "RunTask";
	
	/**
	 * The int constants from here on are the what codes the handler switches on; background
	 * threads and click handlers post them so that view changes run on the main thread.
	 */
	static final int FIND_LISTENED_TASK_SUCCESS = 0;
	
	static final int HAVE_LISTENED_TASK = 1;
	
	static final int NO_LISTENED_TASK = 2;
	
	/**
	 * Posted by the first-load thread with a bundle of expProcSceneIndex, sideFlag and taskId; the
	 * handler adds the loaded records in front of the scene's list and moves the list to its last
	 * row.
	 */
	static final int FIRST_LOADING_SUCCESS = 3;
	
	static final int NO_PROCESS_DATA = 4;
	
	/**
	 * Posted by a paging load; the handler clears the scene's records and refills them from the
	 * reply instead of adding to them as the first load does.
	 */
	static final int LOADING_SUCCESS = 5;
	
	static final int NO_NEW_PROCESS_DATA = 6;
	
	/**
	 * The target side is not carried in the message: the sender writes changeToDataType just
	 * before posting.
	 */
	static final int CHANGE_LISTEN_SIDE = 7;
	
	static final int SELECT_LISTENED_TASK_SUCCESS = 8;
	
	static final int PRE_LISTENED_TASK = 9;
	
	static final int NEXT_LISTENED_TASK = 10;
	
	static final int SHOW_LISTENED_TASKS = 11;
	
	/**
	 * Used both for a record typed into the input box and for a record returned by the add or edit
	 * screen; msg.obj must hold the server reply with a processDataDto object.
	 */
	static final int ADD_RECORD_SUCCESS = 12;
	
	static final int DEL_REFRESH = 13;
	
	static final int DISMISS_POPUWINDOW = 14;
	
	static final int REFRESH_TIME_LINE = 15;
	
	static final int LOCATION_DATA = 16;
	
	static final int GET_SHARESTR_SUC = 17;
	
	static final int GET_SHARESTR_FAIL = 18;
	
	static final int ADD_RECORD_FAIL = 19;
	
	/**
	 * No handler case matches this code, so such a message would reach default and only hide the
	 * progress bar.
	 */
	static final int START_FIND_LISTENED_TASK = -1;

	///////时间轴所需的各个高度测量完成时，处理器接收到的消息
	static final int HAVE_TIME_AXIS_HEIGHT = -2;

	/**
	 * Weibo helper, created in onCreate with this activity's handler; the GET_SHARESTR_SUC case
	 * uses it to authorize and post.
	 */
	private SinaWeiboUtil weibo_sina;
	
	private Thread firstLoadProcessDataThread = null;
	
	/**
	 * Root of the running_task layout; its height is the expanded axis height, and both time-axis
	 * controllers get it as their container view.
	 */
	View runningTaskLayout;

	RelativeLayout timeAxisShrankView;
	
	RelativeLayout timeAxisExpandedView;
	
	View listViewStuffView;
	
	//////控制时间轴缩短或伸长的层
	RelativeLayout layerTimeAxisExpandedView;
	
	protected RelativeLayout dataWrapView;

	View processTimeShowpWrapView;
	
	View processOperWrapView;
	
	int recordRationLineWidth;
	
	int recordRationLineHeight;
	
	int myPointerPosition;
	
	int refyourPointerPosition;
	
	ImageView refTlPointer;
	
	//数据记载进度Bar
	protected ProgressBar progressBar;
	
	protected ImageView turn_ref;
	
	protected ImageView turn_record;
	
	protected ImageView add_more;
	
	protected TextView sub_record;
	
	protected TextView add_task;
	
	protected TextView add_record;
	
	private LinearLayout more_oper_wrap;
	
	private EditText record_input;
	
	/**
	 * Adapter bound to lv at the moment; recoverScene replaces it with the current scene's
	 * adapter, so after the first scene switch it refers to that scene's adapter and not the
	 * placeholder made in onCreate.
	 */
	RecordListAdapter mAdapter;

	//列表
	private ListView lv;
	
	private ImageView myUserFaceView;
	
	private ImageView referredUserFaceView;
	
	private SlidingFinishLayout mSlidingFinishLayout;
	
	private TextView topicAndSelectedTimeView;
	
	/////设定时间轴与参照轴的同步模式
	//// 第2号模式是参照轴按参照比例跟随自己任务的时间轴来映射时间
	private int syncModeOf2SideTimeAxis = 0;
	
	/**
	 * Handed unchanged to the multi-record screen as the visibleRight extra.
	 */
	private int visibleRight = 0;
	
	private int lvPageSize = 10;
		
	/**
	 * Set when loadPeroidRecords starts and cleared at the end of the LOCATION_DATA case.
	 */
	private boolean myIsLoading = false;
	
	private boolean refIsLoading = false;

	private boolean doRunTask = false;
	
	private Thread loadThread;
	
	/**
	 * Location client from the application object, started at the top of onCreate.
	 */
	private LocationClient locationClient;
	
	/**
	 * When non-null, addRecord sends its longitude, latitude and address string with the new
	 * record; when null those parameters are omitted.
	 */
	private BDLocation bdLocation;
	
	/**
	 * Task id from the starting intent, 0 when the extra is missing; used in server queries and
	 * handed to the propose, echo, add-task and add-record screens.
	 */
	private int taskId;
	
	private String taskTopic;
		
	private int cycleScope;
	
	private String cycleEnd;
	
	private Button next_ref,pre_ref;
	
	private User user;
	
	private RelativeLayout ref_oper_wrap;
	
	private LinearLayout record_oper_wrap;
	
	/////用于显示被倾听任务列表的按钮
	private ImageView show_ref_tasks;
	
	///没有记录时显示的提示信息层
	protected TextView noRecordsData;
	
	////时间轴的pad的大小和伸展区的高度
	int timeAxisShrankShowH = 0,timeAxisShrankValidH = 0,timeAxisExpandedShowH = 0,timeAxisExpandedValidH = 0;
	int timeAxisRatio = 0;
	
	Date baseTimeOfAxis = null;
	Date anchorTimeForTimeDistance = null;
	int positionOfCurTimeInProcessPeriod = 0;
	
	int processTimeShowpWrapViewH;
	int processOperWrapViewH;
	Date lastItemDate;
	String findDataEndTime;
	
	int tasHistoryWrapViewH = 0,tasFutureWrapViewH = 0;
	
	int timeDistanceInSelAndCur = 0;
	
	Date processPeriodBeginTime = null,processPeriodEndTime = null;
	Date curSelectedItemBTime = null;
	
	RelativeLayout tasHistoryWrapView;
	View tasSelTimeHistoryView;
	
	RelativeLayout tasFutureWrapView;
	View tasSelTimeFutureView;
	
	int refTaskUserId;
	
	int refTaskId;
	
	String refTaskTopic;
	
	/**
	 * Record that was last long-pressed; delRecord sends its dataId, the edit button passes it to
	 * the editor, and both DEL_REFRESH and an UP_RECORD_SUC result remove this exact object from
	 * my list.
	 */
	JSONObject curSelectRecordObj;
	
	long left_proTimeL;
	long left_proBTime;
	long right_proTimeL;
    long right_proBTime;
    
    float x1;float x2;float y1;float y2;
	/////弹出窗口，用于显示记录操作按钮的
	PopupWindow recordItemOperWindow;
	
	/**
	 * Set once in onCreate: the creation time as text, and today's and tomorrow's midnights as
	 * text.
	 */
	String curTimeStr; String beginTimeStr; String endTimeStr;
	
	/**
	 * Parsed forms of the three strings above.
	 */
	Date curTime; Date beginTime; Date endTime;
	
	AddRecordPopuWindow addRecordPopuWindow;
	
	////////当前显示的数据侧，0为自己的任务，1为被倾听的任务
	int curDataType;
	
	/**
	 * One controller per side; initScenes points each at the other through syncTAController, and
	 * NO_LISTENED_TASK drops the referred one and that link.
	 */
	private TimeAxisController myTimeAxisController,referredTimeAxisController;
	
	/**
	 * Index into both refTaskList and referredProcessScenes; the FIND_LISTENED_TASK_SUCCESS loop
	 * fills the two lists in the same order, so one index names the same task in both.
	 */
	int refTaskIndex;
	
	private ExperienceProcessScene myProcessScene;
	
	private ExperienceProcessScene referredProcessScene;
	
	/**
	 * Scene currently on screen; it starts as an empty placeholder from initScenes, and the
	 * adapter, scroll listener and click listeners all read it rather than a scene of their own.
	 */
	private ExperienceProcessScene curProcessScene = null;
	
	/**
	 * One scene per listened task, in the order of the server's referenceMap keys.
	 */
	private List<ExperienceProcessScene> referredProcessScenes;
	
	List<JSONObject> refRecordList;
	
	List<JSONObject> recordList;
	
	List<JSONObject> myRecordList;
	
	/**
	 * Stays null until findRefTasks runs; once set it also keeps findRefTasks from starting a
	 * second lookup.
	 */
	List<JSONObject> refTaskList;
	
	RefTaskPopuWindow refTaskPopuWindow;
	
	int changeToDataType;
	
	/**
	 * Reply of the reference lookup, written by the findRefTasks thread before it posts
	 * FIND_LISTENED_TASK_SUCCESS and read by that case.
	 */
	JSONObject jsonObj;
	
	String refStartDateStr;
	
	String refEndDateStr;
	
	String processPeriodBeginTimeStr;
	
	String processPeriodEndTimeStr;
	
	String curSelectedItemBTimeStr;
	
	/**
	 * Record count after the latest change; loadRecords logs it as the offset.
	 */
	private int lastItemPosition;
	
	/**
	 * Written on the main thread by HAVE_TIME_AXIS_HEIGHT and spun on by background threads;
	 * volatile makes that write visible to them so their loops end.
	 */
	volatile int hadTimeAxisHeight = 0;
	
	/**
	 * SimpleDateFormat is not thread-safe; this one is used on the main thread, and the loader
	 * threads build their own formatter when they need the current time.
	 */
	SimpleDateFormat tDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
    /**
     * Spinner shown while switching listened tasks; the handler dismisses it at the start of every
     * message.
     */
    private ProgressDialog proDialog;
	
    /**
     * Written by the share thread before it posts GET_SHARESTR_SUC; it must parse as a JSON array,
     * and its element 1 becomes the posted text.
     */
    private String shareStr;
    
    private String htmlStr="";
    
    /**
     * Face images show a stub while loading, the default user picture for an empty or failed URL,
     * are cached in memory and on disk, respect EXIF orientation and get rounded corners of radius
     * 2.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub)
    		.showImageForEmptyUri(R.drawable.w_user).showImageOnFail(R.drawable.w_user).cacheInMemory(true)
    		.cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(2)).build();
    
    private ImageLoadingListener animateFirstListener = new ImageAdapter.AnimateFirstDisplayListener();
    
    /**
     * Side of one grid image: a third of the screen width after a 30-pixel allowance, e.g. (1080 -
     * 30) / 3 = 350.
     */
    private int gvImageHeight = (WindowConstant.displayWidth - 30) / 3;
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Log.i(LOG_TAG,"------------msg:"+msg.what);
			if(proDialog!=null)proDialog.dismiss();//关闭点击时显示的加载转圈
			// Working variables for the load cases: the scene and controller picked from the
			// bundle's sideFlag, plus flags for whether the scene is on screen, whether records
			// arrived and whether the period changed.
			ExperienceProcessScene mExpProcScene = null;
			TimeAxisController mTAController = null;
			boolean wasVisibleForScene = false; boolean haveNewProcData = false; boolean isChangedOfprocessPeriod = false;
			List<JSONObject> mRecordList; List<Date> mbeginTimeOfCoversOfProcessDate;
			JSONObject mJsonObj;
			switch (msg.what) {
			// With no listened task only my side remains: the referred controller and the link to
			// it are dropped, my scene is shown and long-press operations are switched back on.
			case NO_LISTENED_TASK:
				Log.v(LOG_TAG,"handle.handleMessage,NO_LISTENED_TASK");
				myTimeAxisController.syncTAController=null;
				referredTimeAxisController = null;
				recoverScene(myProcessScene); 
				lv.setOnItemLongClickListener(itemLongClickListener);
				ref_oper_wrap.setVisibility(View.GONE);
				record_oper_wrap.setVisibility(View.VISIBLE);
				curDataType = 0;
				break;
			case CHANGE_LISTEN_SIDE:
				Log.i(LOG_TAG, "--------------CHANGE_LISTEN_SIDE-------------");
				// Side 0 returns to my scene with long press enabled and the record bar shown in
				// place of the listening bar.
				if(changeToDataType == 0){
					recoverScene(myProcessScene); 
					lv.setOnItemLongClickListener(itemLongClickListener);
					ref_oper_wrap.setVisibility(View.GONE);
					record_oper_wrap.setVisibility(View.VISIBLE);
				}else if(changeToDataType == 1 && referredProcessScene != null){
					recoverScene(referredProcessScene);
					lv.setOnItemLongClickListener(null);
					ref_oper_wrap.setVisibility(View.VISIBLE);
					record_oper_wrap.setVisibility(View.GONE);
				    more_oper_wrap.setVisibility(View.GONE);
				}
				curDataType = changeToDataType;
			break;
			case HAVE_LISTENED_TASK:
				Log.v(LOG_TAG,"handle.handleMessage,HAVE_LISTENED_TASK");
				// refTaskIndex was set by FIND_LISTENED_TASK_SUCCESS: 0, or the index whose
				// taskBId matched followMeTaskId.
				referredProcessScene = referredProcessScenes.get(refTaskIndex);
				recoverScene(referredProcessScene);
				Log.v(LOG_TAG,"handle.handleMessage,HAVE_LISTENED_TASK,update listened task slebutton state");
				// With three listened tasks: index 0 greys and disables previous, index 2 greys
				// and disables next, index 1 enables both; with one task the buttons keep the grey
				// state set in the find case.
				if( refTaskList.size()>1){
					if(refTaskIndex == 0){
						pre_ref.setTextColor(getResources().getColor(R.color.gray)); pre_ref.setClickable(false);
						next_ref.setTextColor(getResources().getColor(R.color.black)); next_ref.setClickable(true);
					}else if(refTaskIndex == refTaskList.size()-1){
						next_ref.setTextColor(getResources().getColor(R.color.gray));next_ref.setClickable(false);
						pre_ref.setTextColor(getResources().getColor(R.color.black)); pre_ref.setClickable(true);
					}else{
						pre_ref.setTextColor(getResources().getColor(R.color.black)); pre_ref.setClickable(true);
						next_ref.setTextColor(getResources().getColor(R.color.black)); next_ref.setClickable(true);
					}
				}
				
				Log.v(LOG_TAG,"handle.handleMessage,HAVE_LISTENED_TASK,control view show");
				lv.setOnItemLongClickListener(null);
				ref_oper_wrap.setVisibility(View.VISIBLE);
				record_oper_wrap.setVisibility(View.GONE);
				more_oper_wrap.setVisibility(View.GONE);
				curDataType = 1;
				break;
			case FIND_LISTENED_TASK_SUCCESS:
				Log.v(LOG_TAG,"handle.handleMessage,FIND_LISTENED_TASK_SUCCESS");
				// jsonObj is the reference-lookup reply saved by the findRefTasks thread.
				if (jsonObj != null) {
					try {
						// When the reply carries a reference period for my task, my scene takes
						// that period and the task begin time, and my time axis is built from
						// them.
						if(jsonObj.has("taskAReferBeginTime" ) && !jsonObj.getString("taskAReferBeginTime").equals("" ) ){
							myProcessScene.timeAxisParameters.processPeriodBeginTimeStr = jsonObj.getString("taskAReferBeginTime" );
							myProcessScene.timeAxisParameters.processPeriodEndTimeStr = jsonObj.getString("taskAReferEndTime" );   
							myProcessScene.timeAxisParameters.processPeriodBeginTime= TimeUtil.StringToDate(jsonObj.getString("taskAReferBeginTime" ));
							myProcessScene.timeAxisParameters.processPeriodEndTime = TimeUtil.StringToDate(jsonObj.getString("taskAReferEndTime" ));
							myProcessScene.timeAxisParameters.taskBeginTime = tDateFormat.parse(jsonObj.getString("taskABeginTime")); 
							myProcessScene.listenInfo.put("taskABeginTime",jsonObj.getString("taskABeginTime" ));
							Log.v(LOG_TAG,"handle.handleMessage,processPeriodBeginTime:"+jsonObj.getString("taskAReferBeginTime" ));
							Log.v(LOG_TAG,"handle.handleMessage,processPeriodEndTime:"+jsonObj.getString("taskAReferEndTime" ));
						    // By now HAVE_TIME_AXIS_HEIGHT has built my scene's timeAxisParameters
						    // from the measured heights, because the lookup thread posts only
						    // after hadTimeAxisHeight is 1.
						    myTimeAxisController.initTimeAxis(myProcessScene);
						} 
						// When state is 0 or less no follow-up message is posted, so
						// curProcessScene stays the empty placeholder.
						if (jsonObj.getInt("state") >0) {////数据加载成功
							if (jsonObj.getInt("size") >0) {
								// referenceMaps is an object keyed referenceMap0, referenceMap1
								// and so on; a missing key throws JSONException, which ends this
								// case without posting HAVE_LISTENED_TASK or NO_LISTENED_TASK.
								JSONObject referenceMaps = jsonObj.getJSONObject("referenceMaps" );
								for(int i=0;i<referenceMaps.length();i++){
									JSONObject obj =referenceMaps.getJSONObject("referenceMap" +i);
									refTaskList.add(obj);
									// A nonzero followMeTaskId that matches an entry's taskBId
									// makes that entry the first one shown; with no match the
									// index stays where it was.
									if( followMeTaskId !=0 && followMeTaskId == obj.getInt("taskBId" )){ 
										refTaskIndex = i;
									}
									// Each referred scene is sized from the heights measured in
									// the pre-draw pass.
									ExperienceProcessScene tExpProcScene = new ExperienceProcessScene(processTimeShowpWrapViewH,processOperWrapViewH,timeAxisShrankShowH,timeAxisExpandedShowH);
									tExpProcScene.taskId = obj.getInt("taskBId");
									tExpProcScene.taskTopic = obj.getString("taskBtopic" );
									tExpProcScene.taskType =  obj.getInt("taskType" );
									tExpProcScene.sideFlag = 1;   ////被倾听侧
									tExpProcScene.listenInfo = obj;
									tExpProcScene.refTaskIndex = i;
									// sideFlag is 1 here, so isProcOwner becomes 0 and isAnonymous
									// follows isVisible: 1 gives 0, 0 gives 1, and any other value
									// leaves the constructor's default.
									if(tExpProcScene.sideFlag == 0){
										tExpProcScene.isProcOwner = 1;  ////自主人过程的标识
										tExpProcScene.isAnonymous = 0;                          ////匿名标识
									}else{
										tExpProcScene.isProcOwner = 0;
										if( obj.getInt("isVisible" ) == 1){
											tExpProcScene.isAnonymous = 0;
										}else if(obj.getInt("isVisible" ) == 0){
											tExpProcScene.isAnonymous = 1;
										}
									}
									tExpProcScene.timeAxisParameters.processPeriodBeginTimeStr = obj.getString("referenceStartDate" );
									tExpProcScene.timeAxisParameters.processPeriodEndTimeStr = obj.getString("referenceEndDate" );
									tExpProcScene.timeAxisParameters.processPeriodBeginTime = TimeUtil.StringToDate(obj.getString("referenceStartDate" ));
									tExpProcScene.timeAxisParameters.processPeriodEndTime = TimeUtil.StringToDate(obj.getString("referenceEndDate" ));
									// A period whose begin equals its end covers nothing, so the
									// scene is marked never to load; recoverScene then shows the
									// empty hint instead of starting a thread.
									if(tExpProcScene.timeAxisParameters.processPeriodBeginTime.getTime() == tExpProcScene.timeAxisParameters.processPeriodEndTime.getTime()){
										tExpProcScene.setNotNeedLoadForever(true);
									}
									Log.v(LOG_TAG,"handle.handleMessage,processPeriodBeginTime:"+obj.getString("referenceStartDate" ));
									Log.v(LOG_TAG,"handle.handleMessage,processPeriodEndTime:"+obj.getString("referenceEndDate" ));
									tExpProcScene.timeAxisParameters.taskBeginTime =  tDateFormat.parse(obj.getString("taskBBeginTime"));
									tExpProcScene.timeAxisParameters.refStartTimePoint =  tDateFormat.parse(obj.getString("refStartTimePoint"));
									tExpProcScene.timeAxisParameters.referredScale =  obj.getInt("referredScale");
									// Added in loop order, so index i here matches index i of
									// refTaskList.
									referredProcessScenes.add(tExpProcScene);
									// The adapter wraps the scene's own record list, so records a
									// load adds to it appear after notifyDataSetChanged without
									// rebinding.
									tExpProcScene.mAdapter = new RecordListAdapter(RunTask.this, tExpProcScene.getRecordList());
								}
								// The referred controller is set up with the starting scene here;
								// HAVE_LISTENED_TASK then makes it current.
								if(referredProcessScenes.size() >0){
									referredTimeAxisController.initTimeAxis(referredProcessScenes.get(refTaskIndex));
								}
								// sendMessage only queues, so HAVE_LISTENED_TASK runs after this
								// case, including the button greying below, and its button states
								// win when there is more than one task.
								Message message = new Message();
								message.what=HAVE_LISTENED_TASK;
								handler.sendMessage(message);
							} else {////没有被倾听的任务
								Message message = new Message();
								message.what=NO_LISTENED_TASK;
								handler.sendMessage(message);
							}
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				// Previous starts disabled because the index starts at 0 unless followMeTaskId
				// matched; next is disabled too when there is at most one listened task.
				pre_ref.setTextColor(getResources().getColor(R.color.gray)); pre_ref.setClickable(false);
				if( refTaskList.size() <= 1){
					next_ref.setTextColor(getResources().getColor(R.color.gray));next_ref.setClickable(false);
				}
				break;
			case LOCATION_DATA:
				// Reads the same shared jsonObj as the find case and prepends its processDataList
				// to myRecordList.
				if (jsonObj != null) {
					try {
						JSONArray processDataList = jsonObj.getJSONArray("processDataList");
						int dataLength = processDataList.length();
						if(dataLength > 0){
							for(int i=0; i<dataLength; i++){
								JSONObject obj =processDataList.getJSONObject(i);
								// Inserting each entry at 0 reverses the reply: entries a, b, c
								// end up as c, b, a ahead of the older records.
								myRecordList.add(0, obj);
							}
							System.out.println("-------------2 myRecordList.size:"+myRecordList.size());   
							// The pointer is the first old row, e.g. 3 when three records arrive;
							// lastItemDate is the begin time of the new row 0, and the selected
							// time is that of row dataLength - 1, the reply's first entry.
							myPointerPosition=dataLength;
							lastItemDate=TimeUtil.StringToDate(myRecordList.get(0).getString("beginTimeOfCover"));   
							curProcessScene.curSelectedItemBTimeStr =myRecordList.get(dataLength-1).getString("beginTimeOfCover");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				////更新数据并在最后更新时间刻度轴及选择时间
				lastItemPosition = myRecordList.size();
				lv.setSelection(myPointerPosition);
				mAdapter.notifyDataSetChanged();
				topicAndSelectedTimeView.setText(curProcessScene.curSelectedItemBTimeStr);
				// Only the controller for the current scene's side moves its marker to the
				// selected time.
				if(curProcessScene.sideFlag == 0){
					myTimeAxisController.updateTimeDistanceOfSelTime(curProcessScene.timeAxisParameters.curSelectedItemBTime);
				}else if(curProcessScene.sideFlag == 1){
					referredTimeAxisController.updateTimeDistanceOfSelTime(curProcessScene.timeAxisParameters.curSelectedItemBTime);
				}
				myIsLoading = false;
				break;
			case FIRST_LOADING_SUCCESS:
				Log.i(LOG_TAG, "--------------FIRST_LOADING_SUCCESS-------------");
				// Views are touched only when the message's taskId is the current scene's; a load
				// for a scene off screen just stores its records in that scene.
				if(msg.getData().getInt("taskId") == curProcessScene.taskId){
					wasVisibleForScene = true;
				}
				if(wasVisibleForScene){
				   progressBar.setVisibility(View.GONE);
				}
				// The bundle's sideFlag picks the scene and controller; the controller is pointed
				// at the scene's taskId and parameters so the axis calls below act on that scene.
				if( msg.getData().getInt("sideFlag") ==0){  
					mExpProcScene = myProcessScene;
					mTAController = myTimeAxisController;
					mTAController.taskId = mExpProcScene.taskId;
					mTAController.timeAxisParameters = mExpProcScene.timeAxisParameters;
				}else if(msg.getData().getInt("sideFlag") ==1){
					// expProcSceneIndex is the scene's place in referredProcessScenes, carried by
					// the load thread.
					mExpProcScene =  referredProcessScenes.get(msg.getData().getInt("expProcSceneIndex"));
					mTAController = referredTimeAxisController;
					mTAController.taskId = mExpProcScene.taskId;
					mTAController.timeAxisParameters = mExpProcScene.timeAxisParameters;
				}           
				if(mExpProcScene != null){
					mExpProcScene.setLoading(false);
					mExpProcScene.hadFirstLoading = true;		
					mJsonObj = mExpProcScene.getJsonObj();
					mRecordList = mExpProcScene.getRecordList(); 
					mbeginTimeOfCoversOfProcessDate = mExpProcScene.getBeginTimeOfCoversOfProcessDate();
					haveNewProcData = false;
					isChangedOfprocessPeriod = false;
					if (mJsonObj != null  && mRecordList != null) {
						try {
							mExpProcScene.setJsonObj(mJsonObj);
							Log.i(LOG_TAG, "handler,FIRST_LOADING_SUCCESS, mRecordList:"+mRecordList);
							JSONArray processDataList = mJsonObj.getJSONArray("processDataList");
							int dataLength = processDataList.length();
							Log.i(LOG_TAG, "handler,FIRST_LOADING_SUCCESS, dataLength:"+dataLength);
							if(dataLength > 0){
								for(int i=0; i<dataLength; i++){
									JSONObject obj =processDataList.getJSONObject(i);
									// The two lists are prepended in step, so index i in the
									// record list and in the begin-time list describe the same
									// record; removeRecord and ADD_RECORD_SUCCESS depend on this.
									mRecordList.add(0, obj); 
									mbeginTimeOfCoversOfProcessDate.add(0, tDateFormat.parse(obj.getString("beginTimeOfCover")));
								}
								/////第一次同步数据区的时候，滚动条也要处于最底部
								haveNewProcData = true;
								// With 12 records the pointer becomes 11 (the last row) and the
								// last item position 12, so the list opens at its bottom.
								mExpProcScene.pointerPosition = mExpProcScene.getRecordList().size()-1;
								mExpProcScene.setLastItemPosition(mExpProcScene.getRecordList().size());
								mExpProcScene.updateLoadedDataCoverTimePiece();
								// The selected time is the last row's begin time, parsed into the
								// axis parameters for the marker.
								curSelectedItemBTimeStr =mRecordList.get(mRecordList.size()-1).getString("beginTimeOfCover");
								mExpProcScene.timeAxisParameters.curSelectedItemBTime = tDateFormat.parse(curSelectedItemBTimeStr);
								Log.i(LOG_TAG, "handler,FIRST_LOADING_SUCCESS, mJsonObj.getString('processPeriodBeginTime'):"+mJsonObj.getString("processPeriodBeginTime"));
								Log.i(LOG_TAG, "handler,FIRST_LOADING_SUCCESS, mJsonObj.getString('processPeriodEndTime'):"+mJsonObj.getString("processPeriodEndTime"));
								// The reply's period replaces the scene's when its text differs; a
								// change asks initTimeAxisOfScene to rebuild the axis instead of
								// only moving the marker.
								if(!mExpProcScene.timeAxisParameters.processPeriodBeginTimeStr.equals(mJsonObj.getString("processPeriodBeginTime"))){
									mExpProcScene.timeAxisParameters.processPeriodBeginTimeStr = mJsonObj.getString("processPeriodBeginTime");
								    mExpProcScene.timeAxisParameters.processPeriodBeginTime =tDateFormat.parse(mExpProcScene.timeAxisParameters.processPeriodBeginTimeStr);
								    isChangedOfprocessPeriod = true;
								}
								if(!mExpProcScene.timeAxisParameters.processPeriodEndTimeStr.equals(mJsonObj.getString("processPeriodEndTime"))){
									mExpProcScene.timeAxisParameters.processPeriodEndTimeStr = mJsonObj.getString("processPeriodEndTime");
								    mExpProcScene.timeAxisParameters.processPeriodEndTime =tDateFormat.parse(mExpProcScene.timeAxisParameters.processPeriodEndTimeStr);
								    isChangedOfprocessPeriod = true;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					if(wasVisibleForScene){
						if(haveNewProcData){
							/////把noRecordsData层隐藏掉，然后把数据容器显示出来，最后绑定并显示数据
							/////第一次同步数据的时候，滚动条也要处于最底部
							noRecordsData.setVisibility(View.GONE);
							dataWrapView.setVisibility(View.VISIBLE);
							Log.i(LOG_TAG, "lv.getAdapter().getCount():"+lv.getAdapter().getCount());
							mExpProcScene.mAdapter.notifyDataSetChanged();
						    lv.setSelection(mExpProcScene.pointerPosition);
						    // A changed period rebuilds the axis for the scene; otherwise only the
						    // marker moves to the selected time.
						    if(isChangedOfprocessPeriod) mTAController.initTimeAxisOfScene(mExpProcScene);
						    else mTAController.updateTimeDistanceOfSelTime(mExpProcScene.timeAxisParameters.curSelectedItemBTime);
						}else{
							noRecordsData.setVisibility(View.VISIBLE);
							dataWrapView.setVisibility(View.GONE);
						}
					}
					// The reply is cleared so later messages for this scene don't apply it again.
					mExpProcScene.setLoading(false);
					mExpProcScene.setJsonObj(null);
				}
				break;
			case NO_PROCESS_DATA:
				// Same on-screen test as FIRST_LOADING_SUCCESS; only the visible scene swaps its
				// list for the empty hint.
				if(msg.getData().getInt("taskId") == curProcessScene.taskId){
					wasVisibleForScene = true;
				}
				if(wasVisibleForScene){
				   progressBar.setVisibility(View.GONE);
				   dataWrapView.setVisibility(View.GONE);
				   noRecordsData.setVisibility(View.VISIBLE);
				}
				if( msg.getData().getInt("sideFlag") ==0){  
					mExpProcScene = myProcessScene;
					mTAController = myTimeAxisController;
					mTAController.timeAxisParameters = mExpProcScene.timeAxisParameters;
				}else if(msg.getData().getInt("sideFlag") ==1){
					mExpProcScene =  referredProcessScenes.get(msg.getData().getInt("expProcSceneIndex"));
					mTAController = referredTimeAxisController;
					mTAController.timeAxisParameters = mExpProcScene.timeAxisParameters;
				}  
				// Setting hadFirstLoading keeps recoverScene from starting another first load on
				// later visits; it then picks the empty hint from the adapter count.
				mExpProcScene.updateLoadedDataCoverTimePiece();
				mExpProcScene.setLoading(false);
				
				mExpProcScene.hadFirstLoading = true;
				
				mExpProcScene.setJsonObj(null);
			    
				break;
			case LOADING_SUCCESS:
				Log.i(LOG_TAG, "--------------LOADING_SUCCESS-------------");
				if(msg.getData().getInt("taskId") == curProcessScene.taskId){
					wasVisibleForScene = true;
				}
				if(wasVisibleForScene){
				   progressBar.setVisibility(View.GONE);
				}
				if( msg.getData().getInt("sideFlag") ==0){  
					mExpProcScene = myProcessScene;
					mTAController = myTimeAxisController;
					mTAController.timeAxisParameters = mExpProcScene.timeAxisParameters;
				}else if(msg.getData().getInt("sideFlag") ==1){
					mExpProcScene =  referredProcessScenes.get(msg.getData().getInt("expProcSceneIndex"));
					mTAController = referredTimeAxisController;
					mTAController.timeAxisParameters = mExpProcScene.timeAxisParameters;
				}
				mExpProcScene.setLoading(false);
				mJsonObj = mExpProcScene.getJsonObj();
				mRecordList = mExpProcScene.getRecordList(); 
				// A paging reply replaces the scene's data, so both lists are emptied before
				// refilling.
				mRecordList.clear();/////清空记录
				mbeginTimeOfCoversOfProcessDate = mExpProcScene.getBeginTimeOfCoversOfProcessDate();
				mbeginTimeOfCoversOfProcessDate.clear();
				haveNewProcData = false;
				if (mJsonObj != null && mExpProcScene != null) {
					try {
						JSONArray processDataList = mJsonObj.getJSONArray("processDataList");
						int dataLength = processDataList.length();
						if(dataLength > 0){
							for(int i=0; i<dataLength; i++){
								JSONObject obj =processDataList.getJSONObject(i);
								mRecordList.add(0, obj); 
								mbeginTimeOfCoversOfProcessDate.add(0, tDateFormat.parse(obj.getString("beginTimeOfCover")));
							}
							haveNewProcData = true;
							// The pointer is set to the record count, one past the last row,
							// unlike the size - 1 of the first load.
							mExpProcScene.pointerPosition = mExpProcScene.getRecordList().size();
							mExpProcScene.setLastItemPosition(mExpProcScene.getRecordList().size());
							mExpProcScene.updateLoadedDataCoverTimePiece();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				if(wasVisibleForScene){
					if(haveNewProcData){
						/////把noRecordsData层隐藏掉，然后把数据容器显示出来，最后绑定并显示数据
						noRecordsData.setVisibility(View.GONE);
						dataWrapView.setVisibility(View.VISIBLE);
						// Without a selected record, the header and marker follow the
						// top-of-window time that onScroll stored.
						if(!mExpProcScene.hasSelectedProcData){
							topicAndSelectedTimeView.setText(mExpProcScene.beginTimeOfProcDataOnTopOfWindowStr);
							mTAController.updateTimeDistanceOfSelTime(mExpProcScene.beginTimeOfProcDataOnTopOfWindow);
						}
						mExpProcScene.mAdapter.notifyDataSetChanged();
						noRecordsData.setVisibility(View.GONE);
					}
				}
			    mExpProcScene.setLoading(false);
			    mExpProcScene.setJsonObj(null);
				break;
			case NO_NEW_PROCESS_DATA:
				Log.i(LOG_TAG, "--------------NO_NEW_DATA-------------");
				// Nothing new arrived: the scene stops loading and drops the reply, and the
				// visible scene also hides the progress bar.
				if(msg.getData().getInt("taskId") == curProcessScene.taskId){
					wasVisibleForScene = true;
				}
				if(wasVisibleForScene){
				   progressBar.setVisibility(View.GONE);
				}
				if( msg.getData().getInt("sideFlag") ==0){  
					mExpProcScene = myProcessScene;
					mTAController = myTimeAxisController;
					mTAController.timeAxisParameters = mExpProcScene.timeAxisParameters;
				}else if(msg.getData().getInt("sideFlag") ==1){
					mExpProcScene =  referredProcessScenes.get(msg.getData().getInt("expProcSceneIndex"));
					mTAController = referredTimeAxisController;
					mTAController.timeAxisParameters = mExpProcScene.timeAxisParameters;
                }
				mExpProcScene.setLoading(false);    
				mExpProcScene.setJsonObj(null);
				break;
			case DEL_REFRESH:
				Toast.makeText(RunTask.this, "删除成功！",
						Toast.LENGTH_LONG).show(); 
				// Removes the long-pressed record and its begin time from my scene by object
				// identity.
				removeRecord(curSelectRecordObj);
				lastItemPosition = myProcessScene.getRecordList().size();
				recordItemOperWindow.dismiss();
				// An emptied list shows the no-records hint; otherwise the list jumps to
				// myPointerPosition and redraws.
				if( myProcessScene.getRecordList() == null || myProcessScene.getRecordList().size() <= 0	){
					noRecordsData.setVisibility(View.VISIBLE);
				}else{
					noRecordsData.setVisibility(View.GONE);
					lv.setSelection(myPointerPosition);
			
					mAdapter.notifyDataSetChanged(); 
				}
				break;
			case ADD_RECORD_SUCCESS:
				// Re-enables the send button that onClick disabled, in both the success and
				// failure cases, so only one send is in flight at a time.
				sub_record.setClickable(true);
				mJsonObj = (JSONObject) msg.obj;
				try {
					// A reply without state throws here and lands in the catch below, which shows
					// the error toast and leaves the lists unchanged.
					mJsonObj.getInt("state" );
					JSONObject processDataDto = mJsonObj.getJSONObject("processDataDto" );
					String proTime = processDataDto.getString("beginTimeOfCover");
					Date proHTime = TimeUtil.StringToDate(proTime);
					int rlSize = myProcessScene.getRecordList().size();
					int addIndex = myProcessScene.getRecordList().size();
					// Walks back from the end until a record starts no later than the new one;
					// with rows at 10:00, 11:00, 12:00 and a new 11:30, 12:00 lowers addIndex to
					// 2, 11:00 stops the loop, and the record goes in at index 2.
					for(int i=rlSize-1;i>=0;i--){
						try{
							JSONObject obj = myProcessScene.getRecordList().get(i);
							if(TimeUtil.StringToDate(obj.getString("beginTimeOfCover")).getTime()<=proHTime.getTime())break;
							addIndex--;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Inserting at the same index in both lists keeps record and begin time
					// paired.
					myProcessScene.getRecordList().add(addIndex, processDataDto);
					myProcessScene.getBeginTimeOfCoversOfProcessDate().add(addIndex, proHTime);
					myProcessScene.curSelectedItemBTimeStr = proTime;
					// setTime changes the existing Date in place, so holders of that object see
					// the new time; the field must already be non-null.
					myProcessScene.timeAxisParameters.curSelectedItemBTime.setTime(proHTime.getTime());
					myProcessScene.curSelectedProcDataPosition = addIndex;
					myProcessScene.hasSelectedProcData = true;
					// The new record becomes the selected one and the scroll target.
					myProcessScene.pointerPosition = myProcessScene.curSelectedProcDataPosition;
					
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(RunTask.this, "添加出错！",
							Toast.LENGTH_SHORT).show();
					break;
				}
				// When the referred side is showing, my scene is made current first so the new
				// record is visible.
				if(curDataType == 1){
					recoverScene(myProcessScene); 
					lv.setOnItemLongClickListener(itemLongClickListener);
					ref_oper_wrap.setVisibility(View.GONE);
					record_oper_wrap.setVisibility(View.VISIBLE);
				}
				Toast.makeText(RunTask.this, "添加成功！",
						Toast.LENGTH_LONG).show();
				// Emptying the input also makes its watcher swap the send button back to the
				// add-more button.
				record_input.setText("");
				lv.setSelection(curProcessScene.pointerPosition);
				mAdapter.notifyDataSetChanged();
				myTimeAxisController.updateTimeDistanceOfSelTime(curProcessScene.timeAxisParameters.curSelectedItemBTime);
				mJsonObj =null;
				
				break;
			case ADD_RECORD_FAIL:
				sub_record.setClickable(true);
				Toast.makeText(RunTask.this, "添加出错！",
						Toast.LENGTH_SHORT).show();
				break;
			case DISMISS_POPUWINDOW:
				// Closes the operations popup after a failed or refused delete.
				recordItemOperWindow.dismiss();
				break;
			case HAVE_TIME_AXIS_HEIGHT:
				Log.v(LOG_TAG, "handle.handleMessage,timeAxisShrankShowH:" + timeAxisShrankShowH);
				// Releases the background threads spinning on this flag; the axis parameters built
				// here from the measured heights must exist before FIND_LISTENED_TASK_SUCCESS
				// runs.
				hadTimeAxisHeight = 1;
				myProcessScene.timeAxisParameters = new TimeAxisParameters(processTimeShowpWrapViewH,processOperWrapViewH,timeAxisShrankShowH,timeAxisExpandedShowH);
				break;
			case SHOW_LISTENED_TASKS:
				if (refTaskList!= null) { 
					// The popup gets the handler and the SELECT_LISTENED_TASK_SUCCESS code; the
					// case below answers by reading the popup's selected position.
					refTaskPopuWindow = new RefTaskPopuWindow(RunTask.this,refTaskList,handler,SELECT_LISTENED_TASK_SUCCESS);
					refTaskPopuWindow.popuRefTasks();
				}
				break;
			case SELECT_LISTENED_TASK_SUCCESS:
				int selectedPosition = refTaskPopuWindow.getSelectedPosition();
				// Out-of-range positions leave the scene unchanged, but the listening bar is still
				// shown below.
				if(selectedPosition >= 0 && selectedPosition<referredProcessScenes.size()){
					referredProcessScene = referredProcessScenes.get(selectedPosition);
					refTaskIndex = selectedPosition;
					recoverScene(referredProcessScene);
					if( refTaskList.size()>1){
						if(refTaskIndex == 0){
							pre_ref.setTextColor(getResources().getColor(R.color.gray)); pre_ref.setClickable(false);
							next_ref.setTextColor(getResources().getColor(R.color.black)); next_ref.setClickable(true);
						}else if(refTaskIndex == refTaskList.size()-1){
							next_ref.setTextColor(getResources().getColor(R.color.gray));next_ref.setClickable(false);
							pre_ref.setTextColor(getResources().getColor(R.color.black)); pre_ref.setClickable(true);
						}else{
							pre_ref.setTextColor(getResources().getColor(R.color.black)); pre_ref.setClickable(true);
							next_ref.setTextColor(getResources().getColor(R.color.black)); next_ref.setClickable(true);
						}
					}
					
				}
				lv.setOnItemLongClickListener(null);
				ref_oper_wrap.setVisibility(View.VISIBLE);
				record_oper_wrap.setVisibility(View.GONE);
				more_oper_wrap.setVisibility(View.GONE);
				break;
			case PRE_LISTENED_TASK:
				// The index is clamped to the scene list, e.g. 0 minus 1 gives -1, clamped back to
				// 0; with no scenes it resets to 0.
				refTaskIndex--;
				if(referredProcessScenes!=null&&referredProcessScenes.size()>0){
					if(refTaskIndex<0){
						refTaskIndex=0;
					}else if(refTaskIndex>=referredProcessScenes.size()){
						refTaskIndex=referredProcessScenes.size()-1;
					}
					referredProcessScene = referredProcessScenes.get(refTaskIndex);
					recoverScene(referredProcessScene);
					// Previous greys at the first task, and next is re-enabled whenever a later
					// task exists.
					if(refTaskIndex == 0){
						pre_ref.setTextColor(getResources().getColor(R.color.gray)); pre_ref.setClickable(false);
					}
					if(refTaskIndex<refTaskList.size()-1){
						next_ref.setTextColor(getResources().getColor(R.color.black)); next_ref.setClickable(true);
					}
				}else{
					refTaskIndex=0;
				}
				
				break;
			case NEXT_LISTENED_TASK:
				// Clamped like the previous case: at index 2 of three tasks, 3 is clamped back to
				// 2.
				refTaskIndex++;
				if(referredProcessScenes!=null&&referredProcessScenes.size()>0){
					if(refTaskIndex<0){
						refTaskIndex=0;
					}else if(refTaskIndex>=referredProcessScenes.size()){
						refTaskIndex=referredProcessScenes.size()-1;
					}
					referredProcessScene = referredProcessScenes.get(refTaskIndex);
					recoverScene(referredProcessScene);
					// Next greys at the last task, and previous is re-enabled once the index is
					// above 0.
					if(refTaskIndex == refTaskList.size()-1){
						next_ref.setTextColor(getResources().getColor(R.color.gray)); next_ref.setClickable(false);
					}
					if(refTaskIndex>0){
						pre_ref.setTextColor(getResources().getColor(R.color.black)); pre_ref.setClickable(true);
					}
				}else{
					refTaskIndex=0;
				}
				break;
			case REFRESH_TIME_LINE:
				/* 单纯的刷新时间轴的标尺值 */
				topicAndSelectedTimeView.setText(curProcessScene.curSelectedItemBTimeStr);
				// Only the current side's controller moves its marker.
				if(curProcessScene.sideFlag == 0){
					myTimeAxisController.updateTimeDistanceOfSelTime(curProcessScene.timeAxisParameters.curSelectedItemBTime);
				}else if(curProcessScene.sideFlag == 1){
					referredTimeAxisController.updateTimeDistanceOfSelTime(curProcessScene.timeAxisParameters.curSelectedItemBTime);
				}
				break;
			case GET_SHARESTR_SUC:
				// Authorizes first; the result callback posts the actual share back onto this
				// handler.
				weibo_sina.auth(new WeiboListener(){
					@Override
					public void onResult(){
						handler.post(new Runnable() {
							public void run() {
						    // Shares only when a Weibo access token has been stored; element 1 of
						    // the share array is the text, with coordinates 0.0, 0.0.
						    if(!PreferenceUtil.getString(RunTask.this, "SINNA_INFO", "SINA_ACCESS_TOKEN", "").equals("")){
						    	JSONTokener jsonParser = new JSONTokener(shareStr);
						    	try {
						    		JSONArray shareObj = (JSONArray)jsonParser.nextValue();
						        	Log.v("RunTask","shareStr:"+shareObj.getString(1));
									weibo_sina.update(shareObj.getString(1), "0.0", "0.0");
								} catch (JSONException e) {
									e.printStackTrace();
								}
						    }
							}
						});
					}
				});
				break;
			case GET_SHARESTR_FAIL:
				Toast.makeText(RunTask.this, "分享失败！", Toast.LENGTH_SHORT).show();
				break;
			default:
				// Codes without their own case, such as START_FIND_LISTENED_TASK, only hide the
				// progress bar.
				progressBar.setVisibility(View.GONE);
			}
			// Handler.removeMessages(what) drops every queued message with the same code, so for a
			// message without bundle or object, any repeats still queued behind it are discarded.
			if(msg.peekData() == null && msg.obj == null) handler.removeMessages(msg.what);
		}
	};
	
	/**
	 * Opens the image viewer for a tapped picture in a record's grid.
	 */
	AdapterView.OnItemClickListener onImgItemClickListener = new AdapterView.OnItemClickListener(){  
        
        @Override  
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  
        	// The grid's tag is the record position set in getView; position here is the picture's
        	// index inside the grid.
        	int prePosition = (Integer)parent.getTag();
        	JSONObject obj =curProcessScene.getRecordList().get(prePosition);
            try {
				// Every picture id of the record becomes one image URL, and the viewer opens at
				// the tapped one with request code 1.
				List<Integer> imgIds = decodeRecordData(obj.getString("recordData"));
				String[] imgUrls = new String[imgIds.size()];
    			for(int j=0;j<imgIds.size();j++){
    				String imgUrl="http://www.taskserver.example/img/get/"+String.valueOf(imgIds.get(j));
    				imgUrls[j]=imgUrl;
				}
    			Intent intent = new Intent();  
	            intent.setClass(RunTask.this, ShowImageActivity.class);  
	            intent.putExtra("imgUrls", imgUrls);  
	            intent.putExtra("imgIndex", position);  
	            startActivityForResult(intent, 1); 
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }  
    };
	
	/**
	 * Toggles the selected record, which sets the header time and the axis marker.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			try{
				Log.i(LOG_TAG,"onItemClick,----------------position:"+position);
				RelativeLayout info_wrap = (RelativeLayout)view.findViewById(R.id.record_info_wrap);
				// Tapping the selected row again restores its normal background and clears the
				// selection.
				if(curProcessScene.hasSelectedProcData && curProcessScene.curSelectedProcDataPosition == position){
					info_wrap.setBackgroundResource(getBackgroundSourceOfProcData(curProcessScene.getRecordList(),curProcessScene.curSelectedProcDataPosition));
	                curProcessScene.hasSelectedProcData = false;
				}else{
					Log.i(LOG_TAG,"onItemClick,----------------curSelectedProcDataPosition:"+curProcessScene.curSelectedProcDataPosition);
					// The old selected row's child index is its position minus the first visible
					// position, e.g. 12 - 10 = 2; when that row is off screen the child is null
					// and getView restores it when it is drawn again.
					View lastSelView =parent.getChildAt(curProcessScene.curSelectedProcDataPosition-parent.getFirstVisiblePosition());
					if(lastSelView!=null){
						RelativeLayout c_info_wrap = (RelativeLayout)lastSelView.findViewById(R.id.record_info_wrap);
						c_info_wrap.setBackgroundResource(getBackgroundSourceOfProcData(curProcessScene.getRecordList(),curProcessScene.curSelectedProcDataPosition));
					}
					 
					// My side and the referred side use differently oriented orange backgrounds.
					if(curProcessScene.sideFlag == 0){
						info_wrap.setBackgroundResource(R.drawable.timeline_content_orange);
					}else{
						info_wrap.setBackgroundResource(R.drawable.r_timeline_content_orange);
					}
		
					curProcessScene.hasSelectedProcData = true;
					curProcessScene.curSelectedProcDataPosition = position;
					JSONObject clickItemObj =curProcessScene.getRecordList().get(position);
					// The tapped record's begin time goes to the header, the scene's parameters
					// and the current side's axis marker.
					curSelectedItemBTimeStr = clickItemObj.getString("beginTimeOfCover");
					topicAndSelectedTimeView.setText(curSelectedItemBTimeStr);
					Log.i(LOG_TAG,"onItemClick,----------------curSelectedItemBTimeStr:"+curSelectedItemBTimeStr);
					curProcessScene.timeAxisParameters.curSelectedItemBTime = TimeUtil.StringToDate(curSelectedItemBTimeStr);
					TimeAxisController tTAController = getTimeAxisController(-1);
					tTAController.updateTimeDistanceOfSelTime(curProcessScene.timeAxisParameters.curSelectedItemBTime);
				}
				
			}catch ( JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Installed only while my side is shown; handler cases set it to null for the referred side.
	 */
	AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			curSelectRecordObj = curProcessScene.getRecordList().get(position);
			try{
				// The operations popup opens only for non-task records of subType 9 or 0; task
				// rows and other subtypes do nothing.
				if(curSelectRecordObj.getString("dataType").equals("task")==false){
					int type=curSelectRecordObj.getInt("subType");
					if(type==9||type==0){
						popuOperRecord();
					}
				}
			}catch ( JSONException e) {
				e.printStackTrace();
			}
			// Returning false leaves the long press unconsumed.
			return false;
		}
	};

	View.OnClickListener imgOnClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The view's tag must be an int array: record position, then picture index.
			int[] tags = (int[])v.getTag();
			int position = tags[0];
			int imgIndex = tags[1];
			JSONObject obj =curProcessScene.getRecordList().get(position);
			try {
				List<Integer> imgIds = decodeRecordData(obj.getString("recordData"));
				String[] imgUrls = new String[imgIds.size()];
    			for(int j=0;j<imgIds.size();j++){
    				String imgUrl="http://www.taskserver.example/img/get/"+String.valueOf(imgIds.get(j));
    				imgUrls[j]=imgUrl;
				}
    			Intent intent = new Intent();  
	            intent.setClass(RunTask.this, ShowImageActivity.class);  
	            intent.putExtra("imgUrls", imgUrls);  
	            intent.putExtra("imgIndex", imgIndex);  
	            startActivityForResult(intent, 1); 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // The Weibo helper and location client are set up before super.onCreate.
	    weibo_sina=SinaWeiboUtil.getInstance(this,handler);
		locationClient=((MainApplication)getApplication()).getmLocationClient();
		locationClient.start();
		super.onCreate(savedInstanceState);
		user = ((MainApplication) getApplication()).getUser_2();
		// A missing extra gives 0.
		taskId = getIntent().getIntExtra("taskId", 0); 
		taskTopic = getIntent().getStringExtra("taskTopic");
		Log.i(LOG_TAG, "-------------------onCreate");
		this.setTitle(taskTopic);
		// The layout must be set before initView and the findViewById calls below.
		this.setContentView(R.layout.running_task);
		
		runningTaskLayout = this.findViewById(R.id.running_task);
		Log.v(LOG_TAG, "onCreate,runningTaskLayout:" + runningTaskLayout);
		ViewTreeObserver vto =  runningTaskLayout.getViewTreeObserver();
		// Heights are known only after layout, so they are read in the first pre-draw callback.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
			public boolean onPreDraw(){
				// Removing the listener first makes the measurement run once.
				runningTaskLayout.getViewTreeObserver().removeOnPreDrawListener(this);
				// The shrunk axis height is the data area's height and the expanded one the whole
				// layout's; the two wrapper heights size the axis parameters.
				timeAxisShrankShowH = dataWrapView.getHeight();
				timeAxisExpandedShowH = runningTaskLayout.getHeight();
				processTimeShowpWrapViewH = processTimeShowpWrapView.getHeight();
				processOperWrapViewH = processOperWrapView.getHeight();
				Log.v(LOG_TAG, "runningTaskLayout.vto.OnPreDrawListener,onPreDraw,trackRecordLayout.getHeight():" + runningTaskLayout.getHeight());
				Log.v(LOG_TAG, "runningTaskLayout.vto.OnPreDrawListener,onPreDraw,processOperWrapViewH:" + processOperWrapViewH);
				Log.v(LOG_TAG, "runningTaskLayout.vto.OnPreDrawListener,onPreDraw,timeAxisShrankShowH:" + timeAxisShrankShowH);
				Log.v(LOG_TAG, "runningTaskLayout.vto.OnPreDrawListener,onPreDraw,processTimeShowpWrapViewH:"+processTimeShowpWrapViewH);
				Message message = new Message();
				message.what = HAVE_TIME_AXIS_HEIGHT;
				handler.sendMessage(message);
				// Returning false cancels this one drawing pass; the next frame draws normally.
				return false;
			}
		});
		setOverflowShowingAlways(); // 设置溢出菜单总是显示
		setUpActionBar();
		// For a current time of D 15:20:00, beginTimeStr is D 00:00:00 and endTimeStr is the next
		// day at 00:00:00, cutting each formatted string at its space.
		curTime  = TimeUtil.getDateTime();
		Date nextDate = TimeUtil.addDayToDate(curTime,1);//获得指定日期的后一天
		curTimeStr = tDateFormat.format(curTime);
		String nextDateStr = tDateFormat.format(nextDate);
		beginTimeStr = curTimeStr.split(" ")[0] + " 00:00:00";
		endTimeStr =  nextDateStr.split(" ")[0] + " 00:00:00";
		beginTime = TimeUtil.StringToDate(beginTimeStr);
		endTime= TimeUtil.StringToDate(endTimeStr);
		left_proTimeL = TimeUtil.getDayToMs();
		// Today's midnight in milliseconds.
		left_proBTime = beginTime.getTime();
		// initView must run before the face, header and sliding views are used.
		initView();
		mSlidingFinishLayout = (SlidingFinishLayout) this.findViewById(R.id.process_time_show_wrap);
		ImageLoader.getInstance().displayImage("http://www.taskserver.example/img/getImg.action?userId="+user.getUserId(), myUserFaceView, options, animateFirstListener);  
		topicAndSelectedTimeView.setText(taskTopic);
		mSlidingFinishLayout.setLeftTouchView(myUserFaceView);

		mSlidingFinishLayout
				.setOnSildingFinishListener(new SlidingFinishLayout.OnSildingFinishListener() {
					@Override
					public void onSildingFinish() {
						// Sliding from my face switches to my side; sliding from any other touch
						// view switches to the referred side.
						if (mSlidingFinishLayout.getTouchView() == myUserFaceView) {
							Message message = new Message();
							changeToDataType = 0;
							message.what=CHANGE_LISTEN_SIDE;
							handler.sendMessage(message);
						} else {
							Message message = new Message();
							changeToDataType = 1;
							message.what=CHANGE_LISTEN_SIDE;
							handler.sendMessage(message);
						}
					}
					
					@Override
					public void onSildingClick() {
						if (mSlidingFinishLayout.getTouchView() == myUserFaceView) {
							System.out.println("----------------click--1");
                        }else {
                        	System.out.println("----------------click--2");
						}
					}
				});
		
        // Tapping the header expands the current side's axis and collapses the other side's, each
        // only if its view has been built.
        TextView selectedTimeView = (TextView)processTimeShowpWrapView.findViewById(R.id.topic_and_selected_time);
		selectedTimeView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(curProcessScene.sideFlag == 0){
					if(myTimeAxisController.hadInitTimeAxisView)myTimeAxisController.showTimeAxisExpaned();
					if(referredTimeAxisController!=null&&referredTimeAxisController.hadInitTimeAxisView)referredTimeAxisController.hideTimeAxisExpaned();
				}else if(curProcessScene.sideFlag == 1){
					if(myTimeAxisController.hadInitTimeAxisView)myTimeAxisController.hideTimeAxisExpaned();
					if(referredTimeAxisController.hadInitTimeAxisView)referredTimeAxisController.showTimeAxisExpaned();
				}
			}
			
		});
		// initScenes needs runningTaskLayout, set above, for the controllers' container.
		initScenes();
		// A placeholder adapter over an empty list binds the list until recoverScene swaps in a
		// scene's adapter.
		recordList = new ArrayList<JSONObject>();
		mAdapter = new RecordListAdapter(this, recordList);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(itemClickListener);
		lv.setOnScrollListener(this);
		progressBar.setVisibility(View.VISIBLE);
		// Runs last: the lookup thread posts to the handler and its reply needs the scenes and
		// controllers made above.
		findRefTasks();
	}
	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Tracks which record sits at the top of the window, for the header and axis when nothing
		// is selected.
		Log.i(LOG_TAG, "onScroll,view.getCount():"+view.getCount());
		if(view.getCount()>0){
			//第一个可见的位置
			int firstWholeVisiblePosition = view.getFirstVisiblePosition();
			Log.i(LOG_TAG, "onScroll,firstWholeVisiblePosition:"+firstWholeVisiblePosition);
			Log.i(LOG_TAG, "view.getChildAt(firstWholeVisiblePosition):"+view.getChildAt(firstWholeVisiblePosition));
			// A first row partly scrolled above the top doesn't count, so the next one does; e.g.
			// first visible 4 with top -20 gives 5, unless 4 is already the last row.
			if(view.getChildAt(0) !=null && view.getChildAt(0).getTop()<0 && firstWholeVisiblePosition < view.getCount()-1){
				firstWholeVisiblePosition++ ;
			}
			try{
			    // Adapter positions are indexes into the current scene's record list.
			    curProcessScene.beginTimeOfProcDataOnTopOfWindowStr = curProcessScene.getRecordList().get(firstWholeVisiblePosition).getString("beginTimeOfCover");
			    curProcessScene.beginTimeOfProcDataOnTopOfWindow = tDateFormat.parse(curProcessScene.beginTimeOfProcDataOnTopOfWindowStr);
			    // With no selected record the header and axis marker follow the top row's time.
			    if(!curProcessScene.hasSelectedProcData){
				   topicAndSelectedTimeView.setText(curProcessScene.beginTimeOfProcDataOnTopOfWindowStr);
				   getTimeAxisController(-1).updateTimeDistanceOfSelTime(curProcessScene.beginTimeOfProcDataOnTopOfWindow);
			    }
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Position and child top are kept so recoverScene can restore this scroll with
			// setSelectionFromTop; 5 is used when that row has no child view.
			curProcessScene.lvFirstVisiblePosition = firstWholeVisiblePosition;
		    if(view.getChildAt(firstWholeVisiblePosition - view.getFirstVisiblePosition()) !=null){
		    	curProcessScene.lvChildTop = view.getChildAt(firstWholeVisiblePosition - view.getFirstVisiblePosition()).getTop();
		    }else{
		    	curProcessScene.lvChildTop = 5;
		    }
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A new page loads only when a touch scroll starts with the list at its very top.
		switch (scrollState) {
		// 当不滚动时
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		}
		// 当开始触摸滚动时，若已到达列表顶部则加载数据
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_IDLE");
			boolean needLoading = false;
			Log.i(LOG_TAG, "view.getCount():"+view.getCount());
			if(view.getCount()>0){
				int firstWholeVisiblePosition = view.getFirstVisiblePosition();
				Log.i(LOG_TAG, "firstWholeVisiblePosition:"+firstWholeVisiblePosition);
				// At the top, the spacer view is shown when the time wrapper is visible; away from
				// it the spacer is hidden.
				if(firstWholeVisiblePosition == 0){
					if(view.getChildAt(0).getTop()>=0){
						if(processTimeShowpWrapView.getVisibility()==View.VISIBLE){
							listViewStuffView.setVisibility(View.VISIBLE);
						}
						needLoading = true;
					}
				}else{
					listViewStuffView.setVisibility(View.GONE);
				}
			}
			if(needLoading){
				synchronized (view) {
					Log.i(LOG_TAG,"--------------curProcessScene.isLoading():"+curProcessScene.isLoading());
					// A load starts only if the scene isn't loading and it has no thread or only a
					// finished one; a running thread leaves the touch with no effect.
					if(! curProcessScene.isLoading()){
						if( ( curProcessScene.loadThread == null || !curProcessScene.loadThread.isAlive() )){
					    	if(curProcessScene.loadThread==null){
					    		progressBar.setVisibility(View.VISIBLE);
					    		// openLoadingThreadForProcessDataWithPage only builds the thread,
					    		// so it is started here.
					    		openLoadingThreadForProcessDataWithPage(curProcessScene);
					    		curProcessScene.loadThread.start();
					    	}else {
					    		if(curProcessScene.loadThread.isAlive()==false){
					    			progressBar.setVisibility(View.VISIBLE);
					    			openLoadingThreadForProcessDataWithPage(curProcessScene);
						    		curProcessScene.loadThread.start();
								}
					    	}
				        }
					}
			 	}
			}
			break;
		}
		// 当飞快滚动时
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_FLING");
			break;
		}
		default:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu items are handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.run_task_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		boolean result = true;
		switch (item.getItemId()) {
		// Up navigation stops the task run and closes the screen.
		case android.R.id.home:
			stopTask();
			finish();
			break;
		
		case R.id.action_alarm:
			popuAlertTaskWindow();
			break;
			
		case R.id.action_task_info:
			Log.i(LOG_TAG, "action_task_info");
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction= fm.beginTransaction();
			Fragment curFragment = fm.findFragmentByTag("taskInfo");
			Log.i(LOG_TAG, "action_task_info,curFragment:" + curFragment);
			// The first tap adds the task-info fragment and asks it to start loading; later taps
			// toggle it between shown and hidden.
			if(curFragment == null){
				TaskInfoFragment taskInfoFragment = new TaskInfoFragment();
				// The fragment is told not to load record data itself.
				taskInfoFragment.setNeedStartProcDataLoading(false);
				taskInfoFragment.setTaskInfoFragToProClickListener(this);
				///在指定的view容器中添加Fragment
				transaction.add(R.id.running_task,taskInfoFragment,"taskInfo");
			    transaction.commit();
			    Message message = new Message();
			    message.what=TaskInfoFragment.START_LOADING;
			    // The start message is queued on the fragment's handler right after the commit.
			    taskInfoFragment.handler.sendMessage(message);
			}else{
				if(curFragment.isHidden() == true)	transaction.show(curFragment);
				else transaction.hide(curFragment); 
				transaction.commit();
			}
			Log.i(LOG_TAG, "action_task_info,commit");
			break;
		
		case R.id.action_task_propose:
			intent.setClass(this, Propose.class);
			intent.putExtra("taskId",taskId);
			startActivityForResult(intent, 1);
			break;
		
		case R.id.action_task_share_sinna:
			  // The share text is fetched off the main thread; a null result posts
			  // GET_SHARESTR_FAIL.
			  new Thread() {  
		            @Override  
		            public void run() {  
		                shareStr=CommonUtil.getShareStr(0,6,taskId,user.getSessionId());  
		                if(shareStr!=null){  
		                	 Message message = new Message();  
		                     message.what=GET_SHARESTR_SUC;  
		                     handler.sendMessage(message);  
		                }else{  
		                	Message message = new Message();  
		                    message.what=GET_SHARESTR_FAIL;  
		                    handler.sendMessage(message);  
		                }  
		            }  
		        }.start();  
			break;
		
		case R.id.action_proc_echo:
			intent.setClass(this, Echo.class);
			intent.putExtra("taskId",taskId);
			startActivity(intent);
			break;
			
		case R.id.action_task_run:
			// Stops the task, returns the starting intent with ResultCode.STOP_TASK and closes.
			stopTask();
			intent = getIntent();
			setResult(ResultCode.STOP_TASK,intent);
			finish();
			break;
			
		default:
			// Unknown items go to the superclass, whose answer is returned.
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
    /**
     * MenuBuilder's setOptionalIconsVisible is not public, so it is called through reflection to
     * show icons in the overflow menu; any failure is ignored and icons stay hidden.
     */
    private void setOptionalIconsVisible(Menu menu) {
        if(menu != null) {
        	if(menu.getClass().getSimpleName().equals("MenuBuilder")) {
	            try {
	                Method m = menu.getClass().getDeclaredMethod(
	                        "setOptionalIconsVisible", boolean.class);
	                m.setAccessible(true);
	                m.invoke(menu, true);
	            } catch (Exception e) {
	            }
        	}
        }
    }
	
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
		// From API 14 the menu arrives ready; below it, the action bar's menu may arrive null and
		// is read from the presenter's private fields.
		if (Build.VERSION.SDK_INT >= 14) {
			if (featureId == Window.FEATURE_ACTION_BAR) {
				setOptionalIconsVisible(menu);

			}
			return super.onMenuOpened(featureId, menu);
		} else {
			ActionBarView actionBarView = (ActionBarView) findViewById(R.id.action_bar);
			if (featureId == Window.FEATURE_ACTION_BAR) {
				// Gets the menu from ActionBarView's mActionMenuPresenter and BaseMenuPresenter's
				// mMenu; a failure is logged and menu may stay null.
				if (menu == null) {
					try {
						Field menuPresenterField = actionBarView.getClass()
								.getSuperclass()
								.getDeclaredField("mActionMenuPresenter");
						menuPresenterField.setAccessible(true);
						ActionMenuPresenter menuPresenter = (ActionMenuPresenter) menuPresenterField
								.get(actionBarView);// 获得mActionMenuPresenter
						Field menuField = BaseMenuPresenter.class
								.getDeclaredField("mMenu");
						menuField.setAccessible(true);
						menu = (Menu) menuField.get(menuPresenter);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				setOptionalIconsVisible(menu);
				return super.onMenuOpened(featureId, menu);
			} else {
				// Other panels open the action bar's overflow menu instead, and false stops the
				// default panel.
				actionBarView.showOverflowMenu();
				return false;
			}
		}
	}
	
	// 设置溢出菜单总是显示
	protected void setOverflowShowingAlways() {
		// Forces an overflow button even on devices that have a menu key.
		try {
			if (Build.VERSION.SDK_INT >= 14) {
				ViewConfiguration config = ViewConfiguration.get(this);
				// From API 14, clearing ViewConfiguration's private sHasPermanentMenuKey makes the
				// platform treat the device as having no menu key.
				Field menuKeyField = ViewConfiguration.class
						.getDeclaredField("sHasPermanentMenuKey");
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			} else {
				// Below API 14, the action bar's presenters are replaced through reflection by
				// ones that reserve an overflow slot; any failure is caught and printed.
				ActionBarView actionBarView = (ActionBarView) findViewById(R.id.action_bar);

				MenuPresenter.Callback menuCallback = new MenuPresenter.Callback() {
					@Override
					public boolean onOpenSubMenu(MenuBuilder subMenu) {
						// Opening a submenu is routed to the window callback as an action-bar
						// menu, which reaches onMenuOpened above.
						Window.Callback cb = getWindow().getCallback();
						if (null != cb) {
							cb.onMenuOpened(Window.FEATURE_ACTION_BAR, subMenu);
							return true;
						} else {
							return false;
						}
					}

					@Override
					public void onCloseMenu(MenuBuilder menu,
							boolean allMenusAreClosing) {
						closeOptionsMenu();
					}
				};
				Field menuPresenterField = actionBarView.getClass()
						.getSuperclass()
						.getDeclaredField("mActionMenuPresenter");
				menuPresenterField.setAccessible(true);

				// The new presenter reserves the overflow slot and takes the callback and id used
				// by the action bar.
				ActionMenuPresenter menuPresenter = new ActionMenuPresenter(
						this);
				menuPresenter.setReserveOverflow(true);
				menuPresenter.setCallback(menuCallback);
				menuPresenter.setId(R.id.action_menu_presenter);

				menuPresenterField.set(actionBarView, menuPresenter);// 重新设置mActionMenuPresenter

				Field expandedMenuPresenterField = actionBarView.getClass()
						.getDeclaredField("mExpandedMenuPresenter");
				expandedMenuPresenterField.setAccessible(true);

				// The expanded-action-view presenter is a private inner class, so it is built
				// through its declared constructor.
				Constructor<?> contructor = Class
						.forName("android.support.v7.internal.widget.ActionBarView$ExpandedActionViewMenuPresenter")
						.getDeclaredConstructor(actionBarView.getClass());
				contructor.setAccessible(true);
				Object expandedMenuPresenter = contructor
						.newInstance(actionBarView);
				expandedMenuPresenterField.set(actionBarView,
						expandedMenuPresenter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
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
		// Page and session timing for the analytics agent, paired with the calls in onPause.
		MobclickAgent.onPageStart(LOG_TAG);
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		Log.i(LOG_TAG, "------------------------onPause-------------");
		super.onPause();
		MobclickAgent.onPageEnd(LOG_TAG);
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
	 * 获取返回数据
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A new record comes back as JSON text and is handed to ADD_RECORD_SUCCESS as msg.obj,
		// which places it by time.
		if(resultCode==ResultCode.ADD_MULTI_RECORD_SUC){
			String newJsonObjStr=data.getStringExtra("newJsonObjStr");
			if(newJsonObjStr!=null){
				JSONTokener jsonParser = new JSONTokener(newJsonObjStr);
			    // 此时还未读出第一个“{”
			    try {
					JSONObject newJsonObj = (JSONObject) jsonParser.nextValue();
					Message message = new Message();
		            message.what=ADD_RECORD_SUCCESS;
		            message.obj = newJsonObj;
		            handler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else if(resultCode==ResultCode.UP_RECORD_SUC){
			// An edit is a removal plus an insert: the old long-pressed record is removed from my
			// lists first, then the edited one goes in at its time-sorted place.
			String newJsonObjStr=data.getStringExtra("newJsonObjStr");
			if(newJsonObjStr!=null){
				JSONTokener jsonParser = new JSONTokener(newJsonObjStr);
			    // 此时还未读出第一个“{”
			    try {
					JSONObject newJsonObj = (JSONObject) jsonParser.nextValue();
					removeRecord(curSelectRecordObj);
					Message message = new Message();
		            message.what=ADD_RECORD_SUCCESS;
		            message.obj = newJsonObj;
		            handler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else if(resultCode== ResultCode.PROPOSE_SUCCESS){
			Toast.makeText(RunTask.this, "推荐成功！",
					Toast.LENGTH_LONG).show();
		}else if (resultCode == ResultCode.PROPOSE_FAIL) {
			Toast.makeText(RunTask.this, "推荐失败！",
					Toast.LENGTH_LONG).show();
		}
		// Other result codes do nothing here beyond the superclass call.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		// Also receives clicks from the operations popup built in popuOperRecord.
		Intent intent = new Intent();
		Message message = new Message();
		System.out.println("--------------onClick,v id:"+v.getId());
		switch (v.getId()) {
		// Opens the listened-task picker through the handler.
		case R.id.show_ref_tasks:
			message.what = SHOW_LISTENED_TASKS;
			handler.sendMessage(message);
			break;
		// These two only swap the listening and record bars; the scene stays the same.
		case R.id.turn_ref:
			ref_oper_wrap.setVisibility(View.VISIBLE);
			record_oper_wrap.setVisibility(View.GONE);
			more_oper_wrap.setVisibility(View.GONE);
			break;
		case R.id.turn_record:
			ref_oper_wrap.setVisibility(View.GONE);
			record_oper_wrap.setVisibility(View.VISIBLE);
			break;
		case R.id.pre_ref:
			// The spinner shown here is dismissed by the handler when the message arrives.
			proDialog = ProgressDialog.show(this, "", "加载倾听记录……");
			message.what = PRE_LISTENED_TASK;
			handler.sendMessage(message);
			break;
		case R.id.next_ref:
			proDialog = ProgressDialog.show(this, "", "加载倾听记录……");
			message.what = NEXT_LISTENED_TASK;
			handler.sendMessage(message);
			break;
		// Same side switch as sliding on the face views.
		case R.id.to_run_record:
			changeToDataType = 0;
			message.what=CHANGE_LISTEN_SIDE;
			handler.sendMessage(message);
			break;
		case R.id.to_ref_record:
			changeToDataType = 1;
			message.what=CHANGE_LISTEN_SIDE;
			handler.sendMessage(message);
			break;
		case R.id.add_more:
			if (more_oper_wrap.getVisibility() == View.VISIBLE) {
				more_oper_wrap.setVisibility(View.GONE);
			}else{
				more_oper_wrap.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.sub_record:
			// Disabled until ADD_RECORD_SUCCESS or ADD_RECORD_FAIL, so a second tap can't send a
			// duplicate record.
			sub_record.setClickable(false);
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Hides the keyboard only when there is a focused view to take its token from.
			if (imm != null && getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			addRecord();
			break;
			// The add-task screen gets the task's id, topic and the cycleScope and cycleEnd
			// fields.
			case R.id.add_task:
				intent = new Intent();
				intent.setClass(RunTask.this, AddTask.class);
				intent.putExtra("taskId",taskId);
				intent.putExtra("taskTopic",taskTopic);
				intent.putExtra("cycleScope",cycleScope);
				intent.putExtra("cycleEnd",cycleEnd);
				startActivityForResult(intent, 1);
				break;
			case R.id.add_record:
			    intent = new Intent();   
				intent.setClass(RunTask.this, AddMultiRecord.class);
				intent.putExtra("taskId",taskId);
				intent.putExtra("visibleRight", visibleRight);
				startActivityForResult(intent, 1);
				break;
			// The editor gets the long-pressed record as JSON text; its UP_RECORD_SUC result
			// replaces that record.
			case R.id.do_up:
				intent = new Intent();
				intent.setClass(RunTask.this, AddMultiRecord.class);
				intent.putExtra("recordObjStr", curSelectRecordObj.toString());
				startActivityForResult(intent, 1);
				break;
			// Tapping the popup's background area closes it.
			case R.id.oper_wrap:
				recordItemOperWindow.dismiss();
				break;
			// delRecord works on curSelectRecordObj, the record long-pressed before the popup
			// opened.
			case R.id.do_del:
				delRecord();
				break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The switch has no cases, so every touch that reaches this listener is reported as
		// consumed.
		Intent intent = new Intent();
		switch(v.getId()){
			
		}
		return true;
    }
	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back stops the task and finishes before the key is also passed to the superclass.
	    if(keyCode==KeyEvent.KEYCODE_BACK){
	    	stopTask();
	    	finish();
	    }
	   return super.onKeyDown(keyCode, event);
	 }

	@Override
	public void onTaskInfoFragToProClick() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction= fm.beginTransaction();
		Fragment curFragment = fm.findFragmentByTag("taskInfo");
		Log.i(LOG_TAG, "onTaskInfoFragToProClick,curFragment"+curFragment);
		transaction.hide(curFragment);
		transaction.commit();
	}
	   	 
	/**
	 * Shows the up arrow and standard navigation; the up press arrives in onOptionsItemSelected as
	 * android.R.id.home.
	 */
	protected void setUpActionBar() {
		// 给左上角图标的左边加上一个返回的图标
		ActionBar actionBar = getSupportActionBar();
		Log.i(LOG_TAG, "actionBar.getNavigationMode:"+actionBar.getNavigationMode());
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}
	
	// add fragment default display
	private void setDefaultFragment(){
		// Adds a task-info fragment under the same taskInfo tag, but into the whole content area
		// rather than running_task.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction= fm.beginTransaction();
        TaskInfoFragment taskInfoFragment = new TaskInfoFragment();
		//在整个活动的内容容器android.R.id.content中添加Fragment
		transaction.add(android.R.id.content,taskInfoFragment,"taskInfo");
	    transaction.commit();	
	}

	/**
	 * Looks up the views and wires the buttons to onClick.
	 */
	private void initView() {
		processTimeShowpWrapView = this.findViewById(R.id.process_time_show_wrap);
		processOperWrapView = this.findViewById(R.id.process_oper_wrap);
		listViewStuffView = this.findViewById(R.id.list_view_stuff);
		layerTimeAxisExpandedView = (RelativeLayout)this.findViewById(R.id.layer_time_axis_expanded);
		lv = (ListView) this.findViewById(R.id.record_lv);
		noRecordsData = (TextView) this.findViewById(R.id.no_records);
		dataWrapView = (RelativeLayout) this.findViewById(R.id.data_wrap);
		refTlPointer = (ImageView) this.findViewById(R.id.ref_tl_pointer);
		progressBar = (ProgressBar) this.findViewById(R.id.progress_bar);
		turn_ref = (ImageView) this.findViewById(R.id.turn_ref);
		turn_record = (ImageView) this.findViewById(R.id.turn_record);
		add_more = (ImageView) this.findViewById(R.id.add_more);
		sub_record = (TextView) this.findViewById(R.id.sub_record);
		add_task = (TextView) this.findViewById(R.id.add_task);
		add_record = (TextView) this.findViewById(R.id.add_record);
		record_input = (EditText) this.findViewById(R.id.record_input);
		myUserFaceView=(ImageView)this.findViewById(R.id.my_user_face);
		referredUserFaceView=(ImageView)this.findViewById(R.id.referred_user_face);
		topicAndSelectedTimeView=(TextView)this.findViewById(R.id.topic_and_selected_time);
		show_ref_tasks=(ImageView)this.findViewById(R.id.show_ref_tasks);
		ref_oper_wrap = (RelativeLayout) this.findViewById(R.id.ref_oper_wrap);
		record_oper_wrap = (LinearLayout) this.findViewById(R.id.record_oper_wrap);
		pre_ref = (Button)this.findViewById(R.id.pre_ref);
		next_ref = (Button)this.findViewById(R.id.next_ref);
		more_oper_wrap = (LinearLayout) this.findViewById(R.id.more_oper_wrap);
		
		turn_ref.setOnClickListener(this);
		turn_record.setOnClickListener(this);
		add_more.setOnClickListener(this);
		sub_record.setOnClickListener(this);
		add_record.setOnClickListener(this);
		add_task.setOnClickListener(this);
		show_ref_tasks.setOnClickListener(this);
		pre_ref.setOnClickListener(this);
		next_ref.setOnClickListener(this);
		// Empty or whitespace-only input shows the add-more button; any other text shows the send
		// button.
		record_input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String str = record_input.getText().toString();
				if (str == null||str.trim().equals("")) {
					add_more.setVisibility(View.VISIBLE);
					sub_record.setVisibility(View.GONE);
				}else{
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
	}

	private void showPointerRecords() {	
	}
	
	public void popuOperRecord(){
		// Layout of the record operations popup.
		View popuView = getLayoutInflater().inflate(R.layout.record_list_oper,null);
		// A focusable popup, so it receives touches and the back key.
		recordItemOperWindow	 = new PopupWindow(popuView,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
		// A transparent background lets outside touches reach the popup and close it.
		recordItemOperWindow.setBackgroundDrawable(getDrawable());
		recordItemOperWindow.setOutsideTouchable(true);
		recordItemOperWindow.setAnimationStyle(R.style.PopupRefAnimation);
		recordItemOperWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		recordItemOperWindow.update();
		
		LinearLayout oper_wrap = (LinearLayout) popuView.findViewById(R.id.oper_wrap);
		TextView do_del = (TextView) popuView.findViewById(R.id.do_del); 
		TextView do_up = (TextView) popuView.findViewById(R.id.do_up);
		TextView do_comment = (TextView) popuView.findViewById(R.id.do_comment);
		
		// The popup's buttons share this activity's onClick; do_comment has no case there.
		oper_wrap.setOnClickListener(this);
		do_del.setOnClickListener(this);
		do_up.setOnClickListener(this);
		do_comment.setOnClickListener(this);
	}
	
	private void addRecord(){
		// Runs the upload off the main thread; the result comes back as ADD_RECORD_SUCCESS or
		// ADD_RECORD_FAIL.
		new Thread() {
			@Override
			public void run() {
				
				String content=record_input.getText().toString();
				String url = "https://www.taskserver.example/mobileTask/addRecord.action"
						.replaceAll(" ", "%20");
				Map<String, String> params = new HashMap<String, String>();
				// Location fields are sent only when a fix is held.
				if(bdLocation != null){
					params.put("longitude",Double.toString(bdLocation.getLongitude()));
					params.put("latitude",Double.toString(bdLocation.getLatitude()));
					params.put("addrStr",bdLocation.getAddrStr());
				}
				params.put("macAddress",WindowConstant.getMacAddress(RunTask.this));
				params.put("MANUFACTURER", WindowConstant.MANUFACTURER);
				params.put("taskId", taskId+""); 
				params.put("recordContent", content);
				// upToPost is always 0 and newHistoryRTimeStr always empty on this path.
				int addToPost=0;
				params.put("upToPost",addToPost+"");
				String newHistoryRTime = "";
				params.put("newHistoryRTimeStr",newHistoryRTime); 
				try {
					// The reply must parse as a JSON object; any exception, including a reply of
					// another JSON type, posts ADD_RECORD_FAIL.
					String dataListStr = HttpUtil.postFileRequest(
							url, params,null,user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(dataListStr);
				    // 此时还未读出第一个“{”
		            JSONObject addJsonObj = (JSONObject) jsonParser.nextValue();
		            Message message = new Message();
		            message.what=ADD_RECORD_SUCCESS;
		            message.obj = addJsonObj;
		            handler.sendMessage(message);
				}catch(Exception e1){
					e1.printStackTrace();
					Message message = new Message();
					message.what=ADD_RECORD_FAIL;
					handler.sendMessage(message);
				}
			}
		}.start();
	}
	
	/**
	 * Deletes the long-pressed record on the server; only a reply of 1 posts DEL_REFRESH, while
	 * any other number, a non-numeric reply or an exception just closes the popup.
	 */
	public void delRecord(){		
		new Thread(){
			@Override
			public void run() {
				String url="https://www.taskserver.example/userTask/delTaskRecord.action";
				try {
					Map<String, String> rawParams = new HashMap<String, String>();
					System.out.println("-----curSelectRecordObj:"+curSelectRecordObj);
					// The server identifies the record by its dataId.
					rawParams.put("recordId", curSelectRecordObj.getInt("dataId")+"");
					String result = HttpUtil.postRequest(url,rawParams,user.getSessionId());
					if(Integer.parseInt(result) == 1){
						Message message = new Message();
						message.what = DEL_REFRESH;
						handler.sendMessage(message);
					}else{
						Message message = new Message();
						message.what=DISMISS_POPUWINDOW;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message message = new Message();
					message.what=DISMISS_POPUWINDOW;
					handler.sendMessage(message);
				}
			}
		}.start();	
	}
	
	/** Removes a record of my side with its begin time, which the scene keeps at the same index. */
	private void removeRecord(JSONObject record){
		// indexOf relies on equals, which JSONObject does not override, so it matches the very
		// object held in the list; an equal copy returns -1 and nothing is removed.
		int index = myProcessScene.getRecordList().indexOf(record);
		if(index >= 0){
			myProcessScene.getRecordList().remove(index);
			myProcessScene.getBeginTimeOfCoversOfProcessDate().remove(index);
		}
	}
	
	/**
	 * Picks a row's normal, unselected background from the record's dataType and subType and the
	 * current scene's side.
	 */
	public int getBackgroundSourceOfProcData(List<JSONObject> tRecordList,int tPosition) throws JSONException{
		int resultSource = 0;
		int type=tRecordList.get(tPosition).getInt("subType");
		// Task rows use the plain background on either side.
		if(tRecordList.get(tPosition).getString("dataType").equals("task")){
			resultSource=R.drawable.timeline_content;
		}else{
			Log.i(LOG_TAG, "w----------------curProcessScene.sideFlag:"+curProcessScene.sideFlag);
			// SubTypes 9 and 0 get the light-blue background, any other subType gray; the r_
			// variants are for the referred side.
			if(curProcessScene.sideFlag == 0){
			    if(type == 9 ){
			    	resultSource = R.drawable.timeline_content_lightblue;
			    }else if(type == 0 ){
			    	resultSource = R.drawable.timeline_content_lightblue;
			    }else{
			    	resultSource = R.drawable.timeline_content_gray;
			    }
		    }else{
		    	if(type == 9 ){
			    	resultSource = R.drawable.r_timeline_content_lightblue;
			    }else if(type == 0 ){
			    	resultSource = R.drawable.r_timeline_content_lightblue;
			    }else{
			    	resultSource = R.drawable.r_timeline_content_gray;
			    }
		    }
		}
		return resultSource;
	}
	
	//查找被聆听的任务
	public void findRefTasks(){
		// Runs once: refTaskList is created here, so later calls skip the lookup.
		if(refTaskList==null){
			refTaskList=new ArrayList<JSONObject>();
			new Thread() {
				@Override
				public void run() {
					String url = "https://www.taskserver.example/userTask/findTaskReference.action?taskId="
							+ taskId;
					try {
						// The reply is stored in the shared jsonObj before posting, and the
						// handler reads it there.
						String result = HttpUtil.getRequest(url,user.getSessionId());
						JSONTokener jsonParser = new JSONTokener(result);
						jsonObj = (JSONObject) jsonParser.nextValue();
						Log.i(LOG_TAG, "findRefTasks,Thread,jsonObj:"+jsonObj);
						Log.i(LOG_TAG, "findRefTasks,Thread,hadTimeAxisHeight:"+hadTimeAxisHeight);
						// 等待时间轴的高度测量完成
						while(hadTimeAxisHeight != 1){
							
						}
						Message message = new Message();
						message.what = FIND_LISTENED_TASK_SUCCESS;
						handler.sendMessage(message);
					} catch (Exception e) {
						// On any failure the thread still waits for the measurement and then
						// reports no listened task.
						e.printStackTrace();
						// 等待时间轴的高度测量完成
						while(hadTimeAxisHeight != 1){
							
						}
						Message message = new Message();
						message.what = NO_LISTENED_TASK;
						handler.sendMessage(message);
					}
				}
			}.start();
		}
	}
	
	/**
	 * Starts the first load of a scene; the thread reports FIRST_LOADING_SUCCESS when records
	 * arrive and NO_PROCESS_DATA otherwise.
	 */
	protected void  openFirstLoadingThreadForProcessData(final ExperienceProcessScene tExpProcScene){
		Log.i(LOG_TAG, "openFirstLoadingThreadForProcessData,tExpProcScene,isLoading:"+tExpProcScene.isLoading());
		// The thread subclass holds the scene and the expProcSceneIndex, sideFlag and taskId that
		// go into the bundle, which the handler uses to find the scene.
		tExpProcScene.firstLoadProcessDataThread = new ThreadUsedToMultiProcess(tExpProcScene){
			@Override
			public void run() {
				// The current time is formatted with a new formatter made inside this thread.
				loadRecords(experienceProcessScene,new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
				try {
					Log.i(LOG_TAG,"openFirstLoadingThreadForProcessData,Thread,experienceProcessScene.getJsonObj():"+experienceProcessScene.getJsonObj() );  
					if (experienceProcessScene.getJsonObj() != null) {
						JSONArray processDataList = experienceProcessScene.getJsonObj().getJSONArray("processDataList");
						int dataLength = processDataList.length();
						if(dataLength > 0){
							experienceProcessScene.setNewlyLoadedDataSize(dataLength);
							Log.i(LOG_TAG, "openFirstLoadingThreadForProcessData,ThreadUsedToMultiProcess,dataLength:"+dataLength);
							Log.i(LOG_TAG, "openFirstLoadingThreadForProcessData,ThreadUsedToMultiProcess,hadTimeAxisHeight:"+hadTimeAxisHeight);
							// Success waits for the measurement like the reference lookup; the
							// empty and null-reply paths post without waiting.
							while(hadTimeAxisHeight != 1){}
							Message message = new Message();
							message.what = FIRST_LOADING_SUCCESS;
							Bundle bundle = new Bundle();
							bundle.putInt("expProcSceneIndex",expProcSceneIndex);
							bundle.putInt("sideFlag",sideFlag);
							bundle.putInt("taskId",taskId);
							message.setData(bundle);
							handler.sendMessage(message);
					    }else{
							Message message = new Message();
							message.what = NO_PROCESS_DATA;
							Bundle bundle = new Bundle();
							bundle.putInt("expProcSceneIndex",expProcSceneIndex);
							bundle.putInt("sideFlag",sideFlag);
							bundle.putInt("taskId",taskId);
							message.setData(bundle);
							handler.sendMessage(message);
						}
					}else{
						Message message = new Message();
						message.what = NO_PROCESS_DATA;
						Bundle bundle = new Bundle();
						bundle.putInt("expProcSceneIndex",expProcSceneIndex);
						bundle.putInt("sideFlag",sideFlag);
						bundle.putInt("taskId",taskId);
						message.setData(bundle);
						handler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		tExpProcScene.firstLoadProcessDataThread.start();
	}
	
	 /**
	  * Builds a paging loader for the scene without starting it; the scroll handler starts it.
	  */
	 protected void  openLoadingThreadForProcessDataWithPage(final ExperienceProcessScene tExpProcScene){
		 tExpProcScene.loadThread = new ThreadUsedToMultiProcess(tExpProcScene){
			 @Override
			 public void run() {
				 loadRecords(experienceProcessScene,new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
				 try {
					 Log.i(LOG_TAG,"openLoadingThreadForProcessDataWithPage,Thread,experienceProcessScene.getJsonObj():"+experienceProcessScene.getJsonObj() );  
					 if (experienceProcessScene.getJsonObj() != null) {
						 JSONArray processDataList = experienceProcessScene.getJsonObj().getJSONArray("processDataList");
						 int dataLength = processDataList.length();
					     if(dataLength > 0){
				             experienceProcessScene.setNewlyLoadedDataSize(dataLength);
				             Log.i(LOG_TAG, "openLoadingThreadForProcessDataWithPage,ThreadUsedToMultiProcess,dataLength:"+dataLength);
				             Message message = new Message();
				             message.what = LOADING_SUCCESS;
				             Bundle bundle = new Bundle();
							 bundle.putInt("expProcSceneIndex",expProcSceneIndex);
							 bundle.putInt("sideFlag",sideFlag);
							 bundle.putInt("taskId",taskId);
							 message.setData(bundle);
				             handler.sendMessage(message);
					     }else{////本次请求的数据为空
					    	 // An empty page shows the spacer view when the time wrapper is
					    	 // visible, through a post onto the main thread.
					    	 handler.post(new Runnable() {
					    		 public void run() {
					    	 if(processTimeShowpWrapView.getVisibility()==View.VISIBLE){
					    		 listViewStuffView.setVisibility(View.VISIBLE); 
					    	 }
					    		 }
					    	 });
					    	 Message message = new Message();
					    	 message.what = NO_NEW_PROCESS_DATA;
					    	 Bundle bundle = new Bundle();
							 bundle.putInt("expProcSceneIndex",expProcSceneIndex);
							 bundle.putInt("sideFlag",sideFlag);
							 bundle.putInt("taskId",taskId);
							 message.setData(bundle);
					    	 handler.sendMessage(message);
					     }
	                }else{
	                	Message message = new Message();
	                	message.what = NO_NEW_PROCESS_DATA;
	                	Bundle bundle = new Bundle();
	                	bundle.putInt("expProcSceneIndex",expProcSceneIndex);
	                	bundle.putInt("sideFlag",sideFlag);
	                	bundle.putInt("taskId",taskId);
	                	message.setData(bundle);
	                	handler.sendMessage(message);
	                }
               } catch (JSONException e) {
				     e.printStackTrace();
               }
			}
		 };
	}
	
	/**
	 * Fetches a scene's records for its whole period into the scene's jsonObj; offset and maxsize
	 * are sent as 0.
	 */
	private void loadRecords(ExperienceProcessScene tExpProcScene,String tCurTimeStr) {
		System.out.println("---------------offset:"+this.lastItemPosition); 
		// The period strings hold a space between date and time, so spaces are replaced with %20;
		// isAnonymous is sent as timePieceDefineMode.
		String url = ("https://www.taskserver.example/mobileTask/findMProcessDataInTimePeriod.action?beginTimeOfRPd="+tExpProcScene.timeAxisParameters.processPeriodBeginTimeStr+"&endTimeOfRPd="+tExpProcScene.timeAxisParameters.processPeriodEndTimeStr+"&ppBeginTime="+tExpProcScene.timeAxisParameters.processPeriodBeginTimeStr+"&ppEndTime="+tExpProcScene.timeAxisParameters.processPeriodEndTimeStr+"&curTime="+tCurTimeStr+"&taskId="+tExpProcScene.taskId+"&offset=0&maxsize=0&isProcOwner="+tExpProcScene.isProcOwner+"&timePieceDefineMode="+tExpProcScene.isAnonymous+"&isToughOrFlexible=1").replaceAll(" ", "%20");
		Log.i(LOG_TAG, "----url:"+url);
	    try {
			// Makes sure the scene has a record list before the handler adds to it.
			if(tExpProcScene.getRecordList()==null){
				tExpProcScene.setRecordList(new ArrayList<JSONObject>());
			}
			String dataListStr=HttpUtil.getRequest(url,user.getSessionId());
			Log.i(LOG_TAG, "loadRecords,dataListStr:" + dataListStr);
			// A null or empty reply clears the scene's jsonObj, and the load thread then reports
			// no data.
			if(dataListStr != null && !dataListStr.equals("")){
				JSONTokener jsonParser = new JSONTokener(dataListStr);
				tExpProcScene.setJsonObj((JSONObject) jsonParser.nextValue());
			}else{
				tExpProcScene.setJsonObj(null);
			}		
		} catch (Exception e) {
			// On an exception the scene's jsonObj keeps whatever it held before.
			e.printStackTrace();
		}
	}
	
	/**
	 * Same query as loadRecords, but the period, task id and current time come from the ref
	 * fields, isProcOwner is 0, and the mode parameters are left out.
	 */
	private void loadRefRecords(ExperienceProcessScene tExpProcScene) {
		
		String url = ("https://www.taskserver.example/mobileTask/findMProcessDataInTimePeriod.action?beginTimeOfRPd="+refStartDateStr+"&endTimeOfRPd="+refEndDateStr+"&ppBeginTime="+refStartDateStr+"&ppEndTime="+refEndDateStr+"&curTime="+curTimeStr+"&taskId="+refTaskId+"&offset=0&maxsize=0&isProcOwner=0").replaceAll(" ", "%20");
	
		
		Log.i(LOG_TAG, "----url:"+url);
		try {
			if(tExpProcScene.getRecordList()==null){
				tExpProcScene.setRecordList(new ArrayList<JSONObject>());
			}
			String dataListStr=HttpUtil.getRequest(url,user.getSessionId());
			Log.i(LOG_TAG, "loadRefRecords,dataListStr:" + dataListStr);
			if(dataListStr != null && !dataListStr.equals("")){
				JSONTokener jsonParser = new JSONTokener(dataListStr);
				tExpProcScene.setJsonObj((JSONObject) jsonParser.nextValue());
			}else{
				tExpProcScene.setJsonObj(null);	
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadPeroidRecords(ExperienceProcessScene tExpProcScene) {
		// Marks my side as loading; the flag is cleared by the LOCATION_DATA case.
		myIsLoading=true;
		System.out.println("-------------findDataEndTime:"+findDataEndTime);
		System.out.println("-------------endTimeOfRPd:"+tDateFormat.format(lastItemDate));
		// Asks for my records from findDataEndTime up to lastItemDate, as owner; lastItemDate must
		// be set or format throws.
		String url = ("https://www.taskserver.example/mobileTask/findMProcessDataInTimePeriod.action?" +
				  "beginTimeOfRPd="+findDataEndTime+"&taskId="+taskId+"&endTimeOfRPd="+tDateFormat.format(lastItemDate)+"&isProcOwner=1").replaceAll(" ", "%20");
		try {
			String dataListStr=HttpUtil.getRequest(url,user.getSessionId());
			if(dataListStr != null && !dataListStr.equals("")){
				JSONTokener jsonParser = new JSONTokener(dataListStr);
				tExpProcScene.setJsonObj((JSONObject) jsonParser.nextValue());
			}else{
				tExpProcScene.setJsonObj(null);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Builds one row per record of the list it wraps; the side and the selection come from
	 * curProcessScene, so every adapter draws for whichever scene is current.
	 */
	public class RecordListAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		List<JSONObject> aRecordList = null;
		/**
		 * The list is not copied: records added to it later show after notifyDataSetChanged.
		 */
		public RecordListAdapter(Context context, List<JSONObject> tRecordList) {
			this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			aRecordList = tRecordList;
		}
		@Override
		public int getCount() {
			int count = 0;
			if(aRecordList != null){
				count = aRecordList.size();
			}
			Log.i(LOG_TAG, "RecordListAdapter,getCount(),count:" + count);
			return count;
		}
		@Override
		public Object getItem(int position) {
			Log.i(LOG_TAG, "getItem:" + position);
			return null;
		}
		@Override
		public long getItemId(int position) {
			Log.i(LOG_TAG, "getItemId:" + position);
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused through a ViewHolder kept in the view's tag.
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(	R.layout.run_data_list_item, null);
				holder.recordTitle = (TextView) convertView.findViewById(R.id.record_title);
				holder.recordContent = (TextView) convertView.findViewById(R.id.record_content);
				holder.info_wrap = (RelativeLayout) convertView.findViewById(R.id.record_info_wrap);
				holder.recordImgWrap = (GridView)convertView.findViewById(R.id.record_img_wrap);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				// The position goes in under a separate key so it doesn't replace the ViewHolder
				// tag.
				convertView.setTag(R.id.tag_list_position, Integer.valueOf(position)); 
        		JSONObject obj = aRecordList.get(position);
        		int type = obj.getInt("subType");
        		String dataType = obj.getString("dataType");
        		String exeOrCyc = obj.getString("exeOrCyc");
        		String taskTopic = obj.getString("taskTopic");
        		int preTaskId = obj.getInt("taskId");
        		String titleContent = "";
        		String content = "";
        		int backGroundResc = R.drawable.timeline_content;
        		LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT
						);
        		// My side indents rows on the right and can show task rows; the referred side
        		// indents on the left and shows every row as a record.
        		if(curProcessScene.sideFlag == 0){
            		rl.rightMargin = 10;
            		if(dataType.equals("task")){
            			holder.recordTitle.setVisibility(View.GONE);
            			backGroundResc=R.drawable.timeline_content;
            			// A task row reads like a sentence counting the execution or cycle number,
            			// with a 15-character topic in brackets when it belongs to another task.
            			int numOfSubCoverPeriod = obj.getInt("numOfSubCoverPeriod");
            			Log.i(LOG_TAG,"numOfSubCoverPeriod:"+numOfSubCoverPeriod);
            			String exeOrCycStr = "循环周期";
            			if(exeOrCyc.equals("e")){
            				exeOrCycStr ="次执行";	
            			}else if(exeOrCyc.equals("c")){
            				exeOrCycStr ="个循环周期";	
            			}
            			StringBuilder sb_dataStream = new StringBuilder();
            			sb_dataStream.append("任务");
            			if(RunTask.this.taskId!=preTaskId){
            				String tmpTaskTopic=obj.getString("taskTopic");
            				// The topic is cut to 15 characters: a 20-character topic keeps its
            				// first 15, a 9-character one stays whole.
            				sb_dataStream.append("("+tmpTaskTopic.substring(0, tmpTaskTopic.length()>15?15:tmpTaskTopic.length())+")");
            			}
            			sb_dataStream.append("的第"+numOfSubCoverPeriod+exeOrCycStr);
            			content = sb_dataStream.toString();
            			Date bTime= tDateFormat.parse(obj.getString("beginTimeOfCover"));
            			Date eTime= null;
            			// An empty endTimeOfCover means the period is still open and the row says
            			// so; otherwise the length is end minus begin, e.g. 5400000 ms for 1.5
            			// hours.
            			if(!obj.getString("endTimeOfCover").equals("")){
            				eTime= tDateFormat.parse(obj.getString("endTimeOfCover"));
            			}
            			if(eTime!=null){
            				System.out.println("--时长,eTime:"+eTime.toLocaleString());
            				System.out.println("--时长,bTime:"+bTime.toLocaleString());
            				String timeLengthStr=TimeUtil.getWordsOfTimeLength(eTime.getTime()-bTime.getTime(),1);
            				content = content+"\n"+"时长"+timeLengthStr;
            			}else{
            				content = content+"\n"+"还未结束";
            			}
        			}else{
        	            holder.recordTitle.setVisibility(View.VISIBLE);
        	            // SubType 9 and 0 records get a title and light blue; other subTypes hide
        	            // the title and use green.
        	            if(type == 9 ){
            				titleContent = titleContent + "历史回忆";
        				    backGroundResc=R.drawable.timeline_content_lightblue;
            			}else if(type == 0 ){
            				titleContent = titleContent + "即时记录";
        				    backGroundResc=R.drawable.timeline_content_lightblue;
            			}else{
            				holder.recordTitle.setVisibility(View.GONE);
        				    backGroundResc=R.drawable.timeline_content_green;
            			}
        			    holder.recordTitle.setText(titleContent);
        				content = obj.getString("content");
        			}
            	} else if(curProcessScene.sideFlag == 1){
            		rl.leftMargin = 10;
            		holder.recordTitle.setVisibility(View.VISIBLE);
    				// Referred rows use the r_ backgrounds, gray for subTypes other than 9 and 0.
    				if(type == 9 ){
        				titleContent = titleContent + "历史回忆";
    				    backGroundResc=R.drawable.r_timeline_content_lightblue;
        			}else if(type == 0 ){
        				titleContent = titleContent + "即时记录";
    				    backGroundResc=R.drawable.r_timeline_content_lightblue;
        			}else{
        				holder.recordTitle.setVisibility(View.GONE);
    				    backGroundResc=R.drawable.r_timeline_content_gray;
        			}
        			holder.recordTitle.setText(titleContent);
        			content = obj.getString("content");
            	}
        		
        		// The selected row overrides the background with orange.
        		if(curProcessScene.hasSelectedProcData && curProcessScene.curSelectedProcDataPosition == position){
		        	backGroundResc =  R.drawable.timeline_content_orange;
		        }
        		Log.i(LOG_TAG,"getView,backGroundResc:"+backGroundResc);
        		holder.info_wrap.setBackgroundResource(backGroundResc);
        		// Record content is rendered as HTML, without an image getter or tag handler.
        		holder.recordContent.setText(Html.fromHtml(content,null,null));
				// Rows with pictures get a fresh ImageAdapter each time and the grid is tagged
				// with the row position for onImgItemClickListener.
				List<Integer> imgIds = decodeRecordData(obj.getString("recordData"));
				if(imgIds.size()>0){
					holder.recordImgWrap.setVisibility(View.VISIBLE);
					String[] imgURLS=new String[imgIds.size()];
					for(int i=0;i<imgIds.size();i++){
						String imgUrl="http://www.taskserver.example/img/get/"+String.valueOf(imgIds.get(i));
						imgURLS[i]=imgUrl;
					}
					ImageAdapter imageAdapter = new ImageAdapter(RunTask.this, imgURLS,gvImageHeight);
					holder.recordImgWrap.setAdapter(imageAdapter);
					holder.recordImgWrap.setTag(position);
					holder.recordImgWrap.setOnItemClickListener(onImgItemClickListener);
					
				}else{
					holder.recordImgWrap.setVisibility(View.GONE);
				}
            } catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
           
			// Repeated after the try so the selected row stays orange even when a JSON or date
			// error stopped the block early.
			if(curProcessScene.hasSelectedProcData && position == curProcessScene.curSelectedProcDataPosition){
				holder.info_wrap.setBackgroundResource(R.drawable.timeline_content_orange);
			}
			
			return convertView;
		}
	}

	/**
	 * Holds a row's child views so getView skips findViewById on reused rows.
	 */
	class ViewHolder {
		public GridView recordImgWrap;
		public RelativeLayout info_wrap;
		public TextView recordTitle;
		public TextView recordContent;
	}
	
	/**
	 * Splits recordData into entries by ";"; an entry's first character is its type digit and its
	 * ids, from the third character on, are split by commas.
	 */
	public List<Integer> decodeRecordData(String recordData){
		List<Integer> imgIds = new ArrayList<Integer>();
		if(recordData != null){
			String[] datas=recordData.split(";");
	    	for(int j=0;j<datas.length;j++){
	    		// Blank entries, one-character entries, entries not starting with a digit and
	    		// entries with no ids are skipped.
	    		if(datas[j].trim().length()<=0)continue;
	    		if(datas[j].length()>1){
	    			String typeStr=datas[j].substring(0, 1);
		    		if(!Character.isDigit(typeStr.charAt(0)))continue;
		    		int dataType=Integer.parseInt(typeStr);
		    		// The second character is skipped whatever it is, e.g. "5:12,34" gives ids 12
		    		// and 34 and "0:7" adds nothing.
		    		String dataStr=datas[j].substring(2, datas[j].length());
		    		if(dataStr.trim().equals(""))continue;
		    		String[] dataIds=dataStr.split(",");
		    		// Only type 5 contributes ids; types 0 and 3 and unknown types are ignored.
		    		// Ids must be decimal integers, or parseInt throws NumberFormatException.
		    		switch(dataType){
		    		case 0:
		    			break;
		    		case 3:
		    			break;
		    		case 5:/**图片*/
		    		    for(int k=0;k<dataIds.length;k++){
		    		    	imgIds.add(Integer.parseInt(dataIds[k]));
				    	}		
		    			break;
		    		}
	    		}
	    	}
		}
    	return imgIds;
    }
	
	/** 
	 * 获取pop窗口显示的透明背景Drawable 
	 */  
	private Drawable getDrawable(){  
	    // An oval shape painted transparent, used only as the operations popup's background.
	    ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
	    bgdrawable.getPaint().setColor(getResources().getColor(android.R.color.transparent));
	    return bgdrawable;  
	}
	
	public void initScenes(){
		// My scene takes the task id and topic from the intent and is marked as owner and not
		// anonymous.
		myProcessScene = new ExperienceProcessScene();
		myProcessScene.taskId = getIntent().getIntExtra("taskId", 0); 
		myProcessScene.taskTopic = getIntent().getStringExtra("taskTopic");
		myProcessScene.isProcOwner = 1;  ////自主人过程的标识
		myProcessScene.isAnonymous = 0;                          ////匿名标识
		myProcessScene.listenInfo = new JSONObject();
		// The adapter wraps the scene's own record list, so loads into the scene show without
		// rebinding.
		myProcessScene.mAdapter = new RecordListAdapter(RunTask.this, myProcessScene.getRecordList());
		referredProcessScenes = new ArrayList<ExperienceProcessScene>();
		// Both controllers share the running_task layout and point at each other so their axes can
		// follow one another.
		myTimeAxisController = new TimeAxisController();
		referredTimeAxisController = new TimeAxisController();
		myTimeAxisController.containerView = this.runningTaskLayout;
		myTimeAxisController.syncMode = this.syncModeOf2SideTimeAxis;
		myTimeAxisController.syncTAController = referredTimeAxisController;
		referredTimeAxisController.containerView = this.runningTaskLayout;
		referredTimeAxisController.syncMode = this.syncModeOf2SideTimeAxis;
		referredTimeAxisController.syncTAController = myTimeAxisController;
		// An empty placeholder so the first recoverScene compares task ids against a scene rather
		// than null.
		curProcessScene = new ExperienceProcessScene(0,0,0,0);
	}
	
	public void recoverScene(ExperienceProcessScene targetExpProcScene){
		// Does nothing when the target has the same taskId as the current scene; otherwise the
		// target becomes current.
		if( (curProcessScene == null) ||(targetExpProcScene.taskId != curProcessScene.taskId)){
			ExperienceProcessScene curProcessScene = this.curProcessScene;
			this.curProcessScene = targetExpProcScene;
			topicAndSelectedTimeView.setText(this.curProcessScene.taskTopic);
			// My side paints the sliding header orange; the referred side paints it blue, enables
			// the right touch view and loads the listened user's face.
			if(this.curProcessScene.sideFlag == 0){
				mSlidingFinishLayout.setBackgroundColor(getResources().getColor(R.color.orange));
			}
			if(this.curProcessScene.sideFlag == 1){
				mSlidingFinishLayout.setBackgroundColor(getResources().getColor(R.color.baseBlue));
				mSlidingFinishLayout.setRightTouchView(referredUserFaceView);
				try {
					refTaskId = refTaskList.get(refTaskIndex).getInt("taskBId");
					refTaskTopic = refTaskList.get(refTaskIndex).getString("taskBtopic" );
					// An anonymous listened task loads the face for user id 0 instead of the real
					// user.
					if(refTaskList.get(refTaskIndex).getInt("isVisible" ) == 1){
						refTaskUserId = refTaskList.get(refTaskIndex).getInt("userBId");
					}else{
						refTaskUserId = 0;
					}
					ImageLoader.getInstance().displayImage("http://www.taskserver.example/img/getImg.action?userId="+refTaskUserId, referredUserFaceView, options, animateFirstListener);  
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
			Log.v(LOG_TAG, "recoverScene,curProcessScene.hadInitTimeAxis:"+this.curProcessScene.hadInitTimeAxis);
			Log.v(LOG_TAG, "recoverScene,curProcessScene.sideFlag:"+this.curProcessScene.sideFlag);
			Log.v(LOG_TAG, "recoverScene,curProcessScene.timeAxisParameters.processPeriodBeginTime:"+this.curProcessScene.timeAxisParameters.processPeriodBeginTime);
			Log.v(LOG_TAG, "recoverScene,curProcessScene.timeAxisParameters.processPeriodEndTime:"+this.curProcessScene.timeAxisParameters.processPeriodEndTime);
			// A scene whose axis isn't set up yet gets initTimeAxisOfScene when its side's axis
			// view already exists, otherwise initTimeAxis.
			if(this.curProcessScene.hadInitTimeAxis == false){
				if(this.curProcessScene.sideFlag == 0){
					if(myTimeAxisController.hadInitTimeAxisView == true){
						myTimeAxisController.initTimeAxisOfScene(this.curProcessScene); 
					}else{
						myTimeAxisController.initTimeAxis(this.curProcessScene); 
					}
				}
				if(this.curProcessScene.sideFlag == 1){
					if(referredTimeAxisController.hadInitTimeAxisView == true){
						referredTimeAxisController.initTimeAxisOfScene(this.curProcessScene);
					}else{
						referredTimeAxisController.initTimeAxis(this.curProcessScene);
					}
				}
			}
			// The list shows the scene's own adapter from now on.
			lv.setAdapter(this.curProcessScene.mAdapter); 
			mAdapter = this.curProcessScene.mAdapter;
			Log.v(LOG_TAG, "recoverScene,curProcessScene.isNotNeedLoadForever():"+this.curProcessScene.isNotNeedLoadForever());
			if(this.curProcessScene.isNotNeedLoadForever() == false){
				if( this.curProcessScene.hadFirstLoading == false){
					progressBar.setVisibility(View.VISIBLE);
					/////场景还没有加载过数据，开始第一次加载
					openFirstLoadingThreadForProcessData(this.curProcessScene);
					// A scene with no first load starts one and returns, skipping the axis restore
					// below; FIRST_LOADING_SUCCESS or NO_PROCESS_DATA fill in the view later.
					return;
				}else{
					// A loaded scene keeps the spinner only while a load runs and shows the list
					// or the empty hint by its record count.
					if(this.curProcessScene.isLoading()){
						progressBar.setVisibility(View.VISIBLE);
					}else{
						progressBar.setVisibility(View.GONE);
					}
					mAdapter.notifyDataSetChanged();
					if(this.curProcessScene.mAdapter.getCount() >0){
						noRecordsData.setVisibility(View.GONE);
						dataWrapView.setVisibility(View.VISIBLE);
					}else{
						noRecordsData.setVisibility(View.VISIBLE);
						dataWrapView.setVisibility(View.GONE);
					}
				}
			}else{
				// A scene marked never to load shows only the empty hint.
				progressBar.setVisibility(View.GONE);
				noRecordsData.setVisibility(View.VISIBLE);
				dataWrapView.setVisibility(View.GONE);
			}
			if(this.curProcessScene.hadInitTimeAxis == true){
				if(this.curProcessScene.isNotNeedLoadForever() == false){
				if(referredTimeAxisController!=null)Log.i(LOG_TAG, "initTimeAxis,referredTimeAxisController.timeAxisParameters.timeAxisShrankValidH:"+referredTimeAxisController.timeAxisParameters.timeAxisShrankValidH);
				if(this.curProcessScene.sideFlag == 0){
					myTimeAxisController.timeAxisShrankView.setVisibility(View.VISIBLE);
					myTimeAxisController.otherTimeAxisShrankView.setVisibility(View.GONE);
					// My side shows its shrunk axis and hides the other; a selected record is
					// restored, otherwise the list scrolls to the axis's indicated time.
					if(this.curProcessScene.hasSelectedProcData){
						myTimeAxisController.updateTimeDistanceOfSelTime(this.curProcessScene.timeAxisParameters.curSelectedItemBTime);
					    lv.setSelection(this.curProcessScene.curSelectedProcDataPosition); 
					}else{
					    this.curProcessScene.scrollProcessDataWithTime(myTimeAxisController.timeAxisParameters.indicatedTimeInTimeAxis,lv);
					}
				}
				if(this.curProcessScene.sideFlag == 1){
					referredTimeAxisController.timeAxisShrankView.setVisibility(View.VISIBLE);
					referredTimeAxisController.otherTimeAxisShrankView.setVisibility(View.GONE);
					Log.i(LOG_TAG, "initTimeAxis,referredTimeAxisController.timeAxisParameters.timeAxisShrankValidH:"+referredTimeAxisController.timeAxisParameters.timeAxisShrankValidH);
					// If the referred controller still holds this task, the selection or indicated
					// time is restored as on my side.
					if( this.curProcessScene.taskId == referredTimeAxisController.taskId){
						if(this.curProcessScene.hasSelectedProcData){
							referredTimeAxisController.updateTimeDistanceOfSelTime(this.curProcessScene.timeAxisParameters.curSelectedItemBTime);
							lv.setSelection(this.curProcessScene.curSelectedProcDataPosition); 
						} else{
						    this.curProcessScene.scrollProcessDataWithTime(referredTimeAxisController.timeAxisParameters.indicatedTimeInTimeAxis,lv);
						}
					}else{
						Log.i(LOG_TAG, "initTimeAxis,referredTimeAxisController.timeAxisParameters.timeAxisShrankValidH:"+referredTimeAxisController.timeAxisParameters.timeAxisShrankValidH);

						// In mode 2 the referred time is mapped from my axis's indicated time
						// through my task begin, the reference start point and referredScale, and
						// the list scrolls to it.
						if(syncModeOf2SideTimeAxis == 2){
							Date newMappedCurSelectedTime = referredTimeAxisController.mapTimeWithScale(myTimeAxisController.timeAxisParameters.indicatedTimeInTimeAxis, myTimeAxisController.timeAxisParameters.taskBeginTime, 
									this.curProcessScene.timeAxisParameters.refStartTimePoint, this.curProcessScene.timeAxisParameters.referredScale,0 );
							this.curProcessScene.timeAxisParameters.indicatedTimeInTimeAxis.setTime(newMappedCurSelectedTime.getTime());
							referredTimeAxisController.recoverTimeAxis(this.curProcessScene);
							this.curProcessScene.scrollProcessDataWithTime(referredTimeAxisController.timeAxisParameters.indicatedTimeInTimeAxis,lv);
						}else{
							// In other modes the axis is restored and the list goes back to the
							// scroll position saved by onScroll.
							referredTimeAxisController.recoverTimeAxis(this.curProcessScene);
							lv.setSelectionFromTop(this.curProcessScene.lvFirstVisiblePosition, this.curProcessScene.lvChildTop);
						}
					
					}
					}
				}                   
                else{
					// A never-loading scene only gets its axis restored.
					referredTimeAxisController.recoverTimeAxis(this.curProcessScene);
				}
			}
		}
		if(referredTimeAxisController!=null)Log.i(LOG_TAG, "initTimeAxis,referredTimeAxisController.timeAxisParameters.timeAxisShrankValidH:"+referredTimeAxisController.timeAxisParameters.timeAxisShrankValidH);

	}
	
	/*****choiceKey<0时，返回当前curProcessScene所在侧的轴控制器；choiceKey为0时返回myTimeAxisController，为1时返回referredTimeAxisController  **/
	public TimeAxisController getTimeAxisController(int choiceKey){
		// Returns null when the side flag or key is neither 0 nor 1.
		TimeAxisController tTACer = null;
		if(choiceKey<0){
			if(curProcessScene.sideFlag == 0){
				tTACer = myTimeAxisController;
			}else if(curProcessScene.sideFlag == 1){
				tTACer = referredTimeAxisController;
			}
		}else{
			if(choiceKey == 0 ){
				tTACer = myTimeAxisController;
			}else if(choiceKey == 1 ){
				tTACer = referredTimeAxisController;
			}
		}
		return tTACer;
	}
	/**
	 * Runnable that reads this user's userInfo_ preferences and passes them to
	 * CommonUtil.autoLogin; its own jsonObj field hides the activity's field of that name.
	 */
	class LoginHandler implements Runnable {
		JSONObject jsonObj =null ;

		public void run() {
			try {
				// The preferences are kept per user id.
				SharedPreferences sharedPreferences = PreferenceUtil.getSharePreferences(RunTask.this, "userInfo_"+user.getUserId());
				CommonUtil.autoLogin(sharedPreferences);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	};

}
