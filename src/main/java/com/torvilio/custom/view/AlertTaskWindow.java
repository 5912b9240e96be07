/*
 * Shows a full-screen popup over the parent activity with two switchable panels for the same task
 * list: one recommended task and a scrollable list of all tasks. Both panels bind each task's JSON
 * object into the same row layout through AlertTaskViewHolder, and their start/stop buttons call
 * beginTask or stopTask. Those methods update the static running-task ids on
 * AlertFragmentActivity, post the change to the server on a worker thread, and save it in per-user
 * preferences. The recommendation order comes from sortAlertTasksForRecommend, which fills
 * sortedMapList with one index-to-remaining-time entry per task and sorts it ascending;
 * pickUpAnotherAlertTask then walks that order in a cycle. popuAlertTasks must run first, because
 * every other view method looks up children of the popuView and popuWindow it creates.
 */
package com.torvilio.custom.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.AlertFragmentActivity;
import com.torvilio.GeneralTaskProcess;
import com.torvilio.R;
import com.torvilio.RunTask;
import com.torvilio.VisionActivity;
import com.torvilio.VisonMapActivity;
import com.torvilio.application.MainApplication;
import com.torvilio.common.WindowConstant;
import com.torvilio.entities.User;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.PreferenceUtil;
import com.torvilio.util.TimeUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not a View itself: it keeps the activity, task list, handler and user passed in, and builds the
 * popup views on demand.
 */
public class AlertTaskWindow {

	static final String LOG_TAG = "AlertTaskWindow";
	static final int SET_CYCLE_SUCCESS = 3;
	private Activity parentActivity;
	/**
	 * Positions in this list are stored as view tags and as sortedMapList keys, so they no longer
	 * match if the list changes while the popup is open.
	 */
	List<JSONObject> alertTaskList;
	
	private ListView lv;
	AlertTaskAdapter mAdapter;
	
	View popuView; 
	PopupWindow popuWindow;
	/** 当前推荐的任务对象 **/
	JSONObject recAlertTaskObj;
	/**
	 * Created by makeRecommendViewAndHold and refilled by getRecommendTaskView; it stays null
	 * until the recommend panel is first built.
	 */
	AlertTaskViewHolder recommmendHolder = null;
	/**
	 * Set once a panel is built, so the switch buttons build the other panel lazily and only once.
	 */
	boolean haveInitedAlertTaskListView = false;
	boolean haveInitedAlertTaskRecView = false;
	
	Handler handler;
	private User user;
	
	/**
	 * The start/stop button that currently shows the stop icon; starting another task resets this
	 * button's background to the start icon first.
	 */
	View taskRunBT;
	
	Date curDate;
	/**
	 * Used to format the start and stop times sent to the server and to parse the stopTime and
	 * latest-date fields of each task.
	 */
	SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Refilled by getWindowVisibleDisplayFrame on each popuAlertTasks call, so the popup matches
	 * the visible area of the window.
	 */
	Rect localRect;
	
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener(){

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			
			switch(scrollState){
			//空闲状态
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				int visibleLastIndex = view.getLastVisiblePosition();
				
				int itemTotalCt = view.getCount();
				
				break;
			default:
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	
	};
	
	
	/**
	 * Returning false leaves the touch unconsumed, so the view's normal touch handling still runs.
	 */
	View.OnTouchListener onTouchListener = new View.OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
		
	};
	
	
	/**
	 * Only the roll_op button is handled; it toggles the all-tasks panel between the full popup
	 * height and half of it.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			
			Message curM = new Message();
			
			switch(v.getId()){
			case R.id.roll_op:
				Log.i(LOG_TAG, "roll down alert tasks window.");
				
				
				RelativeLayout popWinView = (RelativeLayout) popuWindow.getContentView().findViewById(R.id.alert_tasks_content);
				FrameLayout.LayoutParams tvgParams = (FrameLayout.LayoutParams) popWinView.getLayoutParams();

				// Example with a content height of 1800: a panel at 900 grows to 1800, and the
				// next click (1800 is not less than 1800) shrinks it to 900. The division is done
				// on ints before Math.ceil, so an odd height such as 1801 also gives 900.
				if ( tvgParams.height < popuWindow.getContentView().getHeight() ) {
					tvgParams.height = popuWindow.getContentView().getHeight();
				} else {
					tvgParams.height = Double.valueOf(Math.ceil(popuWindow.getContentView().getHeight() / 2)).intValue();
				}
				
				// The new layout params only take effect when they are set back on the view.
				popWinView.setLayoutParams(tvgParams);
				popWinView.invalidate();
				popWinView.findViewById(R.id.roll_op).invalidate();

				
				break;
			}
			
		}
		
	};
	
	private List<HashMap<Integer,Long>> sortedMapList = new ArrayList<HashMap<Integer,Long>>();
	
	/**
	 * Only stores references; nothing is inflated or shown until popuAlertTasks is called.
	 */
	public AlertTaskWindow(Activity parentActivity, List<JSONObject> alertTaskList, Handler handler,User user){
		this.parentActivity = parentActivity;
		this.alertTaskList = alertTaskList;
		this.handler = handler;
		this.user = user;
		
		localRect = new Rect();
		
	}
	
