/*
 * Shows a paged list of private messages for one task or track, and opens a message's sender or
 * the conversation when a row is tapped. onCreate starts a background thread that runs
 * loadPrivateMsg, which parses the response into the shared jsonObj field and then posts
 * LOADING_SUC to the handler. The handler appends the entries to msgList, moves lastItemPosition
 * on to serve as the next request's offset, switches the empty-state text and clears jsonObj. When
 * scrolling stops at the last row, the same thread body starts again if no earlier load is still
 * running. MsgDataAdapter draws msgList, and onClick reads each row's position tag to pick the
 * message.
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvilio.util.HttpUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Serves as its own click listener for the row TextViews and as the ListView's scroll listener, so
 * both callbacks read the same msgList.
 */
public class EchoPrivateMsgFragment extends BaseFragment implements View.OnClickListener,AbsListView.OnScrollListener{
	
	static final		String	LOG_TAG = "EchoPrivateMsgFragment";
	/**
	 * Posted once at the end of every load thread, whether the request succeeded or failed.
	 */
	static final int LOADING_SUC = 1;
	
	private View fragLayout;
	
	/**
	 * Sent as maxsize together with lastItemPosition as offset: the first request asks for offset
	 * 0 and maxsize 20, and if 20 rows come back the next asks for offset 20.
	 */
	private int lvPageSize=20;
	
	MsgDataAdapter mAdapter;
	ListView lv;
	TextView noData;
	
	/**
	 * Set to msgList.size() each time a load result is handled, so each request continues after
	 * the rows already shown.
	 */
	private int lastItemPosition = 0;
	
	List<JSONObject> msgList=new ArrayList<JSONObject>();
	
	ProgressBar progressBar;
	
	/**
	 * Passes the parsed response from the load thread to the handler; the handler nulls it after
	 * use, so a load that throws leaves it null and nothing is appended.
	 */
	JSONObject jsonObj;
	
	/**
	 * Read from the launching Intent, defaulting to 0 when the extra is absent; onClick uses
	 * whichever one is positive to choose dataId.
	 */
	private int trackId;
	private int taskId;
	
