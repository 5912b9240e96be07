/*
 * Runs the screen for creating a task and posting it to the server. On creation it reads an
 * optional parent task id, topic, cycle scope and cycle end from the launching intent. It fills
 * the form with a default half-hour time window and loads the user's visibility groups on a worker
 * thread. The group fetch, the task submission, the location polling and the cycle popup all
 * report back by sending a message code to the shared handler, which updates the views on the main
 * thread. Submitting checks the form, adds alarm, cycle and location parameters, and posts them
 * with the session id. When the reply has a positive state, the new task id is returned to the
 * caller.
 */
package com.torvilio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.torvilio.application.MainApplication;
import com.torvilio.common.ResultCode;
import com.torvilio.custom.view.CycleSetPopuWindow;
import com.torvilio.util.DialogUtil;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.TimeUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AddTask extends AlertFragmentActivity implements View.OnClickListener,View.OnTouchListener{
	
	static final String LOG_TAG = "AddTask";
	/**
	 * Message codes that the handler dispatches on. Worker threads, the location timer and the
	 * cycle popup send these codes instead of changing views themselves.
	 */
	static final int SET_USER_GROUP = 1;
	static final int ADD_TASK_SUCCESS = 2;
	static final int SET_CYCLE_SUCCESS = 3;
	static final int LOCATING_SUC = 4;
	static final int LOCATING_FAIL = 5;

	/**
	 * Holds the visibility choices. Index 0 is the self-only entry (id 0), the server's groups
	 * follow, and the last entry is the everyone entry (id -1). A group created on the group
	 * screen is inserted at index 1.
	 */
	List<UserGroup> groupList = new ArrayList<UserGroup>();
	ArrayAdapter<UserGroup> groupAdapter;
	CycleSetPopuWindow cycleSet;
	/**
	 * Holds the raw reply of the group request, set by the fetch thread before it posts
	 * SET_USER_GROUP. It stays null if the request or the parse failed.
	 */
	JSONObject groupJson;
	/**
	 * Uses the same pattern as the text written by the date-time picker, so the default times and
	 * the picked times have one format for TimeUtil.StringToDate.
	 */
	SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private LocationClient locationClient;
	private TextView fatherTaskTopicTV;
	private Spinner alarmTypeSp;
	private Spinner advanceTimeSp;
	private Spinner visibleRightSp;
	private TextView setCycleTV;
	private TextView cycleStrTV;
	private LinearLayout timeSetWrap;
	private EditText taskBeginTimeET;
	private EditText taskEndEimeET;
	private EditText customTimeET;
	private EditText taskTopicET;
	private EditText taskLocationET;
	private EditText taskContentET;
	private RadioGroup alarmSetRG;
	private CheckBox rankingCK;
	private Button addTask;
	private LinearLayout fatherTaskWrap;
	private LinearLayout alarmTimeSet;
	private ImageView locationIV;
	
	/**
	 * A parent id of 0 means there is no parent task: the parent section stays hidden and "0" is
	 * sent as fatherTaskId.
	 */
	private int fatherTaskId;
	private String fatherTaskTopic;
	private Date startTime;
	private Date endTime;
	/**
	 * These are set only when the cycle popup reports state 1. Until then they are null when
	 * passed into the popup.
	 */
	private String startTimeStr;
	private String endTimeStr;
	private String cycleEnd;
	private String cycleEndTimeStr;
	private int cycleDay;
	/**
	 * Starts at 0, and the submit step treats 0 like an active cycle: anything other than -1 sends
	 * the cycle fields with isDelCycle 0.
	 */
	private int cycleState;
	private int cycleType;
	private int cycleNum;
	private int cyclePeriod;
	/**
	 * Both scopes default to -1. The parent's scope comes from the "cycleScope" extra and is only
	 * handed to the cycle popup.
	 */
	private int cycleScope = -1;
	private int fatherTaskCycleScope = -1;
	/**
	 * Written by the submit thread from the reply. The success branch returns a result only when
	 * it is positive.
	 */
	private int taskId;
	
	private ProgressDialog proDialog;
	/**
	 * Replaced with a fresh Timer on each location request and cancelled in onDestroy. timerCount
	 * counts the polls of the current attempt.
	 */
	Timer timer = new Timer();
	private int timerCount = 0;
	/**
	 * The last fix returned by polling. When it is non-null at submit time, longitude, latitude
	 * and address are added to the request.
	 */
	private BDLocation bdLocation;
	
	/**
	 * Created while the activity is being built, so it handles messages on the main thread. That
	 * is where each branch below can touch views and dialogs.
	 */
	Handler handler = new Handler() {   
	    @Override   
	    public void handleMessage(Message msg) {
	    	// Also sent after a failed request, so the spinner always receives at least the
	    	// self-only and everyone entries. Example: a reply with state 1, size 2 and keys
	    	// group0 and group1 gives the list self-only, group0, group1, everyone.
	    	if(msg.what == SET_USER_GROUP) {
				groupList.add(new UserGroup("自身可见",0));
				if(groupJson != null) {
					try {
						// Both state and size must be positive. A missing key throws
						// JSONException, which is caught, so any groups already added stay and the
						// everyone entry is still appended.
						if(groupJson.getInt("state")>0&&groupJson.getInt("size")>0) {
							JSONObject groups = groupJson.getJSONObject("groups");
							for(int i = 0; i < groups.length(); i++) {
								JSONObject group = groups.getJSONObject("group" + i);
								groupList.add(new UserGroup(group.getString("name"), group.getInt("id")));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} 
				} 
				groupList.add(new UserGroup("所有人可见",-1));
				groupAdapter = new ArrayAdapter<UserGroup>(AddTask.this,  
						android.R.layout.simple_list_item_1, groupList);
				//将adapter 添加到spinner中 
				visibleRightSp.setAdapter(groupAdapter); 
			} else if(msg.what == ADD_TASK_SUCCESS) {
				Toast.makeText(AddTask.this, "添加任务成功！", Toast.LENGTH_LONG).show();
				// Reuses the launching intent to carry the new task id, user id and topic back
				// under ResultCode.ADD_TASK_SUC, then closes the screen.
				if(taskId > 0) {
					Intent intent = getIntent();
					intent.putExtra("taskId", taskId);
					intent.putExtra("taskUserId", user.getUserId());
					intent.putExtra("taskTopic", taskTopicET.getText().toString());
					intent.putExtra("tabIndex", 0);
					setResult(ResultCode.ADD_TASK_SUC,intent);
					AddTask.this.finish();
				}
			} else if(msg.what == SET_CYCLE_SUCCESS) {
				cycleState = cycleSet.getCycleState();
				System.out.println("------------cycleState:" + cycleState);
				// State 1 copies every value from the popup and replaces the time inputs with the
				// cycle summary. State -1 shows the time inputs again. Any other state is stored
				// but changes nothing visible.
				if(cycleState == 1) {
					startTimeStr = cycleSet.getStartTimeStr();
					endTimeStr = cycleSet.getEndTimeStr();
					taskBeginTimeET.setText(startTimeStr);
					taskEndEimeET.setText(endTimeStr);
					cycleEndTimeStr = cycleSet.getCycleEndTimeStr();
					cycleDay = cycleSet.getCycleDay();
					cycleType = cycleSet.getCycleType();
					cyclePeriod = cycleSet.getCyclePeriod();
					cycleNum = cycleSet.getCycleNum();
					cycleScope = cycleSet.getCycleScope();
					cycleStrTV.setText(cycleSet.getCyleStr());
					cycleStrTV.setVisibility(View.VISIBLE);
					timeSetWrap.setVisibility(View.GONE);
				} else if(cycleState == -1){
					cycleStrTV.setVisibility(View.GONE);
					timeSetWrap.setVisibility(View.VISIBLE);
				}
			} else if(msg.what == LOCATING_SUC) {
				System.out.println("-------------------LOCATING_SUC");
				// Both outcomes close the progress dialog and stop the location client. Only
				// success writes the fix's address into the location field.
				proDialog.dismiss();
				locationClient.stop();
				taskLocationET.setText(bdLocation.getAddrStr());
			} else if(msg.what == LOCATING_FAIL) {
				System.out.println("-------------------LOCATING_FAIL");
				proDialog.dismiss();
				locationClient.stop();
				Toast.makeText(AddTask.this, "定位失败！", Toast.LENGTH_SHORT).show();
			}
	    	// Drops any other queued messages with this code, so several posts of one code made
	    	// before it is handled are acted on once.
	    	handler.removeMessages(msg.what);
		} 
	};
	
	/**
	 * Shared by three spinners, but only the alarm-type spinner acts on a selection. Position 0
	 * hides the alarm settings and any other position shows them.
	 */
	AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			switch(parent.getId()) {
				case R.id.alarm_type:
					if(alarmTypeSp.getSelectedItemPosition()==0) {
						alarmTimeSet.setVisibility(View.GONE);
					} else {
						alarmTimeSet.setVisibility(View.VISIBLE);
					}
					break;
			}
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}

	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "------------------------onCreate-------------");
		// The application's location client is started when the screen is created. It is stopped
		// when a locating attempt ends and again in onDestroy.
		locationClient = ((MainApplication)this.getApplication()).getmLocationClient();
		locationClient.start();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_task);
		
		// A missing "taskId" extra yields 0, which means no parent task.
		fatherTaskId = getIntent().getIntExtra("taskId", 0);
		fatherTaskTopic = getIntent().getStringExtra("taskTopic");
		fatherTaskCycleScope = getIntent().getIntExtra("cycleScope", -1);
		cycleEnd = getIntent().getStringExtra("cycleEnd");

		initView();
		
		// Listeners are attached after initView, because the spinner fields are null until then.
		alarmTypeSp.setOnItemSelectedListener(itemSelectedListener);
        advanceTimeSp.setOnItemSelectedListener(itemSelectedListener);
        visibleRightSp.setOnItemSelectedListener(itemSelectedListener);
        
		// Runs after the views exist, because the SET_USER_GROUP branch writes to visibleRightSp.
		getUserGroup();
	}
	
	public void initView() {
		fatherTaskWrap = (LinearLayout)findViewById(R.id.father_task_wrap);
		alarmTimeSet = (LinearLayout)findViewById(R.id.alarm_time_set);
		timeSetWrap = (LinearLayout)findViewById(R.id.time_set_wrap);
		setCycleTV = (TextView)findViewById(R.id.set_cycle);
		cycleStrTV = (TextView)findViewById(R.id.cycle_str);
		fatherTaskTopicTV = (TextView)findViewById(R.id.father_task_topic);
		taskTopicET = (EditText)findViewById(R.id.task_topic);
		taskLocationET = (EditText)findViewById(R.id.task_location);
		taskContentET = (EditText)findViewById(R.id.task_content);
		taskBeginTimeET = (EditText)findViewById(R.id.task_begin_time);
		taskEndEimeET = (EditText)findViewById(R.id.task_end_time);
		customTimeET = (EditText)findViewById(R.id.custom_time);
		alarmTypeSp = (Spinner)findViewById(R.id.alarm_type);
		advanceTimeSp = (Spinner)findViewById(R.id.advance_time);
		visibleRightSp = (Spinner)findViewById(R.id.visible_right);
		alarmSetRG= (RadioGroup)findViewById(R.id.alarm_set);
		rankingCK = (CheckBox)findViewById(R.id.ranking);
		addTask = (Button)findViewById(R.id.add_task);
		locationIV = (ImageView)findViewById(R.id.location_iv);
		
		if(fatherTaskId != 0) {
			fatherTaskWrap.setVisibility(View.VISIBLE);
			fatherTaskTopicTV.setText(fatherTaskTopic);
		}
		
		// The default window runs from now to now plus 1800 s, e.g. 10:00:00 to 10:30:00. These
		// locals shadow the fields of the same name, which stay unset here.
		Date startTime = TimeUtil.getDateTime();
		Date endTime = TimeUtil.addSecondsTODate(startTime, 1800);
		taskBeginTimeET.setText(tDateFormat.format(startTime));
		taskEndEimeET.setText(tDateFormat.format(endTime));
		
		((TextView)findViewById(R.id.add_group)).setOnClickListener(this);
		// Touch listeners are used rather than click listeners. onTouch returns true, so the time
		// fields open the picker instead of the keyboard.
		fatherTaskTopicTV.setOnTouchListener(this);
		taskBeginTimeET.setOnTouchListener(this);
		taskEndEimeET.setOnTouchListener(this);
		customTimeET.setOnTouchListener(this);
		addTask.setOnClickListener(this);
		setCycleTV.setOnTouchListener(this);
		locationIV.setOnTouchListener(this);
		
	}
	
	/**
	 * Sends a GET with the session id on a worker thread. Any exception (network, parse, or a
	 * reply that is not an object) still posts SET_USER_GROUP, with groupJson left as it was.
	 */
	public void getUserGroup() {
		new Thread() {
			public void run() {
				final String url = "https://www.tasksite.example/mobileTask/getUserGroup.action"; 
				try {
					String result = HttpUtil.getRequest(url, user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(result); 
					groupJson = (JSONObject)jsonParser.nextValue();
					Message message = new Message();
					message.what = SET_USER_GROUP;
					handler.sendMessage(message);
				} catch(Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(SET_USER_GROUP);
				}
			}
		}.start();
	}
	
	/**
	 * Checks run in order on a worker thread: both times present, start strictly before end, topic
	 * and content present, and a custom alarm time when custom mode is chosen. Each failure shows
	 * a dialog and returns before any request is sent.
	 */
	public void addTask() {
		new Thread() {
			public void run() {
				final String taskTopic;
				final String taskLocation;
				final String taskContent;
				final String taskBeginTime;
				final String taskEndEime;
				final String customTime;
				String result;
				taskTopic = taskTopicET.getText().toString();
				taskLocation = taskLocationET.getText().toString();
				taskContent = taskContentET.getText().toString();
				taskBeginTime = taskBeginTimeET.getText().toString();
				taskEndEime = taskEndEimeET.getText().toString();
				customTime = customTimeET.getText().toString();
				if(taskBeginTime.trim().equals("") || taskEndEime.trim().equals("")) {
					DialogUtil.showDialog(AddTask.this, "任务开始时间和结束时间不能为空！", false);
					return;
				}
				Date beginTime = TimeUtil.StringToDate(taskBeginTime);
				Date endTime = TimeUtil.StringToDate(taskEndEime);
				// Compared in milliseconds, so equal times are rejected, e.g. 10:00:00 to
				// 10:00:00.
				if(beginTime.getTime() >= endTime.getTime()) {
					DialogUtil.showDialog(AddTask.this, "任务开始时间应该小于任务结束时间！", false);
					return;
				}
				if(taskTopic.trim().equals("") || taskContent.trim().equals("")) {
					DialogUtil.showDialog(AddTask.this, "任务主题和内容不能为空！", false);
					return;
				}
				final String url = "https://www.tasksite.example/mobileTask/addMUserTask.action"; 
				Map<String,String> params=new HashMap<String,String>(); 
				// Location parameters are sent only if a locating attempt has produced a fix.
				if(bdLocation != null) {
					params.put("longitude", Double.toString(bdLocation.getLongitude()));
					params.put("latitude", Double.toString(bdLocation.getLatitude()));
					params.put("addrStr", bdLocation.getAddrStr());
				}
				params.put("taskTopic", taskTopic);
				params.put("taskContent", taskContent);
				params.put("taskType", "0");
				params.put("taskLocation", taskLocation);
				params.put("fatherTaskId", fatherTaskId+"");
				params.put("startTime", taskBeginTime);
				params.put("endTime", taskEndEime);
				UserGroup visibleGroup = (UserGroup)visibleRightSp.getSelectedItem();
				System.out.println("-----------------visibleRightName:"+ (visibleGroup!=null?visibleGroup.groupName:null));
				// Sends the group id: 0 for self only (also before the groups have arrived), -1 for
				// everyone, otherwise the server's group id.
				params.put("visibleRight", (visibleGroup!=null?visibleGroup.groupId:0)+"");
				// The ranking flag is sent only when checked and is absent otherwise.
				if(rankingCK.isChecked()) {
					params.put("isJoinedToAggrAndRank", "1");
				}
				// The alarm type is the spinner position, and 0 adds no alarm parameters. The
				// advance labels are matched literally and turned into HH:mm:ss durations; an
				// unmatched label adds no advanceAlarmTime.
				int alarmType = alarmTypeSp.getSelectedItemPosition();
				params.put("alarmType", alarmType+"");
				if(alarmType != 0) {
					if(alarmSetRG.getCheckedRadioButtonId() == R.id.advance_rb) {
						String advanceStr = advanceTimeSp.getSelectedItem().toString();
						System.out.println("--------advanceStr:"+ advanceStr);
						if(advanceStr.equals("15分钟")) {
							params.put("advanceAlarmTime", "00:15:00");
						} else if(advanceStr.equals("30分钟")) {
							params.put("advanceAlarmTime", "00:30:00");
						} else if(advanceStr.equals("1小时")) {
							params.put("advanceAlarmTime", "01:00:00");
						}
					} else {
						if(customTime.trim().equals("")) {
							DialogUtil.showDialog(AddTask.this, "自定义提醒时间不能为空！", false);
							return;
						}
						params.put("alarmTime", customTime);
					}
				} 
				// Sends the values last copied from the cycle popup, or the defaults (0, -1 and a
				// null end) if the popup never reported state 1.
				if(cycleState != -1) {
					params.put("isDelCycle", "0");
					params.put("cycleType", cycleType+"");
					params.put("cycleScope", cycleScope+"");
					params.put("cycleNum", cycleNum+"");
					params.put("cycleEnd", cycleEndTimeStr);
					params.put("cyclePeriod", cyclePeriod+"");
					params.put("cycleDay", cycleDay+"");
				} else {
					params.put("isDelCycle", "1");
				}
				try {
					// A reply with a positive state stores taskId, posts success and returns. Any
					// other state, or any exception, falls through to the failure dialog.
					result = HttpUtil.postRequest(url, params, user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject json = (JSONObject)jsonParser.nextValue();
					System.out.println("------------json:" + json);
					if(json.getInt("state")>0) {
						taskId = json.getInt("taskId");
						Message message = new Message();
						message.what = ADD_TASK_SUCCESS;
						handler.sendMessage(message);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				DialogUtil.showDialog(AddTask.this, "添加任务失败！", false);
				
			}
		}.start();
	}
	
	/**
	 * Opens a date and time dialog for one of the three time fields. The title depends on the
	 * field id, and the pickers start from the field's current text. On confirm it writes the text
	 * as yyyy-MM-dd HH:mm:00.
	 */
	private void showDateTimeSelector(MotionEvent event, EditText et) {  
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.date_time_selector, null);

		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);
		builder.setView(view);

		if(et.getId() == R.id.task_begin_time) {
			builder.setTitle("任务开始时间");  
		} else if(et.getId() == R.id.task_end_time) {
			builder.setTitle("任务结束时间");  
		} else if(et.getId() == R.id.custom_time) {
			builder.setTitle("自定义提醒时间");  
		}
		final EditText telistener = et;

		// pass the touch to the field without bringing up the soft keyboard
		int inType = et.getInputType();
		// The input type is cleared only while the touch is replayed, so the caret moves without
		// the soft keyboard opening. It is then restored, and the caret is put at the end.
		et.setInputType(InputType.TYPE_NULL);
		et.onTouchEvent(event);
		et.setInputType(inType);
		et.setSelection(et.getText().length()); 

		String etText = et.getText().toString();
		DialogUtil.initDateTimePickers(datePicker, timePicker, etText);

		builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				StringBuffer sb = new StringBuffer();
				// DatePicker months count from 0, so 1 is added: month index 0 becomes "01".
				sb.append(String.format("%d-%02d-%02d", 
						datePicker.getYear(),
						datePicker.getMonth()+1,
						datePicker.getDayOfMonth()));
				sb.append(" ");
				// Pads the hour and minute by hand, like %02d: hour 9 and minute 5 give "09:05".
				// Seconds are always written as 00.
				int hour = timePicker.getCurrentHour();
				if(hour < 10) {
					sb.append("0"+hour);
				} else {
					sb.append(hour);
				}
				int minute = timePicker.getCurrentMinute();
				if(minute < 10) {
					sb.append(":").append("0"+minute);
				} else {
					sb.append(":").append(minute); 
				} 
				sb.append(":00");
				telistener.setText(sb);
				telistener.requestFocus();
				dialog.cancel();
			}
		});

		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * toString returns the name, so the ArrayAdapter shows group names while the submit step reads
	 * groupId.
	 */
	class UserGroup {
		private String groupName;
		private int groupId;

		public UserGroup(String groupName, int groupId) {
			this.groupName = groupName;
			this.groupId = groupId;
		}

		@Override
		public String toString() {
			return groupName;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG, "------------------------onActivityResult-------------resultCode:" + resultCode);
		if(resultCode == ResultCode.ADD_GROUP_SUC) {
			String newJsonObjStr = data.getStringExtra("newJsonObjStr");
			if(newJsonObjStr != null) {
				JSONObject obj;
				JSONTokener jsonParser = new JSONTokener(newJsonObjStr);
				try {
					obj = (JSONObject)jsonParser.nextValue();
					if(groupAdapter != null) {
						groupList.add(1, new UserGroup(obj.getString("groupName"),obj.getInt("id")));
						// Setting the adapter again makes the spinner show the inserted entry.
						visibleRightSp.setAdapter(groupAdapter);
						visibleRightSp.setSelection(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		Log.i(LOG_TAG, "------------------------onStart-------------");
		super.onStart();
	}
	@Override
	protected void onPause() {
	    super.onPause();
	    // Analytics page tracking is paired between onResume and onPause and uses LOG_TAG as the
	    // page name.
	    MobclickAgent.onPageEnd(LOG_TAG);
	    MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
	    super.onResume();
	    MobclickAgent.onPageStart(LOG_TAG);
	    MobclickAgent.onResume(this);
	}
	@Override
	public void onStop() {
		Log.i(LOG_TAG, "------------------------onStop-------------");
		super.onStop();
	}
	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "------------------------onDestroy-------------");
		// Cancels the polling timer and stops the location client before the activity goes away.
		timer.cancel();
		locationClient.stop();
		super.onDestroy();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId()) {
			case R.id.task_begin_time:
				if(event.getAction()==MotionEvent.ACTION_DOWN) {
					showDateTimeSelector(event, taskBeginTimeET);
				}
				break;
			case R.id.task_end_time:
				if(event.getAction()==MotionEvent.ACTION_DOWN) {
					showDateTimeSelector(event, taskEndEimeET);
				}
				break;
			case R.id.custom_time:
				if(event.getAction()==MotionEvent.ACTION_DOWN) {
					showDateTimeSelector(event, customTimeET);
				}
				break;
			case R.id.father_task_topic:
				if(event.getAction()==MotionEvent.ACTION_UP) {
					Intent intent = new Intent();
					intent.setClass(AddTask.this, TaskInfo.class);
					intent.putExtra("taskId", fatherTaskId);
					intent.putExtra("taskUserId", user.getUserId());
					intent.putExtra("taskTopic", fatherTaskTopic);
					intent.putExtra("tabIndex", 0);
					startActivity(intent);
				}
				break;
			case R.id.set_cycle:
				if(event.getAction()==MotionEvent.ACTION_DOWN) {
					// A new popup is built on each tap from the current cycle values. The cycle
					// end falls back to the intent's "cycleEnd" until the popup has supplied one,
					// and the popup reports back through the handler with SET_CYCLE_SUCCESS.
					cycleSet = new CycleSetPopuWindow(AddTask.this, startTimeStr, endTimeStr, cycleEndTimeStr == null ? cycleEnd : cycleEndTimeStr, cycleDay,
							cycleType, cyclePeriod, cycleNum, cycleScope, fatherTaskCycleScope, handler, SET_CYCLE_SUCCESS);
					cycleSet.getPopuSetCycle();
				}
				break;
			case R.id.location_iv:
				if(event.getAction()==MotionEvent.ACTION_DOWN) {
					proDialog = ProgressDialog.show(this, "", "正在获取地理信息……");
					if(timer != null){
						// a cancelled Timer cannot be rescheduled, so start each attempt with a fresh one
						timer.cancel();
						timer = new Timer();
						timerCount = 0;
			            // Polls the last known location every 1000 ms, starting at once. A fix
			            // posts LOCATING_SUC. Otherwise the count passes 5 on the sixth empty poll
			            // (about 5 s in), which posts LOCATING_FAIL, and either way the timer is
			            // cancelled.
			            timer.schedule(new TimerTask() {
			                public void run() {
			                	timerCount++;
			                	bdLocation = locationClient.getLastKnownLocation();
				                if(bdLocation != null) {
				                	Message message = new Message();
				                	message.what = LOCATING_SUC;
				    				handler.sendMessage(message);
				                	timer.cancel();
				                } else {
				                	if(timerCount > 5) {
				                		Message message = new Message();
					                	message.what = LOCATING_FAIL;
					    				handler.sendMessage(message);
				                		timer.cancel();
				                	}
				                }
			                }
			            }, 0, 1000);
			        }
				}
				break;
		}
		
		return true;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.add_task:
				addTask();
				break;
			case R.id.add_group:
				Intent intent = new Intent(this, GroupUser.class);
				intent.putExtra("groupId", 0);
				intent.putExtra("type", 0);
				intent.putExtra("fromType", 2);
				startActivityForResult(intent,1);
				break;
		}
		
	}
}
