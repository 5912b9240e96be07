/*
 * Shows one task's details loaded from the server and lets the user act on it. onCreate reads
 * taskId from the launching intent, and a worker thread runs loadTaskInfo, which stores the JSON
 * reply in taskObj. The thread then posts LOADING_SUCCESS, and handler fills the views on the UI
 * thread. The like, copy-request and transfer actions also send HTTP requests off the UI thread
 * and report back through handler or runOnUiThread. Task content is HTML rendered with
 * NetworkImageGetter, which reads images cached on external storage and has AsyncLoadNetworkPic
 * download missing ones and re-render htmlStr. The options menu toggles the detail block, starts
 * or stops timing the task and opens other screens, while reflection forces the overflow menu and
 * its icons to show.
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
import android.support.v7.internal.view.menu.ActionMenuPresenter;
import android.support.v7.internal.view.menu.BaseMenuPresenter;
import android.support.v7.internal.view.menu.MenuBuilder;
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

import com.torvilio.common.ResultCode;
import com.torvilio.common.WindowConstant;
import com.torvilio.util.HttpUtil;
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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 *
 *任务详情
 */
public class TaskInfo extends AlertFragmentActivity implements OnClickListener, OnTouchListener {
	/**
	 * Tag for every Log call in this activity and its inner classes.
	 */
	static final String LOG_TAG = "TaskInfo";
	private ProgressBar progressBar;
	private TextView taskTopicTv, taskCompletedStateTv, taskContentTv,
			taskBeginTimeTv, taskEndTimeTv, taskCycleTv, taskProTaskTimeTv,
			taskProDoTimeTv, taskProSubTaskTv, taskProRecord, taskLikeTv;
	private LinearLayout taskOperWrap;
	private ScrollView taskContentWrap;
	private Button toPro;
	/**
	 * taskId comes from the intent. The other ids are filled from taskObj in handler and read by
	 * onClick when opening related screens, so they stay 0 until loading succeeds.
	 */
	private int taskId, taskUserId, visibleRight, copyFromUserId, copyFromTaskId;
	/**
	 * Written by the loader thread and read by handler after LOADING_SUCCESS. It stays null when
	 * the request fails or state is not positive, and handler treats null as having no access.
	 */
	private JSONObject taskObj;
	//父任务布局、内容
	private LinearLayout fatherTaskWrap;
	private TextView fatherTaskTopicTv;
	private int fatherTaskId;
	//拷贝自布局、内容
	private LinearLayout copyFromUserWrap;
	private TextView copyFromUserTv, copyFromTaskTv;
	private TextView noTaskTv; //无法访问任务时显示
	/**
	 * Taken from the intent extra and reused by beginTask, the alert-list entry and the edit
	 * intent; it is null if the extra was not supplied.
	 */
	private String taskTopic;
	/**
	 * Created in popuCopyTask; handler dismisses it when the copy request succeeds.
	 */
	private PopupWindow popuWindow;
	EditText requestContent;
	/**
	 * Kept so a successful like can raise the shown count locally without reloading the task.
	 */
	private int recommendNum;//被推荐数
	private LinearLayout detailInfo;//显示详细信息的布局
	/**
	 * Raw HTML content, kept so AsyncLoadNetworkPic can parse it again once an image file exists.
	 */
	private String htmlStr = "";
	/**
	 * Allows only one relogin-and-retry per activity instance; without it a request that keeps
	 * failing would make loadTaskInfo recurse without end.
	 */
	private boolean loggedInAgain;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate; taskId is 0 when the extra is missing.
		this.taskId = getIntent().getIntExtra("taskId", 0);
		this.taskTopic = getIntent().getStringExtra("taskTopic");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_show);
		initView();
		// Runs before the options menu is built, so the overflow setting is already in place when
		// the action bar inflates it.
		setOverflowShowingAlways();
		// LOADING_SUCCESS is sent even when loadTaskInfo failed. handler copes with this because a
		// null taskObj counts as right 0.
		new Thread() {
			public void run() {
				loadTaskInfo();
				Message message = new Message();
				message.what = LOADING_SUCCESS;
				handler.sendMessage(message);
			}
		}.start();

	}

	/**
	 * Binds every view field to the task_show layout and routes clicks on the pro button, the
	 * copy-from links and the parent-task topic to onClick.
	 */
	private void initView() {
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		noTaskTv = (TextView) findViewById(R.id.no_task);
		taskContentWrap = (ScrollView) findViewById(R.id.task_content_wrap);
		copyFromUserWrap = (LinearLayout) findViewById(R.id.copy_from_user_wrap);
		fatherTaskWrap = (LinearLayout) findViewById(R.id.father_task_wrap);
		detailInfo = (LinearLayout) findViewById(R.id.detail_info_wrap);
		copyFromUserTv = (TextView) findViewById(R.id.copy_from_user);
		copyFromTaskTv = (TextView) findViewById(R.id.copy_from_task);
		fatherTaskTopicTv = (TextView) findViewById(R.id.father_task_topic);
		taskTopicTv = (TextView) findViewById(R.id.task_topic);
		taskContentTv = (TextView) findViewById(R.id.task_content);
		taskBeginTimeTv = (TextView) findViewById(R.id.task_begin_time);
		taskEndTimeTv = (TextView) findViewById(R.id.task_end_time);
		taskCycleTv = (TextView) findViewById(R.id.task_cycle);
		taskCompletedStateTv = (TextView) findViewById(R.id.track_completed_state);
		taskProTaskTimeTv = (TextView) findViewById(R.id.process_passed_time);
		taskProDoTimeTv = (TextView) findViewById(R.id.process_total_exe_time);
		taskProSubTaskTv = (TextView) findViewById(R.id.process_subtask_count);
		taskProRecord = (TextView) findViewById(R.id.process_record_count);
		taskLikeTv = (TextView) findViewById(R.id.task_like);
		toPro = (Button) findViewById(R.id.to_pro);
		toPro.setOnClickListener(this);
		copyFromUserTv.setOnClickListener(this);
		copyFromTaskTv.setOnClickListener(this);
		fatherTaskTopicTv.setOnClickListener(this);

	}

	/**
	 * GETs the task JSON with the current session id and keeps it only when state is positive. On
	 * the first non-positive state it either logs in again with the saved credentials and retries
	 * once, or opens the Login screen. This runs on the caller's worker thread, so
	 * LoginHandler.run also runs there, before the retry. Any exception is only printed, which
	 * leaves taskObj null.
	 */
	public void loadTaskInfo() {
		String url = "https://www.taskapp.example/mobileTask/turnShowTask.action?" + "taskId=" + taskId;

		try {
			String dataListStr = HttpUtil.getRequest(url,
					user.getSessionId());
			JSONTokener jsonParser = new JSONTokener(dataListStr);
			// 此时还未读取任何json文本，直接读取就是一个JSONObject对象。
			JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
			Log.v(LOG_TAG, "jsonObj:" + jsonObj);
			// A positive state means the server accepted the session and returned the task.
			int state = jsonObj.getInt("state");
			if (state > 0) {
				taskObj = jsonObj;
			} else if (!loggedInAgain) {
				loggedInAgain = true;
				// Credentials are stored in a preferences file named per user id; a retry is
				// attempted only when both account and password are non-empty.
				SharedPreferences sharedPreferences = PreferenceUtil.getSharePreferences(this, "userInfo_" + user.getUserId());
				/* 非法访问 */
				if (!sharedPreferences.getString("USER_ACCOUNT", "").equals("")
						&& !sharedPreferences.getString("PASS_WORD", "").equals("")) {
					// log in again before the one retry, so that it sends the new session
					new LoginHandler(this).run();
					//启动更新服务
					Intent serverIntent = new Intent();
					// Tells the update service to start a task session, so it works with the
					// session created by the new login.
					serverIntent.setAction("com.torvilio.UpdateAlertService.NEWDATA");
					serverIntent.putExtra("cmd", UpdateAlertConstant.CMD_START_UP_TASK_SESSION);
					this.sendBroadcast(serverIntent);
					// Recursive retry. loggedInAgain is already true, so a second failure skips
					// this branch and ends the call.
					loadTaskInfo();
				} else {
					// With no saved credentials, the user is sent to the Login screen instead of
					// retrying.
					Intent intent = new Intent();
					intent.setClass(TaskInfo.this, Login.class);
					startActivity(intent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Message codes shared by the worker threads and handler.
	 */
	final static int LOADING_SUCCESS = 1, LIKE_SUCCESS = 2,
			REQUEST_COPT_TASK_SUC = 3;

	/**
	 * Created as a field while the activity is constructed, so it is bound to the main looper and
	 * its handleMessage can touch views.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == LOADING_SUCCESS) {
				progressBar.setVisibility(View.GONE);
				try {
					System.out.println("----------taskObj:" + taskObj);
					// A missing object and a right of 0 both show the no-access text and leave the
					// content area hidden.
					int right = taskObj == null ? 0 : taskObj.getInt("right");
					if (right == 0) {
						//无权访问
						noTaskTv.setVisibility(View.VISIBLE);
					} else {
						//有权限操作
						taskUserId = taskObj.getInt("taskUserId");
						taskContentWrap.setVisibility(View.VISIBLE);
						visibleRight = taskObj.getInt("visibleRight");
						//copyFormUserId	拷贝自那个用户
						if (taskObj.getInt("copyFormUserId") != 0) {
							copyFromUserId = taskObj.getInt("copyFormUserId");
							copyFromTaskId = taskObj.getInt("copyFormTaskId");
							String str = "拷贝自用户"
									+ taskObj.getString("copyFormUserName")
									+ "的任务";
							// The fixed prefix before the name is 5 characters long, so the span
							// covers exactly the user name. For a name "Ann", characters 5 to 8
							// are coloured orange.
							SpannableString ss = new SpannableString(str);
							int color = getResources().getColor(R.color.orange);
							ForegroundColorSpan span = new ForegroundColorSpan(
									color);
							ss.setSpan(span, 5, taskObj.getString(
									"copyFormUserName").length() + 5,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							copyFromUserTv.setText(ss);
							copyFromTaskTv.setText(taskObj
									.getString("copyFormTaskTopic"));
							copyFromTaskTv.setOnClickListener(TaskInfo.this);
							copyFromUserWrap.setVisibility(View.VISIBLE);
						}
						//父任务	fatherTaskId、fatherTaskTopic
						if (taskObj.getInt("fatherTaskId") != 0) {
							fatherTaskId = taskObj.getInt("fatherTaskId");
							fatherTaskTopicTv.setText(taskObj
									.getString("fatherTaskTopic"));
							fatherTaskWrap.setVisibility(View.VISIBLE);
						}
						taskTopicTv.setText(taskObj.getString("topic"));
						// A fresh image getter is made for each render. Images not yet on disk
						// come back null at first and appear when the download's onPostExecute
						// renders the text again.
						NetworkImageGetter mImageGetter = new NetworkImageGetter();
						htmlStr = taskObj.getString("content");
						taskContentTv.setText(Html.fromHtml(
								taskObj.getString("content"), mImageGetter, null));
						taskBeginTimeTv.setText(taskObj.getString("beginTime"));
						taskEndTimeTv.setText(taskObj.getString("endTime"));
						System.out.println("---executeTimeStr:"
								+ taskObj.get("executeTimeStr"));
						// An empty executeTimeStr shows "--" in place of a cycle.
						if (!"".equals(taskObj.get("executeTimeStr"))) {
							taskCycleTv.setText(taskObj
									.getString("executeTimeStr"));
						} else {
							taskCycleTv.setText("--");
						}
						int isCompleted = taskObj.getInt("isCompleted");
						// 进展信息
						int subTaskCount = taskObj.getInt("subTaskCount");
						int recordCount = taskObj.getInt("recordCount");
						int totalExecutePeriodTime = taskObj
								.getInt("totalExecutePeriodTime");
						int passedTimePeriodOfTrack = taskObj
								.getInt("passedTimePeriodOfTrack");
						int recommendCount = taskObj.getInt("recommendCount");
						int isRecommend = taskObj.getInt("isRecommend");
						// Only the values 0, -2 and 1 have labels; any other value leaves the
						// state text as the layout set it.
						if (isCompleted == 0) {
							taskCompletedStateTv.setText("进行中");//正在进行
						} else if (isCompleted == -2) {
							taskCompletedStateTv.setText("未确定开始");
						} else if (isCompleted == 1) {
							taskCompletedStateTv.setText("已完成");
						}
						// The progress counts are shown with the units days, hours, subtasks and
						// records.
						taskProTaskTimeTv.setText(passedTimePeriodOfTrack
								+ "天");
						taskProDoTimeTv.setText(totalExecutePeriodTime + "小时");
						taskProSubTaskTv.setText(subTaskCount + "个");
						taskProRecord.setText(recordCount + "条");
						taskLikeTv.setText(recommendCount + "");
						recommendNum = recommendCount;
						// 喜欢标记
						if (isRecommend == 1) {
							// "喜欢" 灰色
							taskLikeTv.setTextColor(getResources().getColor(
									R.color.gray));
							Drawable img = getResources().getDrawable(
									R.drawable.gray_like);
							img.setBounds(0, 0, img.getMinimumWidth(),
									img.getMinimumHeight());
							taskLikeTv.setCompoundDrawables(img, null, null, null);
							taskLikeTv.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									likeTask();
								}
							});
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else if (msg.what == LIKE_SUCCESS) {
				// Adds one to the local count and shows the orange icon. setClickable(false) stops
				// any further like requests from this view.
				recommendNum++;
				taskLikeTv.setText(recommendNum + "");
				taskLikeTv.setTextColor(getResources().getColor(R.color.orange));
				Drawable img = getResources().getDrawable(R.drawable.o_like);
				img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
				taskLikeTv.setCompoundDrawables(img, null, null, null);
				taskLikeTv.setClickable(false);
			} else if (msg.what == REQUEST_COPT_TASK_SUC) {
				popuWindow.dismiss();
				Toast.makeText(TaskInfo.this, "请求践行任务发送成功！", Toast.LENGTH_LONG)
						.show();
			}
			// Drops any queued messages with the same code, so duplicate posts are not handled
			// twice.
			handler.removeMessages(msg.what);
		}
	};

	public interface OnHeadlineSelectedListener {
		public void onArticleSelected(int position);
	}

	/**
	 * POSTs the like on a worker thread and parses the reply as an int. A non-zero reply posts
	 * LIKE_SUCCESS and 0 shows an error toast. A non-numeric reply throws inside the try, which
	 * only prints the error, so nothing is shown.
	 */
	public void likeTask() {

		new Thread() {

			@Override
			public void run() {
				String url = "https://www.taskapp.example/userTask/taskRecommend.action?"
						+ "taskId=" + taskId;
				try {
					Map<String, String> rawParams = new HashMap<String, String>();
					rawParams.put("taskId", taskId + "");
					String result = HttpUtil.postRequest(url, rawParams,
							user.getSessionId());
					if (Integer.parseInt(result) != 0) {
						Message message = new Message();
						message.what = LIKE_SUCCESS;
						handler.sendMessage(message);
					} else {
						// Toast必须在UI线程中显示
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(TaskInfo.this, "操作出错，请刷新页面后重试。",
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
	 * Inflates the copy-request form into a focusable popup centred on the window. Cancel
	 * dismisses it. Confirm calls copyTask, which keeps the popup open until the request succeeds.
	 */
	public void popuCopyTask() {
		View view = getLayoutInflater().inflate(R.layout.copy_task, null);
		// 标题
		TextView copyTitle = (TextView) view.findViewById(R.id.copy_title);
		requestContent = (EditText) view.findViewById(R.id.request_content);
		copyTitle
				.setText("想要拥有相同的经历和体验吗？一定有你的理由！告诉 该任务的发布者，如果同意的话，这个任务就会被复制，成为你的任务了。");
		// 获取Button对象
		Button cancelBt = (Button) view.findViewById(R.id.do_cancle);
		Button sureBt = (Button) view.findViewById(R.id.do_sure);

		// 创建PopupWindow，第二个和第三个参数表示宽和高
		popuWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		// A background drawable is set alongside setOutsideTouchable so that touches outside the
		// popup can close it.
		popuWindow.setBackgroundDrawable(getDrawable());

		popuWindow.setOutsideTouchable(true);
		popuWindow.setAnimationStyle(R.style.AppBaseTheme);

		popuWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER,
				0, 0);
		popuWindow.update();

		System.out.println("-------------cancelBt:" + cancelBt);
		// 设置Button的事件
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

	/**
	 * 弹出窗口的透明背景
	 */
	private Drawable getDrawable() {
		// The oval's paint is fully transparent, so its shape never shows; it only serves as the
		// popup background.
		OvalShape ovalShape = new OvalShape();
		ShapeDrawable bgdrawable = new ShapeDrawable(ovalShape);
		bgdrawable.getPaint().setColor(
				getResources().getColor(android.R.color.transparent));
		return bgdrawable;
	}

	public void copyTask() {

		// The text is checked on the UI thread. Empty or whitespace-only text shows a toast and
		// sends no request.
		String requestContentStr = requestContent.getText().toString();
		if (requestContentStr == null || requestContentStr.trim().equals("")) {
			Toast.makeText(TaskInfo.this, "请求内容不能为空。", Toast.LENGTH_LONG).show();
			return;
		}
		new Thread() {

			@Override
			public void run() {
				// Sends the request text, this task and its owner's id. Only an exact reply of 1
				// counts as success. Any other reply, or any exception, falls through to the
				// failure toast.
				String url = "https://www.taskapp.example/userTask/requestTaskCopy.action?";
				try {
					Map<String, String> rawParams = new HashMap<String, String>();
					String requestContentStr = requestContent.getText()
							.toString();
					rawParams.put("taskId", taskId + "");
					rawParams.put("responseUserId", taskUserId + "");
					rawParams.put("requestContent", requestContentStr);
					String result = HttpUtil.postRequest(url, rawParams,
							user.getSessionId());
					if (Integer.parseInt(result) == 1) {
						Message msg = new Message();
						msg.what = REQUEST_COPT_TASK_SUC;
						handler.sendMessage(msg);
						return;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(TaskInfo.this, "请求践行任务发送失败，请稍后重试。", Toast.LENGTH_SHORT).show();
					}
				});
			}

		}.start();
	}

	/**
	 * POSTs the task id on a worker thread and parses state from the JSON reply. A positive state
	 * shows a success toast; any other outcome shows nothing.
	 */
	public void transToWay() {

		new Thread() {
			public void run() {
				String url = "https://www.taskapp.example/mobileTask/transMUserTaskToWay.action?";
				try {
					Map<String, String> rawParams = new HashMap<String, String>();
					rawParams.put("taskId", taskId + "");
					String result = HttpUtil.postRequest(url, rawParams,
							user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(result);
					int state = ((JSONObject) jsonParser.nextValue())
							.getInt("state");
					if (state > 0) {
						// Toast必须在UI线程中显示
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(TaskInfo.this, "提取任务到方法成功。",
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

	@Override
	public void onStart() {
		Log.i(LOG_TAG, "------------------------onStart-------------");
		super.onStart();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(LOG_TAG, "-----------------------onKeyDown");
		// Back Key
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = getIntent();
			setResult(1, intent);
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.task_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shows the pause icon while this task is the one being timed and the play icon otherwise.
		// The icon is refreshed whenever the menu is invalidated.
		if (AlertFragmentActivity.runningTaskId == taskId) {
			menu.findItem(R.id.action_task_run).setIcon(R.drawable.w_playback_pause);
		} else {
			menu.findItem(R.id.action_task_run).setIcon(R.drawable.w_playback_play);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		Intent intent = new Intent();
		switch (item.getItemId()) {
			case R.id.action_alarm:
				popuAlertTaskWindow();
				break;
			case R.id.action_task_info:
				//控制详细信息的隐藏和显示
				if (detailInfo.getVisibility() == View.VISIBLE) {
					detailInfo.setVisibility(View.GONE);
				} else {
					detailInfo.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.action_task_propose:
				//推荐到其他任务
				intent.setClass(TaskInfo.this, Propose.class);
				intent.putExtra("taskId", this.taskId);
				startActivityForResult(intent, 1);
				break;
			case R.id.action_task_share_sinna:
				Toast.makeText(TaskInfo.this, "Sinna", Toast.LENGTH_SHORT).show();
				break;
			// Toggles timing of this task. On start, if the task is not already in alertTaskList,
			// an entry is added that runs from now until one day later, with extendCount and
			// isAlert both 0.
			case R.id.action_task_run:
				if (AlertFragmentActivity.runningTaskId == taskId) {
					stopTask();
				} else {
					Date beginDate = TimeUtil.getDateTime();
					beginTask(taskId, taskTopic, beginDate);
					if (!checkIsInAlertTasks(taskId)) {
						//将该任务放在提示任务列表中：提示将该任务提取到执行列表中。
						JSONObject alertTask = new JSONObject();
						try {
							alertTask.put("taskId", this.taskId);
							alertTask.put("topic", this.taskTopic);
							alertTask.put("startTime", tDateFormat.format(beginDate));
							alertTask.put("stopTime", tDateFormat.format(TimeUtil.addDayToDate(beginDate, 1)));
							alertTask.put("extendCount", 0);
							alertTask.put("isAlert", 0);
							alertTaskList.add(alertTask);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				//这里更新菜单，主要为了更新运行图标
				getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
				break;
			case R.id.action_task_edit:
				//编辑该任务
				intent.setClass(TaskInfo.this, EditTask.class);
				intent.putExtra("taskId", this.taskId);
				intent.putExtra("taskTopic", this.taskTopic);
				startActivity(intent);
				// This screen finishes after opening the editor, so going back does not return to
				// the details shown before the edit.
				this.finish();
				break;
			case android.R.id.home:
				finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	//如果想办法打开了菜单，通过反射，显示图标
	private void setOptionalIconsVisible(Menu menu) {
		// Acts only on the framework's MenuBuilder class and calls its hidden
		// setOptionalIconsVisible through reflection. Any failure is ignored, and the icons then
		// simply stay hidden.
		if (menu != null && menu.getClass().getSimpleName().equals("MenuBuilder")) {
			try {
				Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
				m.setAccessible(true);
				m.invoke(menu, true);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// From Honeycomb on, only the action bar overflow needs the icon change. Older versions go
		// through the support library's ActionBarView below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (featureId == Window.FEATURE_ACTION_BAR) {
				setOptionalIconsVisible(menu);
			}
			return super.onMenuOpened(featureId, menu);
		}
		ActionBarView actionBarView = null;
		actionBarView = (ActionBarView) findViewById(R.id.action_bar);
		if (featureId == Window.FEATURE_ACTION_BAR) {
			if (menu == null) {
				//通过反射获取菜单
				try {
					// When no menu is passed in, it is read from the presenter's mMenu field,
					// reached through ActionBarView's superclass.
					Field menuPresenterField = actionBarView.getClass().getSuperclass().getDeclaredField("mActionMenuPresenter");
					menuPresenterField.setAccessible(true);
					ActionMenuPresenter menuPresenter = (ActionMenuPresenter) menuPresenterField.get(actionBarView);
					Field menuField = BaseMenuPresenter.class.getDeclaredField("mMenu");
					menuField.setAccessible(true);
					menu = (Menu) (menuField.get(menuPresenter));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			setOptionalIconsVisible(menu);
			return super.onMenuOpened(featureId, menu);
		} else {
			// For other panel features, the action bar's overflow opens instead, and returning
			// false keeps the default panel from opening.
			actionBarView.showOverflowMenu();
			return false;
		}
	}

	/**
	 * 用反射设置溢出菜单始终显示
	 */
	private void setOverflowShowingAlways() {
		try {
			// Clearing sHasPermanentMenuKey makes the system show the overflow button even on
			// devices that have a hardware menu key.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ViewConfiguration config = ViewConfiguration.get(this);
				Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			} else {
				// Before Honeycomb, the action bar's menu presenter is swapped for one that
				// reserves the overflow slot, and an expanded-action-view presenter is created
				// through its private constructor.
				final ActionBarView actionBarView = (ActionBarView) findViewById(R.id.action_bar);
				// 当点击弹出菜单后，构建新的ActionMenuPresenter对ActionBarView进行设置
				MenuPresenter.Callback menuCallback = new MenuPresenter.Callback() {

					@Override
					public boolean onOpenSubMenu(MenuBuilder subMenu) {
						// Forwards submenu opening to the window callback's onMenuOpened, which
						// reaches this activity's onMenuOpened with the action bar feature.
						Window.Callback cb = getWindow().getCallback();
						if (cb != null) {
							// 调用onMenuOpened明确菜单要打开
							cb.onMenuOpened(Window.FEATURE_ACTION_BAR, subMenu);
							return true;
						}
						return false;
					}

					@Override
					public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
						closeOptionsMenu();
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

				Class<?> expandedActionViewMenuPresenterClass = Class
						.forName("android.support.v7.internal.widget.ActionBarView$ExpandedActionViewMenuPresenter");
				Constructor<?> contructor = expandedActionViewMenuPresenterClass.getDeclaredConstructor(actionBarView.getClass());
				contructor.setAccessible(true);
				Object expandedMenuPresenter = contructor.newInstance(actionBarView);
				expandedMenuPresenterField.set(actionBarView, expandedMenuPresenter);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the two propose result codes show a toast; results from the other screens started
		// with request code 1 are passed on unchanged.
		if (resultCode == ResultCode.PROPOSE_SUCCESS) {
			Toast.makeText(TaskInfo.this, "推荐成功！", Toast.LENGTH_LONG)
					.show();
		} else if (resultCode == ResultCode.PROPOSE_FAIL) {
			Toast.makeText(TaskInfo.this, "推荐失败！", Toast.LENGTH_LONG)
					.show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {

		Log.i(LOG_TAG, "------------------------onResume-------------");
		super.onResume();

	}

	@Override
	public void onPause() {
		Log.i(LOG_TAG, "------------------------onPause-------------");
		super.onPause();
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
	public void onClick(View v) {
		System.out.println("----------------v:" + v.getId());
		// The parent-task and copy-from-task links open another TaskInfo for that id, the
		// copy-from-user link opens that user's profile, and to_pro opens the records screen.
		switch (v.getId()) {
			case R.id.father_task_topic:
				Intent frIntent = new Intent(this, TaskInfo.class);
				frIntent.putExtra("taskId", fatherTaskId);
				frIntent.putExtra("taskUserId", taskUserId);
				frIntent.putExtra("tabIndex", 0);
				startActivityForResult(frIntent, 1);
				break;
			case R.id.copy_from_user:
				//打开拷贝自的用户
				Intent cfUserIntent = new Intent(this, OtherUserActivity.class);
				cfUserIntent.putExtra("userId", this.copyFromUserId);
				this.startActivity(cfUserIntent);
				break;
			case R.id.copy_from_task:
				//打开拷贝自的任务
				Intent cfTaskIntent = new Intent(this, TaskInfo.class);
				cfTaskIntent.putExtra("taskId", this.copyFromTaskId);
				cfTaskIntent.putExtra("taskUserId", this.copyFromUserId);
				cfTaskIntent.putExtra("tabIndex", 0);
				startActivityForResult(cfTaskIntent, 1);
				break;
			case R.id.add_record:
				Intent intent = new Intent(this, AddMultiRecord.class);
				intent.putExtra("taskId", this.taskId);
				intent.putExtra("visibleRight", this.visibleRight);
				startActivityForResult(intent, 1);
				break;
			case R.id.to_pro:
				Intent proIntent = new Intent(this, TaskRecord.class);
				proIntent.putExtra("taskId", this.taskId);
				proIntent.putExtra("taskUserId", this.taskUserId);
				// The topic is read from the view, so it holds whatever the loaded task showed.
				proIntent.putExtra("taskTopic", this.taskTopicTv.getText().toString());
				startActivityForResult(proIntent, 1);
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Intent intent = new Intent();
		Log.i(LOG_TAG, "-----------------onTouch,v:" + v.getId());
		// Only logs the touch; returning false lets the event carry on to normal handling.
		return false;
	}

	// ==========================加载网络图片内部类====================================
	private final class NetworkImageGetter implements Html.ImageGetter {
		/**
		 * Sources whose download has already started. AsyncLoadNetworkPic renders again with this
		 * same getter, so a failed download is not retried in a loop.
		 */
		private final Set<String> requested = new HashSet<String>();

		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable = null;

			// Only sources starting with http are handled; any other source returns null, and no
			// image is drawn for it.
			if (source.startsWith("http")) {
				System.out.println("------------------path:" + source);
				// The cache name is the hex hash of the full URL, "_", and the last path segment.
				// For ".../a/b.png" it is "<hash>_b.png", so two URLs with the same file name get
				// separate files.
				String picName = Integer.toHexString(source.hashCode()) + "_" + source.substring(
						source.lastIndexOf("/") + 1, source.length());
				System.out.println("------------------picName:" + picName);
				File file = new File(Environment.getExternalStorageDirectory(),
						picName);
				if (file.exists()) {
					drawable = Drawable.createFromPath(file.getAbsolutePath()); // 使用已缓存的图片
				}
				if (drawable != null) {
					int w = drawable.getIntrinsicWidth();
					int h = drawable.getIntrinsicHeight();

					// Both sides are scaled by displayWidth/displayHeight in integer math. On a
					// 1080x1920 screen, a 400-pixel-wide image becomes 1080*400/1920 = 225.
					w = WindowConstant.displayWidth * w
							/ WindowConstant.displayHeight;
					h = WindowConstant.displayWidth * h
							/ WindowConstant.displayHeight;

					drawable.setBounds(0, 0, w, h);
				} else if (requested.add(source)) {
					TextView mTvThree = taskContentTv;

					// 图片不在本地时，异步下载
					AsyncLoadNetworkPic networkPic = new AsyncLoadNetworkPic(
							mTvThree, picName, this);
					networkPic.execute(new String[] { source });

				}
			}

			return drawable;
		}
	}

	// ==========================异步加载网络图片内部类====================================
	/**
	 * 下载网络图片到本地存储
	 */
	private final class AsyncLoadNetworkPic extends
			AsyncTask<String, Integer, Void> {
		/**
		 * The text view, file name and getter that onPostExecute needs to render the content
		 * again.
		 */
		private TextView mTvThree;
		private String picName;
		private NetworkImageGetter mImageGetter;

		public AsyncLoadNetworkPic(TextView mTvThree, String picName,
				NetworkImageGetter mImageGetter) {
			super();
			this.mTvThree = mTvThree;
			this.picName = picName;
			this.mImageGetter = mImageGetter;
		}

		/**
		 * 这个方法运行在后台进程中，执行耗时的下载操作。
		 */
		@Override
		protected Void doInBackground(String... params) {
			loadNetPic(params);
			return null;
		}

		/*
		 * 下载完成后，重新解析html内容
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread and parses htmlStr again with the same getter, which now finds
			// the downloaded file.
			mTvThree.setText(Html.fromHtml(htmlStr, mImageGetter, null));
		}

		/**
		 * 通过URl获取到文件流，并写到本地
		 */
		private void loadNetPic(String... strings) {
			// Writes into the root of external storage under the name that NetworkImageGetter
			// checks for.
			String path = strings[0];
			// sdcard
			File file = new File(Environment.getExternalStorageDirectory(),
					picName);
			InputStream in = null;
			FileOutputStream out = null;

			try {
				URL url = new URL(path);

				HttpURLConnection connUrl = (HttpURLConnection) url
						.openConnection();

				// Waits at most 5 seconds to connect; only an HTTP 200 reply is saved, and other
				// codes are just logged.
				connUrl.setConnectTimeout(5 * 1000);

				connUrl.setRequestMethod("GET");

				int code = connUrl.getResponseCode();

				if (code == 200) {
					in = connUrl.getInputStream();

					out = new FileOutputStream(file);

					byte[] buffer = new byte[1024];

					int len = 0;

					// Copies the body in 1024-byte chunks until read returns -1.
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} else {
					Log.i(LOG_TAG, code + "");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Both streams are closed whether the copy succeeded or failed.
				if (in != null)
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				if (out != null)
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}

	}

	/**
	 * Downloads one image from the URL in params[0] and sets its bounds to its intrinsic size; any
	 * error returns null.
	 */
	class ShowDrawable extends AsyncTask<String, Void, Drawable> {

		@Override
		protected Drawable doInBackground(String... params) {
			Drawable drawable;
			try {
				URL url = new URL(params[0]);
				drawable = Drawable.createFromStream(url.openStream(), "");
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			return drawable;
		}
	}

}
