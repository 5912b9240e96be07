/*
 * Shows one track item fetched from the server. onCreate reads the track id from the launching
 * Intent and starts a worker thread that runs loadTrackInfo. That thread then posts
 * LOADING_SUCCESS to the main-thread handler, which fills the views from the shared trackObj
 * field. When the server answers with a negative state, loadTrackInfo logs in again with stored
 * credentials and retries, or opens the login screen instead. Likes and copy requests also post
 * forms from background threads and report back through the handler or runOnUiThread. Menu items
 * start or stop the task through inherited alert-task state, and reflection on menu internals
 * forces the overflow button and menu icons to show.
 */
package com.torvilio;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.internal.view.menu.ActionMenuPresenter;
import android.support.v7.internal.view.menu.BaseMenuPresenter;
import android.support.v7.internal.view.menu.MenuPresenter;
import android.support.v7.internal.widget.ActionBarView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.application.MainApplication;
import com.torvilio.common.ResultCode;
import com.torvilio.common.WindowConstant;
import com.torvilio.entities.User;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.IntentSpan;
import com.torvilio.util.LoginHandler;
import com.torvilio.util.PreferenceUtil;
import com.torvilio.util.TimeUtil;
import com.torvilio.common.UpdateAlertConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TrackInfo extends AlertFragmentActivity implements
		OnClickListener, OnTouchListener {
	/**
	 * Filled from the loaded JSON in handleMessage, so it stays 0 until loading succeeds; the like
	 * and copy requests, the menu actions and the TrackRecord intent all send this value.
	 */
	private int taskId;
	private int fatherTaskId;
	private int copyFromUserId;
	private int copyFromTaskId;
	/**
	 * Never assigned in this class, but sent as responseUserId by copyTask and forwarded by
	 * onTouch.
	 */
	private int taskUserId;
	/**
	 * Like count from the server's recommendCount, raised by one locally on LIKE_SUCCESS instead
	 * of reloading.
	 */
	private int recommendNum;
	private int visibleRight;
	private int trackUserId;
	private int trackId;
	private String trackContent;
	/**
	 * The server's state code: 0 shows the content, 2 shows the no-task text, and 1 leaves
	 * everything hidden.
	 */
	private int isVisibleFlag;
	private PopupWindow popuWindow;
	private User user;
	/**
	 * Written by the loader thread and read on the main thread after LOADING_SUCCESS arrives; it
	 * stays null when the request, the parsing or a re-login fails.
	 */
	private JSONObject trackObj;
	private String taskTopic;
	private LinearLayout taskOperWrap;
	private LinearLayout copyFromUserWrap;
	private LinearLayout copyFromTaskWrap;
	private LinearLayout fatherTaskWrap;
	private LinearLayout detailInfo;
	private TextView copyFromUserTv;
	private TextView copyFromTaskTv;
	private TextView fatherTaskTopicTv;
	private TextView taskTopicTv;
	private TextView taskContentTv;
	private TextView taskBeginTimeTv;
	private TextView taskEndTimeTv;
	private TextView taskCycleTv;
	private TextView taskLikeTv;
	private TextView taskProDoTimeTv;
	private TextView taskCompletedStateTv;
	private TextView taskProTaskTimeTv;
	private TextView taskProSubTaskTv;
	private TextView taskProRecord;
	private TextView noTaskTv;
	private ProgressBar progressBar;
	
	private Button toPro;

	final static String LOG_TAG = "TrackInfo";
	/**
	 * Message codes for handler; each one is posted once by its background job.
	 */
	final static int LOADING_SUCCESS = 1;
	final static int LIKE_SUCCESS = 2;
	final static int REQUEST_COPT_TASK_SUC = 3;
	
	private ScrollView taskContentWrap;
	
	/**
	 * HTML that AsyncLoadNetworkPic renders again once a missing image has been saved to disk.
	 */
	private String htmlStr = "";

	/**
	 * Created on the main thread during construction, so handleMessage runs there and may touch
	 * views posted to by worker threads.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.v(LOG_TAG, "handleMessage,msg.what:" + msg.what);
			// Sent once loading ends, whether or not it succeeded, so the progress bar is always
			// hidden and a null trackObj falls back to the no-task text.
			if (msg.what == LOADING_SUCCESS) {
				progressBar.setVisibility(View.GONE);
				if (trackObj == null) noTaskTv.setVisibility(View.VISIBLE); else
				try {
					Log.v(LOG_TAG, "handleMessage,trackObj:" + trackObj);
					isVisibleFlag = trackObj.getInt("state");
					if (isVisibleFlag == 2) {
						noTaskTv.setVisibility(View.VISIBLE);
					}
					if (isVisibleFlag == 1) {
						// 状态为1时不显示内容
					} else if (isVisibleFlag == 0) {
						trackUserId = trackObj.getInt("userId"); //成就的拥有者
						Log.v(LOG_TAG, "handleMessage,trackUserId:" + trackUserId);
						taskId = trackObj.getInt("taskId");
						
						((TextView) findViewById(R.id.track_type))
								.setText(trackObj.getString("trackType"));
						
						// Both fields get the same content: taskTopic labels the task when the run
						// menu starts it, and trackContent is passed on to TrackRecord.
						taskTopic = trackContent = trackObj.getString("content");
						
						((TextView) findViewById(R.id.track_content))
							.setText(trackContent);
						
						// The prefix "--" plus the two characters after it are four characters, so
						// the user name always starts at index 4. For the name "Ann" the text is
						// "--源自Ann的焦点", ten characters long: the name span covers 4 to 7, and the
						// last two characters, 8 to 10, get the second link span.
						if(trackObj.getInt("isCopyFromTrack") == 1){
							String copyFromUserName =  trackObj.getString("copyFromUserName");
							String copyFromUserNameStr = "--";
							
							SpannableString ss;
							// With an empty name the text is "--源自焦点", six characters long, and
							// only the final span over 4 to 6 is set.
							if(copyFromUserName.equals("")){
								copyFromUserNameStr = copyFromUserNameStr + "源自焦点";
								 ss = new SpannableString(copyFromUserNameStr);
							}else{
								copyFromUserNameStr = copyFromUserNameStr + "源自" + copyFromUserName + "的焦点";
								 ss = new SpannableString(copyFromUserNameStr);
								(ss).setSpan(  
									 new ForegroundColorSpan(getResources().getColor(R.color.linkTextColor)), 4, 4 + copyFromUserName.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
								ss.setSpan(new IntentSpan(new OnClickListener() {  
						            @Override  
						            public void onClick(View view) {  
						                Log.v(LOG_TAG, "copyFromUserName:" + ((TextView)view).getText());
						            }  
						        }, 0), 4, 4 + copyFromUserName.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
							}
							
							 (ss).setSpan(  
									 new ForegroundColorSpan(getResources().getColor(R.color.linkTextColor)), copyFromUserNameStr.length() - 2, copyFromUserNameStr.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 

							 ss.setSpan(new IntentSpan(new OnClickListener() {  
						            @Override  
						            public void onClick(View view) {  
						            	Log.v(LOG_TAG, "copyFromtrack:" + ((TextView)view).getText());
						            }  
						        }, 0), copyFromUserNameStr.length() - 2, copyFromUserNameStr.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
							((TextView) findViewById(R.id.track_copy_source)).setText(ss);
						}else{
							((TextView) findViewById(R.id.track_copy_source)).setVisibility(View.GONE);
						}
						
						((TextView) findViewById(R.id.track_begin_time))
							.setText(trackObj.getString("timeBegin"));
						Log.v(LOG_TAG, "---track_end_time:" + trackObj.getString("timeEnd"));
						((TextView) findViewById(R.id.track_end_time))
							.setText(trackObj.getString("timeEnd"));
						
						// Only 0, 1 and 2 set a label; any other value leaves the view's layout
						// text.
						int isCompleted = trackObj.getInt("trackItemState");
						
						if(isCompleted == 0){
							((TextView) findViewById(R.id.track_completed_state))
							.setText("进行中");
						}else if(isCompleted == 1){
							((TextView) findViewById(R.id.track_completed_state))
							.setText("已完成");
						}else if(isCompleted == 2){
							((TextView) findViewById(R.id.track_completed_state))
							.setText("已删除");
						}
						
						recommendNum = trackObj.getInt("recommendCount");
						
						((TextView) findViewById(R.id.process_passed_time))
						.setText(trackObj.getString("passedTimePeriodOfTrack"));
						((TextView) findViewById(R.id.process_payout_accum))
						.setText(trackObj.getString("staAccuInProc"));
						((TextView) findViewById(R.id.process_total_exe_time))
						.setText(trackObj.getString("totalExecutePeriodTime"));
						((TextView) findViewById(R.id.process_subtask_count))
						.setText(trackObj.getString("subTaskCount"));
						((TextView) findViewById(R.id.process_record_count))
						.setText(trackObj.getString("recordCount"));
						
						//该用户没有对这个任务点赞
						if(trackObj.getInt("isRecommend") == 1){
							// Only this branch makes the like view clickable, so liking is offered
							// only when the server sends isRecommend 1.
							taskLikeTv.setTextColor(getResources().getColor(R.color.gray));
							
							Drawable img = getResources().getDrawable(
									R.drawable.gray_like);
							img.setBounds(0, 0, img.getMinimumWidth(),
									img.getMinimumHeight());
							taskLikeTv.setCompoundDrawables(img, null,
									null, null);
							taskLikeTv.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									likeTask();
								}
								
							});
						}

						findViewById(R.id.track_content_wrap).setVisibility(View.VISIBLE);
						findViewById(R.id.detail_info_wrap).setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (msg.what == LIKE_SUCCESS) {
				// The new count is shown without asking the server again, and clicking is turned
				// off so the same user cannot like twice from this screen.
				recommendNum = recommendNum + 1;
				taskLikeTv.setText(recommendNum + "");
				taskLikeTv.setTextColor(getResources()
						.getColor(R.color.orange));

				Drawable img = getResources().getDrawable(
						R.drawable.o_like);
				img.setBounds(0, 0, img.getMinimumWidth(),
						img.getMinimumHeight());
				taskLikeTv.setCompoundDrawables(img, null,
						null, null);
				taskLikeTv.setClickable(false);
			} else if(msg.what == REQUEST_COPT_TASK_SUC){ //请求工作副本成功
				// popuWindow is set only by popuCopyTask, which is the only way copyTask, and so
				// this message, can be reached.
				popuWindow.dismiss();
				Toast.makeText(TrackInfo.this, "请求践行任务发送成功！",
						Toast.LENGTH_LONG).show();
			}
			// Drops any queued messages with the same code, so repeated posts are handled only
			// once.
			handler.removeMessages(msg.what);
		}

	};
	
	/**
	 * Set by popuCopyTask; copyTask reads it, so the popup must be shown before copyTask is
	 * called.
	 */
	EditText requestContent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView and the action bar setup can find their views.
		setContentView(R.layout.track_info);
		Intent intent = getIntent();
		trackId = intent.getIntExtra("trackId", 0);
		trackContent = intent.getStringExtra("trackContent");
		// The user must be read before the loader thread starts, since loadTrackInfo needs its
		// session id for the request.
		user = ((MainApplication) getApplication()).getUser_2();
		setUpActionBar();
		setOverflowShowingAlways();

		initView();
		
		// The network call runs off the main thread; its result reaches the UI only through the
		// LOADING_SUCCESS message.
		new Thread() { // 开启新线程网络数据
			public void run() {
				loadTrackInfo();
				Log.v(LOG_TAG, "onCreate,loadTaskInfo");

				Message message = new Message();
				message.what = LOADING_SUCCESS;
				handler.sendMessage(message);
			}
		}.start();
	}
	
	/**
	 * Keeps references only to views used outside handleMessage; the to_pro button routes its
	 * clicks to onClick.
	 */
	private void initView(){
		taskContentWrap = (ScrollView)findViewById(R.id.task_content_wrap);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		copyFromUserWrap = (LinearLayout) findViewById(R.id.copy_from_user_wrap);
		copyFromTaskWrap = (LinearLayout) findViewById(R.id.copy_from_task_wrap);
		fatherTaskWrap = (LinearLayout) findViewById(R.id.father_task_wrap);
		detailInfo = (LinearLayout) findViewById(R.id.detail_info_wrap);
		noTaskTv = (TextView)findViewById(R.id.no_task);
		copyFromUserTv = (TextView) findViewById(R.id.copy_from_user);
		copyFromTaskTv = (TextView) findViewById(R.id.copy_from_task);
		fatherTaskTopicTv = (TextView) findViewById(R.id.father_task_topic);
		taskTopicTv = (TextView) findViewById(R.id.task_topic);
		taskContentTv = (TextView) findViewById(R.id.task_content);
		taskBeginTimeTv = (TextView) findViewById(R.id.task_begin_time);
		taskEndTimeTv = (TextView) findViewById(R.id.task_end_time);
		taskCycleTv = (TextView) findViewById(R.id.task_cycle);
		taskLikeTv = (TextView) findViewById(R.id.task_like);
		
		toPro = (Button) findViewById(R.id.to_pro);
		toPro.setOnClickListener(this);
	}

	/**
	 * Blocking call meant for a background thread: it fetches the track as JSON with the current
	 * session id and stores it in trackObj only when state is zero or more. Any exception,
	 * including a response that is not a JSON object, is printed and leaves trackObj unchanged.
	 */
	public void loadTrackInfo() {
		String url = "https://www.tracker-app.example/mobileFile/showUserTrack.action?trackItemId="
				+ trackId;
		Log.v(LOG_TAG, "url:" + url);
		try {
			String dataListStr = HttpUtil.getRequest(url, user.getSessionId());
			JSONTokener jsonParser = new JSONTokener(dataListStr);
			JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
			Log.v(LOG_TAG, "jsonObj:" + jsonObj);
			int state = jsonObj.getInt("state");
			if (state >= 0) {
				this.trackObj = jsonObj;
			} else {
				// A negative state is treated as an expired session; credentials saved per user id
				// are read so the login can be repeated without the user.
				SharedPreferences sharedPreferences = PreferenceUtil
						.getSharePreferences(TrackInfo.this, "userInfo_"
								+ user.getUserId());
				
				String userAccount = sharedPreferences.getString("USER_ACCOUNT",
						"");
				String passWord = sharedPreferences.getString("PASS_WORD", "");
				if (!userAccount.equals("") && !passWord.equals("")) {
					String oldSessionId = user.getSessionId();
					// join blocks this worker thread until LoginHandler finishes, so the user
					// re-read from the application afterwards carries the new session.
					Thread th = new Thread(new LoginHandler(this));
					th.start();
					th.join();
					user = ((MainApplication) getApplication()).getUser_2();
					Intent intent = new Intent();
					// The broadcast asks the alert service to restart its task session with the
					// new login.
					intent.setAction("com.torvilio.UpdateAlertService.NEWDATA");
					intent.putExtra("cmd", UpdateAlertConstant.CMD_START_UP_TASK_SESSION);
					sendBroadcast(intent);
					// 自动登录得到新会话后才重新请求
					if (!user.getSessionId().equals(oldSessionId))
						loadTrackInfo();
				} else {
					// Without stored credentials the login screen is opened, and trackObj stays
					// null, so the handler shows the no-task text.
					Intent intent = new Intent();
					intent.setClass(TrackInfo.this, Login.class);
					startActivity(intent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts a like for taskId on a new thread. Any nonzero integer reply counts as success and
	 * goes to the handler; a reply of 0 shows an error toast, and a reply that is not a number
	 * throws and is only printed.
	 */
	public void likeTask() {
		new Thread() {
			public void run() {
				String url = "https://www.tracker-app.example/userTask/taskRecommend.action?taskId="
						+ taskId;
				try {
					Map<String, String> rawParams = new HashMap<String, String>();
					rawParams.put("taskId", taskId + "");
					// 调用post提交方法
					String result = HttpUtil.postRequest(url, rawParams, user
							.getSessionId());

					if (Integer.parseInt(result) != 0) {
						Message message = new Message();
						message.what = LIKE_SUCCESS;
						handler.sendMessage(message);

					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(TrackInfo.this, "操作出错，请刷新页面后重试。",
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Builds the copy-request popup as a focusable, centred window. Cancel closes it, and the
	 * confirm button hands the typed text to copyTask.
	 */
	public void popuCopyTask() {
		View popuView = getLayoutInflater().inflate(R.layout.copy_task, null);
		TextView copyTitle = (TextView) popuView.findViewById(R.id.copy_title);
		requestContent = (EditText) popuView.findViewById(R.id.request_content);
		copyTitle.setText("想要拥有相同的经历和体验吗？一定有你的理由！告诉 该任务的发布者，如果同意的话，这个任务就会被复制，成为你的任务了。");
		Button cancelBt = (Button) popuView.findViewById(R.id.do_cancle);
		Button sureBt = (Button) popuView.findViewById(R.id.do_sure);

		popuWindow = new PopupWindow(popuView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		
		// A background drawable is set so that touches outside can dismiss the window.
		popuWindow.setBackgroundDrawable(getDrawable());
		popuWindow.setOutsideTouchable(true);
		popuWindow.setAnimationStyle(R.style.AppBaseTheme);
		popuWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		popuWindow.update();
		System.out.println("-------------cancelBt:" + cancelBt);
		cancelBt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				popuWindow.dismiss();
			}
		});
		sureBt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				copyTask();
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	  private Drawable getDrawable() {
	    ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
	    //颜色可以随便设置
	    bgdrawable.getPaint().setColor(getResources().getColor(android.R.color.transparent));
	    return bgdrawable;
	  }
	
	/**
	 * Checks on the UI thread that the request text is not blank, then posts taskId, taskUserId
	 * and the text on a new thread. Only the reply 1 reaches the handler as success; any other
	 * reply or any exception ends in the failure toast.
	 */
	public void copyTask(){
		String requestContentStr = requestContent.getText().toString();
		if(requestContentStr == null || requestContentStr.trim().equals("")){
			Toast.makeText(this, "请求内容不能为空。",
					Toast.LENGTH_LONG).show();
			return;
		}
		
		new Thread() {
			public void run() {
				String url = "https://www.tracker-app.example/userTask/requestTaskCopy.action?";
				try {
					Map<String, String> rawParams = new HashMap<String, String>();
					// The text is read again inside the thread and not taken from the checked
					// local, so this is the value that is sent.
					String requestContentStr = requestContent.getText().toString();
					rawParams.put("taskId", taskId + "");
					rawParams.put("responseUserId", taskUserId + "");
					rawParams.put("requestContent", requestContentStr);
					String result = HttpUtil.postRequest(url, rawParams, user
							.getSessionId());

					if (Integer.parseInt(result) == 1) { //1:请求工作副本成功
						Message message = new Message();
						message.what = REQUEST_COPT_TASK_SUC;
						handler.sendMessage(message);
						// Returning here skips the failure toast below, which otherwise runs for
						// every other outcome.
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(TrackInfo.this, "请求践行任务发送失败，请稍后重试。", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}.start();
	}

	public void onStart() {
		Log.i(LOG_TAG, "------------------------onStart-------------");
		super.onStart();
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(LOG_TAG, "-----------------------onKeyDown");
		// 按下的如果是BACK，同时没有重复
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Intent intent = this.getIntent();
			setResult(1, intent);
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setUpActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		Log.i(LOG_TAG,
				"actionBar.getNavigationMode:"
						+ actionBar.getNavigationMode());
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	/** 菜单、返回键响应 */
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.process_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// runningTaskId comes from the superclass; the run item shows pause while this task is the
		// one running and play otherwise.
		if (runningTaskId == taskId) {
			menu.findItem(R.id.action_proc_run).setIcon(
					R.drawable.w_playback_pause);
		} else {
			menu.findItem(R.id.action_proc_run).setIcon(
					R.drawable.w_playback_play);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressLint("NewApi")
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent intent = new Intent();
		Date beginDate;
		switch (item.getItemId()) {
		case android.R.id.home: // 返回键
			finish();
			break;
		
		case R.id.action_alarm:
			popuAlertTaskWindow();
			break;
		case R.id.action_task_info:
			if (detailInfo.getVisibility() == View.VISIBLE) {
				detailInfo.setVisibility(View.GONE);
			} else {
				detailInfo.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.action_proc_propose: {
			intent.setClass(this, Propose.class);
			intent.putExtra("taskId", taskId);
			startActivityForResult(intent, 1);
		}
			break;
		// Toggles the run state: it stops the task if this one is running, or begins it at the
		// current time. On starting, it also adds an alert entry if none exists for this task,
		// with the stop time one day after the start and both counters at 0.
		case R.id.action_proc_run: {
			if (runningTaskId == taskId) {
				this.stopTask();
			} else {
				beginDate = TimeUtil.getDateTime();
				this.beginTask(taskId, taskTopic, beginDate);
				boolean isInTaskList = this.checkIsInAlertTasks(taskId);
				if (!isInTaskList) {
					JSONObject alertTaskJson = new JSONObject();
					try {
						alertTaskJson.put("taskId", taskId);
						alertTaskJson.put("topic", taskTopic);
						alertTaskJson.put("startTime",
								tDateFormat.format(beginDate));
						alertTaskJson.put("stopTime",
								tDateFormat.format(TimeUtil.addDayToDate(
										beginDate, 1)));
						alertTaskJson.put("extendCount", 0);
						alertTaskJson.put("isAlert", 0);
						alertTaskList.add(alertTaskJson);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			// Invalidating the panel makes onPrepareOptionsMenu run again, which swaps the play
			// and pause icon to match the new state.
			getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);// 刷新menu

		}
			break;
		
		case R.id.action_proc_edit: {
			intent.setClass(this, EditTask.class);
			intent.putExtra("taskId", taskId);
			startActivity(intent);
			// This screen finishes once the editor opens, so returning from the editor does not
			// come back here.
			this.finish();
		}
			break;
		case R.id.action_proc_share_sinna:
			Toast.makeText(this, "Sinna", Toast.LENGTH_SHORT).show();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
	
	/** 显示menu图标 */
	private void setOptionalIconsVisible(Menu menu) {
		if (menu != null) {
			if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
				try {
					Method m = menu.getClass().getDeclaredMethod(
							"setOptionalIconsVisible", Boolean.TYPE);
					m.setAccessible(true);
					m.invoke(menu, true);
				} catch (Exception e) {
					// ignore exception
				}
			}
		}
	}

	/** 显示menu图标 */
	public boolean onMenuOpened(int featureId, Menu menu) {
		boolean result = true;
		// Platforms from Honeycomb on only need the icons turned on for the action bar menu; older
		// ones go through the support action bar view below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
				setOptionalIconsVisible(menu);
			}
			result = super.onMenuOpened(featureId, menu);
		} else {
			ActionBarView actionBarView = (ActionBarView) findViewById(R.id.action_bar);

			if (featureId == Window.FEATURE_ACTION_BAR) {
				// With no menu passed in, the menu is taken from the presenter's private mMenu
				// field, reached through the superclass of the action bar view.
				if (menu == null) {
					try {
						Field menuPresenterField = actionBarView.getClass()
								.getSuperclass()
								.getDeclaredField("mActionMenuPresenter");
						menuPresenterField.setAccessible(true);
						ActionMenuPresenter menuPresenter = (ActionMenuPresenter) menuPresenterField
								.get(actionBarView);
						Field menuField = BaseMenuPresenter.class
								.getDeclaredField("mMenu");
						menuField.setAccessible(true);
						menu = (Menu) menuField.get(menuPresenter);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				setOptionalIconsVisible(menu);
				result = super.onMenuOpened(featureId, menu);
			} else {
				// For any other feature, such as the menu key's panel, the action bar overflow is
				// shown instead, and false stops the default panel from opening.
				actionBarView.showOverflowMenu();
				result = false;
			}
		}

		return result;
	}

	/** 将三个点显示在顶部 */
	@SuppressLint("NewApi")
	private void setOverflowShowingAlways() {
		try {
			// Setting the static sHasPermanentMenuKey to false makes the platform believe there is
			// no hardware menu key, so the overflow button is drawn in the action bar. Any
			// reflection failure is printed and the default behaviour stays.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ViewConfiguration config = ViewConfiguration.get(this);
				Field menuKeyField = ViewConfiguration.class
						.getDeclaredField("sHasPermanentMenuKey");
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			} else {
				ActionBarView actionBarView = (ActionBarView) findViewById(R.id.action_bar);

				// On older platforms the action bar's menu presenter is replaced by one that
				// reserves an overflow slot. This callback sends submenus to the window callback
				// and closes the options menu when they close.
				MenuPresenter.Callback menuCallback = new MenuPresenter.Callback() {

					@Override
					public boolean onOpenSubMenu(
							android.support.v7.internal.view.menu.MenuBuilder subMenu) {
						boolean result = false;
						Window.Callback cb = getWindow().getCallback();
						if (cb != null) {
							result = true;
							cb.onMenuOpened(Window.FEATURE_ACTION_BAR,
									subMenu);
						}
						return result;
					}

					@Override
					public void onCloseMenu(
							android.support.v7.internal.view.menu.MenuBuilder menu,
							boolean allMenusAreClosing) {
						closeOptionsMenu();
					}

				};

				Field menuPresenterField = actionBarView.getClass()
						.getSuperclass()
						.getDeclaredField("mActionMenuPresenter");
				menuPresenterField.setAccessible(true);
				ActionMenuPresenter menuPresenter = new ActionMenuPresenter(this);
				menuPresenter.setReserveOverflow(true);
				menuPresenter.setCallback(menuCallback);
				menuPresenter.setId(R.id.action_menu_presenter);
				menuPresenterField.set(actionBarView, menuPresenter);

				// The expanded-action-view presenter is rebuilt through its non-public constructor
				// and set on the action bar view.
				Field expandedMenuPresenterField = actionBarView.getClass()
						.getDeclaredField("mExpandedMenuPresenter");
				expandedMenuPresenterField.setAccessible(true);
				Constructor<?> contructor = Class
						.forName(
								"android.support.v7.internal.widget.ActionBarView$ExpandedActionViewMenuPresenter")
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

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result codes from the Propose screen opened by the propose menu item; other codes are
		// passed on silently.
		if (resultCode == ResultCode.PROPOSE_SUCCESS) {
			Toast.makeText(this, "推荐成功！", Toast.LENGTH_LONG).show();
		} else if (resultCode == ResultCode.PROPOSE_FAIL) {
			Toast.makeText(this, "推荐失败！", Toast.LENGTH_LONG).show();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onResume() {
		Log.i(LOG_TAG, "------------------------onResume-------------");
		super.onResume();
	};

	public void onPause() {
		Log.i(LOG_TAG, "------------------------onPause-------------");

		super.onPause();
	};

	public void onStop() {
		Log.i(LOG_TAG, "------------------------onStop-------------");
		super.onStop();
	};

	public void onDestroy() {
		Log.i(LOG_TAG, "------------------------onDestroy-------------");

		super.onDestroy();
	};

	@Override
	public
	void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_record: {
			Intent alarmIntent = new Intent(this, AddMultiRecord.class);
			alarmIntent.putExtra("taskId", taskId);
			System.out.println("---------------1 visibleRight:" + visibleRight);
			alarmIntent.putExtra("visibleRight", visibleRight);
			startActivityForResult(alarmIntent, 1);
			break;
		}
		case R.id.to_pro: {
			// The TrackRecord screen gets ids from the loaded JSON; before loading finishes,
			// taskId and trackUserId are still 0.
			Intent serverIntent = new Intent(this, TrackRecord.class);
			serverIntent.putExtra("trackId", trackId);
			serverIntent.putExtra("taskId", taskId);
			serverIntent.putExtra("trackUserId", trackUserId);
			serverIntent.putExtra("trackContent", trackContent);
			
			startActivity(serverIntent);
			break;
		}
		}
	};
	
	/**
	 * Downloads the drawable at the first URL argument and sizes it to its intrinsic dimensions;
	 * on any failure it returns null.
	 */
	class ShowDrawable extends AsyncTask<String, Void, Drawable> { 
		 

		@Override
		protected Drawable doInBackground(String... params) {
			Drawable d;
			try {
				URL url = new URL(params[0]);
				d = Drawable.createFromStream(url.openStream(), "");
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			return d;
		}
}
	
	
	/**
	 * Html image loader that uses the last path segment of an http URL as a file name in external
	 * storage. A cached file is decoded and scaled now; a missing one starts a download and
	 * returns null, so the image is left out of this render. Paths not starting with http always
	 * yield null.
	 */
	private final class NetworkImageGetter implements
			Html.ImageGetter {

		@Override
		public Drawable getDrawable(String path) {
			Drawable d = null;
			if (path.startsWith("http")) {
				System.out.println("------------------path:" + path);
				String picName = path.substring(path.lastIndexOf("/") + 1,
						path.length());
				System.out.println("------------------picName:" + picName);
				File file = new File(Environment.getExternalStorageDirectory(),
						picName);

				if (file.exists()) {
					d = Drawable.createFromPath(file.getAbsolutePath());
					if (d == null) return null;
					int w = d.getIntrinsicWidth();
					int h = d.getIntrinsicHeight();
					// Both sides are multiplied by display width over display height with integer
					// division; with a 720 by 1280 display, a 200 by 100 image becomes 112 by 56.
					w = WindowConstant.displayWidth * w
							/ WindowConstant.displayHeight;
					h = WindowConstant.displayWidth * h
							/ WindowConstant.displayHeight;
					d.setBounds(0, 0, w, h);
				} else {
					TextView mTvThree = new TextView(TrackInfo.this);
					AsyncLoadNetworkPic asyncLoadNetworkPic = new AsyncLoadNetworkPic(
							mTvThree, picName, this);
					asyncLoadNetworkPic.execute(path);
				}
			}
			return d;
		}
	}
	
	public interface OnHeadlineSelectedListener {
		void onArticleSelected(int position);
	}
	
	/**
	 * Saves one image to external storage, then renders htmlStr again through the same image
	 * getter, which now finds the cached file.
	 */
	private final class AsyncLoadNetworkPic extends
			AsyncTask<String, Integer, Void> {
		private String picName;
		private TextView mTvThree;
		private NetworkImageGetter mImageGetter;

		public AsyncLoadNetworkPic(TextView changePicTv, String picName,
				NetworkImageGetter mImageGetter) {
			this.mTvThree = changePicTv;
			this.picName = picName;
			this.mImageGetter = mImageGetter;
		}

		@Override
		protected Void doInBackground(String... params) {
			loadNetPic(params);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The new render happens only if the file exists, so a failed download does not start
			// another download in a loop.
			if (new File(Environment.getExternalStorageDirectory(), picName).exists())
				mTvThree.setText(Html.fromHtml(htmlStr, mImageGetter, null));
		}

		/**
		 * Copies the response to the file in 1024-byte chunks, but only on HTTP 200 with a 5
		 * second connect timeout; other codes are logged and no file is written.
		 */
		private void loadNetPic(String... params) {
			String path = params[0];
			File file = new File(Environment.getExternalStorageDirectory(),
					picName);
			InputStream inputStream = null;
			FileOutputStream fileOutputStream = null;
			try {
				URL url = new URL(path);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setConnectTimeout(5000);
				connection.setRequestMethod("GET");

				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					inputStream = connection.getInputStream();
					fileOutputStream = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = inputStream.read(buffer)) != -1) {
						fileOutputStream.write(buffer, 0, len);
					}
				} else {
					Log.i(LOG_TAG, connection.getResponseCode() + "");
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Each stream is closed in its own try, so a failure closing one still lets the
				// other be closed.
				try {
					if (inputStream != null)
						inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (fileOutputStream != null)
						fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Intent intent = new Intent();
		Log.i(LOG_TAG, "-----------------onTouch,v:" + v.getId());
		switch (v.getId()) {
		case R.id.father_task_topic:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				intent.setClass(TrackInfo.this, TrackInfo.class);
				intent.putExtra("taskId", fatherTaskId);
				intent.putExtra("taskUserId", this.taskUserId);
				intent.putExtra("tabIndex", 0);
				startActivityForResult(intent, 1);
			}
			break;
		case R.id.copy_from_task:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				intent.setClass(TrackInfo.this, TrackInfo.class);
				intent.putExtra("taskId", copyFromTaskId);
				intent.putExtra("taskUserId", copyFromUserId);
				intent.putExtra("tabIndex", 0);
				startActivityForResult(intent, 1);
			}
			break;

		default:
			break;
		}
		return false;
	}
}
