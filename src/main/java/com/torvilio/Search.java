/*
 * Shows a search screen that mirrors the typed query, starts one of four searches (social posts,
 * tasks, tracks, users) and keeps a per-user search history in preferences. The history is one
 * string of "type,content" entries joined by ";", oldest first. onCreate parses it newest-first
 * into historyList, which feeds HistoryAdapter and the item-click handler. Each search button
 * appends to the stored string, while row deletion rebuilds the string from historyList through
 * delHistory.
 */
package com.torvilio;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvilio.adapter.ImageAdapter;
import com.torvilio.util.PreferenceUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索页面
 */
public class Search extends AlertFragmentActivity implements View.OnClickListener {

	static final String LOG_TAG = "Search";
	static final int LOADING_SUC = 1;
	
	private String htmlStr = "";
	TextView show_search_content; 
	EditText search_content;
	ImageView do_search;
	TextView social_post;
	TextView user_task;
	TextView user_track;
	TextView user_tv;
	JSONObject jsonObj;
	ListView history_list;
	JSONObject curSelectObj;
	/**
	 * Parsed history, newest first; each object has a numeric "type" string (0 social, 1 task, 2
	 * track, 3 user) and the "content" text.
	 */
	List<JSONObject> historyList = new ArrayList<JSONObject>();
	HistoryAdapter mAdapter;
	TextView clear_history;
	LinearLayout history_wrap;
	private Thread loadThread;
	private DisplayImageOptions options;
	private ProgressDialog proDialog;
	private int lvPageSize = 15;
	private boolean isLoading = false;
	ImageLoadingListener animateFirstListener = new ImageAdapter.AnimateFirstDisplayListener();
	
	/**
	 * Raw stored history string, oldest entry first; search buttons append to it and delHistory
	 * overwrites it from historyList.
	 */
	String historyStr = "";
	
