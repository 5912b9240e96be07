/*
 * Shows the signed-in user's tasks as a paged list, loaded in pages of ten from the server on
 * background threads and shown on the UI thread through a Handler. Each worker thread calls
 * loadAllListViewData, which fetches one page starting at allLastItemPosition and posts either
 * TASKS_LOADING_SUCCESS or LOADING_FAIL, tagged with the current loadGeneration. The handler
 * appends the page to taskList, refreshes the adapter and switches between the list, the empty
 * hint and the error hint. Scrolling to the bottom loads the next page; a successful add or edit
 * resets the list and bumps the generation so late replies from earlier loads are dropped. A long
 * press opens a popup for editing, deleting or adding a sub-task of the selected row.
 */
package com.torvilio;

import android.content.Context;
import android.content.Intent;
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
import android.widget.Toast;

import com.torvilio.common.ResultCode;
import com.torvilio.util.HttpUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as its own click listener for the hint text, the add button and the popup entries, and as
 * the list's scroll listener for loading further pages.
 */
public class MyTasks extends AlertFragmentActivity implements OnClickListener,OnScrollListener{
	TasksFragment.OnHeadlineSelectedListener mCallback;
	private ListView lv;
	/**
	 * Offset sent with the next page request; it is kept equal to the number of tasks already
	 * held, so after a first page of 10 it is 10 and the next request asks for
	 * offset=10&maxsize=10.
	 */
	private int allLastItemPosition;
	private LinearLayout loadTipsView;
	private TextView noTasksView;
	private Button addNewTask;
	private RelativeLayout tasksContentView;
	private ProgressBar progressBar;
	
	
	/**
	 * lvPageSize is the page size sent as maxsize; allLvPage is not read anywhere in this class.
	 */
	private int allLvPage = 1;
	private int lvPageSize = 10;
	List<JSONObject> taskList;
	View curTaskItemView;
	PopupWindow taskItemOperWindow;
	JSONObject jsonObj;
	/**
	 * Set true by the loading thread and cleared by the handler once a page or a failure arrives,
	 * so the scroll listener starts no second load while one is pending.
	 */
	private boolean isLoadingAll = false;
	/**
	 * Bumped when the list is reset; each load copies it when it starts, and the handler ignores
	 * success or failure messages whose arg1 no longer matches, so a reply to a request made
	 * before the reset cannot append stale rows.
	 */
	private volatile int loadGeneration = 0;
	/**
	 * Message codes for the handler; the values only need to be distinct from one another.
	 */
	final static int EMPTY_TASKS_DATA = 0;
	final static int INVALID_TASKS_DATA = -1;
	final static int DISMISS_POPUWINDOW = 2;
	final static int TASKS_REFRESH = 3;
	static final int LOADING_FAIL = 4;
	private Thread loadThread;
	private Thread loadTasksThread;
	JSONObject curSelectTaskObj;
	static final int TASKS_LOADING_SUCCESS = 1;
	SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	TaskListAdapter mAdapter;
	static final String LOG_TAG = "MyTasks"; 
	/**
	 * Runs on the thread that created the activity, so every view and taskList change posted by
	 * the worker threads happens here rather than on those threads.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case INVALID_TASKS_DATA:
				Log.i(LOG_TAG, "handler,INVALID_TASKS_DATA");
				noTasksView.setText(R.string.load_exception);
				addNewTask.setVisibility(View.GONE);
				loadTipsView.setVisibility(View.VISIBLE);
				tasksContentView.setVisibility(View.GONE);
				noTasksView.setClickable(true);
				Log.i(LOG_TAG, "handler,INVALID_TRACKS_DATA,noTasksView.isClickable()" + noTasksView.isClickable());
				break;
			case EMPTY_TASKS_DATA:
				Log.i(LOG_TAG, "handler,EMPTY_TASKS_DATA");
				loadTipsView.setVisibility(View.VISIBLE);
				addNewTask.setVisibility(View.VISIBLE);
				noTasksView.setText(R.string.no_tasks);
				tasksContentView.setVisibility(View.GONE);
				noTasksView.setClickable(false);
				break;
			case TASKS_LOADING_SUCCESS:
				// Drops a page that was requested before the last reset, leaving the newer load's
				// results to fill the list.
				if(msg.arg1 != loadGeneration){
					return;
				}
				jsonObj = (JSONObject)msg.obj;
				Log.i(LOG_TAG, "handler,TASKS_LOADING_SUCCESS");
				progressBar.setVisibility(View.GONE);
				System.out.println("----jsonObj:" + jsonObj);
				if(jsonObj != null){
					// taskList is null at first and after a reset, so the first page to arrive
					// creates it.
					if(taskList == null){
						taskList = new ArrayList<JSONObject>();
					}
					try {
						// A taskSize of zero or a missing key adds nothing; a JSONException
						// part-way through the array keeps the rows already added.
						int paperSize = jsonObj.getInt("taskSize");
						if (paperSize > 0){
							JSONArray taskObjs = jsonObj.getJSONArray("taskDtoMaps");
							for (int i = 0; i < taskObjs.length(); i++) {
								JSONObject taskObj = taskObjs.getJSONObject(i);
					            taskList.add(taskObj);
							}

				        }
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The offset is taken from the list size rather than the page size, so a short
					// last page still gives the right offset for any later request.
					mAdapter.notifyDataSetChanged();
					allLastItemPosition = taskList.size();
				}
				// The response is not kept after use; only its rows stay in taskList.
				jsonObj = null;
				isLoadingAll = false;
				System.out.println("-----------------taskList:" + taskList);
				// An empty result turns into EMPTY_TASKS_DATA sent back through this handler,
				// which shows the no-tasks text and the add button.
				if(taskList == null || taskList.size() == 0){
					Message emptyTasks = new Message();
					emptyTasks.what = EMPTY_TASKS_DATA;
					handler.sendMessage(emptyTasks);
				}else{
					loadTipsView.setVisibility(View.GONE);
					tasksContentView.setVisibility(View.VISIBLE);
					noTasksView.setClickable(false);
				}
				break;
			// Sent by delTask when the server does not answer "success" or the request throws, so
			// only the popup closes and the list stays as it is.
			case DISMISS_POPUWINDOW:
				taskItemOperWindow.dismiss();
				break;
			// Sent by delTask after a successful delete; msg.obj is the same task object that was
			// selected, so removing it drops exactly that row.
			case TASKS_REFRESH:
				taskItemOperWindow.dismiss();
				if(taskList != null){
					taskList.remove(msg.obj);
				}
				if(taskList != null && taskList.size() > 0){
					allLastItemPosition = taskList.size();
					loadTipsView.setVisibility(View.GONE);
					mAdapter.notifyDataSetChanged();
				}else{
					// The last task was deleted, so the empty-list state is shown through
					// EMPTY_TASKS_DATA.
					noTasksView.setVisibility(View.VISIBLE);
					mAdapter.notifyDataSetChanged();
					handler.sendEmptyMessage(EMPTY_TASKS_DATA);
				}

				// The selection is cleared so a later popup action cannot act on the deleted task.
				curSelectTaskObj = null;
				curTaskItemView = null;
				break;
			// Same generation check as a successful load, so a failure from an older request
			// cannot overwrite the current state.
			case LOADING_FAIL:
				if(msg.arg1 != loadGeneration){
					return;
				}
				noTasksView.setVisibility(View.VISIBLE);
				// With nothing shown, the hint text becomes a tappable retry; with rows already
				// shown, a toast is used instead so the existing list stays visible.
				if(taskList == null || taskList.size() == 0){
					noTasksView.setText("加载数据出错");
					noTasksView.setClickable(true);
					addNewTask.setVisibility(View.GONE);
					loadTipsView.setVisibility(View.VISIBLE);
				}else{
					Toast.makeText(MyTasks.this, "加载数据出错！", Toast.LENGTH_LONG).show();
				}
				progressBar.setVisibility(View.GONE);
				isLoadingAll = false;
				break;
			}
			// Clears any pending messages of the same kind, so several queued copies of one state
			// change are handled once.
			this.removeMessages(msg.what);
		};
	};

	/**
	 * Binds the views, sets the hint to its loading text and starts the first page load on
	 * loadTasksThread, which onClick reuses for retries.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "-------------------onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_tasks);
		lv = (ListView)findViewById(R.id.all_task_list);
		mAdapter = new TaskListAdapter(this);
		lv.setAdapter(mAdapter);
		lv.setOnScrollListener(this);
		lv.setOnItemClickListener(itemClickListener);
		lv.setOnItemLongClickListener(itemLongClickListener);
		loadTipsView = (LinearLayout)findViewById(R.id.load_tips);
		noTasksView = (TextView)findViewById(R.id.no_tasks);
		addNewTask = (Button)findViewById(R.id.add_new_task);
		tasksContentView = (RelativeLayout)findViewById(R.id.tasks_content_wrap);
		progressBar = (ProgressBar)findViewById(R.id.progress_bar);
		noTasksView.setOnClickListener(this);
		// The hint only becomes clickable once a load has failed; taps while loading do nothing.
		noTasksView.setClickable(false);
		addNewTask.setOnClickListener(this);
		noTasksView.setText(R.string.load_running);
		loadTipsView.setVisibility(View.VISIBLE);
		tasksContentView.setVisibility(View.GONE);
		loadTasksThread = new Thread(){
	            @Override
	            public void run() {
	                loadAllListViewData();
	            }
		};
		loadTasksThread.start();
	}
	/**
	 * Only logs before the normal behaviour.
	 */
	@Override
	public void setContentView(View view) {
		Log.i(LOG_TAG, "-------------------onCreateView");
		super.setContentView(view);
	}
	/**
	 * Builds one row per task from the JSON objects in taskList; row count follows taskList, which
	 * is null before the first page arrives.
	 */
	public class TaskListAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		public TaskListAdapter(Context context) {
			//根据context上下文获取布局加载器
			this.mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		/**
		 * Returns 0 while taskList is null, so the list is empty until a page arrives or after a
		 * reset.
		 */
		@Override
		public int getCount() {
			int count = 0; 
			if(taskList != null){
				count = taskList.size();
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
		 * Recycles rows through the ViewHolder kept in each row's tag, so views are looked up once
		 * per inflated row rather than on every bind.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated and its child views cached; a recycled row reuses its cached
			// holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.task_list_item, null);
				holder.task_topic = (TextView)convertView.findViewById(R.id.task_topic);
				holder.start_time = (TextView)convertView.findViewById(R.id.start_time);
				holder.stop_time = (TextView)convertView.findViewById(R.id.stop_time);
				holder.cycle_time = (TextView)convertView.findViewById(R.id.cycle_time);
				holder.task_location = (TextView)convertView.findViewById(R.id.task_location);
				holder.task_comment = (TextView)convertView.findViewById(R.id.task_comment);
				holder.task_record = (TextView)convertView.findViewById(R.id.task_record);
				holder.loaction_iv = (ImageView)convertView.findViewById(R.id.loaction_iv);
				holder.comment_iv = (ImageView)convertView.findViewById(R.id.comment_iv);
				holder.taskInfoWrap = (LinearLayout)convertView.findViewById(R.id.task_info_wrap);
				holder.task_location_wrap = (LinearLayout)convertView.findViewById(R.id.task_location_wrap);
				holder.task_comment_wrap = (LinearLayout)convertView.findViewById(R.id.task_comment_wrap);
				holder.task_record_wrap = (LinearLayout)convertView.findViewById(R.id.task_record_wrap);
				convertView.setTag(holder);  
			}else{
				// 获取 holder  
                holder = (ViewHolder) convertView.getTag(); 
			}
			// Keys read with getString or getInt throw if missing; the catch then leaves the rest
			// of a recycled row showing the values from the task it showed before.
			try {
				JSONObject obj = taskList.get(position);
				holder.task_topic.setText(obj.getString("topic"));
				holder.start_time.setText(obj.getString("taskTimeBegin"));
				holder.stop_time.setText(obj.getString("taskTimeEnd"));
				// A blank or absent executeTimeStr hides the cycle time; the visibility is set on
				// both branches because recycled rows keep whatever state they had.
				if(obj.optString("executeTimeStr").trim().equals("")){
					holder.cycle_time.setVisibility(View.GONE);
				}else{
					holder.cycle_time.setText(obj.optString("executeTimeStr"));
					holder.cycle_time.setVisibility(View.VISIBLE);
				}
				// Without a location the row shows a "no location" text and hides the location
				// icon.
				if(obj.optString("taskLocation").trim().equals("")){
					holder.task_location.setText("无定位");
					holder.loaction_iv.setVisibility(View.GONE);
				}else{
					holder.task_location.setText(obj.optString("taskLocation"));
					holder.loaction_iv.setVisibility(View.VISIBLE);
				}
				holder.task_comment.setText(obj.getInt("comment_num") + "");
				holder.task_record.setText(obj.getInt("record_num") + "");
				// The task whose id matches runningTaskId gets the running background; every other
				// row is set back to the normal one, since the view may be recycled.
				if(obj.getInt("id") == runningTaskId){
					holder.taskInfoWrap.setBackgroundResource(R.drawable.task_run_bk);
				}else{
					holder.taskInfoWrap.setBackgroundResource(R.drawable.task_common_bk);
				}
				
				// A positive socialPostId means the task has been posted; its comment area then
				// opens the post page, otherwise it shows an unpublished label and loses its
				// listener.
				if(obj.getInt("socialPostId") > 0){
					holder.comment_iv.setVisibility(View.VISIBLE);
					// The position is stored on the view so the listener, shared across rebinds,
					// looks up the task that is in this row at click time.
					holder.task_comment_wrap.setTag(position);
					holder.task_comment_wrap.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try{
								Intent intent = new Intent();
								// Records the selection before opening the post page with the task
								// and post ids, tab 1 preselected.
								curSelectTaskObj = taskList.get((Integer)v.getTag());
								curTaskItemView = v;						
								int taskId = curSelectTaskObj.getInt("id");
								int socialPostId =  curSelectTaskObj.getInt("socialPostId");
								intent.setClass(MyTasks.this, SocialPostShow.class);
								intent.putExtra("taskId", taskId);
								intent.putExtra("postId", socialPostId);
								intent.putExtra("tabIndex", 1);			
								startActivityForResult(intent, 1);					
								
							}catch(JSONException e){
								e.printStackTrace();
							}
						}
					});		
				}else{
					holder.task_comment.setText("未发布");
					holder.comment_iv.setVisibility(View.GONE);
					// Clears the listener a recycled row may still hold from a posted task.
					holder.task_comment_wrap.setOnClickListener(null);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Every row's record area opens the task's records with id, owner and topic, using the
			// position stored in the tag.
			holder.task_record_wrap.setTag(position);
			holder.task_record_wrap.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try{

						Intent intent = new Intent();
						curSelectTaskObj = taskList.get((Integer)v.getTag());
						curTaskItemView = v;							
						int taskId = curSelectTaskObj.getInt("id");
						int taskUserId = curSelectTaskObj.getInt("userId");
						String taskTopic = curSelectTaskObj.getString("topic");

						intent.setClass(MyTasks.this, TaskRecord.class);
						intent.putExtra("taskId", taskId);
						intent.putExtra("taskUserId", taskUserId);
						intent.putExtra("taskTopic", taskTopic);
						startActivity(intent);					
						
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
			});
			

			
			return convertView;
		}
	}
	
	
	/**
	 * Loads the next page when scrolling stops with the last row visible.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:	//表示在滑动的时候
			
            Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		case OnScrollListener.SCROLL_STATE_IDLE:
            Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_IDLE");
            // getCount() - 1 is the index of the last row; with 10 rows the load starts only when
            // row 9 is visible.
            if (view.getLastVisiblePosition() == view.getCount() - 1) {
            	// The isLoadingAll check and the thread start form one step here, so a second idle
            	// event cannot start another load in between.
            	synchronized (view) {
            		if(!isLoadingAll){
            			// A thread that is still running also blocks a new load, covering the gap
            			// before the worker has set isLoadingAll.
            			if(loadThread == null || !loadThread.isAlive()){
			            	progressBar.setVisibility(View.VISIBLE);
			            	loadThread = new Thread(){
			    	            @Override
			    	            public void run() {
			    	                loadAllListViewData();
			    	            }
			            	};
			            	loadThread.start();
            			}
            		}
				}
            }
			break;
		case OnScrollListener.SCROLL_STATE_FLING: 
			
            Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_FLING");
            break;
		default:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		}
		
		
	}
	
	/**
	 * Not used; paging is driven only by onScrollStateChanged.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		
	}
	
	/**
	 * After an add or edit screen reports success, the whole list is reloaded from the first page.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.i(LOG_TAG, "------------------------onActivityResult-------------requestCode:" + requestCode);
		if (resultCode == ResultCode.UP_TASK_SUC || resultCode == ResultCode.ADD_TASK_SUC) {// 更新或添加任务后重新加载
			// Clearing the list and offset makes the next load fetch from offset 0 and rebuild the
			// list.
			taskList = null;
			mAdapter.notifyDataSetChanged();
			allLastItemPosition = 0;
			// Any load already in flight keeps the old generation, so its reply is dropped by the
			// handler.
			loadGeneration++;
			new Thread() {
				@Override
				public void run() {
					loadAllListViewData();
				}
			}.start();
		}
		super.onActivityResult(requestCode, resultCode, data);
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
	/**
	 * Handles the retry hint, the add button and the three popup entries that act on
	 * curSelectTaskObj.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.no_tasks:
			Log.i(LOG_TAG, "onClick,R.id.no_tasks,noDatas.isClickable():" + noTasksView.isClickable());
			noTasksView.setText(R.string.load_running);
			loadTipsView.setVisibility(View.VISIBLE);
			tasksContentView.setVisibility(View.GONE);
			Log.i(LOG_TAG, "onClick,R.id.no_datas,START_LOADING");
			// Wrapping the finished thread as the Runnable of a new Thread runs its run() again,
			// which calls loadAllListViewData, since a Thread object cannot be started twice.
			if(!loadTasksThread.isAlive()){
				loadTasksThread = new Thread(loadTasksThread);
				loadTasksThread.start();
			}
			noTasksView.setClickable(false);
			break;
		case R.id.add_new_task:
			Intent intent = new Intent();
			intent.setClass(MyTasks.this, AddTask.class);
			startActivityForResult(intent, 1);
			break;
		// Opens the edit screen for the selected task; a result of UP_TASK_SUC reloads the list
		// through onActivityResult.
		case R.id.task_edit:
			Intent editTaskIntent = new Intent();
			editTaskIntent.setClass(MyTasks.this, EditTask.class);
			try {
				editTaskIntent.putExtra("taskId", curSelectTaskObj.getInt("id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivityForResult(editTaskIntent, 1);
			break;
		// Opens the add screen with the parent task's id, topic and cycleScope so the new task is
		// created under it.
		case R.id.task_add_sub:
			Intent subIntent = new Intent();
			subIntent.setClass(MyTasks.this, AddTask.class);
			try {
				subIntent.putExtra("taskId", curSelectTaskObj.getInt("id"));
				subIntent.putExtra("taskTopic", curSelectTaskObj.getString("topic"));
				subIntent.putExtra("cycleScope", curSelectTaskObj.getInt("cycleScope"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivityForResult(subIntent, 1);
			break;
		// The popup closes only when the delete's reply reaches the handler.
		case R.id.task_del:
			delTask();
			break;
		default:
			break;
		}
	}
	/**
	 * A tap opens the run screen for the task matching runningTaskId and the record screen for any
	 * other task, passing id, owner, topic and tab 0.
	 */
	OnItemClickListener itemClickListener=new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			curSelectTaskObj = taskList.get(position);
			curTaskItemView = view;
			try{
				int taskId = curSelectTaskObj.getInt("id");
				int taskUserId = curSelectTaskObj.getInt("userId");
				String taskTopic = curSelectTaskObj.getString("topic");
				
				Intent intent = new Intent();
				if(curSelectTaskObj.getInt("id") == runningTaskId){
					intent.setClass(MyTasks.this, RunTask.class);					
				}else{
					intent.setClass(MyTasks.this, TaskRecord.class);
				}
				intent.putExtra("taskId", taskId);
				intent.putExtra("taskUserId", taskUserId);
				intent.putExtra("taskTopic", taskTopic);
				intent.putExtra("tabIndex", 0);	
				startActivity(intent);
				
			}catch(JSONException e){
				e.printStackTrace();
			}
			
		}
		
	};
	
	/**
	 * A long press stores the selected task and its row, then shows the popup; returning true
	 * keeps the tap handler from firing as well.
	 */
	OnItemLongClickListener itemLongClickListener=new OnItemLongClickListener() {
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			curSelectTaskObj = taskList.get(position);
			curTaskItemView = view;
			showtaskOperWindow();
			return true;
		}
	};
	/**
	 * Shows the edit, delete and add-sub popup centred on the window; its entries send their
	 * clicks to onClick, which acts on curSelectTaskObj.
	 */
	private void showtaskOperWindow(){
        LayoutInflater mLayoutInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View popuView = mLayoutInflater.inflate(R.layout.task_list_oper, null);
        taskItemOperWindow = new PopupWindow(popuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // A transparent background is set so the popup shows only its own layout while outside
        // touches are enabled.
        taskItemOperWindow.setBackgroundDrawable(getDrawable());
        taskItemOperWindow.setOutsideTouchable(true);
        taskItemOperWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        taskItemOperWindow.update();
        TextView task_edit = (TextView)popuView.findViewById(R.id.task_edit);
        TextView task_del = (TextView)popuView.findViewById(R.id.task_del);
        TextView task_add_sub = (TextView)popuView.findViewById(R.id.task_add_sub);
        task_edit.setOnClickListener(this);
        task_del.setOnClickListener(this);
        task_add_sub.setOnClickListener(this);
    }
	
	/**
	 * Builds a fully transparent oval used as the popup background.
	 */
	private Drawable getDrawable(){
        ShapeDrawable bgdrawable=new ShapeDrawable(new OvalShape());
        bgdrawable.getPaint().setColor(getResources().getColor(android.R.color.transparent));
        return bgdrawable;
    }
	/**
	 * Posts the selected task's id with the session id on a worker thread and reports the outcome
	 * to the handler.
	 */
	public void delTask(){
		new Thread() {
			public void run() {
				String url = "https://www.app.example/userTask/delTask.action";             
		            //创建封装所有请求参数的Map对象
		            try {
		            	Map<String,String> rawParams = new HashMap<String, String>();
						// curSelectTaskObj is read on the worker thread when the request is built,
						// so it must still hold the task the popup was opened for.
						rawParams.put("taskId", curSelectTaskObj.getInt("id") + "");
			            String responseStr =  HttpUtil.postRequest(url, rawParams, user.getSessionId());
			            // Only the exact body "success" counts as a delete; any other reply just
			            // closes the popup.
			            if (responseStr.equals("success")) {
							Message message = new Message();
							message.what = TASKS_REFRESH;
							// The deleted task object travels in the message so the handler
							// removes it from taskList.
							message.obj = curSelectTaskObj;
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
	 * Runs on a worker thread: fetches one page at the current offset, and posts the parsed
	 * response on success or LOADING_FAIL otherwise.
	 */
	private void loadAllListViewData() {
		// Set here and not by the caller, so a retry or reload started from onCreate, onClick or
		// onActivityResult also blocks scroll loads.
		isLoadingAll = true;
		// Captured before the request, so the reply is matched against the generation that was
		// current when it was asked for.
		int generation = loadGeneration;
		// Offset and size come from allLastItemPosition and lvPageSize, giving for a first call
		// offset=0&maxsize=10.
		String url = "https://www.app.example/mobileTask/findAllUserTasks.action?offset=" + allLastItemPosition
				+"&maxsize=" + lvPageSize;
		try {
			System.out.println("------------user:" + user);
			String dataListStr = HttpUtil.getRequest(url, user.getSessionId());
			if(dataListStr != null){
				JSONTokener jsonParser = new JSONTokener(dataListStr);
		        // nextValue must return a JSON object here; any other top-level value throws a
		        // ClassCastException and ends up as LOADING_FAIL.
		        JSONObject jsonObj = (JSONObject)jsonParser.nextValue();		
		        int state = jsonObj.getInt("state");
		        // Only a positive state counts as success; zero, a negative state or a null body
		        // falls through to the failure message below.
		        if(state > 0){
		        	Message message = new Message();
		        	message.what = TASKS_LOADING_SUCCESS;
		        	message.obj = jsonObj;
		        	// The generation rides in arg1 so the handler can drop replies from before a
		        	// reset.
		        	message.arg1 = generation;
		        	handler.sendMessage(message);
		        	return;
		        }
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached on a null body, a non-positive state or any exception.
		Message message = new Message();
    	message.what = LOADING_FAIL;
    	message.arg1 = generation;
    	handler.sendMessage(message);
	}
	 /**
	  * Caches one row's child views so getView can rebind a recycled row without looking them up
	  * again.
	  */
	 class ViewHolder {
		 public TextView task_topic;
		 public TextView start_time;
		 public TextView stop_time;
		 public TextView cycle_time;
		 public TextView task_location;
		 public TextView task_comment;
		 public TextView task_record;
		 public ImageView loaction_iv;
		 public ImageView comment_iv;
		 public LinearLayout taskInfoWrap;
		 public LinearLayout task_location_wrap;
		 public LinearLayout task_comment_wrap;
		 public LinearLayout task_record_wrap;
	 }
}
