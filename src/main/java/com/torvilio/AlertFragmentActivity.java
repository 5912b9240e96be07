/*
 * Serves as a base activity that holds static, process-wide lists of alert tasks, follow-me tasks
 * and lighten data, together with static ids for the running, previous and followed task. While
 * the activity is in the foreground, it registers a receiver for the Alert.NEWDATA broadcast. The
 * receiver parses the JSON payload by its dataType, adds the entries to the matching list and
 * opens a popup window, and the alert and follow-me windows drop expired entries first. beginTask
 * and stopTask update the static ids and per-user preferences right away, then report to the
 * server on a worker thread; beginTask also launches RunTask when the report succeeds. Holding
 * Back while a task runs offers to stop it and close every activity.
 */
package com.torvilio;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.torvilio.application.MainApplication;
import com.torvilio.common.ResultCode;
import com.torvilio.custom.view.AlertTaskWindow;
import com.torvilio.custom.view.FollowMeTaskWindow;
import com.torvilio.custom.view.LightenDataWindow;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.PreferenceUtil;
import com.torvilio.util.TimeUtil;
import com.torvilio.common.UpdateAlertConstant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertFragmentActivity extends BaseFragmentActivity {

	static final String LOG_TAG = "AlertFragmentActivity";
	AlertTaskWindow alertTaskWindow;
	FollowMeTaskWindow followMeTaskWindow;
	LightenDataWindow lightenDataWindow;
	/**
	 * Formats begin and stop times as year-month-day hour:minute:second in 24-hour form; beginTask
	 * and stopTask call it before starting their worker threads, so only the caller's thread uses
	 * it.
	 */
	SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Tracks whether alertReceiver is currently registered, so it is unregistered only when
	 * registered.
	 */
	boolean receiverIsRegisterd = false;

	/**
	 * Only onResume writes it in this class; when it is true at onPause, the receiver stays
	 * registered through the pause.
	 */
	protected boolean toBackGround = false; // 是否退到后台运行

	/**
	 * ALERT_TASK is the request code used when beginTask starts RunTask.
	 */
	static final int ALERT_TASK = 1;
	static final int BEGIN_TASK_SUC = 2;
	static final int STOP_TASK_SUC = 3;

	/**
	 * Static, so every activity built on this class sees the same lists; the receiver inserts new
	 * entries at index 0, newest first.
	 */
	public static List<JSONObject> alertTaskList = new ArrayList<JSONObject>();
	public static List<JSONObject> followMeTaskList = new ArrayList<JSONObject>();
	public static List<JSONObject> lightenDataList = new ArrayList<JSONObject>();

	/**
	 * 0 means no task is running; preRunTaskId keeps the value runningTaskId had before the last
	 * begin or stop.
	 */
	public static int runningTaskId = 0;
	public static int preRunTaskId = 0;
	public static int followMeTaskId = 0;

	protected void onStart() {
		Log.v(LOG_TAG, "-----------------------onStart----");
		super.onStart();
	}

	protected void onResume() {
		this.toBackGround = false;
		if (receiverIsRegisterd) {
			// still registered from a pause in the background: replace it, not add a second one
			unregisterReceiver(alertReceiver);
		}
		// A new receiver instance is created on every resume and recorded in alertReceiver, which
		// the pause and destroy paths unregister.
		alertReceiver = new AlertReceiver();
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.torvilio.Alert.NEWDATA");
		registerReceiver(alertReceiver, myIntentFilter);
		receiverIsRegisterd = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.v(LOG_TAG, "-----------------------onPause----toBackGround:"
				+ toBackGround);
		// When toBackGround is true the receiver is left registered; onResume or onDestroy
		// unregisters it later.
		if (!toBackGround) {
			if (receiverIsRegisterd) {
				unregisterReceiver(alertReceiver);
				receiverIsRegisterd = false;
			}
		}
		super.onPause();
	}

	/**
	 * Handles no message codes; it is passed to the popup windows as their handler.
	 */
	Handler alertFragmentHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			}
		}
	};

	public void popuAlertTaskWindow() {
		// Expired entries are those whose stopTime is at or before now; after a removal i--
		// re-checks the same index, e.g. with [A expired, B] removing A shifts B to index 0, which
		// is then checked. An entry without stopTime throws JSONException, is logged and stays.
		Date curDate = TimeUtil.getDateTime();
		System.out.println("------------alertTaskList:" + alertTaskList);
		if (alertTaskList != null) {
			System.out.println("------------alertTaskList.size():"
					+ alertTaskList.size());
			// ---移除超时的任务----
			for (int i = 0; i < alertTaskList.size(); i++) {
				try {
					// -----结束时间-----
					String endTime = alertTaskList.get(i).getString("stopTime");
					Date endDate = TimeUtil.StringToDate(endTime);
					if (endDate.getTime() <= curDate.getTime()) {
						// 超时的任务移除
						alertTaskList.remove(i);
						i--;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		System.out.println("------------alertTaskList.size():"
				+ alertTaskList.size());
		// The window is built from the whole pruned list, even when it is empty.
		alertTaskWindow = new AlertTaskWindow(this, alertTaskList,
				alertFragmentHandler, user);
		alertTaskWindow.popuAlertTasks();
	}

	public void popuFollowMeTaskWindow() {
		// ---移除超时的任务----
		Date curDate = TimeUtil.getDateTime();
		// Same pruning as popuAlertTaskWindow, applied to followMeTaskList.
		if (followMeTaskList != null) {
			System.out.println("------------alertTaskList.size():"
					+ alertTaskList.size());
			for (int i = 0; i < followMeTaskList.size(); i++) {
				try {
					// -----结束时间-----
					String endTime = followMeTaskList.get(i).getString(
							"stopTime");
					Date endDate = TimeUtil.StringToDate(endTime);
					if (endDate.getTime() <= curDate.getTime()) {
						// 超时的任务移除
						followMeTaskList.remove(i);
						i--;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		System.out.println("------------followMeTaskList.size():"
				+ followMeTaskList.size());
		followMeTaskWindow = new FollowMeTaskWindow(this, followMeTaskList,
				alertFragmentHandler, user);
		followMeTaskWindow.popuFollowMeTasks();
	}

	public void stopTask() {
		// The stop time is taken and formatted on the caller's thread, and the same string is sent
		// to the server and written to preferences.
		final Date stopDate = TimeUtil.getDateTime();
		final String stopTimeStr = tDateFormat.format(stopDate);
		new Thread() {
			@Override
			public void run() {
				String url = "https://www.app-server.example/userTask/stopTask.action";
				try {
					Map<String, String> rawParams = new HashMap<String, String>();
					rawParams.put("practicalStopTime",
							stopTimeStr);

					rawParams.put("stopMode", "0");
					String result = HttpUtil.postRequest(
							url, rawParams, user.getSessionId());
					// A response that is not a JSON object with an int "result" throws and leads
					// to the failure toast.
					JSONObject obj = new JSONObject(result);
					System.out.println("------result:" + obj.getInt("result"));

					if (followMeTaskId == runningTaskId) {
						// ----发送广播使UpdateAlertService执行----
						Intent serverIntent = new Intent();
						serverIntent
								.setAction("com.torvilio.UpdateAlertService.NEWDATA");
						serverIntent.putExtra("broadCastName",
								"com.torvilio.Alert.NEWDATA");
						serverIntent.putExtra("cmd", UpdateAlertConstant.STOP_GET_FOLLOW_ME_TASK_STATE);
						sendBroadcast(serverIntent);
					}
					
				} catch (Exception e) {
					// Toasts must be shown from the main thread, so the failure message is posted
					// there.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(AlertFragmentActivity.this, "停止任务失败！", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();
		
		// The ids and preferences are reset synchronously without waiting for the request, so
		// locally the task reads as stopped even if the server call fails.
		preRunTaskId = runningTaskId;
		runningTaskId = 0;
		followMeTaskId = 0;
		
		// -----更新记录文件-----
		PreferenceUtil.putString(this, "TorvilioAndroidCommon_" + user.getUserId(),
				"RUNNING_STOP_TIME", stopTimeStr);
		PreferenceUtil.putBoolean(this, "TorvilioAndroidCommon_" + user.getUserId(),
				"IS_STOP", true);
	}

	public void beginTask(final int taskId, final String taskTopic,
			final Date beginDate) {
		// The running id switches to taskId before the request is sent, and any followed task is
		// cleared.
		preRunTaskId = runningTaskId;
		runningTaskId = taskId;
		followMeTaskId = 0;
		final String beginTimeStr = tDateFormat.format(beginDate);
		
		new Thread() {
			@Override
			public void run() {
				String url = "https://www.app-server.example/userTask/beginTask.action";
				try {
					Map<String, String> rawParams = new HashMap<String, String>();
					rawParams.put("practicalStartTime",
							beginTimeStr);
					rawParams.put("taskId", taskId + "");
					rawParams.put("fmTaskId", null);
					String result = HttpUtil.postRequest(
							url, rawParams, user.getSessionId());
					// Parsed only as a check: a response that is not a JSON object throws, the
					// failure toast shows and RunTask is not started.
					new JSONObject(result);

					Intent intent = new Intent(AlertFragmentActivity.this,
							RunTask.class);
					intent.putExtra("taskId", taskId);
					intent.putExtra("taskTopic", taskTopic);
					// Starts RunTask with the task id and topic, then finishes this activity.
					startActivityForResult(intent, ALERT_TASK);
					finish();
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(AlertFragmentActivity.this, "开始任务失败！", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();
		
		// -----更新记录文件-----
		PreferenceUtil.putInt(this, "TorvilioAndroidCommon_" + user.getUserId(),
				"RUNNING_TASK_ID", runningTaskId);
		PreferenceUtil.putString(this, "TorvilioAndroidCommon_" + user.getUserId(),
				"RUNNING_START_TIME", beginTimeStr);
		PreferenceUtil.putString(this, "TorvilioAndroidCommon_" + user.getUserId(),
				"RUNNING_STOP_TIME", null);
		PreferenceUtil.putBoolean(this, "TorvilioAndroidCommon_" + user.getUserId(),
				"IS_STOP", false);
	}

	/**
	 * Returns true at the first entry whose int taskId matches; entries without one are logged and
	 * skipped, and an empty or null list gives false.
	 */
	public boolean checkIsInAlertTasks(int taskId) {
		boolean isIn = false;
		if (alertTaskList != null) {
			for (int i = 0; i < alertTaskList.size(); i++) {
				try {
					if (taskId == alertTaskList.get(i).getInt("taskId")) {
						isIn = true;
						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return isIn;
	}

	AlertReceiver alertReceiver;

	/**
	 * Handles Alert.NEWDATA broadcasts according to the int extra dataType; any exception not
	 * caught inside, such as missing extras, is logged by the outer catch.
	 */
	private class AlertReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Log.i(LOG_TAG, "------------------AlertReceiver------");

				Bundle bundle = intent.getExtras();
				int dataType = bundle.getInt("dataType");
				String jsonStr = bundle.getString("jsonStr");
				if (dataType == ResultCode.ALERT_TASK) {
					// A null jsonStr is ignored for alert data.
					if (jsonStr != null) {
						try {
							JSONObject jsonObj = new JSONObject(jsonStr);
							if (alertTaskList == null) {
								alertTaskList = new ArrayList<JSONObject>();
							}
							Log.i(LOG_TAG, "---------------alertTaskList size:"
									+ alertTaskList.size());
							try {
								JSONObject maps = jsonObj.getJSONObject("maps");
								JSONObject curMaps = maps.getJSONObject("curMaps");
								// curMaps holds keys curMap0 to curMap(n-1); with n = 2 it reads
								// curMap0 then curMap1, and each is inserted at index 0, so
								// curMap1 ends up first. A missing key stops the loop, and the
								// entries added before it stay.
								for (int i = 0; i < curMaps.length(); i++) {
									JSONObject curMap = curMaps.getJSONObject("curMap" + i);
									alertTaskList.add(0, curMap);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							int isNotificationed = bundle
									.getInt("isNotificationed");
							// A missing isNotificationed extra reads as 0, so the window pops up
							// unless the sender set a non-zero value.
							if (isNotificationed == 0) {
								popuAlertTaskWindow();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if (dataType == ResultCode.FOLLOW_ME_TASK) {
					try {
						// Unlike the alert branch, a null jsonStr makes the JSONObject constructor
						// throw, and the exception is logged here.
						JSONObject jsonObj = new JSONObject(jsonStr);
						if (followMeTaskList == null) {
							followMeTaskList = new ArrayList<JSONObject>();
						}
						Log.i(LOG_TAG, "---------------followMeTaskList size:"
								+ followMeTaskList.size());
						try {
							JSONObject fmMaps = jsonObj.getJSONObject("fmMaps");
							// Reads fmMap0 to fmMap(n-1) from fmMaps, inserting each at the front
							// as in the alert branch.
							for (int i = 0; i < fmMaps.length(); i++) {
								JSONObject fmMap = fmMaps.getJSONObject("fmMap" + i);
								followMeTaskList.add(0, fmMap);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						int isNotificationed = bundle
								.getInt("isNotificationed");
						if (isNotificationed == 0) {
							popuFollowMeTaskWindow();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (dataType == ResultCode.LIGHTEN_DATA) {
					JSONArray jsonArray = new JSONArray(jsonStr);
					// Lighten data replaces the list instead of adding to it, and its window opens
					// on every broadcast without checking isNotificationed.
					lightenDataList.clear();
					Log.i(LOG_TAG, "---------------lightenDataList size:"
								+ lightenDataList.size());
					try {
						for (int i = 0; i < jsonArray.length(); i++) {
							lightenDataList.add(jsonArray
									.getJSONObject(i));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					lightenDataWindow = new LightenDataWindow(
							AlertFragmentActivity.this, lightenDataList, 0,
							alertFragmentHandler);
					lightenDataWindow.popuLightenData();
				} else if (dataType == ResultCode.FOLLOW_ME_TASK_HAS_STOP) {
					// 有任务被停止后----若当前有任务正在跟随该任务，则提示用户////
					JSONObject jsonObj = new JSONObject(jsonStr);
					JSONObject obj = jsonObj.getJSONObject("fmMap");
					int taskId = obj.getInt("taskId");
					// Prompts only when the stopped task is the one running here; "yes" stops it,
					// returns STOP_TASK to the caller and finishes.
					if (taskId == runningTaskId) {
						final String userName = obj.getString("fmTaskUserName");
						final String taskTopic = obj.getString("fmTaskTopic");
						new AlertDialog.Builder(AlertFragmentActivity.this)
								.setMessage("“" + userName + "”已经停止了任务"
										+ "“" + taskTopic + "”!" + "你也停止吗？")
								.setPositiveButton("是",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												stopTask();
												Intent intent = getIntent();
												AlertFragmentActivity.this.setResult(
														ResultCode.STOP_TASK,
														intent);
												finish();
											}
										}).setNegativeButton("否", null).show();
					}
				}
			} catch (Exception e) {
				Log.v(LOG_TAG, e.toString());
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.out.println("---------------AlertActivity onKeyDown");
		// Only a repeated Back event (key held) with a running task opens the dialog and consumes
		// the key; every other case goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() > 0) {
			if (runningTaskId != 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						AlertFragmentActivity.this)
						.setMessage("还有任务在执行，是否直接退出？").setCancelable(
								false);
				builder.setPositiveButton("是",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								stopTask();
								// After stopping the task, the application closes all of its
								// tracked activities.
								MainApplication.getInstance()
										.finishAllActivity();
							}
						});
				builder.setNegativeButton("否", null);
				builder.create().show();
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			event.getRepeatCount();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Covers the case where the receiver stayed registered because toBackGround was true at
		// the last pause.
		if (receiverIsRegisterd) {
			unregisterReceiver(alertReceiver);
			receiverIsRegisterd = false;
		}
		super.onDestroy();
	}
}
