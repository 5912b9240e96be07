/*
 * Lets the user choose which users' tasks to recommend the current task to, then posts that
 * recommendation and returns a result code to the caller. onCreate reads taskId from the intent
 * and starts a background thread that fetches the candidate list. The handler receives the outcome
 * on the thread that built the activity, fills proposeList and refreshes the adapter. Checking a
 * row records its postId and userId in proposeToMap, which addPropose turns into proposeToPost
 * query parameters on a second background request. Success, failure and cancel each set a
 * ResultCode and finish the activity.
 */
package com.torvilio;

import android.content.Context;
import android.content.Intent;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.common.ResultCode;
import com.torvilio.util.DialogUtil;
import com.torvilio.util.HttpUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Propose extends BaseFragmentActivity implements View.OnClickListener{

	static final String LOG_TAG = "Propose";
	/**
	 * Values of Message.what that the worker threads post to handler.
	 */
	static final int LOADING_SUCCESS = 1;//加载成功
	static final int PROPOSE_SUCCESS = 2;//推荐成功
	static final int CANCEL_PROPOSE = 3;//取消推荐
	static final int PROPOSE_FAIL = 4;//推荐失败
	static final int LOADING_FAIL = 5;//加载失败
	/**
	 * Rows shown in the list, one JSON object per task, each read for userName, taskTopic, postId
	 * and userId; it stays null until a load reports a size above zero, which keeps getCount at
	 * zero.
	 */
	private JSONArray proposeList;
	private ProposeListAdapter proposeAdapter;
	TextView noData;
	ProgressBar progressBar;
	ListView proposeLv;
	Button cancelProposeBT;
	Button addProposeBT;
	EditText proposeContentET;
	/**
	 * Parsed reply of the load request, written on the worker thread before LOADING_SUCCESS is
	 * posted and read by the handler afterwards.
	 */
	private JSONObject jsonObj;
	private String sessionId;
	/**
	 * Task being recommended, taken from the intent extra taskId; 0 when the extra is absent.
	 */
	private int taskId;
	/**
	 * key:PostId
	 * value:ApplyTo(UserId)
	 */
	Map<Integer,Integer> proposeToMap = new HashMap<Integer,Integer>();
	JSONObject refOnLCObj;
	View refOnLCV;
	/**
	 * Bound to the looper of the thread that constructs the activity, so view updates from both
	 * worker threads pass through here.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			if(msg.what == LOADING_SUCCESS){
				try {
					// The reply holds size plus a taskMaps object whose entries are named
					// taskMap0, taskMap1 and so on; with two entries, taskMap0 is appended, then
					// taskMap1.
					int size = jsonObj.getInt("size");
					if(size > 0){
						if(proposeList == null){
							proposeList = new JSONArray();
						}
						JSONObject taskMaps = jsonObj.getJSONObject("taskMaps");
						for(int i=0;i<taskMaps.length();i++){
							JSONObject taskMap = taskMaps.getJSONObject("taskMap"+i);
	                		proposeList.put(taskMap);
	                	}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				progressBar.setVisibility(View.GONE);
            	// proposeList is still null when size is 0 or when reading size failed, so the
            	// empty message shows and the add button stays unclickable.
            	if(proposeList != null){
            		addProposeBT.setClickable(true);
                	noData.setVisibility(View.GONE);
                	proposeAdapter.notifyDataSetChanged();
                }else{
                	noData.setVisibility(View.VISIBLE);
                	noData.setText("目前还没有可以推荐的任务！");
                }
			}else if(msg.what == PROPOSE_SUCCESS){
				Toast toast = Toast.makeText(Propose.this, "推荐成功！", Toast.LENGTH_LONG);
				toast.show();
				// The caller's own intent is sent back; outcomes are told apart only by the result
				// code.
				Intent intent = getIntent();
				Propose.this.setResult(ResultCode.PROPOSE_SUCCESS, intent);
				Propose.this.finish();
			}else if(msg.what == PROPOSE_FAIL){
				Toast toast = Toast.makeText(Propose.this, "推荐失败！", Toast.LENGTH_LONG);
				toast.show();
				Intent intent = getIntent();
				Propose.this.setResult(ResultCode.PROPOSE_FAIL, intent);
				Propose.this.finish();
			}else if(msg.what == LOADING_FAIL){
				noData.setVisibility(View.VISIBLE);
				noData.setText("加载数据出错！");
				progressBar.setVisibility(View.GONE);
			}
			handler.removeMessages(0);
		}
	};
	public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.propose);
        taskId = this.getIntent().getIntExtra("taskId", 0);
        // The session id goes with both the load and the recommend request.
        sessionId = user.getSessionId();
        noData = (TextView)this.findViewById(R.id.no_data);
		progressBar = (ProgressBar)this.findViewById(R.id.progress_bar);
		proposeLv = (ListView)this.findViewById(R.id.propose_lv);
		cancelProposeBT = (Button)this.findViewById(R.id.cancel_propose_bt);
		addProposeBT = (Button)this.findViewById(R.id.add_propose_bt);
		proposeContentET = (EditText)this.findViewById(R.id.proposeContent);
		cancelProposeBT.setOnClickListener(this);
		addProposeBT.setOnClickListener(this);
		proposeAdapter = new ProposeListAdapter(this);
		proposeLv.setAdapter(proposeAdapter);
		proposeLv.setOnItemClickListener(onItemClickListener);
		// Kept unclickable until the handler receives a successful load with a non-null list.
		addProposeBT.setClickable(false);
		// The network request runs off the main thread; its result comes back only as a handler
		// message.
		new Thread(){
        	public void run(){
        		findProposeTask();
        	}
        }.start();
	}
	public void findProposeTask(){
		
		String url = "https://www.tasks-host.example/userTask/findVisibleTasks.action?taskId="+taskId;
		try {
			String dataListStr = HttpUtil.getRequest(url,sessionId);
			JSONTokener jsonParser = new JSONTokener(dataListStr);
			// A reply that is not a JSON object makes this cast throw, which falls through the
			// catch to LOADING_FAIL.
			jsonObj = (JSONObject) jsonParser.nextValue();
        	Log.v(LOG_TAG, "jsonObj:" + jsonObj);
			int state = jsonObj.getInt("state");
			// Only a state above zero counts as loaded; the return skips the LOADING_FAIL message
			// below, so each call posts exactly one message.
			if(state > 0){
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
	 * 推荐任务
	 */
	public void addPropose(){
		// An empty selection shows a dialog and re-enables the button that onClick disabled, so
		// the user can pick rows and try again.
		if(this.proposeToMap.size() > 0){
			new Thread(){
				public void run(){
					boolean proposeOk = false;
					Iterator<Map.Entry<Integer, Integer>> iter = proposeToMap.entrySet().iterator();
					StringBuilder sb = new StringBuilder();
					while (iter.hasNext()) {
						Map.Entry<Integer, Integer> entry = iter.next();
						// Each selected row adds postId-userId, e.g. post 7 for user 3 gives
						// &proposeToPost=7-3; HashMap iteration decides the parameter order.
						sb.append("&proposeToPost="+entry.getKey()+"-"+entry.getValue());
					}
					String url = "https://www.tasks-host.example/userTask/proposeToUserTask.action?taskId="+taskId+sb.toString();
					try {
						String proposeContent = proposeContentET.getText().toString();
						// Blank or whitespace-only text is replaced with a default message, so the
						// request carries content either way.
						if(proposeContent == null || proposeContent.trim().equals("")){
							proposeContent = "我想这个任务对你当前的任务有帮助。";
						}
						Map<String, String> rawParams = new HashMap<String, String>();
						rawParams.put("proposeContent", proposeContent);
						String resultCode = HttpUtil.postRequest(url,rawParams,sessionId);
						// Only a reply body of exactly "1" counts as success; any other reply or
						// an exception leads to PROPOSE_FAIL.
						proposeOk = resultCode.equals("1");
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(proposeOk){
						Message message = new Message();
						message.what = PROPOSE_SUCCESS;
						handler.sendMessage(message);
					}else{
						Message message = new Message();
						message.what = PROPOSE_FAIL;
						handler.sendMessage(message);
					}
				}
			}.start();
		}else{
			DialogUtil.showDialog(this, "你还没有选择要推荐给的任务！", false);
			addProposeBT.setClickable(true);
		}
	}
	/**
	 * Reads rows straight from proposeList on every call, so notifyDataSetChanged after the
	 * handler appends is enough to show new rows.
	 */
	public class ProposeListAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		
		public ProposeListAdapter(Context context) {   
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
        }
		public int getCount() {
			int count = 0;
			if(proposeList != null){
				count = proposeList.length();
			}
			Log.i(LOG_TAG, "TaskListAdapter,getview(),count:"+count);
			return count;
		}

		public Object getItem(int position) {
			Log.i(LOG_TAG, "getItem:"+position);
			return null;
		}

		public long getItemId(int position) {
			Log.i(LOG_TAG, "getItemId:"+position);
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ProposeViewHolder holder;
			// Inflates the row and caches its three child views only for a new row; recycled rows
			// reuse the holder stored in the view's tag.
			if (convertView == null) {
				holder = new ProposeViewHolder();

				convertView = mInflater.inflate(R.layout.propose_list, null);
				
				holder.proposeUser = (TextView) convertView
						.findViewById(R.id.propose_to_user);
				
				holder.proposeTask = (TextView) convertView
						.findViewById(R.id.propose_to_task);
				
				holder.proposeCK = (CheckBox)convertView.findViewById(R.id.propose_ck);
				
				convertView.setTag(holder);
			} else {
				holder = (ProposeViewHolder) convertView.getTag();
			}
			try {
				JSONObject obj = proposeList.getJSONObject(position);
				holder.proposeUser.setText(obj.getString("userName"));
				holder.proposeTask.setText(obj.getString("taskTopic"));
				// a recycled row must not tell the listener of its old row; it shows this row's selection
				holder.proposeCK.setOnCheckedChangeListener(null);
				// The checkbox state comes from proposeToMap rather than from the recycled view,
				// so a selection survives scrolling.
				holder.proposeCK.setChecked(proposeToMap.containsKey(obj.getInt("postId")));
				// The position tag lets the shared checkbox listener find this row's JSON object.
				holder.proposeCK.setTag(position);
				holder.proposeCK.setOnCheckedChangeListener(onCheckedChangedListener);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A click anywhere on the row toggles its checkbox, which fires
			// onCheckedChangedListener and updates proposeToMap.
			CheckBox proposeCK = (CheckBox)view.findViewById(R.id.propose_ck);
			if(proposeCK.isChecked()){
				proposeCK.setChecked(false);
			}else{
				proposeCK.setChecked(true);
			}
		}
		
	};
	CompoundButton.OnCheckedChangeListener onCheckedChangedListener = new CompoundButton.OnCheckedChangeListener(){

		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			try {
				// Finds the row through the position tag set in getView; checking adds or replaces
				// the entry for that post, unchecking removes it, so each post maps to at most one
				// user.
				JSONObject obj = (JSONObject)proposeList.get((Integer)buttonView.getTag());
				int postId = obj.getInt("postId");
				int userId = obj.getInt("userId");
				if(isChecked){
					proposeToMap.put(postId, userId);
				}else{
					proposeToMap.remove(postId);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	};
	/**
	 * 列表项用的视图
	 * 
	 */
	class ProposeViewHolder {
		public TextView proposeUser;
		public TextView proposeTask;
		public CheckBox proposeCK;
	}
	/**按钮动作
	 * 
	 */
	public void onClick(View v) {
		switch (v.getId()) {   
		case R.id.cancel_propose_bt:   
			Intent intent = this.getIntent();
			// Cancel returns CANCEL_PROPOSE without sending any request.
			Propose.this.setResult(ResultCode.CANCEL_PROPOSE, intent);
	        this.finish();					
            break;
		case R.id.add_propose_bt:
			// Made unclickable before sending so further taps are ignored while the request runs;
			// addPropose re-enables it only when nothing is selected.
			addProposeBT.setClickable(false);
			addPropose();
			break;
		default:  
            break;  
        }  
	}

}
