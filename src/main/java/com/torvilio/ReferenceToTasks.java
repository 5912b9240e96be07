/*
 * Lets the user choose which tasks the task passed in by the caller should be bound to, and stop
 * or resume bindings that already exist. onCreate starts a worker thread that stores the server's
 * candidate list in jsonObj, and the main-thread handler turns that into refToTaskList and
 * refreshes the list. Tapping rows only records choices in refTaskIds (new bindings) and
 * stopRefIds (bindings to stop), and the confirm button sends both in one request before finishing
 * with a result. The recover link instead posts at once. The fetch and recover threads touch no
 * views and only send LOADING_ or RECOVER_ codes to the handler.
 */
package com.torvilio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.application.MainApplication;
import com.torvilio.common.ResultCode;
import com.torvilio.entities.User;
import com.torvilio.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 绑定  XXX  直接执行任务
 */
public class ReferenceToTasks extends Activity implements View.OnClickListener {
	
	final static String LOG_TAG = "ReferenceToTasks";
	
	/**
	 * what codes sent by the worker threads to the handler; the track subclass reuses the LOADING_
	 * codes with its own handler.
	 */
	final static int LOADING_SUCCESS = 1;
	final static int RECOVER_SUCCESS = 2;
	final static int LOADING_FAIL = 3;
	final static int RECOVER_FAIL = 4;
	
	TextView notices;
	
	TextView noData;
	
	ListView refToLv;
	
	Button cancel;
	Button sure;
	
	protected User user;
	
	protected ProgressDialog proDialog;
	
	JSONObject jsonObj;
	
	ProgressBar progress_bar;
	
	/**
	 * Set together with refOnLCObj by onClickListener just before recoverReference starts, then
	 * read by that thread and by the RECOVER_SUCCESS branch.
	 */
	View refOnLCV; // 用来放置“恢复绑定”的View
	
	JSONObject refOnLCObj; // 用来放置“恢复绑定”的JSONObject
	
	private int taskId; // 上一界面传过来的任务id
	private int taskType; // 上一界面传过来的任务类型，2：跟我来类型
	
	protected List<JSONObject> refToTaskList;
	
	protected RefToTasksAdapter refToTasksAdapter;
	
	/**
	 * Keys come from each candidate's "id". The value 1 is never read, so the map works as a set.
	 * onItemClick fills and empties it, getView reads it to tick rows, and addReference sends its
	 * keys.
	 */
	protected Map<Integer , Integer> refTaskIds = new HashMap<Integer , Integer> (); // 存放所有批量考虑的被绑定任务ID , boundTaskId=?&...
	
