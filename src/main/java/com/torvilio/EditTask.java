/*
 * Loads one existing task from the server, fills an edit form with it, and posts the edited task
 * back. onCreate starts a background thread running loadTaskInfo, which stores the parsed JSON in
 * taskObj and signals the handler; on the UI thread the handler fills the views and builds the
 * list of visibility groups. Saving runs upTask on another thread, which checks the form text,
 * posts it, and on success lets the handler return the result to the calling screen. Cycle
 * settings come back from a popup window through the same handler, and a Timer polls the location
 * client once per second for a location. Task content is rendered as HTML; its remote images are
 * downloaded to external storage and the text is rendered again as each download finishes.
 */
package com.torvilio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.torvilio.application.MainApplication;
import com.torvilio.common.ResultCode;
import com.torvilio.common.WindowConstant;
import com.torvilio.custom.view.AddRecordPopuWindow;
import com.torvilio.custom.view.CycleSetPopuWindow;
import com.torvilio.util.DialogUtil;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.TimeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Touch events open the pickers, the cycle popup, the parent task and the location lookup; clicks
 * handle saving and adding a group.
 */
public class EditTask extends AlertFragmentActivity implements View.OnClickListener,
		View.OnTouchListener {

	final static String LOG_TAG = "EditTask";
	private LocationClient locationClient;
	private int taskId;
	private int copyFromTaskId;
	private int copyFromUserId;
	/**
	 * Starts at 0 and is only changed by the cycle popup. The value -1 makes upTask send
	 * isDelCycle=1; any other value sends the stored cycle fields.
	 */
	private int cycleState;
	private int recommendNum;
	private String startTimeStr;
	private String endTimeStr;
	private String taskTopic;
	private String cycleEndTimeStr;
	private int cycleType;
	private int cyclePeriod;
	/**
	 * Stays -1 until loading succeeds or the cycle popup supplies a scope.
	 */
	private int cycleScope = -1;
	/**
	 * Read only from the loaded task and passed to the cycle popup.
	 */
	private int fatherTaskCycleScope = -1;
	private int cycleNum;
	private int cycleDay;
	/**
	 * Visibility loaded from the server; upTask sends it only when the visibility spinner has no
	 * selected item.
	 */
	private int visibleRight;
	CycleSetPopuWindow cycleSet;
	AddRecordPopuWindow addRecordPopuWindow;
	/**
	 * Null until loading succeeds, so onActivityResult only rebinds the spinner after the form has
	 * been filled.
	 */
	ArrayAdapter<UserGroup> groupAdapter;

	/** for Message what */
	final static int LOADING_SUCCESS = 0x02;
	/**
	 * Each code is handled by one branch of handler, so the values must stay distinct.
	 */
	final static int UP_TASK_SUCCESS = 0x01;
	final static int SET_CYCLE_SUCCESS = 0x03;
	final static int SET_USER_GROUP = 0x07;
	final static int LOCATING_SUC = 0x05;
	final static int LOCATING_FAIL = 0x06;
	final static int LOADING_FAIL = 0x08;

	private TextView copyFromUserTv;
	private TextView copyFromTaskTv;
	private TextView setCycleTV;
	private TextView cycleStrTV;
	private TextView fatherTaskTopicTv;
	private TextView savaEdit;
	private EditText taskTopicET;
	private EditText taskLocationET;
	private EditText taskContentET;
	private EditText taskBeginTimeET;
	private EditText taskEndEimeET;
	private EditText customTimeET;
	private Spinner alarmTypeSp;
	private Spinner advanceTimeSp;
	private Spinner visibleRightSp;
	private ScrollView infoWrap;
	private LinearLayout copyFromUserWrap;
	private LinearLayout copyFromTaskWrap;
	private LinearLayout fatherTaskWrap;
	private LinearLayout alarmTimeSet;
	private LinearLayout timeSetWrap;
	private RadioGroup alarmSetRG;
	private RadioGroup completedStateRG;
	private CheckBox rankingCK;
	private ImageView locationIV;
	private ProgressBar progressBar;
	private ProgressDialog proDialog;
	private LinearLayout taskOperWrap;

	/**
	 * Written on the loader thread just before LOADING_SUCCESS is sent; the handler and onTouch
	 * read it afterwards.
	 */
	private JSONObject taskObj;
	private Date startTime;
	private Date endTime;
	/**
	 * Set by the location timer thread; when non-null, upTask adds longitude, latitude and addrStr
	 * to the save request.
	 */
	private BDLocation bdLocation;
	/**
	 * Kept in a fixed order: the self-only entry (id 0) first, then server groups, then the
	 * everyone entry (id -1) last. Spinner positions depend on this order.
	 */
	List<UserGroup> groupList = new ArrayList<UserGroup>();

	/** 任务设置的日期格式化 */
	SimpleDateFormat tDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * The location client is started before anything else, so it may already have a fix when the
	 * user taps the location icon.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "------------------------onCreate-------------");
		locationClient = ((MainApplication) getApplication())
				.getmLocationClient();
		locationClient.start();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_task);
		// A missing extra gives 0, which still triggers a load and also stops UP_TASK_SUCCESS from
		// finishing the screen.
		taskId = getIntent().getIntExtra("taskId", 0);
		initView();
		// Listeners are attached only after initView has bound the spinner fields.
		alarmTypeSp.setOnItemSelectedListener(itemSelectedListener);
		advanceTimeSp.setOnItemSelectedListener(itemSelectedListener);
		visibleRightSp.setOnItemSelectedListener(itemSelectedListener);
		// The network request cannot run on the main thread, so loading runs on a plain thread and
		// reports back through handler.
		new Thread() {
			public void run() {
				loadTaskInfo();
			}
		}.start();
	}

	/**
	 * Binds every view and sets placeholder times that the loaded task replaces.
	 */
	public void initView() {
		infoWrap = (ScrollView) findViewById(R.id.info_wrap);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		copyFromUserWrap = (LinearLayout) findViewById(R.id.copy_from_user_wrap);
		copyFromTaskWrap = (LinearLayout) findViewById(R.id.copy_from_task_wrap);
		copyFromUserTv = (TextView) findViewById(R.id.copy_from_user);
		copyFromTaskTv = (TextView) findViewById(R.id.copy_from_task);
		fatherTaskWrap = (LinearLayout) findViewById(R.id.father_task_wrap);
		alarmTimeSet = (LinearLayout) findViewById(R.id.alarm_time_set);
		timeSetWrap = (LinearLayout) findViewById(R.id.time_set_wrap);
		setCycleTV = (TextView) findViewById(R.id.set_cycle);
		cycleStrTV = (TextView) findViewById(R.id.cycle_str);
		fatherTaskTopicTv = (TextView) findViewById(R.id.father_task_topic);
		taskTopicET = (EditText) findViewById(R.id.task_topic);
		taskLocationET = (EditText) findViewById(R.id.task_location);
		taskContentET = (EditText) findViewById(R.id.task_content);
		taskBeginTimeET = (EditText) findViewById(R.id.task_begin_time);
		taskEndEimeET = (EditText) findViewById(R.id.task_end_time);
		customTimeET = (EditText) findViewById(R.id.custom_time);
		alarmTypeSp = (Spinner) findViewById(R.id.alarm_type);
		advanceTimeSp = (Spinner) findViewById(R.id.advance_time);
		visibleRightSp = (Spinner) findViewById(R.id.visible_right);
		alarmSetRG = (RadioGroup) findViewById(R.id.alarm_set);
		completedStateRG = (RadioGroup) findViewById(R.id.completed_state);
		rankingCK = (CheckBox) findViewById(R.id.ranking);
		savaEdit = (TextView) findViewById(R.id.save_task);
		locationIV = (ImageView) findViewById(R.id.location_iv);
		// These are local variables, not the fields. For example, a current time of 10:00:00 gives
		// an end time of 10:30:00 (1800 seconds later).
		Date startTime = TimeUtil.getDateTime();
		Date endTime = TimeUtil.addSecondsTODate(startTime, 1800);
		taskBeginTimeET.setText(tDateFormat.format(startTime));
		taskEndEimeET.setText(tDateFormat.format(endTime));
		fatherTaskTopicTv.setOnTouchListener(this);
		taskBeginTimeET.setOnTouchListener(this);
		taskEndEimeET.setOnTouchListener(this);
		customTimeET.setOnTouchListener(this);
		savaEdit.setOnClickListener(this);
		setCycleTV.setOnTouchListener(this);
		locationIV.setOnTouchListener(this);
		((TextView) findViewById(R.id.add_group)).setOnClickListener(this);
	}

	/**
	 * 读取任务的基本信息
	 * 
	 */
	public void loadTaskInfo() {
		// The request is made with the current user's session id. Exactly one message is sent per
		// call: LOADING_SUCCESS or LOADING_FAIL.
		String url = "https://www.taskhub.example/mobileTask/turnEditTask.action?taskId="
				+ taskId;
		try {
			String dataListStr = HttpUtil.getRequest(url, user.getSessionId());
			JSONTokener jsonParser = new JSONTokener(dataListStr);
			JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
			Log.v(LOG_TAG, "jsonObj:" + jsonObj);
			int state = jsonObj.getInt("state");
			// A state of 0 or below falls through to LOADING_FAIL. So does any exception,
			// including a network error or a response that is not a JSON object.
			if (state > 0) {
				taskObj = jsonObj;
				Message message = new Message();
				message.what = LOADING_SUCCESS;
				handler.sendMessage(message);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message message = new Message();
		message.what = LOADING_FAIL;
		handler.sendMessage(message);
	}

	/**
	 * 保存修改任务
	 */
	public void upTask() {
		// Reads the form and checks it in order: both times filled in, begin earlier than end,
		// then topic and content filled in. The first failed check shows a dialog and returns
		// without posting.
		new Thread() {
			public void run() {
				String taskTopic = taskTopicET.getText().toString();
				String taskLocation = taskLocationET.getText().toString();
				String taskContent = taskContentET.getText().toString();
				String taskBeginTime = taskBeginTimeET.getText().toString();
				String taskEndEime = taskEndEimeET.getText().toString();
				String customTime = customTimeET.getText().toString();
				if (taskBeginTime.trim().equals("")
						|| taskEndEime.trim().equals("")) {
					DialogUtil.showDialog(EditTask.this, "任务开始时间和结束时间不能为空！",false);
					return;
				}
				Date beginTime = TimeUtil.StringToDate(taskBeginTime);
				Date endTime = TimeUtil.StringToDate(taskEndEime);
				// Equal times are rejected. For example, a begin of 10:30:00 and an end of
				// 10:30:00 fail this check.
				if (beginTime.getTime() >= endTime.getTime()) {
					DialogUtil.showDialog(EditTask.this, "任务开始时间应该小于任务结束时间！",false);
					return;
				}
				if (taskTopic.trim().equals("") || taskContent.trim().equals("")) {
					DialogUtil.showDialog(EditTask.this, "任务主题和内容不能为空！",false);
					return;
				}
				String url = "https://www.taskhub.example/mobileTask/upMUserTask.action";
				Map<String, String> params = new HashMap<String, String>();
				if (bdLocation != null) {
					params.put("longitude",
							Double.toString(bdLocation.getLongitude()));
					params.put("latitude",
							Double.toString(bdLocation.getLatitude()));
					params.put("addrStr", bdLocation.getAddrStr());
				}
				params.put("MANUFACTURER", WindowConstant.MANUFACTURER);
				params.put("taskId", taskId + "");
				params.put("taskTopic", taskTopic);
				params.put("taskContent", taskContent);
				params.put("taskType", "0");
				params.put("taskLocation", taskLocation);
				params.put("startTime", taskBeginTime);
				params.put("endTime", taskEndEime);
				// The visibility value sent is the selected group id (0 for self-only, -1 for
				// everyone, otherwise the server id), or the loaded visibleRight when nothing is
				// selected.
				UserGroup selGroup = (UserGroup)visibleRightSp.getSelectedItem();
				System.out.println("-----------------visibleRightName:"
						+ (selGroup!=null?selGroup.groupName:null));
				params.put("visibleRight", (selGroup!=null?selGroup.groupId:visibleRight)+"");
				// When the box is unchecked, the key is left out entirely rather than sent as 0.
				if (rankingCK.isChecked()) {
					params.put("isJoinedToAggrAndRank", "1");
				}
				// 设置自定义提醒和提醒类型
				int alarmType = alarmTypeSp.getSelectedItemPosition();
				// Position 0 means no alarm, so none of the alarm fields are added.
				params.put("alarmType", alarmType + "");
				if (alarmType != 0) {
					if (alarmSetRG.getCheckedRadioButtonId() == R.id.advance_rb) {
						String advanceStr = advanceTimeSp.getSelectedItem()
								.toString();
						System.out.println("--------advanceStr:" + advanceStr);
						// These labels must match the spinner entries exactly. A label that
						// matches none of the three sends no advanceAlarmTime.
						if (advanceStr.equals("15分钟")) {
							params.put("advanceAlarmTime", "00:15:00");
						} else if (advanceStr.equals("30分钟")) {
							params.put("advanceAlarmTime", "00:30:00");
						} else if (advanceStr.equals("1小时")) {
							params.put("advanceAlarmTime", "01:00:00");
						}
						params.put("isCustomSet", "n");
					} else {
						// This is put before the empty check, but the empty case returns before
						// anything is posted.
						params.put("isCustomSet", "y");
						if (customTime.trim().equals("")) {
							DialogUtil.showDialog(EditTask.this, "自定义提醒时间不能为空！",false);
							return;
						}
						params.put("alarmTime", customTime);
					}
				}
				// -1 means the cycle was removed in the popup. All other states, including the
				// initial 0, send the stored cycle values.
				if (cycleState != -1) {
					params.put("isDelCycle", "0");
					params.put("cycleType", cycleType + "");
					params.put("cycleScope", cycleScope + "");
					params.put("cycleNum", cycleNum + "");
					params.put("cycleEnd", cycleEndTimeStr);
					params.put("cyclePeriod", cyclePeriod + "");
					params.put("cycleDay", cycleDay + "");
				} else {
					params.put("isDelCycle", "1");
				}
				try {
					String result = HttpUtil.postRequest(url, params,
							user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject json = (JSONObject) jsonParser.nextValue();
					System.out.println("------------json:" + json);
					int state = json.getInt("state");
					if (state > 0) {
						Message message = new Message();
						message.what = UP_TASK_SUCCESS;
						handler.sendMessage(message);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached when the server state is 0 or below, or when the request or parsing
				// throws.
				DialogUtil.showDialog(EditTask.this, "编辑任务失败！", false);
			}
		}.start();
	}

	/**
	 * Only the result code is checked, so any screen returning ADD_GROUP_SUC with newJsonObjStr
	 * adds a group.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG,
				"------------------------onActivityResult-------------requestCode:"
						+ requestCode);
		if (resultCode == ResultCode.ADD_GROUP_SUC) {
			String newJsonObjStr = data.getStringExtra("newJsonObjStr");
			if (newJsonObjStr != null) {
				JSONTokener jsonParser = new JSONTokener(newJsonObjStr);
				try {
					JSONObject obj = (JSONObject) jsonParser.nextValue();
					// Inserts at index min(1, size), which places the new group right after the
					// self-only entry. For example, [self, A, everyone] becomes [self, New, A,
					// everyone], and position 1 is then selected.
					groupList
							.add(Math.min(1, groupList.size()),
									new UserGroup(obj.getString("groupName"),
											obj.getInt("id")));
					if (groupAdapter != null) {
						// The adapter wraps groupList itself, so setting it again shows the
						// inserted entry.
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

	public void onResume() {
		Log.i(LOG_TAG, "------------------------onResume-------------");
		super.onResume();
	}

	public void onPause() {
		Log.i(LOG_TAG, "------------------------onPause-------------");
		super.onPause();
	}

	public void onStop() {
		Log.i(LOG_TAG, "------------------------onStop-------------");
		super.onStop();
	}

	/**
	 * Cancels whichever Timer is current, so no location poll runs after the screen is gone.
	 */
	public void onDestroy() {
		Log.i(LOG_TAG, "------------------------onDestroy-------------");
		timer.cancel();
		locationClient.stop();
		super.onDestroy();
	}

	/**
	 * Opens a date and time dialog for one of the three time fields and writes the chosen value
	 * back into that field.
	 */
	private void showDateTimeSelector(MotionEvent event, final EditText et) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.date_time_selector, null);
		final DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.date_picker);
		final TimePicker timePicker = (TimePicker) view
				.findViewById(R.id.time_picker);
		builder.setView(view);
		if (et.getId() == R.id.task_begin_time) {
			builder.setTitle("任务开始时间");
		} else if (et.getId() == R.id.task_end_time) {
			builder.setTitle("任务结束时间");
		} else if (et.getId() == R.id.custom_time) {
			builder.setTitle("自定义提醒时间");
		}
		// Setting the input type to none lets the field take the touch without opening the
		// keyboard. Restoring it afterwards keeps the field editable.
		int inType = et.getInputType(); // backup the input type
		et.setInputType(InputType.TYPE_NULL); // disable soft input
		et.onTouchEvent(event); // pass the touch to the EditText
		et.setInputType(inType); // restore input type
		et.setSelection(et.getText().length());
		String etText = et.getText().toString();
		// The pickers start from the field's current text, so reopening the dialog shows the last
		// chosen value.
		DialogUtil.initDateTimePickers(datePicker, timePicker, etText);
		builder.setPositiveButton("确  定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StringBuffer sb = new StringBuffer();
						// DatePicker months start at 0, so 1 is added. For example, getMonth() of
						// 0 is written as 01.
						sb.append(String.format(
								"%d-%02d-%02d",
								datePicker.getYear(),
								datePicker.getMonth() + 1,
								datePicker.getDayOfMonth()))
								.append(" ");
						// Hour and minute are zero-padded and seconds are fixed at 00. For
						// example, 9:05 becomes 09:05:00, which matches tDateFormat.
						int hour = timePicker.getCurrentHour();
						if (hour < 10) {
							sb.append("0" + hour);
						} else {
							sb.append(hour);
						}
						int minute = timePicker.getCurrentMinute();
						if (minute < 10) {
							sb.append(":").append("0" + minute);
						} else {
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

	/** 定时，每秒执行一次 */
	Timer timer = new Timer();

	/** 计数器：计算一直在查找地理位置的时间 */
	private int timerCount = 0;

	/**
	 * Created during construction on the main thread, so every branch runs on the UI thread and
	 * may touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == LOADING_SUCCESS) {
				try {
					// Stored in the field so upTask has a fallback. The local variable of the same
					// name further down shadows it.
					visibleRight=taskObj.getInt("visibleRight");
					// The copy-source rows are shown only when the task records a copy source. A
					// value of 0 means none.
					if(taskObj.getInt("copyFormUserId") !=0){
						copyFromUserId=taskObj.getInt("copyFormUserId");
						copyFromTaskId=taskObj.getInt("copyFromTaskId");
						copyFromUserTv.setText(taskObj.getString("copyFormUserName"));
						copyFromTaskTv.setText(taskObj.getString("copyFormTaskTopic"));
						copyFromUserWrap.setVisibility(View.VISIBLE);
						copyFromTaskWrap.setVisibility(View.VISIBLE);
					}
					if(taskObj.getInt("fatherTaskId") !=0){
						fatherTaskTopicTv.setText(taskObj.getString("fatherTaskTopic"));
						fatherTaskWrap.setVisibility(View.VISIBLE);
					}
					taskTopic = taskObj.getString("topic");
					taskTopicET.setText(taskObj.getString("topic"));
					NetworkImageGetter mImageGetter = new NetworkImageGetter();
					// Kept so AsyncLoadNetworkPic can render the content again once an image has
					// been downloaded.
					htmlStr = taskObj.getString("content");
					taskContentET.setText(Html.fromHtml(
							taskObj.getString("content"),mImageGetter, null));
					// The server sends the text "null" for a missing location, and that is shown
					// as empty.
					if (taskObj.getString("location") != null && !taskObj.getString("location").trim().equals("null"))
						taskLocationET.setText(taskObj.getString("location"));
					else
						taskLocationET.setText("");
					taskBeginTimeET.setText(taskObj.getString("beginTime"));
					taskEndEimeET.setText(taskObj.getString("endTime"));
					// A cycle description replaces the begin and end time fields; without one, the
					// time fields are shown.
					if(taskObj.getString("executeTimeStr") != null && !taskObj.getString("executeTimeStr").trim().equals("null"))
					{
						cycleStrTV.setText(taskObj.getString("executeTimeStr"));
						cycleStrTV.setVisibility(View.VISIBLE);
						timeSetWrap.setVisibility(View.GONE);
					}
					else
					{
						cycleStrTV.setVisibility(View.GONE);
						timeSetWrap.setVisibility(View.VISIBLE);
					}
					int isCompleted = taskObj.getInt("isCompleted");
					if(isCompleted==0)
					{
						completedStateRG.check(R.id.underway);
					}
					else
					{
						completedStateRG.check(R.id.completed);
					}
					// 0 hides the alarm block and 1 shows it. Other values leave the spinner and
					// the block as they are.
					int alarmType = taskObj.getInt("alarmType");
					if (alarmType == 0) {
						alarmTypeSp.setSelection(0);
						alarmTimeSet.setVisibility(View.GONE);
					} else if (alarmType == 1) {
						alarmTypeSp.setSelection(1);
						alarmTimeSet.setVisibility(View.VISIBLE);
						String advanceStr = taskObj
								.getString("advanceAlarmTime");
						System.out.println("--------advanceStr:" + advanceStr);
						// This mapping is the reverse of the one in upTask. An empty advance time
						// means a custom alarm, so the custom time field is filled instead.
						if (!advanceStr.equals("")) {
							if (advanceStr.equals("00:15:00")) {
								advanceTimeSp.setSelection(0);
							} else if (advanceStr.equals("00:30:00")) {
								advanceTimeSp.setSelection(1);
							} else if (advanceStr.equals("01:00:00")) {
								advanceTimeSp.setSelection(2);
							}
						} else {
							customTimeET.setText(taskObj
									.getString("taskAlarmTime"));
						}
					}
					// The values are not kept. Each getInt still throws JSONException when its key
					// is missing or not numeric, which skips all setup below it.
					taskObj.getInt("subTaskCount");
					taskObj.getInt("recordCount");
					taskObj.getInt("totalExecutePeriodTime");
					taskObj.getInt("passedTimePeriodOfTrack");
					taskObj.getInt("recommendCount");
					taskObj.getInt("isRecommend");
					// 初始化权限设置
					groupList.add(0, new UserGroup("自身可见", 0));
					if (taskObj.getInt("groupSize") > 0) {
						try {
							JSONObject groups = taskObj.getJSONObject("groups");
							for (int i = 0; i < groups.length(); i++) {
								JSONObject group = groups.getJSONObject("group"
										+ i);
								groupList.add(new UserGroup(group
										.getString("name"), group.getInt("id")));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					groupList.add(new UserGroup("所有人可见", -1));
					groupAdapter = new ArrayAdapter<UserGroup>(
							EditTask.this,
							android.R.layout.simple_list_item_1,
							groupList);
					visibleRightSp.setAdapter(groupAdapter);
					int visibleRight = taskObj.getInt("visibleRight");
					// 0 selects the first entry and -1 the last. Any other id is searched for in
					// the list; if nothing matches, the spinner keeps its default position 0.
					if (visibleRight == 0) {
						visibleRightSp.setSelection(0);
					} else if (visibleRight == -1) {
						visibleRightSp.setSelection(visibleRightSp.getCount() - 1);
					} else {
						for (int i = 0; i < groupList.size(); i++) {
							if (groupList.get(i).groupId == visibleRight) {
								visibleRightSp.setSelection(i);
							}
						}
					}
					int isRank = taskObj.getInt("isRank");
					if (isRank == 1) {
						rankingCK.setChecked(true);
					} else {
						rankingCK.setChecked(false);
					}
					startTimeStr = taskObj.getString("beginTime");
					endTimeStr = taskObj.getString("endTime");
					// As with location, the text "null" is stored as an empty cycle end.
					if (taskObj.getString("cycleEndTime") != null && !taskObj.getString("cycleEndTime").trim().equals("null"))
						cycleEndTimeStr = taskObj.getString("cycleEndTime");
					else
						cycleEndTimeStr = "";
					cycleDay = taskObj.getInt("cycleDay");
					cycleType = taskObj.getInt("cycleType");
					cyclePeriod = taskObj.getInt("cyclePeriod");
					cycleScope = taskObj.getInt("cycleScope");
					fatherTaskCycleScope = taskObj.getInt("fatherCycleScope");
					cycleNum = taskObj.getInt("cycleNum");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The form is shown even after a JSONException, so fields filled before the
				// failure stay visible.
				infoWrap.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			} else if (msg.what == LOADING_FAIL) {
				((TextView) findViewById(R.id.load_error))
						.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			} else if (msg.what == UP_TASK_SUCCESS) {
				Toast.makeText(EditTask.this, "编辑任务成功！", Toast.LENGTH_LONG).show();
				// Returns the task id, the user id and the edited topic to the caller with
				// UP_TASK_SUC, then closes the screen.
				if (taskId > 0) {
					Intent intent = EditTask.this.getIntent();
					intent.putExtra("taskId", taskId);
					intent.putExtra("taskUserId", user.getUserId());
					intent.putExtra("taskTopic", taskTopicET.getText().toString());
					EditTask.this.setResult(ResultCode.UP_TASK_SUC, intent);
					EditTask.this.finish();
				}
			} else if (msg.what == SET_CYCLE_SUCCESS) {
				// State 1 copies every popup value into the fields and shows the cycle text. State
				// -1 restores the time fields. Any other state is only stored.
				cycleState = cycleSet.getCycleState();
				System.out.println("------------cycleState:" + cycleState);
				if (cycleState == 1) {
					// 获取设置的开始时间
					startTimeStr = cycleSet.getStartTimeStr();
					endTimeStr = cycleSet.getEndTimeStr();
					taskBeginTimeET.setText(startTimeStr);
					taskEndEimeET.setText(endTimeStr);
					// 获取设置的结束时间
					cycleEndTimeStr = cycleSet.getCycleEndTimeStr();
					cycleDay = cycleSet.getCycleDay();
					cycleType = cycleSet.getCycleType();
					cyclePeriod = cycleSet.getCyclePeriod();
					cycleNum = cycleSet.getCycleNum();
					cycleScope = cycleSet.getCycleScope();
					// 显示周期设置字符串
					cycleStrTV.setText(cycleSet.getCyleStr());
					cycleStrTV.setVisibility(View.VISIBLE);
					timeSetWrap.setVisibility(View.GONE);
				} else if (cycleState == -1) {
					cycleStrTV.setVisibility(View.GONE);
					timeSetWrap.setVisibility(View.VISIBLE);
				}
			} else if (msg.what == LOCATING_SUC) {
				System.out.println("-------------------LOCATING_SUC");
				// The client is stopped after each result; a later attempt polls
				// getLastKnownLocation without restarting it.
				proDialog.dismiss();
				locationClient.stop();
				taskLocationET.setText(bdLocation.getAddrStr());
			} else if (msg.what == LOCATING_FAIL) {
				System.out.println("-------------------LOCATING_FAIL");
				proDialog.dismiss();
				locationClient.stop();
				Toast.makeText(EditTask.this, "定位失败！", Toast.LENGTH_SHORT)
						.show();
			}
			// Drops any queued messages with the same code, so duplicate signals are not handled
			// twice.
			handler.removeMessages(msg.what);
		}
	};

	AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Only the alarm type spinner changes the layout. It also fires when a selection is
			// set in code, for example while loading.
			switch (parent.getId()) {
			case R.id.alarm_type:
				if (alarmTypeSp.getSelectedItemPosition() == 0) {
					alarmTimeSet.setVisibility(View.GONE);
				} else {
					alarmTimeSet.setVisibility(View.VISIBLE);
				}
				break;
			default:

			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Returns true for every touch, so these views never get their default touch handling. The
	 * parent topic opens on finger up; the other views act on finger down, so each gesture opens
	 * one dialog.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.father_task_topic:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Intent intent = new Intent();
				intent.setClass(EditTask.this, TaskInfo.class);// 要跳转的地方
				try {
					// If the parent task fields cannot be read, the TaskInfo screen still opens,
					// without those extras.
					intent.putExtra("taskId", taskObj.getInt("fatherTaskId"));
					intent.putExtra("taskUserId",user.getUserId());
					intent.putExtra("taskTopic",taskObj.getString("fatherTaskTopic"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.putExtra("tabIndex", 0);
				startActivity(intent);// 跳转
			}
			break;
		case R.id.task_begin_time:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				showDateTimeSelector(event, taskBeginTimeET);
			}
			break;
		case R.id.task_end_time:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				showDateTimeSelector(event, taskEndEimeET);
			}
			break;
		case R.id.set_cycle:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// The popup receives the current cycle values and handler, and reports back with
				// SET_CYCLE_SUCCESS.
				cycleSet = new CycleSetPopuWindow(EditTask.this, startTimeStr,
						endTimeStr, cycleEndTimeStr, cycleDay, cycleType,
						cyclePeriod, cycleNum, cycleScope, fatherTaskCycleScope, handler,
						SET_CYCLE_SUCCESS);
				cycleSet.getPopuSetCycle();
			}
			break;
		case R.id.custom_time:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				showDateTimeSelector(event, customTimeET);
			}
			break;
		case R.id.location_iv:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				proDialog = ProgressDialog.show(this, "", "正在获取地理信息……");
				// a cancelled Timer cannot be rescheduled, so each attempt gets a fresh one
				timer.cancel();
				timer = new Timer();
				// Polls immediately and then every 1000 ms. The first non-null location reports
				// success. If none arrives, the sixth poll (about 5000 ms, when timerCount reaches
				// 6) reports failure.
				timerCount = 0;
				timer.schedule(new TimerTask() {
					public void run() {
						timerCount++;
						bdLocation = locationClient.getLastKnownLocation();
						if (bdLocation != null) {
							Message message = new Message();
							message.what = LOCATING_SUC;
							handler.sendMessage(message);
							// This cancels the Timer stored in the field, which is the one running
							// this task, so no further polls happen.
							timer.cancel();
						} else if (timerCount > 5) {
							Message message = new Message();
							message.what = LOCATING_FAIL;
							handler.sendMessage(message);
							timer.cancel();
						}
					}
				}, 0, 1000);
			}
			break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_group:
			// Opens the group screen with request code 1. Its result is handled in
			// onActivityResult by result code.
			Intent intent = new Intent(this, GroupUser.class);
			intent.putExtra("groupId", 0);
			intent.putExtra("type", 0);
			intent.putExtra("fromType", 2);
			startActivityForResult(intent, 1);
			break;
		case R.id.save_task:
			upTask();
			break;
		}
	}

	/**
	 * Called by Html.fromHtml once for each image. Only sources starting with http are handled;
	 * any other source gets a null drawable.
	 */
	private final class NetworkImageGetter implements Html.ImageGetter {
		private final Set<String> requested = new HashSet<String>();
		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			if (source.startsWith("http")) {
				System.out.println("------------------path:" + source);
				// The cache file name is the hex hash of the full URL, an underscore, and the text
				// after the last slash. For example, two URLs both ending in /b.png get different
				// names because their hashes differ.
				String picName = Integer.toHexString(source.hashCode()) + "_" + source.substring(
						source.lastIndexOf("/") + 1, source.length());
				System.out.println("------------------picName:" + picName);
				File file = new File(Environment.getExternalStorageDirectory(),
						picName);
				if (file.exists()) {
					drawable = Drawable.createFromPath(file.getAbsolutePath());
				}
				if (drawable != null) {
					int w = drawable.getIntrinsicWidth();
					int h = drawable.getIntrinsicHeight();
					// Both sides are scaled by displayWidth/displayHeight using integer division.
					// For example, on a 1080x1920 display a 200x100 image becomes 112x56.
					w = WindowConstant.displayWidth * w
							/ WindowConstant.displayHeight;
					h = WindowConstant.displayWidth * h
							/ WindowConstant.displayHeight;
					// 设置图片的大小
					drawable.setBounds(0, 0, w, h);
				} else if (requested.add(source)) {
					TextView mTvThree = taskContentET;
					AsyncLoadNetworkPic networkPic = new AsyncLoadNetworkPic(
							mTvThree, picName, this);
					networkPic.execute(new String[] { source });
				}
			}
			return drawable;
		}
	}

	/**
	 * Downloads one image to its cache file, then renders htmlStr again with the same getter,
	 * which now finds the file.
	 */
	private final class AsyncLoadNetworkPic extends
			AsyncTask<String, Integer, Void> {

		private TextView mTvThree;
		private NetworkImageGetter mImageGetter;
		private String picName;

		public AsyncLoadNetworkPic(TextView tv, String picName,
				NetworkImageGetter mImageGetter) {
			this.mTvThree = tv;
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
			mTvThree.setText(Html.fromHtml(htmlStr, mImageGetter, null));
		}

		private void loadNetPic(String... params) {
			String path = params[0];
			File file = new File(Environment.getExternalStorageDirectory(),
					picName);
			FileOutputStream out = null;
			InputStream in = null;
			try {
				URL url = new URL(path);
				HttpURLConnection connUrl = (HttpURLConnection) url
						.openConnection();
				// Only connecting is limited to 5000 ms; reading has no timeout set here.
				connUrl.setConnectTimeout(5000);
				connUrl.setRequestMethod("GET");
				// Only a 200 response writes the file. Other codes are logged, and the image stays
				// missing on the re-render.
				if (connUrl.getResponseCode() == 200) {
					in = connUrl.getInputStream();
					out = new FileOutputStream(file);
					int len = -1;
					byte[] buffer = new byte[1024];

					// Copies the body in chunks of up to 1024 bytes until read returns -1.
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} else {
					Log.i(LOG_TAG, connUrl.getResponseCode() + "");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Both streams are closed separately, so an error closing one does not skip
				// closing the other.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * The last loaded task content; empty until loading succeeds.
	 */
	private String htmlStr = "";

	/**
	 * Downloads an image in the background and returns it at its intrinsic size, or null if
	 * opening or decoding throws.
	 */
	class ShowDrawable extends AsyncTask<String, Void, Drawable> {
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
	 * One entry in the visibility spinner. An id of 0 means self-only, -1 means everyone, and any
	 * other id is a server group.
	 */
	class UserGroup {
		private String groupName;
		private int groupId;

		public UserGroup(String groupName, int groupId) {
			this.groupName = groupName;
			this.groupId = groupId;
		}
		
		/**
		 * ArrayAdapter displays each item's toString, so the spinner shows the group name.
		 */
		public String toString(){
			return this.groupName;
		}
	}

}