	private Thread loadThread;
	private boolean isLoading=false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "-------------------onCreate");
		super.onCreate(savedInstanceState);
		trackId=getActivity().getIntent().getIntExtra("trackId", 0);
		taskId=getActivity().getIntent().getIntExtra("taskId", 0);
		
		// A retained instance is not created again on a configuration change, so this first load
		// is not repeated and fragLayout and msgList survive.
		setRetainInstance(true);
		// The result handling touches progressBar, mAdapter and noData, which are only assigned in
		// onCreateView.
		loadThread=new Thread() {
			public void run() {
				loadPrivateMsg();	
				
				Message message = new Message();
				message.what = LOADING_SUC;
				
				handler.sendMessage(message);
	        }
	    };
		loadThread.start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(LOG_TAG, "-------------------onCreateView");
		
		// The view is inflated once and returned again later; onDestroyView detaches it from its
		// old parent so it can be attached again.
		if (fragLayout == null) {
			fragLayout = inflater.inflate(R.layout.user_msg, container, false);
			initView();
			
			mAdapter = new MsgDataAdapter(getActivity());  
            lv.setAdapter(mAdapter);
            lv.setOnScrollListener(this);
		}
		return fragLayout;
	}

	private void initView(){
		noData = (TextView)fragLayout.findViewById(R.id.no_data);
		noData.setText("当前还没有相关消息数据。");
		lv = (ListView)fragLayout.findViewById(R.id.data_list_wrap);
		progressBar = (ProgressBar)fragLayout.findViewById(R.id.progress_bar);
	}
	
	/**
	 * Runs on the Looper of the thread that built the fragment and merges one load result into the
	 * list.
	 */
	Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == LOADING_SUC) {
            	progressBar.setVisibility(View.GONE);
            	if(jsonObj!=null){
        			try {
						// A response whose size is 0 appends nothing; the empty-state check below
						// still runs.
						if(jsonObj.getInt("size")>0){
							
							JSONArray userMobileMessageDtos=jsonObj.getJSONArray("userMobileMessageDtos");
							
			    			for(int i=0;i<userMobileMessageDtos.length();i++){
			    				JSONObject obj=userMobileMessageDtos.getJSONObject(i);
								
								msgList.add(obj);
							}
			    			
			    			mAdapter.notifyDataSetChanged();
			    			isLoading=false;
			    			
			    		}
					} catch (JSONException e) {
						e.printStackTrace();
					}
        		}
            	
            	// For example, 20 rows already shown plus 15 new ones gives 35, which becomes the
            	// offset of the next request.
            	lastItemPosition=msgList.size();
            	
            	if(msgList==null || msgList.size()==0){
    				noData.setVisibility(View.VISIBLE);
    			}else{
    				noData.setVisibility(View.GONE);
    			}
            	
            	jsonObj=null;
            }
            // Drops any further LOADING_SUC messages still queued.
            handler.removeMessages(msg.what);
        }

    };
	
	/**
	 * Builds the request from taskId, trackId, offset and page size, and sends both ids even when
	 * one is 0.
	 */
	private void loadPrivateMsg() {
		String url="https://www.app-host.example/mobileUserMessage/findMTaskPrivateMsgs.action?taskId="+taskId+"&trackId="+trackId+"&offset="
		+lastItemPosition+"&maxsize="+lvPageSize;
		
		try {
			String dataListStr=HttpUtil.getRequest(url, user.getSessionId());
			System.out.println("dataListStr:"+dataListStr);
			JSONTokener jsonParser = new JSONTokener(dataListStr);  
			// A top-level value that is not an object causes a ClassCastException, which the
			// general catch below swallows, as it does network errors.
			jsonObj= (JSONObject) jsonParser.nextValue(); 
			
			Log.v(LOG_TAG, "msgList:" + msgList);
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Builds an oval ShapeDrawable painted in the platform's transparent color.
	 */
	private Drawable getDrawable() {
		ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
		bgdrawable.getPaint().setColor(getActivity().getResources().getColor(
				android.R.color.transparent));
		return bgdrawable;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Log.i(LOG_TAG, "---------------onScrollStateChanged:"+scrollState);
		switch(scrollState) {
		  case SCROLL_STATE_IDLE:
			  Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_IDLE");
			  // 当不滚动时
			  // 判断滚动到底部
				if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
					// Waits until any earlier load thread has finished, so only one request runs
					// at a time and an offset is not sent twice.
					if(!isLoading && (loadThread==null || !loadThread.isAlive())){
						progressBar.setVisibility(View.VISIBLE);
						loadThread=new Thread() {
							public void run() {
								loadPrivateMsg();	
								
								Message message = new Message();
								message.what = LOADING_SUC;
								
								handler.sendMessage(message);
					        }
					    };
					    loadThread.start();
					}					
				}
		   break;
		  case SCROLL_STATE_TOUCH_SCROLL:
			  Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			  break;
		  case SCROLL_STATE_FLING:
			  Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_FLING");
			  break;
		  default:
			  Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
		  }
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
	
	public void onStart() {
		Log.i(LOG_TAG, "------------------------onStart-------------");
		super.onStart();
	};

	

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(LOG_TAG);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(LOG_TAG);
	}

	public void onStop() {
		Log.i(LOG_TAG, "------------------------onStop-------------");
		super.onStop();
	};
	
	public void onDestroy() {
		Log.i(LOG_TAG, "------------------------onDestroy-------------");
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		Log.i(LOG_TAG, "------------------------onDestroyView-------------");
		super.onDestroyView();
		((ViewGroup) fragLayout.getParent()).removeView(fragLayout);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG, "------------------------onActivityResult-------------"+"requestCode:"+requestCode);
		super.onActivityResult(requestCode, resultCode, data);
	};
	
	/**
	 * Reads msgList directly, so its count is always the list's size; getItem returns null, so
	 * callers look rows up in msgList by position.
	 */
	class MsgDataAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		public MsgDataAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		}

		@Override
		public int getCount() {
			int count=0;
			if(msgList!=null){
				count=msgList.size();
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
			MsgDataHolder holder = null;
			// On first inflation the row's TextViews are cached in a holder stored as the view's
			// tag; recycled rows reuse that holder.
			if (convertView == null) {
                holder = new MsgDataHolder();
                convertView = mInflater.inflate(R.layout.user_msg_item, null);
                holder.msg_title = (TextView)convertView.findViewById(R.id.msg_title);
                holder.msg_content = (TextView)convertView.findViewById(R.id.msg_content);
                holder.msg_time = (TextView)convertView.findViewById(R.id.msg_time);
                
                convertView.setTag(holder);
            } else {
                holder = (MsgDataHolder) convertView.getTag();
            }
			// A missing key throws JSONException, and the row keeps whatever the fields set before
			// the failing key left.
			try {
				JSONObject obj=msgList.get(position);
				
				holder.msg_time.setText(obj.getString("createTime"));
				JSONObject userMessageObj=obj.getJSONObject("userMessageDto");
				
				// With nickname "abc" the title starts with the two characters of its prefix, so
				// the span covers indices 2 to 5.
				String title="用户"+userMessageObj.getString("sendUserNickName")+"发来的最新私信 ";
				SpannableString spanStr=new SpannableString(title);
				// highlight the sender's nickname, which follows the two-character prefix
				spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkTextColor)), 2, userMessageObj.getString("sendUserNickName").length()+2,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                
				holder.msg_title.setText(spanStr);
				holder.msg_content.setText(userMessageObj.getString("messageContent"));
                // Tags are set again on every bind because recycled views move to other positions;
                // onClick reads them back.
                holder.msg_title.setTag(position);
                holder.msg_title.setOnClickListener(EchoPrivateMsgFragment.this);
                holder.msg_content.setTag(position);
                holder.msg_content.setOnClickListener(EchoPrivateMsgFragment.this);
                 
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
	} 
	
	class MsgDataHolder {
		public TextView msg_title;
		public TextView msg_content;
		public TextView msg_time;
    }

	public void addRepostFail() {
		
	}

	@Override
	public void onClick(View v) {
		// Both ids are tagged with their list position in getView.
		switch (v.getId()) {
			case R.id.msg_title:
				//私信的用户的信息;
				int position=(Integer)v.getTag();
				JSONObject obj=msgList.get(position);
				try {
					// Opens the sender's profile with their id and nickname from userMessageDto.
					Intent intent=new Intent(getActivity(),OtherUserActivity.class);
					intent.putExtra("userId", obj.getJSONObject("userMessageDto").getInt("sendUserId"));
					intent.putExtra("userName", obj.getJSONObject("userMessageDto").getString("sendUserNickName"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;
			case R.id.msg_content:
				position=(Integer)v.getTag();
				obj=msgList.get(position);
				
				Intent intent=new Intent(getActivity(),PrivateMsg.class);
				// trackId is checked first, so when both ids are positive it wins with data_type
				// 3; taskId gives 2, and when neither is positive no dataId is sent.
				if(trackId>0){
					intent.putExtra("dataId", trackId);
					intent.putExtra("data_type", 3);
				}else if(taskId>0){
					intent.putExtra("dataId", taskId);
					intent.putExtra("data_type", 2);
				}
				intent.putExtra("type", 2);
				try {
					// If either key is missing, the activity still starts, without these extras.
					intent.putExtra("userId", obj.getJSONObject("userMessageDto").getInt("sendUserId"));
					intent.putExtra("taskOrTrackUserId", obj.getJSONObject("userMessageDto").getInt("taskOrTrackUserId"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(intent);
				break;
		}
	}
}
