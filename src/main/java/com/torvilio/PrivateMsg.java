/*
 * Shows a private-message thread in a list and lets the user send new messages. onCreate reads the
 * thread key from the intent extras and starts a background fetch. loadMsg stores the parsed reply
 * in jsonObj, and the LOADING_SUC branch of handler turns it into a title and prepends the rows to
 * msgList on the main thread. Scrolling back to the top while idle fetches the next older page,
 * using lastItemPosition as the offset. doAddMsg sends on a worker thread and reports ADD_SUC or
 * ADD_FAIL to the same handler, after which MsgDataAdapter redraws.
 */
package com.torvilio;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PrivateMsg extends AlertFragmentActivity implements OnClickListener,OnScrollListener{
	static final String LOG_TAG = "PrivateMsg";
	
	/**
	 * Codes that worker threads post to handler; only LOADING_SUC, ADD_SUC and ADD_FAIL have
	 * branches in handleMessage.
	 */
	static final int LOADING_SUC = 1;
	static final int REMARK_SUC = 2;
	static final int DEL_SUC = 3;
	static final int DO_GROUP_SUC = 4;
	static final int ADD_SUC = 5;
	static final int ADD_FAIL = 6;
	
	/**
	 * Sent as maxsize on every page request.
	 */
	private int lvPageSize = 10;
	/**
	 * Offset of the next page request; it is set to msgList.size() after each load and each
	 * successful send, so a sent message also moves the offset on by one.
	 */
	private int lastItemPosition = 0 ;
	/**
	 * Set true by the loading worker and cleared on the main thread only when a page with size > 0
	 * arrives or no reply object was parsed; after an empty page it stays true, so later
	 * top-of-list scrolls start no request.
	 */
	private boolean isLoading = false;

	/**
	 * Holds only the thread started by scroll loads, checked with isAlive so two scroll loads
	 * never overlap; the first load from onCreate is not stored here.
	 */
	private Thread loadThread;
	
	private int userId;
	private int type; //0、用户私信，1、推送消息私信，2、任务或者焦点私信(根据data_type来区分)
	private int pushMsgId;
	private int dataId;
	private int data_type = 0;// 2 任务私信，3 焦点私信
	/**
	 * Compared with the current user in getView to decide whether other senders are shown under a
	 * generic label.
	 */
	private int taskOrTrackUserId = 0 ; //任务或焦点对应的用户id
	/**
	 * Written by loadMsg on a worker thread, then read and reset to null by the LOADING_SUC
	 * branch; null there means the request or parse produced no object.
	 */
	JSONObject jsonObj;
	
	TextView add_msg;
	TextView msg_title;
	EditText msg_input;
	
	ListView lv;
	ProgressBar progressBar;
	MsgDataAdapter mAdapter;
	List<JSONObject> msgList;
	private ProgressDialog proDialog ;

	TextView noData;
	
	int selectPositon;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i(LOG_TAG,"-------------onCreate");
    	// Extras are read before super.onCreate; each missing extra defaults to 0, which is sent
    	// to the server unchanged.
    	userId = getIntent().getIntExtra("userId", 0);
    	type = getIntent().getIntExtra("type", 0);
    	pushMsgId = getIntent().getIntExtra("pushMsgId", 0);
    	dataId = getIntent().getIntExtra("dataId", 0);
    	data_type = getIntent().getIntExtra("data_type",0);
    	taskOrTrackUserId = getIntent().getIntExtra("taskOrTrackUserId",0);
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.private_msg);
        
        noData = (TextView) findViewById(R.id.no_data);
        add_msg = (TextView) findViewById(R.id.add_msg);
        msg_title = (TextView) findViewById(R.id.msg_title);
        msg_input = (EditText) findViewById(R.id.msg_input);

        noData.setText("还没有私信消息。");
        
        lv = (ListView) findViewById(R.id.msg_list);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        mAdapter = new MsgDataAdapter(this);
        lv.setAdapter(mAdapter);
        lv.setOnScrollListener(this);
        
        add_msg.setOnClickListener(this);
		// The first page is fetched off the main thread because HttpUtil blocks; its result
		// reaches the views only through handler.
		new Thread() {
			public void run() {
				isLoading = true;
				loadMsg();
				Message message = new Message();  
				message.what = LOADING_SUC;
				handler.sendMessage(message); 
			};
		}.start();
    }
    
    /**
     * Runs on the thread that created the activity, so all view and msgList changes happen here
     * rather than in the worker threads.
     */
    Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == LOADING_SUC) {
				progressBar.setVisibility(View.GONE);
				// The list is created on the first LOADING_SUC, so the adapter reports 0 rows
				// until then.
				if(msgList == null){
					msgList = new ArrayList<JSONObject>();
				}
				if(jsonObj!=null){
					
					msg_title.setVisibility(View.VISIBLE);
					String title =null;
					SpannableString spanStr=null;
					try{
						// The highlighted part starts right after a fixed prefix, so the span
						// start equals the prefix length: 3 for a user, 5 for a push message, 4
						// for a task or focus.
						if(type==0){
							JSONObject communicatedUser=jsonObj.getJSONObject("communicatedUser");
							title = "与用户"+communicatedUser.getString("nickName") +"的私信 ";
							spanStr = new SpannableString(title);
							spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkTextColor)), 3, communicatedUser.getString("nickName").length()+3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
							spanStr.setSpan(new StyleSpan(Typeface.ITALIC), 3, communicatedUser.getString("nickName").length()+3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						}else if(type==1){
							JSONObject pushMessage=jsonObj.getJSONObject("pushMessage");
							String pushMsg=pushMessage.getString("messageContent");
							// Text longer than 12 characters is cut to its first 10 plus an
							// ellipsis, so a 13-character text becomes 12 characters, while one of
							// exactly 12 stays whole; the span end uses the shortened length.
							if(pushMsg.length() > 12){
								pushMsg = pushMsg.substring(0,10) + "……";
							}
							title = "与推送消息"+pushMsg+"的私信 ";
							
							spanStr = new SpannableString(title);
							spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkTextColor)), 5, pushMsg.length()+5, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
							spanStr.setSpan(new StyleSpan(Typeface.ITALIC), 5, pushMsg.length()+5, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						}else if(type==2){
							String topicContent =jsonObj.getString("topicContent");
							if((topicContent).length() > 12){
								topicContent = (topicContent).substring(0,10) + "……";
							}
							
							// data_type picks the prefix; both prefixes are four characters,
							// matching the span start of 4 below.
							if(data_type==2){
								title = "关于任务"+topicContent+"的私信 ";
							}else if(data_type==3){
								title = "关于焦点"+topicContent+"的私信 ";
							}
							
							spanStr = new SpannableString(title);
							spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkTextColor)), 4, topicContent.length()+4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
							spanStr.setSpan(new StyleSpan(Typeface.ITALIC), 4, topicContent.length()+4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						}
						msg_title.setText(spanStr);
						
						// size is the number of rows in this page; when it is 0 nothing is added.
						int size =jsonObj.getInt("size");
						if(size>0){
							JSONArray reUserMessageDtos =jsonObj.getJSONArray("reUserMessageDtos");
							// Each row is inserted at index 0, so a page arriving as a, b, c ends
							// up as c, b, a ahead of the rows already shown.
							for(int i = 0; i < reUserMessageDtos.length(); i++){
								JSONObject obj = reUserMessageDtos.getJSONObject(i);
								msgList.add(0, obj);
							}
							
							mAdapter.notifyDataSetChanged();
							// Selecting position size keeps the row that was first before the
							// prepend in view; with 10 new rows, position 10 is the old first row.
							lv.setSelection(size);
							isLoading =false;
						}
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					isLoading = false;
					Toast toast = Toast.makeText(PrivateMsg.this, "加载出错！", Toast.LENGTH_SHORT);
					toast.show();
				}
				
				// The empty label shows only when the list holds no rows at all after this load.
				if(msgList.size() == 0){
					noData.setVisibility(View.VISIBLE);
				}else{
					lastItemPosition = msgList.size();
					noData.setVisibility(View.GONE);
				}
					
				// Cleared so a later load that fails leaves null and is reported as an error
				// instead of reusing this reply.
				jsonObj = null;
				
			}else if (msg.what == ADD_SUC) {
				noData.setVisibility(View.GONE);
				try{
					// The sent message is appended at the bottom; userMobileMessageDto must have
					// the same shape as loaded rows (userMessageDto and createTime) for getView to
					// render it.
					msgList.add(((JSONObject) msg.obj).getJSONObject("userMobileMessageDto"));
				}catch(JSONException e){
					e.printStackTrace();
				}
				lastItemPosition = msgList.size();
				mAdapter.notifyDataSetChanged();
				lv.setSelection(msgList.size());
				msg_input.setText("");
				
				// Re-enables the send button that onClick disabled and grayed.
				add_msg.setClickable(true);
				add_msg.setTextColor(getResources().getColor(R.color.black));
			}else if(msg.what == ADD_FAIL){
				add_msg.setClickable(true);
				add_msg.setTextColor(getResources().getColor(R.color.black));
				Toast toast = Toast.makeText(PrivateMsg.this, "发送出错！", Toast.LENGTH_SHORT);
					toast.show();
			}
			
			// Drops any other queued message with the same code, so a burst of identical results
			// is handled once.
			handler.removeMessages(msg.what);
		}
	};
	
	@Override
	public void onBackPressed() {
		Log.i(LOG_TAG, "-------------onBackPressed");
		super.onBackPressed();
	}
	
	/**
	 * Blocks on the network, so it runs only on worker threads; on any exception jsonObj keeps its
	 * previous value, which is null once the handler has consumed a reply.
	 */
	private void loadMsg(){
		isLoading = true;
		
		// offset and maxsize select the page; the thread key taken from the extras is passed
		// through unchanged.
		String url = "https://www.msgserver.example/mobileUserMessage/findMUserMessage.action?sendUserId=" + userId + "&offset=" + lastItemPosition
				+ "&maxsize=" + lvPageSize +"&type="+type+"&pushMsgId="+pushMsgId+"&dataId="+dataId+"&data_type="+data_type;
		try {
			String dataListStr = HttpUtil.getRequest(url, user.getSessionId());
			
			JSONTokener jsonParser = new JSONTokener(dataListStr);
			// A reply that is not a JSON object makes the cast throw ClassCastException, which the
			// generic catch absorbs.
			jsonObj = (JSONObject) jsonParser.nextValue();
		} catch (JSONException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
    
    /**
     * msg_input is read on the worker thread at send time, not when the button was pressed.
     */
    public void doAddMsg(){
		new Thread() {
			public void run() {
				try {
					String url = "https://www.msgserver.example/mobileUserMessage/addMUserMessage.action";
					Map<String, String> params = new HashMap<String, String>();
					
					params.put("receiveUserId", userId + "");
					params.put("pushMsgId", pushMsgId + "");
					params.put("dataId",  dataId + "");
					// The server field named type receives data_type, not the type extra.
					params.put("type", data_type + "");
					params.put("message", msg_input.getText().toString());
					
					String dataListStr = HttpUtil.postRequest(url, params, user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(dataListStr);
					JSONObject resultObj = (JSONObject) jsonParser.nextValue();
						
					// Only a state above 0 counts as success; zero, a negative value, a missing
					// field or any exception falls through to ADD_FAIL.
					if(resultObj.getInt("state") > 0){
						Message message = new Message();  
						message.what = ADD_SUC;
						message.obj = resultObj;
						handler.sendMessage(message); 
						return ;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch(Exception e){
					e.printStackTrace();
				}
				
				Message message = new Message();  
				message.what = ADD_FAIL;
				handler.sendMessage(message); 
			};
		}.start();
	}

	@Override
	public void onClick(View v) {
		JSONObject obj;
		Intent intent = null;
		switch (v.getId()) {
			// getView stores the row position as the tag and attaches this listener only for other
			// users' names.
			case R.id.user_name:
				int positon = (Integer)v.getTag();
				obj = msgList.get(positon);
				try{
					obj = obj.getJSONObject("userMessageDto");
					int otherUserId = obj.getInt("sendUserId");
					// The sender's own id opens UserActivity, any other id opens
					// OtherUserActivity, both given the id and nickname.
					if(otherUserId == user.getUserId()){
						intent = new Intent(PrivateMsg.this, UserActivity.class);
					}else{
						intent = new Intent(PrivateMsg.this, OtherUserActivity.class);
					}
					intent.putExtra("userId", otherUserId);
					intent.putExtra("userName", obj.getString("sendUserNickName"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(intent);
				break;
			case R.id.add_msg:
				// Input that is blank after trimming is rejected; otherwise the button stays
				// disabled until the handler answers, so one tap sends once.
				if(!msg_input.getText().toString().trim().equals("")){
					
					add_msg.setTextColor(getResources().getColor(R.color.darkGray));
					
					add_msg.setClickable(false);
					doAddMsg();
				}else{
					Toast toast = Toast.makeText(this, "信息不能为空", Toast.LENGTH_SHORT);
					toast.show();
				}
				
				break;
		}
	}

	/**
	 * Reads msgList directly; getItem returns null, so rows are looked up by position.
	 */
	class MsgDataAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;  

        public MsgDataAdapter(Context context) {  
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        }  
        
        @Override  
        public int getCount() {
        	int count = 0 ;
        	if(msgList!=null){
        		count = msgList.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {  
            MsgViewHolder holder=null;  
            
            // A new row inflates its views once and caches them in the tag; recycled rows reuse
            // the cached holder.
            if (convertView == null) {  
                holder=new MsgViewHolder();    
                convertView = mInflater.inflate(R.layout.private_msg_item, null);  
                holder.msg_wrap=(LinearLayout)convertView.findViewById(R.id.msg_wrap);
                holder.user_name=(TextView)convertView.findViewById(R.id.user_name);
                holder.msg_content=(TextView)convertView.findViewById(R.id.msg_content); 
                holder.msg_time=(TextView)convertView.findViewById(R.id.msg_time); 
                convertView.setTag(holder);    
            }else {    
                holder = (MsgViewHolder)convertView.getTag();    
            }  
           
            JSONObject obj;
			try{
				obj = msgList.get(position);
				JSONObject msgObj = obj.getJSONObject("userMessageDto");
				
				int sendUserId = msgObj.getInt("sendUserId");
				LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Own messages get a right-aligned blue bubble with a name that does nothing on
				// click; others get a left-aligned orange bubble.
				if(sendUserId == user.getUserId()){
					holder.msg_wrap.setBackgroundResource(R.drawable.r_timeline_content_lightblue);
					holder.msg_wrap.setPadding(10, 10, 30, 10);

					rl.leftMargin = 20;
					rl.gravity = Gravity.RIGHT;

					// Recycled views may still carry a listener from an earlier row, so it is
					// cleared explicitly.
					holder.user_name.setOnClickListener(null);
					holder.user_name.setText(msgObj.getString("sendUserNickName"));
				}else{
					holder.msg_wrap.setBackgroundResource(R.drawable.timeline_content_orange);
					holder.msg_wrap.setPadding(30, 10, 10, 10);

					rl.rightMargin = 20;
					rl.gravity = Gravity.LEFT;

					holder.user_name.setTag(position);
					holder.user_name.setOnClickListener(PrivateMsg.this);
					// When the current user is not the task or focus owner, senders of type 2 or 3
					// get a generic label, and the listener is removed so their profile cannot be
					// opened.
					if(taskOrTrackUserId!=user.getUserId()){
						if(msgObj.getInt("type") == 2){
							holder.user_name.setText("任务用户");
						}else if(msgObj.getInt("type") == 3){
							holder.user_name.setText("焦点用户");
						}else{
							holder.user_name.setText(msgObj.getString("sendUserNickName"));
						}
						holder.user_name.setOnClickListener(null);
					}else{
						holder.user_name.setText(msgObj.getString("sendUserNickName"));
					}
					
				}
				// Fresh LayoutParams on every call keep margins and gravity from a recycled row
				// from carrying over.
				holder.msg_wrap.setLayoutParams(rl);
				
				holder.msg_content.setText(msgObj.getString("messageContent"));
				holder.msg_time.setText(obj.getString("createTime"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
  
            return convertView;  
        }  
  
  
    }  
  
    /**
     * Caches a row's views so getView skips findViewById on recycled rows.
     */
    class MsgViewHolder{  
    	LinearLayout msg_wrap;
    	TextView user_name;
    	TextView msg_content;
    	TextView msg_time;
    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// 当不滚动时
		case OnScrollListener.SCROLL_STATE_IDLE:
			Log.i(LOG_TAG,"---------------onScrollStateChanged:SCROLL_STATE_IDLE");
			
			// An older page is requested only when scrolling stops with the first row visible.
			if (view.getFirstVisiblePosition() == 0) {
				synchronized(view){
					if (!isLoading) {
						progressBar.setVisibility(View.VISIBLE);
						// Even when isLoading is false, a still-running loadThread blocks a second
						// request.
						if (!(loadThread != null && loadThread.isAlive())) {
							progressBar.setVisibility(View.VISIBLE);
							loadThread = new Thread() {
								public void run() {
									loadMsg();
									Message message = new Message();  
									message.what = LOADING_SUC;
									handler.sendMessage(message); 
								};
							};
							loadThread.start();
						}
					}
				}
			}
			break;
		// 开始滚动
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			Log.i(LOG_TAG,"---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		// 正在滚动
		case OnScrollListener.SCROLL_STATE_FLING:
			Log.i(LOG_TAG,"---------------onScrollStateChanged:SCROLL_STATE_FLING");
			break;
		default:
			Log.i(LOG_TAG,"---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		}
	}

	/**
	 * Nothing is done per frame; loading is triggered only from the idle state above.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

}