	/** 弹出任务列表视图 **/
	@SuppressWarnings("deprecation")
	public void popuAlertTasks(){
		
		Log.i(LOG_TAG,"----------popuAlertTasks----------");
		
		this.curDate = TimeUtil.getDateTime();
		
		// Inflated with no parent view, so the PopupWindow alone decides the size of the root.
		popuView = parentActivity.getLayoutInflater().inflate(R.layout.alert_tasks, null);
		
		/** 获取可见显示区域 **/
		parentActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(localRect);
		// The fourth argument makes the popup focusable, which lets it receive key events for the
		// back-key listener set below.
		popuWindow = new PopupWindow(popuView, localRect.width(), localRect.height() ,true);
		
        // 设置允许在外点击消失    
		popuWindow.setOutsideTouchable(true);

        // 显示在可见区域顶部
		popuWindow.showAtLocation(parentActivity.getWindow().getDecorView(), Gravity.TOP, 0, localRect.top);  
        
        popuWindow.update(); 
        
        RelativeLayout popWinView = (RelativeLayout) popuWindow.getContentView().findViewById(R.id.alert_tasks_content);
        FrameLayout.LayoutParams tvgParams = (FrameLayout.LayoutParams) popWinView.getLayoutParams();
		// The all-tasks panel starts at half of WindowConstant.displayHeight, rounded down when
		// the height is odd.
		tvgParams.height = Double.valueOf(Math.ceil(WindowConstant.displayHeight / 2)).intValue();
		popWinView.setLayoutParams(tvgParams);
		
		RelativeLayout altTaskRecView = (RelativeLayout) popuView.findViewById(R.id.alert_tasks_content_recommend);
		// With tasks, the recommend panel is shown and the all-tasks panel is hidden just below.
		// With a null or empty list, only the all-tasks panel is shown, with its no-data text.
		if ( alertTaskList != null && alertTaskList.size() != 0 ) {
			altTaskRecView.setVisibility(View.VISIBLE);
			/** 初始化推荐任务视图 **/
			initAlertTasksContentRecommend();
		} else {
			altTaskRecView.setVisibility(View.GONE);
		}
		
		/** 初始化全部任务的显示视图 **/
		initAlertTasksContent();
		// initAlertTasksContent always runs first, so haveInitedAlertTaskListView is already true
		// when the user later switches to the list.
		if ( altTaskRecView.getVisibility() == View.VISIBLE ) {
			popWinView.setVisibility(View.GONE);
		}
		
		
		popuView.setFocusable(true);
		popuView.setFocusableInTouchMode(true);
		// The back key closes the popup. Returning false lets the event keep propagating.
		popuView.setOnKeyListener(new View.OnKeyListener()
		{
		
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				
				if ( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) ) {
					popuWindow.dismiss();// 返回键关闭弹出窗口
				}
			   
			    return false;
			}
		  
		});
	}

	/** 停止任务 **/
	public void stopTask(){
		
		/** 设置被停止任务 **/
		AlertFragmentActivity.preRunTaskId = AlertFragmentActivity.runningTaskId;
		// preRunTaskId keeps the id that was stopped. A runningTaskId of 0 is what getView and
		// getRecommendTaskView compare against, so every row shows the start icon again.
		AlertFragmentActivity.runningTaskId = 0;
		
		// The time is taken and formatted once on the calling thread, so the server and the
		// preferences receive the same string.
		final Date stopDate = TimeUtil.getDateTime();
		final String stopTimeStr = tDateFormat.format(stopDate);
		
		// The request runs on a worker thread because Android does not allow network calls on the
		// main thread. Parsing the reply as JSON makes a non-JSON reply end up in the catch block
		// along with network errors.
		new Thread(){

			@Override
			public void run() {
			
				
				String url = "https://www.app.example/userTask/stopTask.action";

				try {
					Map<String,String> rawParams = new HashMap<String,String>();
					rawParams.put("practicalStopTime", stopTimeStr);
					rawParams.put("stopMode", "0");				
					
					String result = HttpUtil.postRequest(url,rawParams,user.getSessionId());
					JSONObject jRoot = new JSONObject(result);
					
				} catch (Exception e) {
					// Toasts must be shown from the UI thread, so the failure message is posted
					// back to the activity.
					parentActivity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(parentActivity, "停止任务失败！", Toast.LENGTH_SHORT).show();
						}
					});
				}
				
				
				
			}//end of run();
			
		}.start();
		
		// These preferences are written right after the thread starts, without waiting for the
		// server reply, so the saved state reads stopped even if the request fails.
		PreferenceUtil.putString(parentActivity, "TorvilioAndroidCommon_" + user.getUserId(),"RUNNING_STOP_TIME",stopTimeStr);
		PreferenceUtil.putBoolean(parentActivity, "TorvilioAndroidCommon_" + user.getUserId(),"IS_STOP",true);
		
	}
	
	/** 开启任务 **/
	public void beginTask(final int taskId, final String taskTopic){
		// The previous running id is kept and any follow-me task is cleared before the new id
		// becomes the running one.
		AlertFragmentActivity.preRunTaskId = AlertFragmentActivity.runningTaskId;
		AlertFragmentActivity.runningTaskId = taskId;
		AlertFragmentActivity.followMeTaskId = 0;
		
		final Date beginDate = TimeUtil.getDateTime();
		// Formatted before the thread starts, so the server and RUNNING_START_TIME get the same
		// value.
		final String beginTimeStr = tDateFormat.format(beginDate);
		
		new Thread(){

			@Override
			public void run() {
			
				String url = "https://www.app.example/userTask/beginTask.action";

				try {
					Map<String,String> rawParams = new HashMap<String,String>();
					rawParams.put("practicalStartTime", beginTimeStr);
					rawParams.put("taskId", taskId+"");
					rawParams.put("fmTaskId", null);				
					
					String result = HttpUtil.postRequest(url,rawParams,user.getSessionId());
					JSONObject jRoot = new JSONObject(result);
					// the clicked button opens RunTask and closes the popup on the UI thread
				} catch (Exception e) {
					parentActivity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(parentActivity, "开始任务失败！", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}//end of run();
			
		}.start();
		
		// These are the same per-user keys that stopTask writes: the running id and start time are
		// saved, the stop time is cleared and IS_STOP is set to false.
		PreferenceUtil.putInt(parentActivity, "TorvilioAndroidCommon_" + user.getUserId(),"RUNNING_TASK_ID",AlertFragmentActivity.runningTaskId);
		PreferenceUtil.putString(parentActivity, "TorvilioAndroidCommon_" + user.getUserId(),"RUNNING_START_TIME",beginTimeStr);
		PreferenceUtil.putString(parentActivity, "TorvilioAndroidCommon_" + user.getUserId(),"RUNNING_STOP_TIME",null);
		PreferenceUtil.putBoolean(parentActivity, "TorvilioAndroidCommon_" + user.getUserId(),"IS_STOP",false);
		
	}
	
	/**
	 * 透明的圆形背景
	 */
	private Drawable getDrawable(){
		
		// The paint colour comes from android.R.color.transparent, so the oval draws nothing
		// visible.
		ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());

		bgdrawable.getPaint().setColor(parentActivity.getResources().getColor(android.R.color.transparent));
		
		return bgdrawable;
	}
	
	/** 比较两个最近日期并生成提示文字 **/
	private void compareLastestDateWithTimePower(String tpTaskLastestDate,
			String blTrackLastestDate,String tpTaskTimeTip,
			StringBuilder tpTipStr,StringBuilder comparedTipStr) throws ParseException{
		
		// Results are appended to the two builders the caller supplies, not returned. With a tip
		// present, the tip goes into tpTipStr and the message is chosen from the whole-day gap
		// between the task's latest date and the track's latest date.
		if ( tpTaskTimeTip != "" ) {
			if ( blTrackLastestDate != "" ) {
				Date LastPDataBTimet = tDateFormat.parse(tpTaskLastestDate);
				Date LastPDataBTimeb = tDateFormat.parse(blTrackLastestDate);
				// The millisecond difference is divided as a long, so it is truncated before
				// floor. A task date 10 days after the track date gives 10 (above 7, the long-time
				// message), 3 days gives the slightly-slow message, and 0 or a negative gap gives
				// the fast message.
				double timeDistanceOf2End = Math.floor((LastPDataBTimet.getTime() - LastPDataBTimeb.getTime()) / (24 * 60 * 60 * 1000));
				double tdThreshold = 7.00;
				tpTipStr.append(tpTaskTimeTip);
				if ( timeDistanceOf2End > tdThreshold ){
					comparedTipStr.append("距离上一次聚焦此焦点，已经过了很长时间了！");
				}else if( timeDistanceOf2End <= tdThreshold && timeDistanceOf2End > 0 ){
					comparedTipStr.append("你的进展稍慢了一点点！");
				}else {
					comparedTipStr.append("你的进展似乎很快，真心不错！");
				}
			} else {
				// With no track date, the task date must still parse or a ParseException reaches
				// the caller. Only the fixed not-yet-started message is appended here.
				Date LastPDataBTimet = tDateFormat.parse(tpTaskLastestDate);
				Date LastPDataBTimeb = new Date();
				double timeDistanceOf2End = Math.floor((LastPDataBTimet.getTime() - LastPDataBTimeb.getTime()) / (24 * 60 * 60 * 1000));
				tpTipStr.append(tpTaskTimeTip);
				comparedTipStr.append("从开始到现在，还没有为这个任务投入过精力。");
			}
		}
		else {
			// With no tip at all, the fixed opening pair of texts is used and no date is parsed.
			tpTipStr.append("一切都还是刚开始，");
			comparedTipStr.append("所以总是有很多期待！");
		}
		
	}
	
	/**
	 * 安排全部可用活动的显示内容
	 */
	@SuppressWarnings("deprecation")
	private void initAlertTasksContent(){
		// Builds the all-tasks panel: a ListView backed by AlertTaskAdapter, or a no-data text
		// when the list is null or empty.
		final TextView noDataTV = (TextView)popuView.findViewById(R.id.no_data);
		
		lv=(ListView)popuView.findViewById(R.id.task_lv);
		
		if ( alertTaskList != null && alertTaskList.size()!=0 ) {
			
			lv.setVisibility(View.VISIBLE);
			
			mAdapter = new AlertTaskAdapter(parentActivity);
			lv.setAdapter(mAdapter);
			
			lv.setOnScrollListener(onScrollListener);
			
			mAdapter.notifyDataSetChanged();
			
			
			TextView tt = (TextView)popuView.findViewById(R.id.data_title);
			// For example, 5 tasks give the count 5 followed by the alert_title string.
			tt.setText(alertTaskList.size()+"个"+parentActivity.getResources().getString(R.string.alert_title));
		
		} else {
			
			noDataTV.setText("当前没有需要执行的任务。");
			noDataTV.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
			
		}
		
		// The roll and switch buttons are bound even when there is no data, so the user can still
		// resize the panel or change panels.
		Button rollOpBtn = (Button)popuView.findViewById(R.id.roll_op);
		rollOpBtn.setOnClickListener(onClickListener);
		
		Button sr = (Button)popuView.findViewById(R.id.switch_to_recommend_task);
		sr.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				final View tAlertView = popuView.findViewById(R.id.alert_tasks_content);
				final View tAlertRecView = popuView.findViewById(R.id.alert_tasks_content_recommend);
				// The recommend panel is built on first use only; later clicks just switch
				// visibility.
				if ( !haveInitedAlertTaskRecView ) {
					/** 初始化推荐任务视图 **/
					initAlertTasksContentRecommend();
				}
				tAlertView.setVisibility(View.GONE);
				tAlertRecView.setVisibility(View.VISIBLE);
			}
			
		});
		
		haveInitedAlertTaskListView = true;
	}
	
	/** 安排推荐活动的显示内容 **/
	private void initAlertTasksContentRecommend(){
		// Builds the recommend panel: the single-task row, the recommendation order, and the
		// buttons of that panel.
		final TextView noDataRecTV = (TextView)popuView.findViewById(R.id.no_data_recommend);
		
		LinearLayout taskRecView = (LinearLayout) popuView.findViewById(R.id.task_recommend);
		
		Log.i(LOG_TAG,"popuAlertTasks,alertTaskList:"+alertTaskList);
		
		if ( alertTaskList != null && alertTaskList.size()!=0 ) {
			
			noDataRecTV.setVisibility(View.GONE);
			taskRecView.setVisibility(View.VISIBLE);
			
			//构建推荐任务及自带的事件集合
			makeRecommendViewAndHold(popuWindow.getContentView());
			
			// Parse errors are only logged, so sortedMapList may hold entries for only the tasks
			// read before the failure.
			try {
				sortAlertTasksForRecommend();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// After the ascending sort, the first entry has the least remaining time. Example:
			// values of 3600000, -1 and -86400000 sort to -86400000, -1, 3600000, so the overdue
			// task comes first. A key of -1 (a task with an empty stopTime) falls back to position
			// 0.
			int firstIndex = sortedMapList.isEmpty() ? -1 : sortedMapList.get(0).keySet().iterator().next();
			getRecommendTaskView(firstIndex >= 0 ? firstIndex : 0);
			
		} else {
			
			noDataRecTV.setText("当前没有需要执行的任务。");
			noDataRecTV.setVisibility(View.VISIBLE);
			taskRecView.setVisibility(View.GONE);
		}
		
		Button sa = (Button)popuView.findViewById(R.id.switch_to_all_alert_tasks);
		sa.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				final View tAlertView = popuView.findViewById(R.id.alert_tasks_content);
				final View tAlertRecView = popuView.findViewById(R.id.alert_tasks_content_recommend);
				if ( !haveInitedAlertTaskListView ) {
					/** 初始化全部任务视图 **/
					initAlertTasksContent();
				}
				tAlertView.setVisibility(View.VISIBLE);
				tAlertRecView.setVisibility(View.GONE);
			}
			
		});
		
		/** 绑定事件 **/
		ImageView vs = (ImageView) taskRecView.findViewById(R.id.vision_scene);
		vs.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// The user here is read from the application, not from the user field passed to
				// the constructor.
				User user = ((MainApplication) parentActivity.getApplication()).getUser_2();
				
				Log.i(LOG_TAG,"vision_scene,user:"+user);
				
				int visionShowMode = PreferenceUtil.getInt(parentActivity, "userInfo_"+user.getUserId(), "VISION_MODE", 0);
				Intent intent = null;
				
				Log.i(LOG_TAG,"vision_scene,visionShowMode:"+visionShowMode);
				
				/** 模式为0时打开地图视图 **/
				if( visionShowMode == 0 ){
					PreferenceUtil.putInt(parentActivity, "userInfo_"+user.getUserId(), "VISION_MODE", 0);
					intent = new Intent(parentActivity,VisonMapActivity.class);
				}else{
					PreferenceUtil.putInt(parentActivity, "userInfo_"+user.getUserId(), "VISION_MODE", 1);
					intent = new Intent(parentActivity,VisionActivity.class);
					intent.putExtra("enterApp", false);
				}
				parentActivity.startActivity(intent);
			}
			
		});
		
		
		((Button)taskRecView.findViewById(R.id.go_funny_scenes)).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				View tFunSceneView = popuView.findViewById(R.id.funny_scenes);
				// Each click flips funny_scenes between shown and gone.
				if ( tFunSceneView.getVisibility() == View.GONE ) {
					tFunSceneView.setVisibility(View.VISIBLE);
				}else{
					tFunSceneView.setVisibility(View.GONE);
				}
			}
			
		});
		
		Button rAnoTB = ((Button)taskRecView.findViewById(R.id.recommend_another_task));
		rAnoTB.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// Shows the next task in the sorted order, or keeps the current one when the
				// picked entry is a task without a stop time.
				int nextPosition = pickUpAnotherAlertTask();
				// -1 表示没有可推荐的任务
				if ( nextPosition >= 0 ) {
					getRecommendTaskView(nextPosition);
				}
			
			}
			
		});
		
		// Same effect as the switch-to-all button: the list is built if needed, and then the
		// panels swap.
		Button dRecTB = ((Button)taskRecView.findViewById(R.id.dont_recommend));
		dRecTB.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				final View tAlertView = popuView.findViewById(R.id.alert_tasks_content);
				final View tAlertRecView = popuView.findViewById(R.id.alert_tasks_content_recommend);
				if ( !haveInitedAlertTaskListView ) {
					/** 初始化全部任务视图 **/
					initAlertTasksContent();
				}
				tAlertView.setVisibility(View.VISIBLE);
				tAlertRecView.setVisibility(View.GONE);
			
				
			}
			
		});
		
		((Button)popuView.findViewById(R.id.need_services_for_task)).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				Log.i(LOG_TAG, "initAlertTasksContentRecommend,need_services_for_task");
				
				// Each click flips more_oper_wrap between shown and gone.
				View tServicesView = popuView.findViewById(R.id.more_oper_wrap);
				
				if ( tServicesView.getVisibility() == View.GONE ) {
					tServicesView.setVisibility(View.VISIBLE);
				}else{
					tServicesView.setVisibility(View.GONE);
				}
				
			}
			
		});
		
		
		haveInitedAlertTaskRecView = true;
	}
	
	/**
	 * Inflates one alert_task_list row, inserts it at the top of recommended_task_content, and
	 * wires its title and start/stop listeners once. getRecommendTaskView later only refills the
	 * text and tags, so both listeners read the task position from the clicked view's tag.
	 */
	private void makeRecommendViewAndHold(View alertTaskView){
		
		Log.i(LOG_TAG, "makeRecommendViewAndHold,taskRecView:"+alertTaskView);
		
		LinearLayout layout = (LinearLayout) alertTaskView.findViewById(R.id.task_recommend);	
		
		recommmendHolder = new AlertTaskViewHolder();
		AlertTaskViewHolder holder  = recommmendHolder;
		View convertView = parentActivity.getLayoutInflater().inflate(R.layout.alert_task_list, null);
		
		LinearLayout.LayoutParams tParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT
				,LinearLayout.LayoutParams.WRAP_CONTENT);
		
		((LinearLayout) alertTaskView.findViewById(R.id.recommended_task_content)).addView(convertView, 0, tParams);
		
		holder.taskTitle = (TextView)convertView.findViewById(R.id.task_topic);
		holder.taskGoAhead = (ImageButton)convertView.findViewById(R.id.task_go_ahead);
		holder.alertCycleBeginTime = (TextView)convertView.findViewById(R.id.alert_cycle_begin_time);
		holder.alertCycleEndTime = (TextView)convertView.findViewById(R.id.alert_cycle_end_time);
		holder.taskTimeTip = convertView.findViewById(R.id.task_time_tip);
		holder.trackTimeCompareTip = (TextView)convertView.findViewById(R.id.track_time_compare_tip);
		holder.trackProcessDynamic = convertView.findViewById(R.id.track_process_dynamic);
		holder.trackProcessDynamicTitle = (TextView)convertView.findViewById(R.id.track_process_dynamic_title);
		holder.trackProcessDynamicCont = (TextView)convertView.findViewById(R.id.track_process_dynamic_cont);
		holder.trackProcessDynamicImgs = (GridView)convertView.findViewById(R.id.track_process_dynamic_imgs);
		
		holder.taskTitle.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The tag is set by getRecommendTaskView, which must have run before this click
				// for the position to exist.
				int position = (Integer)v.getTag();
				/** 调用跳转页面 **/
				Intent intent = new Intent();
				intent.setClass(parentActivity, GeneralTaskProcess.class);
				
				JSONObject obj = alertTaskList.get(position);
				try {
					int taskId = obj.getInt("taskId");
					String taskTopic = obj.getString("topic");
					intent.putExtra("taskId", taskId);
					intent.putExtra("taskTopic", taskTopic);
					// Opens the task detail screen with request code 1 and closes the popup.
					parentActivity.startActivityForResult(intent, 1);
					popuWindow.dismiss();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
		
		holder.taskGoAhead.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				try{
					
					int curPosition = (Integer)v.getTag();
					JSONObject obj = alertTaskList.get(curPosition);
					int taskId = obj.getInt("taskId");
					String taskTopic = obj.getString("topic");
					
					// Clicking the running task's button stops it; clicking any other task's
					// button starts that task and opens RunTask.
					if ( taskId == AlertFragmentActivity.runningTaskId ) {
						v.setBackgroundResource(R.drawable.task_start);
						/** 停止任务 **/
						stopTask();
						taskRunBT = null;
					} else {
						v.setBackgroundResource(R.drawable.task_stop);
						/** 开启任务 **/
						beginTask(taskId, taskTopic);

						
						// Only one button may show the stop icon, so the previously running one is
						// switched back first.
						if ( taskRunBT != null ) {
							taskRunBT.setBackgroundResource(R.drawable.task_start);
							taskRunBT.invalidate();
						}
						
						taskRunBT = v;
						
						Intent intent = new Intent();
						intent.setClass(parentActivity, RunTask.class);
						intent.putExtra("taskId", taskId);
						intent.putExtra("taskTopic", taskTopic);
						parentActivity.startActivityForResult(intent, 1);
						popuWindow.dismiss();
					}
					
					v.invalidate();
					
				}catch(JSONException e){
					e.printStackTrace();
				}
				
			}
			
		});
		
		
	}

	/** 把指定位置的任务填充到推荐视图 */
	private void getRecommendTaskView(int position){
		// Fills the recommend row with the task at position. recommmendHolder must already exist.
		AlertTaskViewHolder holder = recommmendHolder;
		try {
			
			Log.i(LOG_TAG, "getRecommendTaskView,alertTaskList:"+alertTaskList);
			
			JSONObject obj = alertTaskList.get(position);
			
			// Remembers which task object is currently recommended.
			recAlertTaskObj = obj;
			
			holder.taskTitle.setText(obj.getString("topic"));
			holder.alertCycleBeginTime.setText(obj.getString("startTime"));
			holder.alertCycleEndTime.setText(obj.getString("stopTime"));
			
			Log.i(LOG_TAG, "getRecommendTaskView,obj.getString(‘topic’):"+obj.getString("topic"));
			Log.i(LOG_TAG, "getRecommendTaskView,obj.getString(‘startTime’):"+obj.getString("startTime"));
			
			ViewGroup.LayoutParams tvgParams = holder.taskGoAhead.getLayoutParams();
			// Makes the start/stop button square by copying its layout width into its height.
			tvgParams.height = tvgParams.width;
			holder.taskGoAhead.setLayoutParams(tvgParams);
			holder.taskGoAhead.invalidate();
			
			if ( obj.getInt("taskId") == AlertFragmentActivity.runningTaskId ) {
				taskRunBT = holder.taskGoAhead;
				holder.taskGoAhead.setBackgroundResource(R.drawable.task_stop);
			} else {
				holder.taskGoAhead.setBackgroundResource(R.drawable.task_start);
			}
			
			Log.i(LOG_TAG, "getRecommendTaskView,obj.has('tpTaskTimeTip'):"+obj.has("tpTaskTimeTip"));
			
			// The non-short-circuit & evaluates all three has() calls; the result is the same as
			// with &&.
			if ( obj.has("tpTaskTimeTip") & obj.has("tpTaskLastestDate") & obj.has("blTrackLastestDate") ) {
				
	        	String tpTaskTimeTipStr = obj.getString("tpTaskTimeTip");
	        	String tpTaskLastestDateStr = obj.getString("tpTaskLastestDate");
	        	String blTrackLastestDateStr = obj.getString("blTrackLastestDate");
	        	
				Log.i(LOG_TAG, "getRecommendTaskView,tpTaskTimeTipStr:"+tpTaskTimeTipStr);
				Log.i(LOG_TAG, "getRecommendTaskView,tpTaskLastestDateStr:"+tpTaskLastestDateStr);
				Log.i(LOG_TAG, "getRecommendTaskView,blTrackLastestDateStr:"+blTrackLastestDateStr);
	        	
	        	// The tip texts are set only when all three fields are non-empty. If a field is
	        	// present but empty, the dynamic area keeps whatever visibility it had.
	        	if ( tpTaskTimeTipStr != null && !tpTaskTimeTipStr.equals("")
	        			&& tpTaskLastestDateStr != null && !tpTaskLastestDateStr.equals("")
	        			&& blTrackLastestDateStr != null && !blTrackLastestDateStr.equals("") 
	        			) {
					
					StringBuilder tpTipStr = new StringBuilder();
					StringBuilder comparedTipStr = new StringBuilder();
					compareLastestDateWithTimePower(tpTaskLastestDateStr, blTrackLastestDateStr, tpTaskTimeTipStr, tpTipStr,comparedTipStr);
					
					holder.trackProcessDynamicTitle.setText(parentActivity.getResources().getString(R.string.procCompareTimeHere));
					holder.trackProcessDynamicCont.setText(Html.fromHtml(tpTipStr.toString(),null,null));
					holder.trackTimeCompareTip.setText(comparedTipStr.toString());
					holder.taskTimeTip.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							// v is taskTimeTip, so both lookups search only inside that layout.
							// Each click swaps which of the two tip views is visible.
							View tctView = v.findViewById(R.id.track_time_compare_tip);
							View trpdView = v.findViewById(R.id.track_process_dynamic);
							if ( tctView.getVisibility() == View.GONE ){
								trpdView.setVisibility(View.GONE);
								tctView.setVisibility(View.VISIBLE);
							}else{
								tctView.setVisibility(View.GONE);
								trpdView.setVisibility(View.VISIBLE);
							}
							
						}
						
					});
					
	        	}
			}else{
				// Hidden when any of the three fields is missing from the JSON object.
				holder.trackProcessDynamic.setVisibility(View.GONE);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// The tags are set after the try block, so they update even if a JSON field was missing.
		holder.taskTitle.setTag(position);
		
		holder.taskGoAhead.setTag(position);
	
	}
	
	/**
	 * 安排需要被推荐活动
	 * @throws JSONException 
	 * @throws ParseException 
	 */
	private void sortAlertTasksForRecommend() throws JSONException, ParseException{
		// A list size is never negative, so only the null check can skip the sort.
		if ( alertTaskList != null && alertTaskList.size() >=0 ) {
			
			Calendar curTime = Calendar.getInstance();
			

			int i =0;
			
			for(JSONObject obj : alertTaskList){
				// Each entry is a one-key map from the task's list position to the milliseconds
				// left until its stopTime; the value is negative once that time has passed.
				HashMap<Integer,Long> tSMap =new HashMap<Integer,Long>();
				Integer index = 0;
				Long timeDist = 0l;
				
				String endTimeStr = obj.getString("stopTime");
				// An empty stopTime stores key -1 and value -1. A missing stopTime key makes
				// getString throw, which ends the loop.
				if ( !endTimeStr.equals("") ) {
					Date endTime = tDateFormat.parse(endTimeStr);
					index = i;
					timeDist = endTime.getTime() - curTime.getTime().getTime() ;
				} else {
					index = -1;
					timeDist = -1l;
				}

				tSMap.put(index, timeDist);
				sortedMapList.add(tSMap);
				
				i++;

			}
			
			//排序，并且将排序结果还原到sortedMapList集合;
			ascendingQuickSort(sortedMapList,0,sortedMapList.size() -1);
		}
		
	}
	
	/**
	 * 升序快排
	 * @throws ParseException 
	 */
	public void ascendingQuickSort(List<HashMap<Integer,Long>> pdList,int beginIndex,int endIndex) throws ParseException{
		
		// Lomuto partition using the last entry's value as the pivot; values equal to the pivot go
		// left. Example: 5, 2, 8, 3 with pivot 3 moves 2 left, swaps the pivot into position 1 to
		// give 2, 3, 8, 5, and the right part then sorts to 2, 3, 5, 8. Already-sorted input
		// recurses once per element.
		if( endIndex > beginIndex ){
			
			
			Long endValue = pdList.get(endIndex).values().iterator().next();
			
			/** 小区域结束下标，初始值为小区域前一个值 **/
			int littleZoneIndex = beginIndex-1;
			 
			for ( int i= beginIndex; i < endIndex; i++ ) {
				if ( pdList.get(i).values().iterator().next() <= endValue ) {
					
					//把小区域结束下标向后移动一位
					littleZoneIndex++;
					HashMap<Integer,Long> tmp = pdList.get(i);
					
					pdList.set(i, pdList.get(littleZoneIndex));
					pdList.set(littleZoneIndex, tmp);
				}
				
			}
			
			//用最原始最后一个元素和区域指针的下一个数交换，以完成区域元素的设置
			HashMap<Integer,Long> tmp = pdList.get(littleZoneIndex+1);
			pdList.set((littleZoneIndex+1), pdList.get(endIndex));
			pdList.set(endIndex, tmp);
			
			int middleIndex = littleZoneIndex+1;
			  
			//将该元素左侧数据进行排序（递归）
			ascendingQuickSort(pdList, beginIndex, middleIndex-1);
			 
			//将右边的数据进行排序
			ascendingQuickSort(pdList, middleIndex+1, endIndex);
			
			
		}
	}

	
	/**
	 * 按排序结果依次拾取下一个，到末尾后从头开始
	 */
	private int pickedUpIndex = 0;
	/**
	 * pickedUpIndex starts at 0, the entry shown first, so the first click moves to 1. With 3
	 * entries the sequence is 1, 2, 0, 1.
	 */
	private int pickUpAnotherAlertTask(){
		
		int iResult = -1;
		
		if ( pickedUpIndex < sortedMapList.size() -1 ) {
			pickedUpIndex++;
		} else {
			pickedUpIndex = 0;
		}
		
		int index = sortedMapList.get(pickedUpIndex).keySet().iterator().next();
		// A key of -1 passes this check and is returned as -1, which the caller treats as nothing
		// to show.
		if ( index < alertTaskList.size() ) {
			iResult = index;
		}else{
			iResult = -1;
		}
		
		return iResult;
	}
	
	
	/**
	 * Reads the outer alertTaskList directly, so notifyDataSetChanged is the way to show changes
	 * to it.
	 */
	public class AlertTaskAdapter extends BaseAdapter{

		private LayoutInflater mInflater = null;
		
		public AlertTaskAdapter(Context context){
			
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			int count = 0;
			if ( alertTaskList != null ) {
				count = alertTaskList.size();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Returns no item; callers read alertTaskList by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			AlertTaskViewHolder holder;
			
			// A new row's child views are looked up once and cached in a holder stored as the
			// row's tag; a recycled row reuses that holder.
			if ( convertView == null ) {
				
				holder = new AlertTaskViewHolder();
				
				convertView = mInflater.inflate(R.layout.alert_task_list, null);
				
				holder.taskTitle = (TextView)convertView.findViewById(R.id.task_topic);
				holder.taskGoAhead = (ImageButton)convertView.findViewById(R.id.task_go_ahead);
				holder.alertCycleBeginTime = (TextView)convertView.findViewById(R.id.alert_cycle_begin_time);
				holder.alertCycleEndTime = (TextView)convertView.findViewById(R.id.alert_cycle_end_time);
				holder.taskTimeTip = convertView.findViewById(R.id.task_time_tip);
				holder.trackTimeCompareTip = (TextView)convertView.findViewById(R.id.track_time_compare_tip);
				holder.trackProcessDynamic = convertView.findViewById(R.id.track_process_dynamic);
				holder.trackProcessDynamicTitle = (TextView)convertView.findViewById(R.id.track_process_dynamic_title);
				holder.trackProcessDynamicCont = (TextView)convertView.findViewById(R.id.track_process_dynamic_cont);
				holder.trackProcessDynamicImgs = (GridView)convertView.findViewById(R.id.track_process_dynamic_imgs);
				
				convertView.setTag(holder);
			} else {
				holder = (AlertTaskViewHolder)convertView.getTag();
			}
			
			try{
				
				JSONObject obj = alertTaskList.get(position);
				
				// Stored under its own tag key, so it does not replace the holder stored with
				// setTag(holder).
				convertView.setTag(R.id.tag_task_id, obj.getString("taskId"));
				// A recycled row may still show the previous task's tip texts and click listener,
				// so these are reset before binding.
				holder.trackProcessDynamic.setVisibility(View.GONE);
				holder.trackTimeCompareTip.setVisibility(View.GONE);
				holder.trackTimeCompareTip.setText("");
				holder.taskTimeTip.setOnClickListener(null);
				
				holder.taskTitle.setText(obj.getString("topic"));
				holder.alertCycleBeginTime.setText(obj.getString("startTime"));
				holder.alertCycleEndTime.setText(obj.getString("stopTime"));
				
				ViewGroup.LayoutParams tvgParams = holder.taskGoAhead.getLayoutParams();
				tvgParams.height = tvgParams.width;
				holder.taskGoAhead.setLayoutParams(tvgParams);
				holder.taskGoAhead.invalidate();
				
				// The running task's button is recorded in taskRunBT, so a later start can reset
				// its icon.
				if ( obj.getInt("taskId") == AlertFragmentActivity.runningTaskId ) {
					taskRunBT = holder.taskGoAhead;
					holder.taskGoAhead.setBackgroundResource(R.drawable.task_stop);
				} else {
					holder.taskGoAhead.setBackgroundResource(R.drawable.task_start);
				}
				
				if ( obj.has("tpTaskTimeTip") & obj.has("tpTaskLastestDate") & obj.has("blTrackLastestDate") ) {
					
		        	String tpTaskTimeTipStr = obj.getString("tpTaskTimeTip");
		        	String tpTaskLastestDateStr = obj.getString("tpTaskLastestDate");
		        	String blTrackLastestDateStr = obj.getString("blTrackLastestDate");
		        	
		        	if ( tpTaskTimeTipStr != null && !tpTaskTimeTipStr.equals("")
		        			&& tpTaskLastestDateStr != null && !tpTaskLastestDateStr.equals("")
		        			&& blTrackLastestDateStr != null && !blTrackLastestDateStr.equals("") 
		        			) {
						
						StringBuilder tpTipStr = new StringBuilder();
						StringBuilder comparedTipStr = new StringBuilder();
						compareLastestDateWithTimePower(tpTaskLastestDateStr, blTrackLastestDateStr, tpTaskTimeTipStr, tpTipStr,comparedTipStr);
						
						holder.trackProcessDynamicTitle.setText(parentActivity.getResources().getString(R.string.procCompareTimeHere));
						holder.trackProcessDynamicCont.setText(Html.fromHtml(tpTipStr.toString(),null,null));
						holder.trackTimeCompareTip.setText(comparedTipStr.toString());
						// Unlike the recommend row, the list row makes the dynamic area visible
						// here, because it was reset to gone above.
						holder.trackProcessDynamic.setVisibility(View.VISIBLE);
						holder.taskTimeTip.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								View tctView = v.findViewById(R.id.track_time_compare_tip);
								View trpdView = v.findViewById(R.id.track_process_dynamic);
								if ( tctView.getVisibility() == View.GONE ){
									trpdView.setVisibility(View.GONE);
									tctView.setVisibility(View.VISIBLE);
								}else{
									tctView.setVisibility(View.GONE);
									trpdView.setVisibility(View.VISIBLE);
								}
								
							}
							
						});
						
		        	}
				}else{
					holder.trackProcessDynamic.setVisibility(View.GONE);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Tags and listeners are set again on every bind, so a recycled row acts on its
			// current position.
			holder.taskTitle.setTag(position);
			holder.taskTitle.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					int position = (Integer)v.getTag();
					/** 调用跳转页面 **/
					Intent intent = new Intent();
					intent.setClass(parentActivity, GeneralTaskProcess.class);
					
					JSONObject obj = alertTaskList.get(position);
					try {
						int taskId = obj.getInt("taskId");
						String taskTopic = obj.getString("topic");
						intent.putExtra("taskId", taskId);
						intent.putExtra("taskTopic", taskTopic);
						parentActivity.startActivityForResult(intent, 1);
						popuWindow.dismiss();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			});
			
			holder.taskGoAhead.setTag(position);
			holder.taskGoAhead.setOnClickListener(new Button.OnClickListener(){

				@Override
				public void onClick(View v) {
					
					try{
						
						int curPosition = (Integer)v.getTag();
						JSONObject obj = alertTaskList.get(curPosition);
						int taskId = obj.getInt("taskId");
						String taskTopic = obj.getString("topic");
						
						// Same toggle as the recommend row's button: stop if this task is running,
						// otherwise start it, reset the previous stop icon and open RunTask.
						if ( taskId == AlertFragmentActivity.runningTaskId ) {
							v.setBackgroundResource(R.drawable.task_start);
							/** 停止任务 **/
							stopTask();
							taskRunBT = null;
						} else {
							v.setBackgroundResource(R.drawable.task_stop);
							/** 开启任务 **/
							beginTask(taskId, taskTopic);

							
							if ( taskRunBT != null ) {
								taskRunBT.setBackgroundResource(R.drawable.task_start);
								taskRunBT.invalidate();
							}
							
							taskRunBT = v;
							
							Intent intent = new Intent();
							intent.setClass(parentActivity, RunTask.class);
							intent.putExtra("taskId", taskId);
							intent.putExtra("taskTopic", taskTopic);
							parentActivity.startActivityForResult(intent, 1);
							popuWindow.dismiss();
						}
						
						v.invalidate();
						
					}catch(JSONException e){
						e.printStackTrace();
					}
					
				}
				
			});
			
			return convertView;
		}
		
		
	}
	
	/**
	 * Caches the child views of one alert_task_list row, so binding does not repeat findViewById.
	 */
	class AlertTaskViewHolder{
		TextView taskTitle;//标题
		ImageButton taskGoAhead;//标题前的图标，代表可进行；可点击后变为暂时中的图标
		TextView alertCycleBeginTime;//开始时间
		TextView alertCycleEndTime;//结束时间
		
		View taskTimeTip;//任务时间提示总布局
		TextView trackTimeCompareTip;//时间比较提示
		View trackProcessDynamic;
		TextView trackProcessDynamicTitle;
		TextView trackProcessDynamicCont;
		GridView trackProcessDynamicImgs;
	}

}
