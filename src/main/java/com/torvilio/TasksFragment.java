/*
 * Shows today's tasks for the signed-in user and lets the user open, edit, delete or add sub-tasks
 * to them. Background threads fetch today's tasks as JSON from the server and post a result code
 * to the main-thread handler. The handler fills taskList and switches between the tip layer
 * (loading, error, empty) and the list. The adapter draws each task from taskList and colours it
 * by the running task id or by its time window. Long-clicking a row opens a popup whose edit,
 * delete and sub-task entries work on curSelectTaskObj. The last handled code is kept in
 * curStateMessage and replayed whenever the view is rebuilt.
 */
package com.torvilio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvilio.common.ResultCode;
import com.torvilio.util.CommonUtil;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.PreferenceUtil;
import com.torvilio.util.TimeUtil;
import com.torvilio.common.UpdateAlertConstant;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The fragment is the click listener for the header links, the tip-layer buttons and the popup
 * entries; onClick tells them apart by view id.
 */
public class TasksFragment extends BaseFragment implements OnClickListener, OnScrollListener {

	public interface OnHeadlineSelectedListener {
		void onArticleSelected(int position);
	}

	OnHeadlineSelectedListener mCallback;

	/**
	 * Result codes passed from the loader and delete threads to the handler; the handler switches
	 * on msg.what, and the same values are stored in curStateMessage.
	 */
	static final int TASKS_LOADING_SUCCESS = 1;
	static final int INVALID_TASKS_DATA = -1;
	static final int EMPTY_TASKS_DATA = 0;
	static final int DISMISS_POPUWINDOW = 2;
	static final int TASKS_REFRESH = 3;

	private RelativeLayout tasksContentView;
	private LinearLayout loadTipsView, loadTipsOperView;
	private TextView noTasksView;
	private Button addNewTask, checkAllTasksView;
	private ProgressBar progressBar;

	private Thread loadTasksThread, loadThread;
	/**
	 * -1000 matches none of the message codes, so it marks "no message handled yet"; any other
	 * value is the last code the handler processed.
	 */
	private int curStateMessage = -1000;

	/**
	 * todayLvPage is recomputed from the list size after each load: 23 tasks with a page size of
	 * 10 give 23 / 10 + 1 = 3.
	 */
	private int todayLvPage = 1;
	private int allLvPage = 1;
	private int lvPageSize = 10;
	private boolean isLoadingAll = false;
	private int todayLastItemPosition;
	/**
	 * jsonObj is written by a loader thread and read, then cleared, by the handler on the main
	 * thread. curSelectTaskObj is set by the row listeners and read by the edit, delete and
	 * sub-task actions.
	 */
	JSONObject jsonObj, curSelectTaskObj;
	/**
	 * Stays null until the first successful load; the adapter reports zero rows until then.
	 */
	List<JSONObject> taskList;
	TextView todayTasksTV, allTasksTV, addTask;
	private ListView lv;
	private View fragLayout;
	TaskListAdapter mAdapter;
	View curTaskItemView;
	PopupWindow taskItemOperWindow;

	static final String LOG_TAG = "TasksFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "-------------------onCreate");
		super.onCreate(savedInstanceState);
		// The instance is retained, so fields such as taskList and curStateMessage outlive a
		// configuration change and this method, with its load, does not run again; only the view
		// is rebuilt.
		setRetainInstance(true);
		createLoadTasksThread();
		loadTasksThread.start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(LOG_TAG, "-------------------onCreateView");
		fragLayout = inflater.inflate(R.layout.task_tab_content, container, false);
		// bindViewData
		lv = (ListView) fragLayout.findViewById(R.id.all_task_list);
		// The adapter reads the fragment's taskList directly, so any change to that list only
		// needs notifyDataSetChanged.
		mAdapter = new TaskListAdapter(getActivity());
		lv.setAdapter(mAdapter);
		lv.setOnScrollListener(this);
		lv.setOnItemClickListener(itemClickListener);
		lv.setOnItemLongClickListener(itemLongClickListener);
		addTask = (TextView) fragLayout.findViewById(R.id.add_task);

		todayTasksTV = (TextView) fragLayout.findViewById(R.id.to_today);
		allTasksTV = (TextView) fragLayout.findViewById(R.id.to_all);
		todayTasksTV.setOnClickListener(this);
		allTasksTV.setOnClickListener(this);
		addTask.setOnClickListener(this);