	/**
	 * Keys are the referenceId of existing bindings the user unticked; the value 0 is unused.
	 * Re-ticking a row or a successful recover removes the key.
	 */
	protected Map<Integer , Integer> stopRefIds = new HashMap<Integer , Integer> (); // 存放所有批量停止工作绑定的绑定ID，referenceId=? & ...
	
//									******************* Handler *****************

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Runs on the main thread only after findRefTasks has stored a response whose "state"
			// is above 0 in jsonObj.
			if (msg.what == LOADING_SUCCESS)
			{
				progress_bar.setVisibility(View.GONE);
				if(refToTaskList == null)
					refToTaskList = new ArrayList <JSONObject>();
				
				try
				{	
					// If "size" is missing, getInt throws and the catch leaves the list unchanged,
					// so an empty list then shows the no-data text.
					int size = jsonObj.getInt("size");
					if (size > 0)
					{
						JSONObject taskMaps = jsonObj.getJSONObject("taskMaps");
						// Children are looked up by the key "taskMap" plus an index, so the server
						// must number them from 0 without gaps. With three entries the loop reads
						// taskMap0, taskMap1 and taskMap2. A missing key throws, and the entries
						// already added are kept.
						for (int i = 0; i < taskMaps.length(); i++)
						{
							JSONObject taskMap = taskMaps.getJSONObject("taskMap" + i);
							refToTaskList.add(taskMap);
						}
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				
				if (refToTaskList.size() > 0)
				{
					noData.setVisibility(View.GONE);
					refToTasksAdapter.notifyDataSetChanged();
				}
				else
				{
					noData.setVisibility(View.VISIBLE);
					noData.setText("目前还没有可绑定倾听的任务！");
				}
			}
			else if(msg.what == RECOVER_SUCCESS)
			{
				proDialog.dismiss();
				
				// refOnLCV is the parent of the tapped recover link. Swapping the link for a
				// ticked checkbox updates the visible row without a list redraw.
				View v = refOnLCV.findViewById(R.id.state_tv);
				v.setVisibility(View.INVISIBLE);
				CheckBox stateCK = (CheckBox) refOnLCV.findViewById(R.id.state_ck);
				stateCK.setVisibility(View.VISIBLE);
				stateCK.setChecked(true);
				try {
					refOnLCObj.put("state", 1); // listening again: a redrawn row shows it checked
					stopRefIds.remove(refOnLCObj.getInt("referenceId")); // and confirm does not stop it again
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else if (msg.what == LOADING_FAIL)
			{
				// Only the spinner is hidden and a toast shown; refToTaskList and the adapter are
				// left alone.
				progress_bar.setVisibility(View.GONE);
				Toast.makeText(ReferenceToTasks.this, "加载出错。", Toast.LENGTH_SHORT).show();
			}
			else if(msg.what == RECOVER_FAIL)
			{
				proDialog.dismiss();
				Toast.makeText(ReferenceToTasks.this, "操作出错。", Toast.LENGTH_SHORT).show();
			}
			handler.removeMessages(0);
		}
	};
	
//									**************** onCreate **************
	
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ref_to_tasks);

		MainApplication application = (MainApplication) getApplication();
		// The user supplies the session id for every request and the user id for addReference.
		user = application.getUser_2();
		
		// A missing extra gives 0, which is still sent as taskId in the fetch query.
		taskId = getIntent().getIntExtra("taskId", 0); // 上一界面传过来的任务id
		taskType = getIntent().getIntExtra("taskType", 0); // 上一界面传过来的任务类型
		
		notices = (TextView) findViewById(R.id.notices);
		noData = (TextView) findViewById(R.id.no_data);
		
		refToLv = (ListView) findViewById(R.id.ref_to_lv);
		
		cancel = (Button) findViewById(R.id.do_cancel);
		sure = (Button) findViewById(R.id.do_sure);

		progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
		
		cancel.setOnClickListener(this);
		sure.setOnClickListener(this);
		
		// The adapter is attached before the fetch starts; getCount reports 0 while refToTaskList
		// is still null.
		refToTasksAdapter = new RefToTasksAdapter(this);
		refToLv.setAdapter(refToTasksAdapter);
		refToLv.setOnItemClickListener(onItemClickListener);
		
		if(taskType == 2){
			notices.setText("倾听跟我来类型的任务会在该任务执行的时候提醒你执行绑定到的任务。");
			notices.setVisibility(View.VISIBLE);
		}

		// ReferenceToTracks overrides findRef, so this call starts the track loader there instead.
		findRef();
	}


	
	public void findRef(){
		new Thread(){
			public void run() {
				findRefTasks();
				
			};
		}.start();
	}
	
	
	/**
	 * Runs on the worker thread started by findRef. Success needs a JSON object whose "state" is
	 * above 0. A state of 0 or below, or any exception (network, a top-level value that is not an
	 * object, a missing key), falls through to LOADING_FAIL.
	 */
	public void findRefTasks(){
		
		String url = "https://www.taskapp.example/userTask/findUserTasks.action?taskId=" + taskId ; // 新建任务绑定倾听
		
		try
		{
			String dataListStr = HttpUtil.getRequest(url , user.getSessionId());
			JSONTokener jsonParser = new JSONTokener(dataListStr);
			// jsonObj is written here on the worker thread and read by the handler on the main
			// thread; the success message is sent only after this write.
			jsonObj = (JSONObject) jsonParser.nextValue();
			Log.v(LOG_TAG, "jsonObj:" + jsonObj);
			
			int state = jsonObj.getInt("state");
			if (state > 0)
			{
				Message message = new Message();
				message.what = LOADING_SUCCESS;
				handler.sendMessage(message);
				return;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		Message message = new Message();
		message.what = LOADING_FAIL;
		handler.sendMessage(message);	
	}
	
	/**
	 * 透明的椭圆背景
	 */
	private Drawable getDrawable()
	{
		ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
		bgdrawable.getPaint().setColor(getResources().getColor(android.R.color.transparent));
		return bgdrawable;
	}
	
//									*********************** Listeners ***********************
	
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){

		// Ticking changes only local state, and nothing is sent until confirm. For an existing
		// binding (referenceId above 0), unticking queues its id in stopRefIds and re-ticking
		// cancels that. Other rows are new candidates keyed by "id" in refTaskIds. "state" is
		// written back to the row's object so getView shows the same choice after a redraw; for an
		// existing binding, state 0 makes a redrawn row show the recover link.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// view is the tapped row itself, so its own checkbox is read and flipped directly.
			CheckBox stateCK = (CheckBox) view.findViewById(R.id.state_ck);
			
			JSONObject obj = refToTaskList.get(position);
			try
			{
				int referenceId = obj.getInt("referenceId"); // 看是否是已绑定的task
				
				if(referenceId > 0){
					// 停止工作
					
					if(stateCK.isChecked())
					{
						stateCK.setChecked(false);
						
						stopRefIds.put(referenceId, 0); // 停止绑定
						obj.put("state", 0);
					}
					else
					{
						stateCK.setChecked(true);
						
						stopRefIds.remove(referenceId); // 恢复绑定
						obj.put("state", 1);
					}
					
				}
				else
				{
					if (stateCK.isChecked())
					{
						stateCK.setChecked(false);
						
						refTaskIds.remove(obj.getInt("id"));
						obj.put("state", 0);
					}
					else
					{
						stateCK.setChecked(true);
						
						refTaskIds.put(obj.getInt("id"), 1);
						obj.put("state", 1);
					}
				}
				

			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
	};
	
	View.OnClickListener onClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			int id = v.getId() ;
			// Only the recover link gets this listener, and its tag holds the list position that
			// getView stored.
			if(id == R.id.state_tv)
			{
				// The dialog stays open until the handler dismisses it in RECOVER_SUCCESS or
				// RECOVER_FAIL.
				proDialog = ProgressDialog.show(ReferenceToTasks.this, "", "正在恢复倾听……");
				int position = (Integer) v.getTag();
				
				View parentView = (View) v.getParent();
				refOnLCV = parentView;
				
				refOnLCObj = refToTaskList.get(position);
				
				recoverReference();
			}
		}
	};

//									*********************** onClick ***********************

