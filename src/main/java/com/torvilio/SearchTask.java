/*
 * Shows paged search results for tasks and lets the user open a task, its social post or its
 * processing screen from a row. A search term comes from the launching intent or from the
 * action-bar SearchView. Each page is fetched by loadTasks on a background thread and posted back
 * to handler. The handler appends the page to taskList, which TaskListAdapter renders.
 * myLastItemPosition and searchContent are shared by the fetch, the handler and the scroll
 * listener: they set the next page offset and let stale replies be discarded.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.util.HttpUtil;
import com.torvilio.util.PreferenceUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SearchTask extends AlertFragmentActivity implements View.OnClickListener,AbsListView.OnScrollListener {
	
	final static String LOG_TAG = "SearchTask";
	private ListView lv;
	private ProgressBar progressBar;
	private TextView noDataTV;
	JSONObject jsonObj;
	List<JSONObject> taskList;
	TaskListAdapter mAdapter;
	JSONObject curSelectTaskObj;
	View curTaskItemView;
	PopupWindow postItemOperWindow;
	
	private int lvPageSize = 10;
	final static int LOADING_SUCCESS = 1;
	final static int LOADING_FAIL = 2;
	/**
	 * True while a request is in flight, or after the server returned an empty page; while set,
	 * scrolling to the bottom starts no further load.
	 */
	private boolean isLoadingAll = false;
	private Thread loadThread;
	SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	String historyStr = "";
	private String searchContent;
	/**
	 * Offset of the next page to request, kept equal to taskList.size() after each successful page
	 * and reset to 0 on a new search.
	 */
	private int myLastItemPosition;
	/**
	 * Created as a field, so it is bound to the thread that builds the activity, and loadTasks can
	 * post to it from worker threads.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage (Message msg){
			// Drops replies whose offset or query no longer match the current state, for example a
			// page for offset 10 arriving after a new search reset the offset to 0.
			if(!isCurrentLoad(msg)){
				return;
			}
			if(msg.what == LOADING_SUCCESS){
				System.out.println("-----------------TASKS_LOADING_SUCCESS");
				jsonObj = (JSONObject) msg.obj;
				progressBar.setVisibility(View.GONE);
				if(jsonObj != null){  
			        	if(taskList == null){
			        		taskList = new ArrayList<JSONObject>();
			        	}
					try {
						int taskSize = jsonObj.getInt("taskSize");
						// A page with zero tasks marks the end of results, so isLoadingAll stays
						// true and bottom scrolling stops requesting more.
						if(taskSize > 0){
							JSONArray taskObjs = jsonObj.getJSONArray("taskDtoMaps");
							for(int i = 0; i < taskObjs.length(); i++){
								JSONObject taskObj = taskObjs.getJSONObject(i);
								taskList.add(taskObj);
							}
							
							isLoadingAll = false;
						}else{//没有取出数据
							isLoadingAll = true;
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					
					mAdapter.notifyDataSetChanged();
					// Next offset follows the list length: after two full pages of lvPageSize 10,
					// the next request uses offset 20.
					myLastItemPosition = taskList.size();
					if(taskList != null && taskList.size() > 0){
						lv.setVisibility(View.VISIBLE);
						noDataTV.setVisibility(View.GONE);
					}else{
						lv.setVisibility(View.GONE);
						noDataTV.setVisibility(View.VISIBLE);
					}
					jsonObj = null;
				}
				
			}else if(msg.what == LOADING_FAIL){
				// Clearing the flag lets a later scroll to the bottom retry the same offset.
				isLoadingAll = false;
				// An empty list shows the error in the no-data view; otherwise the loaded rows
				// stay and only a toast is shown.
				if(taskList == null || taskList.size() == 0){
					noDataTV.setText("加载数据出错");
					lv.setVisibility(View.GONE);
					noDataTV.setVisibility(View.VISIBLE);
				}else{
					Toast.makeText(SearchTask.this, "加载数据出错！", Toast.LENGTH_LONG).show();
				}
				progressBar.setVisibility(View.GONE);
			}
			// Removes any other queued messages of the same kind.
			handler.removeMessages(msg.what);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 // Must run before super.onCreate and setContentView, because window features cannot be
		 // requested once content is added.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// The saved history string is kept per user id, using the user field inherited from
		// AlertFragmentActivity.
		historyStr = PreferenceUtil.getString(SearchTask.this, "TorvilioAndroidCommon_"+user.getUserId(), "SEARCH_HISTORY");
		searchContent = getIntent().getStringExtra("searchContent");
		setContentView(R.layout.search_content);
		lv = (ListView)findViewById(R.id.search_list);
		noDataTV = (TextView)findViewById(R.id.no_data);
		progressBar = (ProgressBar)findViewById(R.id.progress_bar);
		mAdapter = new TaskListAdapter(SearchTask.this);
		lv.setAdapter(mAdapter);
		lv.setOnScrollListener(this);
		lv.setOnItemClickListener(itemClickListener);
		// Loads the first page for the search term passed in the intent; this thread is not stored
		// in loadThread.
		new Thread(){
			public void run(){
				loadTasks();
			}
		}.start();
	}
	
	
	@Override
	public void setContentView(View view){
		Log.i(LOG_TAG, "-------------------onCreateView");
		super.setContentView(view);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.search_menu, menu);

	    // Get the SearchView
	    MenuItem searchItem = menu.findItem(R.id.action_search);
	    final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
	    
	    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {  
			@Override
	        public boolean onQueryTextSubmit(String query) {  

	            // Resets the paging state so the new query starts from offset 0 with an empty
	            // list. Replies still pending for the old query then fail isCurrentLoad and are
	            // ignored.
	            isLoadingAll = false;
	            if(taskList != null){
	            	taskList.clear();
	            	mAdapter.notifyDataSetChanged();
	            }
			    myLastItemPosition = 0;
			    searchContent = query;
			    // Only non-blank queries are added to history, each as a ";1," entry: an empty
			    // history plus "abc" becomes ";1,abc".
			    if(!searchContent.trim().equals("")){
			    	historyStr = historyStr+";1,"+searchContent;
			    	PreferenceUtil.putString(SearchTask.this, "TorvilioAndroidCommon_"+user.getUserId(), "SEARCH_HISTORY", historyStr);
			    }
			    // Not stored in loadThread, so the scroll guard depends on isLoadingAll, which
			    // loadTasks sets at its start.
			    new Thread() {
					public void run() {
						loadTasks();
					}
				}.start();
			    // Collapses the search field once the query has been submitted.
			    searchView.onActionViewCollapsed();
	            return true;  
	        }  
	  
	        public boolean onQueryTextChange(String newText) {  
	            //当搜索的文本改变的时候调用  
	            return false;  
	        }  
	    });
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // Respond to the action bar's Up/Home button
	    case android.R.id.home:
	    // Home and search items are consumed with no action, returning true.
	    case R.id.action_search:{
	    	
	    	break;
	    }
	    default:{
	    	return super.onOptionsItemSelected(item);
	    }
	    }
	    return true;
	}
	
	
	/**
	 * Builds an oval drawable painted with the platform's transparent color.
	 */
	private Drawable getDrawable(){
		ShapeDrawable bgdrawable =new ShapeDrawable(new OvalShape());
		bgdrawable.getPaint().setColor(getResources().getColor(android.R.color.transparent));
		return bgdrawable;
	}
	
	private boolean isCurrentLoad(Message msg){
		String query = msg.getData().getString("searchContent");
		// Both the offset and the query must match; two null queries count as equal.
		return msg.arg1 == myLastItemPosition && (query == null ? searchContent == null : query.equals(searchContent));
	}
	
	private void loadTasks(){
		
		// Set before the request so bottom scrolls during the fetch do not start a second load.
		isLoadingAll = true;
		// Offset and query are read once here, so the request and the tags on its reply describe
		// the same state even if a new search changes the fields meanwhile.
		int offset = myLastItemPosition;
		String query = searchContent;
		// offset and maxsize go in the query string; the search term is sent as a POST parameter.
		String url = "https://www.app.example/mobileTask/searchMTasks.action"
				+"?offset="+offset
				+"&maxsize="+lvPageSize;
	    
		//提交内容
		try {
			Map<String, String> rawParams = new HashMap<String, String>();
			rawParams.put("searchContent", query);
			String dataListStr = HttpUtil.postRequest(url, rawParams, user.getSessionId());
			JSONTokener jsonParser = new JSONTokener(dataListStr);

			JSONObject resultObj = (JSONObject) jsonParser.nextValue();  
			int state = resultObj.getInt("state");
			// Only a positive "state" counts as success. A non-positive state, a failed request or
			// a reply that is not a JSON object all fall through to the failure message.
			if(state > 0){
				Message message = new Message();
				message.what = LOADING_SUCCESS;				
				message.obj = resultObj;
				message.arg1 = offset;
				message.getData().putString("searchContent", query);
				handler.sendMessage(message);
				return;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		Message message = new Message();
		message.arg1 = offset;
		message.getData().putString("searchContent", query);
		message.what = LOADING_FAIL;				
		handler.sendMessage(message);
		
	}
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position indexes taskList directly, since the list has no header rows.
			curSelectTaskObj = taskList.get(position);
			curTaskItemView = view;
			try{
				// Any missing id, userId or topic key throws before the intent is built, so
				// nothing is opened for that row.
				int taskId = curSelectTaskObj.getInt("id");
				int taskUserId = curSelectTaskObj.getInt("userId");
				String taskTopic = curSelectTaskObj.getString("topic");
				Intent intent = new Intent(SearchTask.this, OtherTaskInfo.class);  
				intent.putExtra("taskId", taskId);  
				intent.putExtra("taskUserId", taskUserId);
				intent.putExtra("taskTopic", taskTopic);
				startActivityForResult(intent, 1);
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
	};
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_IDLE");
			// Loads the next page only when the list comes to rest with its last row visible. With
			// 10 rows that means the last visible position is 9.
			if(view.getLastVisiblePosition() ==  view.getCount() - 1){//滚动到了底部
				// Locks on the list view so the check and start of loadThread happen as one step.
				synchronized (view) {
					// Skips loading while isLoadingAll is set or a previous scroll-started thread
					// is still running.
					if(!isLoadingAll && (loadThread == null || !loadThread.isAlive())){
						// Shows the spinner for the page being fetched; the handler hides it on
						// success or failure.
						progressBar.setVisibility(View.VISIBLE);
						loadThread = new Thread(){
							public void run(){
								loadTasks();
							}
						};
						loadThread.start();
					}
				}
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_FLING");
			break;
		default:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG, "------------------------onActivityResult-------------resultCode:"+resultCode);
		 super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onStart(){
		Log.i(LOG_TAG, "------------------------onStart-------------");
		super.onStart();
	}
	
	@Override
	public void onResume(){
		Log.i(LOG_TAG, "------------------------onResume-------------");
		super.onResume();
	}
	
	@Override
	public void onPause(){
		Log.i(LOG_TAG, "------------------------onPause-------------");
		super.onPause();
	}
	
	@Override
	public void onStop(){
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
        // Only the add-post view has an action: it opens AddMultiPost with request code 1.
        switch (v.getId()) {
            case R.id.add_post:{//添加帖子
				System.out.println("---------------bbs---AddMultiPost,postId:");
            	Intent intent = new Intent(SearchTask.this, AddMultiPost.class);
            	startActivityForResult(intent, 1);
				break;
			}
            
        }
    }
	
	
	public interface OnHeadlineSelectedListener {
        public void onArticleSelected(int position);
    }
	
	/**
	 * Reads taskList directly rather than holding a copy, so notifyDataSetChanged after an append
	 * or clear is enough to refresh the list.
	 */
	public class TaskListAdapter extends BaseAdapter{
		private LayoutInflater mInflater = null;
		
		public TaskListAdapter(Context context){
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			// Returns 0 before the first page creates taskList.
			int count = 0;
			if(taskList != null)
				count = taskList.size();
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Always null; rows read their data from taskList by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;  
	        // Inflates a row and caches its child views in a ViewHolder tag only when there is no
	        // recycled view to reuse.
	        if (convertView == null) {  
	        	holder=new ViewHolder();
	            
	            convertView = mInflater.inflate(R.layout.task_list_item, null);   
	            holder.task_topic= (TextView)convertView.findViewById(R.id.task_topic );
	            holder.start_time= (TextView)convertView.findViewById(R.id.start_time);
	            holder.stop_time= (TextView)convertView.findViewById(R.id.stop_time );
	            holder.cycle_time= (TextView)convertView.findViewById(R.id.cycle_time);
	            holder.task_location= (TextView)convertView.findViewById(R.id.task_location);
	            holder.task_comment= (TextView)convertView.findViewById(R.id.task_comment);
	            holder.task_record= (TextView)convertView.findViewById(R.id.task_record);
	            
	            holder.loaction_iv= (ImageView)convertView.findViewById(R.id.loaction_iv );
	            holder.comment_iv= (ImageView)convertView.findViewById(R.id.comment_iv);
	            holder.taskInfoWrap= (LinearLayout)convertView.findViewById(R.id.task_info_wrap );
	            holder.task_location_wrap = (LinearLayout)convertView.findViewById(R.id.task_location_wrap);
	            holder.task_comment_wrap = (LinearLayout)convertView.findViewById(R.id.task_comment_wrap);
	            holder.task_record_wrap = (LinearLayout)convertView.findViewById(R.id.task_record_wrap);
	            convertView.setTag(holder);
	            
	        }  else {  
	        	holder = (ViewHolder) convertView.getTag();  
	        }  
	        try {
				JSONObject obj = taskList.get(position);
		        holder.task_topic.setText(obj.getString("topic"));
		        holder.start_time.setText(obj.getString("taskTimeBegin"));
		        holder.stop_time.setText(obj.getString("taskTimeEnd"));
		        
				// optString returns an empty string for a missing key, so an absent value and a
				// blank value both hide the cycle-time line.
				if(obj.optString("executeTimeStr").trim().equals("")){
					holder.cycle_time.setVisibility(View.GONE);
				}else{
					holder.cycle_time.setText(obj.getString("executeTimeStr"));
					holder.cycle_time.setVisibility(View.VISIBLE);
				}
				
				// A row with no location shows placeholder text and hides the location icon.
				if(obj.optString("taskLocation").trim().equals("")){
					holder.task_location.setText("无定位");
					holder.loaction_iv.setVisibility(View.GONE);
				}else{
					holder.task_location.setText(obj.getString("taskLocation"));
					holder.loaction_iv.setVisibility(View.VISIBLE);
				}
				
				// Counts are built through StringBuilder because setText(int) would treat the
				// number as a resource id.
				holder.task_comment.setText(new StringBuilder().append(obj.getInt("comment_num")).toString());
				holder.task_record .setText(new StringBuilder().append( obj.getInt("record_num")).toString());
				
				// Resets the background on every bind so a recycled view carries no earlier
				// styling.
				holder.taskInfoWrap.setBackgroundColor(getResources().getColor(R.color.taskUnCompColor));
				// A positive socialPostId makes the comment area open the post in SocialPostShow
				// on tab index 1.
				if(obj.getInt("socialPostId") > 0 ){//任务已经分享到social过
					
					holder.comment_iv.setVisibility(View.VISIBLE);
					// The row position is stored on the view, and the listener reads it at click
					// time, so the listener reaches the row currently bound to that view.
					holder.task_comment_wrap.setTag(position);
					holder.task_comment_wrap.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								curSelectTaskObj = taskList.get((Integer)v.getTag());
								curTaskItemView = v;
								int taskId = curSelectTaskObj.getInt("id");
								int socialPostId = curSelectTaskObj.getInt("socialPostId");
								
								Intent intent = new Intent();
								intent.setClass(SearchTask.this,SocialPostShow.class);
								intent.putExtra("taskId", taskId);
								intent.putExtra("postId", socialPostId);
								intent.putExtra("tabIndex", 1);
								startActivityForResult(intent, 1);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}else{
					// Placeholder text replaces the comment count. The listener is cleared because
					// a recycled view may still hold one from an earlier row.
					holder.task_comment.setText("未发布");
					holder.comment_iv.setVisibility(View.GONE);
					holder.task_comment_wrap.setOnClickListener(null);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The record area is always clickable. It opens GeneralTaskProcess with the task id,
			// owner id and topic, even if the JSON binding above failed partway.
			holder.task_record_wrap.setTag(position);
			holder.task_record_wrap.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						curSelectTaskObj = taskList.get((Integer)v.getTag());
						curTaskItemView = v;
						int taskId = curSelectTaskObj.getInt("id");
						int taskUserId = curSelectTaskObj.getInt("userId");
						String taskTopic = curSelectTaskObj.getString("topic");
						Intent intent = new Intent();
						intent.setClass(SearchTask.this,GeneralTaskProcess.class);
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
	/**
	 * Holds a row's child views, attached with setTag, so getView looks each one up only once per
	 * inflated row.
	 */
	class ViewHolder{  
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