	/**
	 * Only removes queued messages with the same what code as the one being handled; it does
	 * nothing else.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			handler.removeMessages(msg.what);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		// Preference file is named per user with the "TorvilioAndroidCommon_" prefix, so each user
		// id has its own history under key "SEARCH_HISTORY".
		historyStr = PreferenceUtil.getString(Search.this, "TorvilioAndroidCommon_"+user.getUserId(), "SEARCH_HISTORY");
		if(historyStr!=null && !historyStr.trim().equals("")){
			try {
				String[] historys = historyStr.split(";");
				// Walks the stored entries backwards so historyList is newest first; for example
				// "0,a;3,b" becomes [{3,b},{0,a}].
				for(int i=historys.length-1;i>=0;i--){
					// Empty pieces are skipped, such as the leading "" that split yields for
					// ";0,x" when a first search was appended to an empty string.
					if(historys[i]!=null && !historys[i].equals("null") && !historys[i].trim().equals("")){
						String[] datas = historys[i].split(",");
						// skip entries without a "type,content" pair
						if(datas.length<2){
							continue;
						}
						JSONObject obj = new JSONObject();
						obj.put("type", datas[0]);
						obj.put("content", datas[1]);
						historyList.add(obj);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		search_content = (EditText)this.findViewById(R.id.search_content);
		do_search = (ImageView)this.findViewById(R.id.do_search);
		social_post = (TextView)this.findViewById(R.id.social_post);
		user_task = (TextView)this.findViewById(R.id.user_task);
		user_track = (TextView)this.findViewById(R.id.user_track);
		user_tv = (TextView)this.findViewById(R.id.user);
		show_search_content = (TextView)this.findViewById(R.id.show_search_content);
		clear_history = (TextView)this.findViewById(R.id.clear_history);
		history_list = (ListView)this.findViewById(R.id.history_list);
		history_wrap = (LinearLayout)this.findViewById(R.id.history_wrap);
		do_search.setOnClickListener(this);
		social_post.setOnClickListener(this);
		user_task.setOnClickListener(this);
		user_track.setOnClickListener(this);
		user_tv.setOnClickListener(this);
		clear_history.setOnClickListener(this);
		// Mirrors the input into show_search_content and hides that view when the text is blank or
		// only whitespace.
		search_content.addTextChangedListener(new TextWatcher(){
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String searchText = search_content.getText().toString();
				if(searchText!=null && !searchText.trim().equals("")){
					show_search_content.setText(searchText);
					show_search_content.setVisibility(View.VISIBLE);
				}else{
					show_search_content.setText("");
					show_search_content.setVisibility(View.GONE);
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {}});
		mAdapter = new HistoryAdapter(this);
		history_list.setAdapter(mAdapter);
		history_list.setOnItemClickListener(onItemClickListener);
		history_wrap.setVisibility(View.VISIBLE);
		if(historyList.size()>0){
			history_wrap.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Set only after a row is removed; it makes delHistory write once and then resets.
	 */
	boolean isDel = false;
	/**
	 * Writes the remaining history entries back to the preferences after a deletion.
	 */
	public void delHistory(){
		if(isDel){
			StringBuilder sb = new StringBuilder();
			if(historyList!=null && historyList.size()>0){
				for(int i=historyList.size()-1;i>=0;i--){
					JSONObject obj = historyList.get(i);
					try {
						// The first appended entry, the list's last element, gets no leading ";";
						// every later one is prefixed with it.
						if(i==historyList.size()-1){
							sb.append(obj.getString("type")).append(",").append(obj.getString("content"));
						}else{
							sb.append(";").append(obj.getString("type")).append(",").append(obj.getString("content"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			historyStr = sb.toString();
			PreferenceUtil.putString(Search.this, "TorvilioAndroidCommon_"+user.getUserId(), "SEARCH_HISTORY", historyStr);
			isDel = false;
		}
	}
	
	@Override
	protected void onPause() {
		// Persists any pending deletion before the screen leaves the foreground; it is a no-op
		// when isDel is false.
		delHistory();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		delHistory();
		super.onDestroy();
	}
	
	OnItemClickListener onItemClickListener = new OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes historyList directly because the adapter's rows map one to one
			// onto that list.
			JSONObject obj = historyList.get(position);
			try {
				// The type code picks the target: 0, 1 and 2 open SearchPost with "po", "ta" and
				// "tr", and 3 opens SearchUser. A non-numeric type is caught and the click does
				// nothing.
				int type = Integer.parseInt(obj.getString("type"));
				switch(type){
				case 0:
					Intent intent = new Intent(Search.this,SearchPost.class);
					intent.putExtra("searchContent", obj.getString("content"));
					intent.putExtra("type", "po");
					startActivity(intent);
					break;
				case 1:
					intent = new Intent(Search.this,SearchPost.class);
					intent.putExtra("searchContent", obj.getString("content"));
					intent.putExtra("type", "ta");
					startActivity(intent);
					break;
				case 2:
					intent = new Intent(Search.this,SearchPost.class);
					intent.putExtra("searchContent", obj.getString("content"));
					intent.putExtra("type", "tr");
					startActivity(intent);
					break;
				case 3:
					Intent userSearch = new Intent(Search.this,SearchUser.class);
					userSearch.putExtra("searchContent", obj.getString("content"));
					startActivity(userSearch);
					break;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}};
	
	/**
	 * 点击监听事件
	 */
	@Override  
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.do_search:
			// do_search and social_post both record type 0 and open SearchPost with "po".
			String serchContent = search_content.getText().toString();
			if(!serchContent.trim().equals("")){
				// The new entry is appended as ";type,content" to historyStr, which keeps the store
				// in oldest-to-newest order.
				PreferenceUtil.putString(Search.this, "TorvilioAndroidCommon_"+user.getUserId(), "SEARCH_HISTORY", historyStr += ";0,"+serchContent);
			}
			// The search screen opens even for blank text; only the history write is skipped then.
			Intent intent = new Intent(Search.this,SearchPost.class);
			intent.putExtra("searchContent", serchContent);
			intent.putExtra("type", "po");
			startActivity(intent);
			break;
		case R.id.social_post:
			serchContent = search_content.getText().toString();
			if(!serchContent.trim().equals("")){
				PreferenceUtil.putString(Search.this, "TorvilioAndroidCommon_"+user.getUserId(), "SEARCH_HISTORY", historyStr += ";0,"+serchContent);
			}
			intent = new Intent(Search.this,SearchPost.class);
			intent.putExtra("searchContent", serchContent);
			intent.putExtra("type", "po");
			startActivity(intent);
			break;
		case R.id.user_task:
			// Task searches are stored as type 1 and open SearchTask, which gets no "type" extra.
			serchContent = search_content.getText().toString();
			if(!serchContent.trim().equals("")){
				PreferenceUtil.putString(Search.this, "TorvilioAndroidCommon_"+user.getUserId(), "SEARCH_HISTORY", historyStr += ";1,"+serchContent);
			}
			intent = new Intent(Search.this,SearchTask.class);
			intent.putExtra("searchContent", serchContent);
			startActivity(intent);
			break;
		case R.id.user_track:
			// Track searches are stored as type 2 and open SearchTrackItems.
			serchContent = search_content.getText().toString();
			if(!serchContent.trim().equals("")){
				PreferenceUtil.putString(Search.this, "TorvilioAndroidCommon_"+user.getUserId(), "SEARCH_HISTORY", historyStr += ";2,"+serchContent);
			}
			Intent trackSearch = new Intent(Search.this,SearchTrackItems.class);
			trackSearch.putExtra("searchContent", serchContent);
			startActivity(trackSearch);
			break;
		case R.id.user:
			// User searches are stored as type 3 and open SearchUser.
			serchContent = search_content.getText().toString();
			if(!serchContent.trim().equals("")){
				PreferenceUtil.putString(Search.this, "TorvilioAndroidCommon_"+user.getUserId(), "SEARCH_HISTORY", historyStr += ";3,"+serchContent);
			}
			Intent userSearch = new Intent(Search.this,SearchUser.class);
			userSearch.putExtra("searchContent", serchContent);
			startActivity(userSearch);
			break;
		case R.id.clear_history:
			// Clearing empties the preference, the raw string and the list together, so the screen
			// and the store agree without a call to delHistory.
			PreferenceUtil.putString(Search.this, "TorvilioAndroidCommon_"+user.getUserId(), "SEARCH_HISTORY", "");
			historyStr = "";
			historyList.clear();
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.del:
			// The tag is the row position that getView placed on the delete icon before the click.
			int pos = (Integer)v.getTag();
			historyList.remove(pos);
			mAdapter.notifyDataSetChanged();
			// isDel must be true before delHistory runs, or the removal is not written.
			isDel = true;
			delHistory();
			break;
		}
	}
	
	/**
	 * Caches a row's views so recycled rows skip repeated findViewById lookups.
	 */
	class HistoryHolder{
		TextView content;
		ImageView del;
	}
	
	/**
	 * 搜索历史适配器
	 */
		class HistoryAdapter extends BaseAdapter {
			/**
			 * Builds history rows straight from the outer historyList; the Activity's onClick
			 * handles the delete icon on each row.
			 */
			private LayoutInflater mInflater = null;
			public HistoryAdapter(Context context) {
				mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			/**
			 * Row count follows historyList, so notifyDataSetChanged after a change to that list
			 * is enough to refresh the view.
			 */
			public int getCount() {return (historyList != null) ? historyList.size() : 0;}

			public Object getItem(int position) {return null;}

			public long getItemId(int position) {return position;}

			public View getView(int position, View convertView, ViewGroup parent) {
				
				HistoryHolder holder;
				// Inflates and tags a new row only when none is recycled; otherwise the holder
				// comes back from the row's tag.
				if (convertView == null) {
					holder = new HistoryHolder();
					convertView = mInflater.inflate(R.layout.search_history_item, null);
					holder.content = (TextView)convertView.findViewById(R.id.content);
					holder.del = (ImageView)convertView.findViewById(R.id.del);
					convertView.setTag(holder);
				}else {holder = (HistoryHolder) convertView.getTag();}
				try {
					JSONObject obj = historyList.get(position);
					int type = Integer.parseInt(obj.getString("type"));
					String content = "";
					// Adds a category prefix for codes 0 to 3 and no prefix for any other code,
					// then appends the search text.
					switch(type){
					case 0:
						content += "社交/";
						break;
					case 1:
						content += "任务/";
						break;
					case 2:
						content += "焦点/";
						break;
					case 3:
						content += "用户/";
						break;
					}
					content += obj.getString("content");
					holder.content.setText(content);
					// The position is stored again on each bind because recycled rows move, so the
					// delete tag always names the row now shown.
					holder.del.setTag(position);
					holder.del.setOnClickListener(Search.this);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return convertView;
			}

		}
}
