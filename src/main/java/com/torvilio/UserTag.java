/*
 * Shows one user's tags in a grid and lets the viewer add or delete tags when the viewed userId
 * matches user.getUserId(). Each network action (loadTags, doDelTag, doAddTag, refreshTag) runs on
 * a new worker thread. It calls HttpUtil.getRequest with the session id and posts a what-code to
 * handler. The load, add and refresh paths first store the parsed reply in the shared field
 * jsonObj, which handleMessage reads on the main thread and then sets back to null. Clicks record
 * a row index before starting the add or delete thread, and the handler then changes userTagList
 * or noAddedTagList and notifies the matching adapter.
 */
package com.torvilio;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.util.HttpUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UserTag extends AlertFragmentActivity implements View.OnClickListener {
	static final String LOG_TAG = "UserTag";
	TextView noData;
	GridView gv;
	TagDataAdapter mAdapter;
	NoAddedTagDataAdapter noAddedTagAdapter;
	EditText tag_input;
	TextView add_tag;
	private int userId;
	/**
	 * Index into userTagList of the row whose delete icon was tapped. onClick sets it before
	 * doDelTag, and the DEL_SUC branch reads it again to remove that same row.
	 */
	int selectPositon;
	/**
	 * Index into noAddedTagList chosen through an add icon; doAddTag uses it only when tag_input
	 * is blank.
	 */
	int selectNoAddedTagPositon;
	/**
	 * Each entry is a user-tag object with nested "userTag" and "tag" objects, as read by getView
	 * and doDelTag.
	 */
	List<JSONObject> userTagList = new ArrayList<JSONObject>();
	List<JSONObject> noAddedTagList = new ArrayList<JSONObject>();
	ProgressBar progressBar;
	/**
	 * Parsed reply passed from a worker thread to handler; the LOADING_SUC, ADD_SUC and
	 * REFRESH_SUC branches read it and reset it to null.
	 */
	JSONObject jsonObj;
	private Thread loadThread;
	private int lvPageSize = 20;
	private int lastItemPosition = 0;
	/**
	 * What-codes posted by the worker threads and matched in handleMessage.
	 */
	static final int LOADING_SUC = 1;
	static final int DEL_SUC = 3;
	static final int ADD_SUC = 4;
	static final int REFRESH_SUC = 5;
	static final int LOADING_FAIL = 6;
	static final int OPER_FAIL = 7;
	private ProgressDialog proDialog;
	/**
	 * Built with the no-argument constructor while the activity is constructed, so it is bound to
	 * that thread's Looper, and every list and view update below runs there rather than on the
	 * worker threads.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Appends the loaded tags to whatever userTagList already holds. When userTagSize is 0
			// nothing is added, and the empty hint shows if the list is still empty.
			if (msg.what == LOADING_SUC) {
				progressBar.setVisibility(View.GONE);
				if(jsonObj != null){
					try {
						int size = jsonObj.getInt("userTagSize");
						if(size > 0){
							JSONArray userTagDtos =jsonObj.getJSONArray("userTagDtos");
							for (int i = 0; i < userTagDtos.length(); i++) {
								JSONObject obj =userTagDtos.getJSONObject(i);
								userTagList.add(obj);
							}
							mAdapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if(userTagList.size() == 0){
					noData.setVisibility(View.VISIBLE);
				}else{
					// Records the list size after loading, e.g. 7 loaded tags gives 7.
					lastItemPosition = userTagList.size();
					noData.setVisibility(View.GONE);
				}
				jsonObj = null;
			}else if(msg.what == DEL_SUC){
				proDialog.dismiss();
				// Removes by the index saved at click time, so the row deleted on the server and
				// the row removed here are the same only if the list has not changed in between.
				userTagList.remove(selectPositon);
				mAdapter.notifyDataSetChanged();
			}else if(msg.what == ADD_SUC){
				proDialog.dismiss();
				noData.setVisibility(View.GONE);
				if(jsonObj != null){
					try{
						int state = jsonObj.getInt("state");
						// State 2 shows a toast that the tag already exists; any other state is
						// taken as success and must carry a "userTagDto" object.
						if(state == 2){
							Toast.makeText(UserTag.this, "该标签已存在。", Toast.LENGTH_SHORT).show();						
						}else{
							JSONObject obj =jsonObj.getJSONObject("userTagDto");
							userTagList.add(obj);
							mAdapter.notifyDataSetChanged();						
						}
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
				// The input is cleared after success and after a duplicate alike, so an immediate
				// add_tag click hits the blank-input toast.
				tag_input.setText("");
				jsonObj = null;
			}else if(msg.what == REFRESH_SUC){
				// A refresh replaces the list rather than appending to it; a reply with tagSize 0
				// leaves it empty.
				noAddedTagList.clear();
				if(jsonObj != null){
					try {
						int tagSize = jsonObj.getInt("tagSize");
						if(tagSize > 0){
							JSONArray tags =jsonObj.getJSONArray("tags");
							for (int i = 0; i < tags.length(); i++) {
								JSONObject obj =tags.getJSONObject(i);
								noAddedTagList.add(obj);
							}
							noAddedTagAdapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				jsonObj = null;				
			}else if(msg.what == LOADING_FAIL){
				// With nothing loaded, the error text replaces the empty hint in noData; otherwise
				// the tags already shown stay and only a toast appears.
				if(userTagList == null || userTagList.size() == 0){
					noData.setText("加载数据出错！");
					noData.setVisibility(View.VISIBLE);
				}else{
					Toast.makeText(UserTag.this, "加载数据出错！", Toast.LENGTH_LONG).show();
				}
				progressBar.setVisibility(View.GONE);
			}else if(msg.what == OPER_FAIL){
				proDialog.dismiss();
				Toast.makeText(UserTag.this, "操作失败！", Toast.LENGTH_SHORT).show();
			}
			// Also drops any further queued messages with the same what-code.
			handler.removeMessages(msg.what);
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to 0 when the intent has no "userId" extra.
		userId = this.getIntent().getIntExtra("userId", 0);
		setContentView(R.layout.user_tag);
		noData = (TextView) this.findViewById(R.id.no_data);
		noData.setText("还没有添加标签");
		gv = (GridView) this.findViewById(R.id.tag_gv);
		tag_input = (EditText)this.findViewById(R.id.tag_input);
		add_tag = (TextView)this.findViewById(R.id.add_tag);
		add_tag.setOnClickListener(this);
		progressBar = (ProgressBar) this.findViewById(R.id.progress_bar);
		mAdapter = new TagDataAdapter(this);
		noAddedTagAdapter = new NoAddedTagDataAdapter(this);
		gv.setAdapter(mAdapter);		
		// When viewing another user, hides the input area and its gaps; the adapters also hide the
		// per-item icons in this case.
		if(userId != user.getUserId()){
			RelativeLayout oper_wrap = (RelativeLayout)this.findViewById(R.id.oper_wrap);
			oper_wrap.setVisibility(View.GONE);
			View h_gap2 = this.findViewById(R.id.h_gap2);
			h_gap2.setVisibility(View.GONE);
			View h_gap1 = this.findViewById(R.id.h_gap1);
			h_gap1.setVisibility(View.GONE);

		}
		// The request runs off the main thread, and its result comes back through handler.
		new Thread() {
			public void run() {
				// 线程运行的方法
				loadTags();
			}
		}.start();

	}
	public void onBackPressed(){
		Log.i(LOG_TAG,"-------------onBackPressed");
		super.onBackPressed();
	}
	private void loadTags() {
		String url = "https://www.tagservice.example"
				+ "/mobileUseTag/findMUserTags.action?userId=" + userId;
		try {	
			String dataListStr = HttpUtil.getRequest(url,user.getSessionId());
			// A null response falls through to LOADING_FAIL, as does any exception during the
			// request or parsing.
			if (dataListStr != null) {
				JSONTokener jsonParser = new JSONTokener(dataListStr);
				// The cast expects a top-level JSON object; any other value throws
				// ClassCastException, which the generic catch turns into LOADING_FAIL.
				jsonObj = (JSONObject) jsonParser.nextValue();
				Message message = new Message();
				message.what = LOADING_SUC;
				handler.sendMessage(message);
				return;
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		Message message = new Message();
		message.what = LOADING_FAIL;
		handler.sendMessage(message);
	
	}
	public void doDelTag(){
		// Shown before the thread starts and dismissed by the DEL_SUC or OPER_FAIL branch.
		proDialog = ProgressDialog.show(this,"", "正在删除……");
		new Thread(){
			public void run(){
				try{
					// Reads the list from the worker thread at the index captured in onClick.
					JSONObject userTagDto = userTagList.get(selectPositon);
					JSONObject userTag = userTagDto.getJSONObject("userTag");
					JSONObject tag = userTagDto.getJSONObject("tag");
					int userTagId = userTag.getInt("id");
					int tagId =  tag.getInt("id");
					String url = "https://www.tagservice.example"
					+ "/userTag/delUserTag.action?userTagId=" + userTagId +"&tagId=" + tagId;
					String dataListStr = HttpUtil.getRequest(url,user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(dataListStr);
					JSONObject jsonObjTmp = (JSONObject) jsonParser.nextValue();
					int state = jsonObjTmp.getInt("state");
					// Only a positive state counts as success. Zero or a negative state, a null
					// reply, or a parse error all end in OPER_FAIL.
					if(state > 0){
						Message message = new Message();
						message.what = DEL_SUC;
						handler.sendMessage(message);
						return;
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
				handler.sendEmptyMessage(OPER_FAIL);
			}
		}.start();
	}
	public void doAddTag(){
		proDialog = ProgressDialog.show(this,"", "正在添加……");
		new Thread(){
			public void run(){
				try{
					String tagContent = tag_input.getText().toString();
					String url;
					// Blank input means the add came from a suggested tag's icon, so that tag's id
					// is sent. Otherwise the typed text is URL-encoded as UTF-8, e.g. "a b"
					// becomes "a+b".
					if(tagContent.trim().equals("")){
						JSONObject obj =noAddedTagList.get(selectNoAddedTagPositon);
						url = "https://www.tagservice.example"
						+ "/mobileUseTag/addMUserTag.action?tagId=" + obj.getInt("id");
					}else{
						url = "https://www.tagservice.example"
						+ "/mobileUseTag/addMUserTag.action?tagContent=" + URLEncoder.encode(tagContent, "UTF-8");
					}
					String dataListStr = HttpUtil.getRequest(url,user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(dataListStr);
					// The reply is not checked here: any parsed object posts ADD_SUC, and the
					// handler inspects its state.
					jsonObj = (JSONObject) jsonParser.nextValue();
					Message message = new Message();
					message.what = ADD_SUC;
					handler.sendMessage(message);
					return;
				}catch (JSONException e) {
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
				handler.sendEmptyMessage(OPER_FAIL);
			}
		}.start();
	}
	/**
	 * On any exception no message is posted, so the suggestion list stays as it was.
	 */
	public void refreshTag(){
		new Thread(){
			public void run(){
				try{
					String url = "https://www.tagservice.example"
					+ "/mobileUseTag/refreshUserNoAddedTags.action";
					String dataListStr = HttpUtil.getRequest(url,user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(dataListStr);
					jsonObj = (JSONObject) jsonParser.nextValue();
					Message message = new Message();
					message.what = REFRESH_SUC;
					handler.sendMessage(message);
				}catch (JSONException e) {
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * Binds userTagList to the grid. getItem returns null, so callers index the list by position
	 * directly.
	 */
	class TagDataAdapter extends BaseAdapter{
		private LayoutInflater mInflater = null;
		public TagDataAdapter(Context context) {
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		}
		
		@Override
		public int getCount() {
			int count = 0;
			if(userTagList != null){
				count = userTagList.size();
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

		@Override
		public View getView(int position, View view, ViewGroup parent) {
		
			TagViewHolder holder;
			// Inflates a row only when no recycled view is given and caches its children in a
			// TagViewHolder stored as the view's tag for later reuse.
			if (view == null) {
				holder = new TagViewHolder();
				view = mInflater.inflate(R.layout.user_tag_item, null);
				holder.do_add = (ImageView)view.findViewById(R.id.do_add);
				holder.do_del = (ImageView)view.findViewById(R.id.do_del);							
				holder.tag_name = (TextView) view.findViewById(R.id.tag_name);
				view.setTag(holder);
			} else {
				holder = (TagViewHolder) view.getTag();
			}
			try{
				// The add icon is always hidden in this grid; rows here can only be deleted.
				holder.do_add.setVisibility(View.GONE);
				JSONObject userTagDto =userTagList.get(position);
				// The returned object is discarded, but getJSONObject throws when "userTag" is
				// missing, which skips setting the name below.
				userTagDto.getJSONObject("userTag");
				JSONObject tag =userTagDto.getJSONObject("tag");
				holder.tag_name.setText(tag.getString("tagContent"));
				if(userId != user.getUserId()){
					holder.do_del.setVisibility(View.GONE);	
	
				}else{
					// The position stored on the icon is how onClick learns which row to delete.
					holder.do_del.setTag(position);
					holder.do_del.setOnClickListener(UserTag.this);
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
			return view;
		}
		
	}
	/**
	 * Binds noAddedTagList using the same holder scheme. It also looks up tag_layout and gives
	 * every cell the layout_border2 background.
	 */
	class NoAddedTagDataAdapter extends BaseAdapter{
		private LayoutInflater mInflater = null;
		public NoAddedTagDataAdapter(Context context) {
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		}
		
		@Override
		public int getCount() {
			int count = 0;
			if(noAddedTagList != null){
				count = noAddedTagList.size();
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

		@Override
		public View getView(int position, View view, ViewGroup parent) {
		
			TagViewHolder holder;
			if (view == null) {
				holder = new TagViewHolder();
				view = mInflater.inflate(R.layout.user_tag_item, null);
				holder.do_add = (ImageView)view.findViewById(R.id.do_add);
				holder.do_del = (ImageView)view.findViewById(R.id.do_del);							
				holder.tag_name = (TextView) view.findViewById(R.id.tag_name);
				holder.tag_layout = (RelativeLayout)view.findViewById(R.id.tag_layout);
				view.setTag(holder);
			} else {
				holder = (TagViewHolder) view.getTag();
			}
			try{
				// The delete icon is always hidden here. Entries are plain tag objects read for
				// "tagContent" here and for "id" in doAddTag.
				holder.do_del.setVisibility(View.GONE);
				holder.tag_layout.setBackgroundResource(R.drawable.layout_border2);
				JSONObject obj =noAddedTagList.get(position);				
				holder.tag_name.setText(obj.getString("tagContent"));				
				if(userId != user.getUserId()){
					holder.do_add.setVisibility(View.GONE);					
				}else{
					// onClick reads this position tag to set selectNoAddedTagPositon.
					holder.do_add.setTag(position);
					holder.do_add.setOnClickListener(UserTag.this);
				}
				
			}catch(JSONException e){
				e.printStackTrace();
			}
			return view;
		}
		
	}
	
	/**
	 * Only NoAddedTagDataAdapter fills tag_layout; in TagDataAdapter rows it stays null.
	 */
	class TagViewHolder{
		ImageView do_add;
		ImageView do_del;
		RelativeLayout tag_layout;
		TextView tag_name;
	}
	@Override
	public void onClick(View v) {		
		// Every row's icons share the same ids, so the row comes from the view tag. The add_tag
		// button demands non-blank text because doAddTag treats blank input as picking a suggested
		// tag.
		switch(v.getId()){
		case R.id.do_add:
			selectNoAddedTagPositon = (Integer)v.getTag();
			doAddTag();
			break;
		case R.id.do_del:
			selectPositon = (Integer)v.getTag();
			doDelTag();			
			break;
		case R.id.add_tag:
			if(!tag_input.getText().toString().trim().equals("")){
				doAddTag();
			}else{
				Toast.makeText(this, "标签不能为空！", Toast.LENGTH_SHORT).show();
			}
			
		}
	}

}