		// 加载异常时的提示层
		loadTipsView = (LinearLayout) fragLayout.findViewById(R.id.load_tips);
		noTasksView = (TextView) fragLayout.findViewById(R.id.no_tasks);
		loadTipsOperView = (LinearLayout) fragLayout.findViewById(R.id.load_tips_oper);
		addNewTask = (Button) fragLayout.findViewById(R.id.add_new_task);
		checkAllTasksView = (Button) fragLayout.findViewById(R.id.check_all_tasks);
		tasksContentView = (RelativeLayout) fragLayout.findViewById(R.id.tasks_content_wrap);
		progressBar = (ProgressBar) fragLayout.findViewById(R.id.progress_bar);
		noTasksView.setOnClickListener(this);
		// The tip text becomes clickable only after a failed load, when the handler enables it, so
		// that tapping it retries.
		noTasksView.setClickable(false);
		checkAllTasksView.setOnClickListener(this);
		addNewTask.setOnClickListener(this);

		// 初始化view状态
		noTasksView.setText(R.string.load_running);
		loadTipsOperView.setVisibility(View.GONE);
		loadTipsView.setVisibility(View.VISIBLE);
		tasksContentView.setVisibility(View.GONE);

		// Replays the last state into the new views. After a rotation that followed a successful
		// load, TASKS_LOADING_SUCCESS is resent. jsonObj is already null by then, so taskList is
		// kept as it is and the list is shown again without refetching.
		if (curStateMessage != -1000) {
			Message message = new Message();
			message.what = curStateMessage;
			handler.sendMessage(message);
		}
		return fragLayout;

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_IDLE");
			// The check is true when the list has come to rest with its last row on screen, for
			// example a last visible position of 9 with a count of 10.
			if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
				synchronized (view) {

				}
			}
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_FLING");
			break;
		default:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG, "------------------------onActivityResult-------------resultCode:" + resultCode);
		if (taskItemOperWindow != null) {
			taskItemOperWindow.dismiss();
		}
		if (resultCode == ResultCode.UP_TASK_SUC) {// 如果更新任务返回
			new Thread() {
				@Override
				public void run() {
					String result = loadTodayListViewData();
					System.out.println("--result:" + result);
					if ("success".equals(result)) {// 如果加载成功
						Message message = new Message();
						message.what = TASKS_LOADING_SUCCESS;
						handler.sendMessage(message);
					} else if ("invalid".equals(result)) {// 如果加载失败
						Message message = new Message();
						message.what = INVALID_TASKS_DATA;
						handler.sendMessage(message);
					}
				}
			}.start();
		} else if (resultCode == ResultCode.ADD_TASK_SUC) {// 如果添加任务返回
			new Thread() {
				@Override
				public void run() {
					String result = loadTodayListViewData();
					if ("success".equals(result)) {// 如果加载成功
						Message message = new Message();
						message.what = TASKS_LOADING_SUCCESS;
						handler.sendMessage(message);
					} else if ("invalid".equals(result)) {// 如果加载失败
						Message message = new Message();
						message.what = INVALID_TASKS_DATA;
						handler.sendMessage(message);
					}
				}
			}.start();
		} else if (resultCode == ResultCode.STOP_TASK) {// 如果停止任务

			// A stopped task only changes colours, so the rows are redrawn from the existing
			// taskList without a fetch.
			mAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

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
		Log.i(LOG_TAG, "---------------TaskFragment---------onResume-------------");
		super.onResume();
		System.out.println("---------------TaskFragment-------AlertFragmentActivity.runningTaskId:" + AlertFragmentActivity.runningTaskId);
		// Recolours the rows already on screen to match the running and the previous task ids.
		// Task index i maps to child i minus the first visible position: with position 4 first on
		// screen, task 6 is child 2. Rows off screen give null and are recoloured by getView when
		// they are bound. If both ids match the same task, the stopped background is applied last
		// and stays.
		if (taskList != null && taskList.size() > 0) {
			for (int i = 0; i < taskList.size(); i++) {
				JSONObject obj = taskList.get(i);
				try {
					if (obj.getInt("id") == AlertFragmentActivity.runningTaskId) {
						View view = lv.getChildAt(i - lv.getFirstVisiblePosition());
						System.out.println("---------------TaskFragment------view:" + view);
						if (view != null) {
							LinearLayout llView = (LinearLayout) view.findViewById(R.id.task_info_wrap);
							llView.setBackgroundResource(R.drawable.task_run_bk);
						}
					}
					if (obj.getInt("id") == AlertFragmentActivity.preRunTaskId) {
						View view = lv.getChildAt(i - lv.getFirstVisiblePosition());
						if (view != null) {
							LinearLayout llView = (LinearLayout) view.findViewById(R.id.task_info_wrap);
							llView.setBackgroundResource(R.drawable.task_stop_bk);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// Paired with onPageEnd in onPause for per-page analytics.
		MobclickAgent.onPageStart("TasksFragment"); //统计页面
	}

	@Override
	public void onPause() {
		Log.i(LOG_TAG, "------------------------onPause-------------");
		super.onPause();
		MobclickAgent.onPageEnd("TasksFragment"); //统计页面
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// This launch goes through the host activity's startActivityForResult, so the result
		// reaches the activity's onActivityResult. The other launches use the fragment's own.
		case R.id.add_task:
			Intent intent = new Intent();
			intent.setClass(getActivity(), AddTask.class);
			getActivity().startActivityForResult(intent, 1);
			break;
		// Both entries reset the tip layer to the loading state and reload. A Thread can be
		// started only once, so a new one is built whenever the previous one has finished, and no
		// second load starts while one is still running.
		case R.id.to_today:
		case R.id.no_tasks:
			Log.i(LOG_TAG, "onClick,R.id.no_tasks,noDatas.isClickable():" + noTasksView.isClickable());
			noTasksView.setText(R.string.load_running);
			loadTipsOperView.setVisibility(View.GONE);
			loadTipsView.setVisibility(View.VISIBLE);
			tasksContentView.setVisibility(View.GONE);
			Log.i(LOG_TAG, "onClick,R.id.no_datas,START_LOADING");
			if (!loadTasksThread.isAlive()) {
				createLoadTasksThread();
				loadTasksThread.start();
			}
			noTasksView.setClickable(false);
			break;
		case R.id.add_new_task:
			intent = new Intent();
			intent.setClass(getActivity(), AddTask.class);
			startActivityForResult(intent, 1);
			break;
		// The edit, sub-task and delete entries come from the popup, so curSelectTaskObj is the
		// task that was long-clicked.
		case R.id.task_edit:
			Intent editTaskIntent = new Intent();
			editTaskIntent.setClass(getActivity(), EditTask.class);
			try {
				editTaskIntent.putExtra("taskId", curSelectTaskObj.getInt("id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivityForResult(editTaskIntent, 1);
			break;
		case R.id.task_add_sub:
			addSubTask();
			break;
		case R.id.task_del:
			delTask();
			break;
		// Opens the full task list without expecting a result.
		case R.id.to_all:
		case R.id.check_all_tasks:
			Log.i(LOG_TAG, "onClick,R.id.check_all_tasks");
			Intent intent1 = new Intent(getActivity(), MyTasks.class);
			startActivity(intent1);
			break;
		default:
			break;
		}
	}

	private void showtaskOperWindow() {
		LayoutInflater mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popuView = mLayoutInflater.inflate(R.layout.task_list_oper, null);

		// The last argument makes the popup focusable, so it takes touches and keys until it is
		// dismissed. Its entries are wired after it is shown and route back to onClick.
		taskItemOperWindow = new PopupWindow(popuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// 需要设置一下此参数，点击外边可消失
		taskItemOperWindow.setBackgroundDrawable(getDrawable());
		// 设置点击窗口外边窗口消失
		taskItemOperWindow.setOutsideTouchable(true);
		taskItemOperWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		taskItemOperWindow.update();

		TextView task_edit = (TextView) popuView.findViewById(R.id.task_edit);
		TextView task_del = (TextView) popuView.findViewById(R.id.task_del);
		TextView task_add_sub = (TextView) popuView.findViewById(R.id.task_add_sub);

		task_edit.setOnClickListener(this);
		task_del.setOnClickListener(this);
		task_add_sub.setOnClickListener(this);
	}

	private Drawable getDrawable() {

		// A transparent oval, so the popup gets a background object without drawing one of its
		// own.
		ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
		bgdrawable.getPaint().setColor(getActivity().getResources().getColor(android.R.color.transparent));// 此处可以设置颜色
		return bgdrawable;
	}

	/**
	 * Posts the selected task id with the session to the delete endpoint on a background thread. A
	 * "success" reply sends TASKS_REFRESH carrying that same task object, so the handler can
	 * remove it from taskList. Any other reply, a null reply (it throws inside the try) or any
	 * exception only dismisses the popup and leaves the list unchanged.
	 */
	public void delTask() {
		new Thread() {
			@Override
			public void run() {
				String url = "https://www.taskhost.example/userTask/delTask.action";
				try {
					Map<String, String> rawParams = new HashMap<String, String>();
					rawParams.put("taskId", curSelectTaskObj.getInt("id") + "");
					String result = HttpUtil.postRequest(url, rawParams, user.getSessionId());
					if (result.equals("success")) {// 如果删除成功
						Message message = new Message();
						message.obj = curSelectTaskObj;
						message.what = TASKS_REFRESH;
						handler.sendMessage(message);
					} else {
						Message message = new Message();
						message.what = DISMISS_POPUWINDOW;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = DISMISS_POPUWINDOW;
					handler.sendMessage(message);
				}
			}
		}.start();
	}

	/**
	 * Opens the add screen with the parent task's id, topic and cycleScope. If a key is missing,
	 * the extras after it are skipped, but the screen is still started.
	 */
	public void addSubTask() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), AddTask.class);
		try {
			System.out.println("-----------curSelectTaskObj.getInt('id'):" + curSelectTaskObj.getInt("id"));
			intent.putExtra("taskId", curSelectTaskObj.getInt("id"));
			intent.putExtra("taskTopic", curSelectTaskObj.getString("topic"));
			intent.putExtra("cycleScope", curSelectTaskObj.getInt("cycleScope"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		startActivityForResult(intent, 1);
	}

	/**
	 * 加载今天日程列表ListView的数据
	 */
	private String loadTodayListViewData() {
		// Returns only "success" or "invalid". A null body or any exception gives "invalid". A
		// state above zero keeps the parsed reply in jsonObj for the handler. A state of zero or
		// below is handled as a rejected session: without a stored account or password the login
		// screen is opened. Otherwise the user is logged in again and the fetch is retried once.
		String loadResult = null;
		String url = "https://www.taskhost.example/mobileTask/findTodayTasks.action";

		try {
			String dataListStr = HttpUtil.getRequest(url, user.getSessionId());
			if (dataListStr == null) {
				loadResult = "invalid";
			} else {
				JSONTokener jsonParser = new JSONTokener(dataListStr);
				// nextValue must yield a JSON object; anything else fails the cast and falls into
				// the catch as "invalid".
				jsonObj = (JSONObject) jsonParser.nextValue();
				int state = jsonObj.getInt("state");
				if (state > 0) {
					loadResult = "success";
				} else {
					SharedPreferences sharedPreferences = PreferenceUtil.getSharePreferences(getActivity(),
							"userInfo_" + user.getUserId());
					if (sharedPreferences.getString("USER_ACCOUNT", "").equals("")
							|| sharedPreferences.getString("PASS_WORD", "").equals("")) {// 如果密码为空
						Intent loginIntent = new Intent();
						loginIntent.setClass(getActivity(), Login.class);
						startActivity(loginIntent);
						loadResult = "invalid";
					} else {
						// log in again here and retry once, only if that gave a new session
						String staleSession = user.getSessionId();
						// run is called directly, so the re-login happens synchronously on this
						// loader thread before the session id is compared.
						new LoginHandler().run();
						// 通知服务注册
						Intent serverIntent = new Intent();
						// Tells the alert service to pick up the new task session.
						serverIntent.setAction("com.torvilio.UpdateAlertService.NEWDATA");
						serverIntent.putExtra("cmd", UpdateAlertConstant.CMD_START_UP_TASK_SESSION);
						getActivity().sendBroadcast(serverIntent);
						// The retry is made only if the login changed the session id. If the old
						// id is still set, for example "abc" before and after, the result is
						// "invalid" without a second request.
						loadResult = user.getSessionId().equals(staleSession) ? "invalid" : fetchTodayTasks(url);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			loadResult = "invalid";
		}
		return loadResult;

	}

	/**
	 * The single retry: it parses the reply the same way and leaves exceptions to the caller's
	 * catch, which turns them into "invalid".
	 */
	private String fetchTodayTasks(String url) throws Exception {
		String dataListStr = HttpUtil.getRequest(url, user.getSessionId());
		if (dataListStr == null) {
			return "invalid";
		}
		jsonObj = (JSONObject) new JSONTokener(dataListStr).nextValue();
		return jsonObj.getInt("state") > 0 ? "success" : "invalid";
	}

	/**
	 * 创建加载数据线程
	 */
	public void createLoadTasksThread() {
		// Only builds the thread and replaces loadTasksThread; callers start it.
		loadTasksThread = new Thread() {
			@Override
			public void run() {
				String result = loadTodayListViewData();
				if ("success".equals(result)) {// 如果加载成功
					Message message = new Message();
					message.what = TASKS_LOADING_SUCCESS;
					handler.sendMessage(message);
				} else if ("invalid".equals(result)) {// 如果加载失败
					Message message = new Message();
					message.what = INVALID_TASKS_DATA;
					handler.sendMessage(message);
				}
			}
		};
	}

	/**
	 * Created on the main thread with the default constructor, so messages are handled there,
	 * where the views may be changed. Every message is stored in curStateMessage and hides the
	 * progress bar.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Log.d(LOG_TAG, "----------amsg:" + msg.what);
			curStateMessage = msg.what;
			progressBar.setVisibility(View.GONE);
			switch (msg.what) {
			case INVALID_TASKS_DATA:
				Log.i(LOG_TAG, "handler,INVALID_TASKS_DATA");
				noTasksView.setText(R.string.load_exception);
				// The error text is shown and made clickable, which makes it the retry button.
				loadTipsView.setVisibility(View.VISIBLE);
				tasksContentView.setVisibility(View.GONE);
				noTasksView.setClickable(true);
				Log.i(LOG_TAG, "handler,INVALID_TRACKS_DATA,noTasksView.isClickable()" + noTasksView.isClickable());
				break;
			case EMPTY_TASKS_DATA:
				Log.i(LOG_TAG, "handler,EMPTY_TASKS_DATA");
				noTasksView.setText(R.string.no_today_tasks);
				// The empty state also shows the add-task and see-all buttons below the text.
				loadTipsOperView.setVisibility(View.VISIBLE);
				loadTipsView.setVisibility(View.VISIBLE);
				tasksContentView.setVisibility(View.GONE);
				noTasksView.setClickable(false);
				break;
			case TASKS_LOADING_SUCCESS:
				Log.i(LOG_TAG, "handler,TASKS_LOADING_SUCCESS");
				System.out.println("----jsonObj:" + jsonObj);
				// Rebuilds taskList from the last reply. When taskSize is 0, the list is left
				// empty. A replayed message finds jsonObj null and keeps the current list.
				if (jsonObj != null) {
					if (taskList == null) {
						taskList = new ArrayList<JSONObject>();
					}
					taskList.clear();
					try {
						int taskSize = jsonObj.getInt("taskSize");
						if (taskSize > 0) {
							JSONArray taskObjs = jsonObj.getJSONArray("taskDtoMaps");
							for (int i = 0; i < taskObjs.length(); i++) {
								JSONObject taskObj = taskObjs.getJSONObject(i);
								taskList.add(taskObj);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mAdapter.notifyDataSetChanged();
					todayLastItemPosition = taskList.size();
					todayLvPage = taskList.size() / lvPageSize + 1;
				}
				// 清空数据
				jsonObj = null;
				System.out.println("-----------------taskList:" + taskList);
				// An empty result is reported through a second message, so curStateMessage ends at
				// EMPTY_TASKS_DATA rather than at the success code.
				if (taskList == null || taskList.size() == 0) {
					Message message = new Message();
					message.what = EMPTY_TASKS_DATA;
					handler.sendMessage(message);
				} else {
					loadTipsView.setVisibility(View.GONE);
					tasksContentView.setVisibility(View.VISIBLE);
					noTasksView.setClickable(false);
				}
				break;
			case DISMISS_POPUWINDOW:// 请求失败
				taskItemOperWindow.dismiss();
				break;
			// Removes the deleted task and redraws the list. When the last task is gone, the
			// handler switches to the empty state through a new message. The selection is cleared
			// afterwards.
			case TASKS_REFRESH:// 删除成功后刷新列表
				taskItemOperWindow.dismiss();
				taskList.remove(msg.obj);
				if (taskList != null && taskList.size() > 0) {
					todayLastItemPosition = taskList.size();
					loadTipsView.setVisibility(View.GONE);
					mAdapter.notifyDataSetChanged();
				} else {
					mAdapter.notifyDataSetChanged();
					noTasksView.setVisibility(View.VISIBLE);
					handler.sendEmptyMessage(EMPTY_TASKS_DATA);
				}
				curSelectTaskObj = null;
				curTaskItemView = null;
				break;
			default:
				break;
			}
			// Drops any other queued message with the same code, so two threads that finish
			// together with the same result are handled once.
			handler.removeMessages(msg.what);
		}
	};

	/**
	 * ListView要显示的数据适配器
	 * 
	 */
	public class TaskListAdapter extends BaseAdapter {

		/**
		 * Rows are read from taskList by position, not through getItem, which returns null.
		 */
		private LayoutInflater mInflater = null;

		public TaskListAdapter(Context context) {

			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			int count = 0;
			if (taskList != null) {
				count = taskList.size();
			}
			return count;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A newly inflated row caches its child views in a ViewHolder stored as the view's
			// tag; a recycled row reuses it.
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.task_list_item, null);
				holder.task_topic = (TextView) convertView.findViewById(R.id.task_topic);
				holder.start_time = (TextView) convertView.findViewById(R.id.start_time);
				holder.stop_time = (TextView) convertView.findViewById(R.id.stop_time);
				holder.cycle_time = (TextView) convertView.findViewById(R.id.cycle_time);
				holder.task_location = (TextView) convertView.findViewById(R.id.task_location);
				holder.task_comment = (TextView) convertView.findViewById(R.id.task_comment);
				holder.task_record = (TextView) convertView.findViewById(R.id.task_record);
				holder.loaction_iv = (ImageView) convertView.findViewById(R.id.loaction_iv);
				holder.comment_iv = (ImageView) convertView.findViewById(R.id.comment_iv);
				holder.taskInfoWrap = (LinearLayout) convertView.findViewById(R.id.task_info_wrap);
				holder.task_location_wrap = (LinearLayout) convertView.findViewById(R.id.task_location_wrap);
				holder.task_comment_wrap = (LinearLayout) convertView.findViewById(R.id.task_comment_wrap);
				holder.task_record_wrap = (LinearLayout) convertView.findViewById(R.id.task_record_wrap);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A missing required key throws and ends the binding at that field; only the
			// record-area listener below is still set.
			try {
				JSONObject obj = taskList.get(position);
				holder.task_topic.setText(obj.getString("topic"));
				holder.start_time.setText(obj.getString("taskTimeBegin"));
				holder.stop_time.setText(obj.getString("taskTimeEnd"));
				// optString gives an empty string for an absent key, so a missing or blank
				// executeTimeStr hides the cycle text.
				if (obj.optString("executeTimeStr").trim().equals("")) {
					holder.cycle_time.setVisibility(View.GONE);
				} else {
					holder.cycle_time.setText(obj.getString("executeTimeStr"));
					holder.cycle_time.setVisibility(View.VISIBLE);
				}
				if (obj.optString("taskLocation").trim().equals("")) {
					holder.task_location.setText("无定位");
					holder.loaction_iv.setVisibility(View.GONE);
				} else {
					holder.task_location.setText(obj.getString("taskLocation"));
					holder.loaction_iv.setVisibility(View.VISIBLE);
				}
				holder.task_comment.setText(obj.getInt("comment_num") + "");
				holder.task_record.setText(obj.getInt("record_num") + "");
				// The running task always gets the running background. Otherwise the current time
				// is compared with the task's start and end. With a 09:00 start, a 10:00 end and a
				// time of 09:30, the row is in progress. A time exactly at the start or end also
				// counts as in progress.
				if (obj.getInt("id") == AlertFragmentActivity.runningTaskId) {// 如果是运行任务

					holder.taskInfoWrap.setBackgroundResource(R.drawable.task_run_bk);
				} else {

					long curTimeLong = TimeUtil.getDateTime().getTime();
					long startTimeLong = TimeUtil.StringToDate(obj.getString("taskTimeBegin")).getTime();
					long stopTimeLong = TimeUtil.StringToDate(obj.getString("taskTimeEnd")).getTime();
					if (curTimeLong < startTimeLong) {// 任务未开始

						holder.taskInfoWrap.setBackgroundResource(R.drawable.task_un_start_bk);
					} else if (curTimeLong > stopTimeLong) {// 任务已结束

						holder.taskInfoWrap.setBackgroundResource(R.drawable.task_stop_bk);
					} else {// 任务进行中

						holder.taskInfoWrap.setBackgroundResource(R.drawable.task_start_bk);
					}
				}
				// A positive socialPostId makes the comment area open the post. The row position
				// is stored in the tag on every bind, so a recycled view opens the task it
				// currently shows.
				if (obj.getInt("socialPostId") > 0) {
					holder.comment_iv.setVisibility(View.VISIBLE);
					holder.task_comment_wrap.setTag(position);
					holder.task_comment_wrap.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								curSelectTaskObj = taskList.get((Integer) v.getTag());
								curTaskItemView = v;
								int taskId = curSelectTaskObj.getInt("id");
								int socialPostId = curSelectTaskObj.getInt("socialPostId");
								Intent intent = new Intent();
								intent.setClass(getActivity(), SocialPostShow.class);
								intent.putExtra("taskId", taskId);
								intent.putExtra("postId", socialPostId);
								intent.putExtra("tabIndex", 1);
								startActivityForResult(intent, 1);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				} else {
					// Unpublished tasks show a placeholder instead of a count. The listener is
					// removed so a recycled row drops the one from its earlier task.
					holder.task_comment.setText("未发布");
					holder.comment_iv.setVisibility(View.GONE);
					holder.task_comment_wrap.setOnClickListener(null);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The record area is clickable on every row and opens the task's record screen.
			holder.task_record_wrap.setTag(position);
			holder.task_record_wrap.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						curSelectTaskObj = taskList.get((Integer) v.getTag());
						curTaskItemView = v;
						int taskId = curSelectTaskObj.getInt("id");
						int taskUserId = curSelectTaskObj.getInt("userId");
						String taskTopic = curSelectTaskObj.getString("topic");
						Intent intent = new Intent();
						intent.setClass(getActivity(), TaskRecord.class);
						intent.putExtra("taskId", taskId);
						intent.putExtra("taskUserId", taskUserId);
						intent.putExtra("taskTopic", taskTopic);
						startActivityForResult(intent, 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			return convertView;
		}

	}

	class ViewHolder {
		public TextView task_topic, task_comment, task_record;
		public TextView start_time, stop_time, task_location, cycle_time;
		public ImageView loaction_iv, comment_iv;
		public LinearLayout taskInfoWrap, task_location_wrap, task_comment_wrap, task_record_wrap;
	}

	OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The running task opens the run screen; any other task opens its record screen on tab
			// 0, while the comment area opens a post on tab 1.
			curSelectTaskObj = taskList.get(position);
			curTaskItemView = view;
			try {
				int taskId = curSelectTaskObj.getInt("id");
				int taskUserId = curSelectTaskObj.getInt("userId");
				String taskTopic = curSelectTaskObj.getString("topic");
				Intent intent = new Intent();
				if (curSelectTaskObj.getInt("id") == AlertFragmentActivity.runningTaskId) {// 如果是运行任务
					intent.setClass(getActivity(), RunTask.class);
				} else {
					intent.setClass(getActivity(), TaskRecord.class);
				}
				intent.putExtra("taskId", taskId);
				intent.putExtra("taskUserId", taskUserId);
				intent.putExtra("taskTopic", taskTopic);
				intent.putExtra("tabIndex", 0);
				startActivityForResult(intent, 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			curSelectTaskObj = taskList.get(position);
			curTaskItemView = view;
			showtaskOperWindow();
			// Returning true consumes the long press, so the normal item click does not also fire.
			return true;
		}
	};

	// 用户登录处理类
	class LoginHandler implements Runnable {
		JSONObject jsonObj = null;

		/**
		 * Logs in again from the stored preferences and copies the SESSION_ID stored there into
		 * user. Exceptions are swallowed, so the session id can stay unchanged, which
		 * loadTodayListViewData checks before retrying.
		 */
		public void run() {
			try {
				// 初始化登录的一些模块
				SharedPreferences sharedPreferences = PreferenceUtil.getSharePreferences(getActivity(), "userInfo_" + user.getUserId());
				CommonUtil.autoLogin(sharedPreferences);
				user.setSessionId(sharedPreferences.getString("SESSION_ID", ""));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