	public void onClick(View v)
	{

		switch (v.getId())
		{
		case R.id.do_cancel:
			finish();
			break;
		case R.id.do_sure:
			// Disabled so that a second tap cannot start another batch while the request runs.
			// Nothing re-enables it, because the activity finishes afterwards.
			sure.setClickable(false);
			addReference();
			break;
		default:
			break;
		}
		
	}
	
	public void recoverReference()
	{
		new Thread()
		{
			public void run()
			{
				// Posts a single referenceId at once, outside the confirm batch. The response must
				// be an integer text: a positive value means success, while 0, a negative value or
				// non-numeric text (NumberFormatException, caught) ends in RECOVER_FAIL.
				String url = "https://www.taskapp.example/userTask/recoverReference.action?";
	
				try
				{
					
					Map<String, String> rawParams = new HashMap<String,String>();
					rawParams.put("referenceId", refOnLCObj.getInt("referenceId")+"");
	
					String result = HttpUtil.postRequest(url , rawParams , user.getSessionId());
	
					if(Integer.parseInt(result) > 0)
					{
						Message message = new Message();
						message.what = RECOVER_SUCCESS;
						handler.sendMessage(message);
						return;
						
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				Message message = new Message();
				message.what = RECOVER_FAIL;
				handler.sendMessage(message);
			};
		}.start();
	}
	
	public void addReference(){ // 批量考虑
		
		// With nothing chosen it finishes without setResult, so the caller gets Android's default
		// canceled result and no do_ref extra.
		if(stopRefIds.size() == 0 && refTaskIds.size() == 0){
			finish();
			return;
		}
		
		new Thread(){
			public void run() {
				
				// Each chosen id becomes a repeated query parameter. For stopRefIds {7} and
				// refTaskIds {12, 15} the tail is &referenceId=7&boundTaskId=12&boundTaskId=15,
				// with HashMap iteration deciding the order.
				StringBuilder stopSb = new StringBuilder();
				for (Iterator it = stopRefIds.keySet().iterator(); it.hasNext();)
				{
					int id = (Integer) it.next();
					stopSb.append("&referenceId=").append(id);
				}
				
				StringBuilder boundTaskSb = new StringBuilder();
				for (Iterator it2 = refTaskIds.keySet().iterator(); it2.hasNext();)
				{
					int id2 = (Integer) it2.next();
					boundTaskSb.append("&boundTaskId=").append(id2);
				}

				String url = "https://www.taskapp.example/userTask/addReference.action?userA=" + user.getUserId() + "&referenceTask=" +  taskId
						+ stopSb.toString() + boundTaskSb.toString();
				
				System.out.println("----------------url:" + url);
				
				try
				{
					// All data travels in the query string, so no parameter map is passed.
					String result = HttpUtil.postRequest(url , null , user.getSessionId());
					
					// The launching intent goes back as the result. do_ref is 1 when the response
					// parses to a positive integer and -1 otherwise, and any exception also gives
					// -1 under the same result code.
					Intent intent = getIntent();
					ReferenceToTasks.this.setResult(ResultCode.REF_TO_TASK, intent);
					
					if(Integer.parseInt(result) > 0)	
						intent.putExtra("do_ref", 1);
					else
						intent.putExtra("do_ref", -1);
					
					finish();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Intent intent = getIntent();
					intent.putExtra("do_ref", -1);
					ReferenceToTasks.this.setResult(ResultCode.REF_TO_TASK, intent);
					finish();
				}
				
			};
		}.start();
	}

	
	public class RefToTasksAdapter extends BaseAdapter
	{
		// 视图容器
		private LayoutInflater mInflater = null;

		// 构造函数
		public RefToTasksAdapter(Context context)
		{
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount()
		{
			int count = 0;
			if(refToTaskList != null)
				count = refToTaskList.size();
			
			Log.i(LOG_TAG, "TaskListAdapter,getview(),count:" + count);
			return count;
		}

		public Object getItem(int position)
		{
			Log.i(LOG_TAG, "getItem:" + position);
			return null;
		}

		public long getItemId(int position)
		{
			Log.i(LOG_TAG, "getItemId:" + position);
			return position;
		}

		// 绘制list
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent)
		{
			System.out.println("--------------------getView,positon:" + position);
			RefToTasksHolder holder;
			
			// Rows are recycled through the holder stored as the view tag, so each branch below
			// sets visibility, text and ticked state again. Otherwise values left over from
			// another position would show.
			if (convertView == null)
			{
				holder = new RefToTasksHolder();
				
				convertView = mInflater.inflate(R.layout.ref_to_task_item, null);
				holder.taskTopic = (TextView) convertView.findViewById(R.id.task_topic);
				holder.stateCK = (CheckBox) convertView.findViewById(R.id.state_ck);

				holder.stateTV = (TextView) convertView.findViewById(R.id.state_tv);

				convertView.setTag(holder);
			}
			else
			{
				holder = (RefToTasksHolder) convertView.getTag();
			}


			try
			{
				JSONObject obj = refToTaskList.get(position);
				
				holder.taskTopic.setText(obj.getString("topic"));
				
				// Reset first because setOnClickListener made a recycled link clickable, and only
				// the stopped-binding branch turns it back on.
				holder.stateTV.setClickable(false);
				// An existing binding has three looks: blocked by the other owner (toState 0: grey
				// label, no checkbox), stopped (state 0: recover link with its position in the
				// tag) or active (ticked checkbox). A missing key throws, and the row keeps what
				// the earlier lines set.
				if(obj.getInt("referenceId") > 0) // 判断是否已经绑定该条目
				{
					
					if (obj.getInt("toState") == 0) // 表示被绑定任务所有者设置了绑定倾听状态为“拒绝”
					{
						holder.stateTV.setVisibility(View.VISIBLE);
						holder.stateCK.setVisibility(View.INVISIBLE);
						
						holder.stateTV.setText("已被阻止");
						holder.stateTV.setTextColor(getResources().getColor(R.color.gray));
						holder.stateCK.setChecked(false);
					}
					else
					{
						holder.stateTV.setTextColor(getResources().getColor(R.color.linkTextColor));
						if (obj.getInt("state") == 0) // 如果被设置为停止考虑倾听（该绑定的状态）
						{

							holder.stateTV.setVisibility(View.VISIBLE);
							holder.stateCK.setVisibility(View.INVISIBLE);
							holder.stateTV.setText("恢复倾听");
							
							
							holder.stateCK.setChecked(false);
							
							
							holder.stateTV.setClickable(true);
							holder.stateTV.setTag(position); // 记录位置，在OnClick的时候取出对应条目
							holder.stateTV.setOnClickListener(onClickListener);
						}
						else
						{
							holder.stateTV.setVisibility(View.INVISIBLE);
							holder.stateCK.setVisibility(View.VISIBLE);
							holder.stateCK.setChecked(true);
						}
					}
					

				}
				else
				{
					holder.stateTV.setVisibility(View.INVISIBLE);
					holder.stateCK.setVisibility(View.VISIBLE);
					holder.stateCK.setChecked(refTaskIds.containsKey(obj.getInt("id"))); // a task picked before a redraw stays checked
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			
			
			

			return convertView;
		}

	};

	/**
	 * Caches the three child views of one row, so getView does not repeat findViewById on recycled
	 * rows.
	 */
	class RefToTasksHolder
	{
		public TextView taskTopic;
		public CheckBox stateCK; // 直接来停止绑定
		public TextView stateTV;
	}


}
