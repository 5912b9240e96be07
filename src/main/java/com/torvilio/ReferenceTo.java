/*
 * Lists the references recorded for one task and lets the user allow or refuse a chosen entry.
 * onCreate reads taskId, attaches RefToListAdapter to the list and starts a thread running
 * findReferenceTo. That thread stores the parsed reply in jsonObj and posts LOADING_SUCCESS or
 * LOADING_FAIL. handler then copies the entries into refToDataList, which the adapter reads.
 * Tapping a row stores the entry in refOnLCObj and opens a popup in which only the action that
 * suits its toState is clickable. onClick starts allowReference or refuseReference, which post to
 * the server, update the entry's toState when the server reports success, and post
 * DISMISS_POPUWINDOW.
 */
package com.torvilio;

import android.content.Context;
import android.graphics.Color;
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvilio.common.WindowConstant;
import com.torvilio.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ReferenceTo extends BaseFragmentActivity implements View.OnClickListener{

	static final String LOG_TAG="ReferenceTo";
	
	/**
	 * Message codes sent from worker threads to handler.
	 */
	static final int LOADING_SUCCESS = 1;	
	static final int DISMISS_POPUWINDOW = 2;	
	static final int LOADING_FAIL = 3;
	
	TextView noRefer;
	ListView refToLv;
	private int taskId;
	/**
	 * Stays null until a reply with positive size arrives, and the adapter reports zero rows while
	 * it is null.
	 */
	private JSONArray refToDataList;
	private RefToListAdapter refToListAdapter;
	JSONObject jsonObj;
	ProgressBar progress_bar;
	PopupWindow popupWindow;
	/**
	 * The entry and row last tapped, shared with the allow and refuse threads, which change the
	 * entry's toState.
	 */
	JSONObject refOnLCObj;
	View refOnLCV;
	
	Handler handler=new Handler(){
		
		 @Override
		 public void handleMessage(Message msg) {
			 			 
			 if(msg.what == LOADING_SUCCESS){				 
				 try {				 
					 // referenceMaps is an object keyed referenceMap0, referenceMap1 and so on;
					 // with 3 keys the loop reads indexes 0 to 2, and a missing index throws,
					 // which ends the loop and keeps the entries already copied.
					 int size=jsonObj.getInt("size");
					 
					 if(size>0){
						 refToDataList=new JSONArray();
						 JSONObject referenceMaps=jsonObj.getJSONObject("referenceMaps");
						 
						 for(int i=0;i<referenceMaps.length();i++){
							 JSONObject referenceMap=referenceMaps.getJSONObject("referenceMap"+i);
							 refToDataList.put(referenceMap);
						 }
					 }					 
				 } catch (JSONException e) {					
					e.printStackTrace();
				} 					 
				 					 			
				 // A size of 0 leaves the list null, so the empty-state text is shown instead.
				 if(refToDataList != null)
				 {	
					noRefer.setVisibility(View.GONE);
					refToListAdapter.notifyDataSetChanged();	
	    		}
				else{
					noRefer.setVisibility(View.VISIBLE);
					noRefer.setText("目前没有任何人的倾诉！");
				}	
				progress_bar.setVisibility(View.GONE);
			 }
			 else if(msg.what == DISMISS_POPUWINDOW){
				 popupWindow.dismiss();
			 }
			 else if(msg.what == LOADING_FAIL){
				noRefer.setVisibility(View.VISIBLE);
				noRefer.setText("加载数据出错！");	
				progress_bar.setVisibility(View.GONE);
			 }
			 
			 ReferenceTo.this.handler.removeMessages(0);
		 }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.reference_to);	
		
		// Defaults to 0 when the launching intent has no taskId.
		taskId = getIntent().getIntExtra("taskId",0);
				
		noRefer = (TextView)findViewById(R.id.no_refer);
		refToLv = (ListView)findViewById(R.id.ref_to_lv);
		progress_bar = (ProgressBar)findViewById(R.id.progress_bar);	
		
		refToListAdapter = new RefToListAdapter(this);      	         		
    	refToLv.setAdapter(refToListAdapter);   	
    	setOnClickLS(refToLv);		
		
		Thread thread = new Thread(){
			public void run() {
				findReferenceTo();				
			};
		};
    	thread.start();
		
				
    }   
	
	public void findReferenceTo(){		
		String url = "https://www.taskapp.example/userTask/findReferenceUser.action?taskId=" + taskId;
		try{
			String dataListStr;
				// The session id comes from the user field inherited from BaseFragmentActivity.
				dataListStr=HttpUtil.getRequest(url, user.getSessionId());
				JSONTokener jsonParser;
				
				jsonParser=new JSONTokener(dataListStr);		
				
				jsonObj=(JSONObject) jsonParser.nextValue();
				Log.v(LOG_TAG, "jsonObj:"+jsonObj);	
								
				// Only a positive state counts as success; a network error, a reply that is not an
				// object, or a missing field all fall through to LOADING_FAIL.
				int state=jsonObj.getInt("state");
				if(state>0){
					Message message = new Message();					
					message.what = LOADING_SUCCESS;
					handler.sendMessage(message);
					return ;
				}							
		}catch(Exception e){
			e.printStackTrace();			
		}
		Message message = new Message();						
		message.what = LOADING_FAIL;
		handler.sendMessage(message);		
	}
	
	
	/**
	 * Caches a row's text views in the row's tag so that recycled rows skip the findViewById
	 * calls.
	 */
	class RefToViewHolder{
		public TextView refUserName;
		public TextView refTaskTopic;
		public TextView refState;
	}

	public class RefToListAdapter extends BaseAdapter{
		private LayoutInflater mInflater = null;
		
    	public RefToListAdapter(Context context){  		
    		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}

		public int getCount() {			
			int count = 0;
			if(refToDataList != null)
				count = refToDataList.length();
			
			Log.i(LOG_TAG, "TaskListAdapter,getview(),count:"+count);
			return count;			
		}

		/**
		 * Rows are read straight from refToDataList by position, so no item object is returned
		 * here.
		 */
		public Object getItem(int position) {			
			Log.i(LOG_TAG, "getItem:"+position);
			return null;
		}

		public long getItemId(int position) {			
			Log.i(LOG_TAG, "getItemId:"+position);
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {			
			RefToViewHolder holder;
			
			if(convertView == null)
			{
				holder = new RefToViewHolder();
				convertView = mInflater.inflate(R.layout.ref_to_list, null);
				holder.refUserName = (TextView)convertView.findViewById(R.id.ref_user_name);
				holder.refTaskTopic = (TextView)convertView.findViewById(R.id.ref_task_topic);
				holder.refState = (TextView) convertView.findViewById(R.id.ref_state);
				
				convertView.setTag(holder);
			}
			else
			{
				holder=(RefToViewHolder)convertView.getTag();
			}							
			
			try {				 
				JSONObject obj = refToDataList.getJSONObject(position);
								
				holder.refUserName.setText(obj.getString("userName"));
				holder.refTaskTopic.setText(obj.getString("tasktopic"));		
				// State 0 shows as stopped and 1 as not stopped; other values leave the text as it
				// was, which on a recycled row is the earlier row's text.
				if(obj.getInt("state")==0){					
					holder.refState.setText("已停止");
											
				}else if(obj.getInt("state")==1){
					holder.refState.setText("未停止");
				}
				
			} catch (JSONException e) {				
				e.printStackTrace();
			} 						
								
			return convertView;
		}    	
    }
	
	public void setOnClickLS(ListView lv){
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {	
				try {
					JSONObject obj = refToDataList.getJSONObject(position);
					refOnLCObj = obj;
					// A toState of 0 makes only allow clickable; any other value makes only refuse
					// clickable, and the other option keeps its default colour with no listener.
					int toState = obj.getInt("toState");
					refOnLCV = view;
					
					LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			    	
					View re_oper=inflater.inflate(R.layout.ref_to_list_oper, null);	
					
					TextView ref_allow = (TextView)re_oper.findViewById(R.id.ref_allow);
					TextView ref_refuse = (TextView)re_oper.findViewById(R.id.ref_refuse);

					if(toState == 0){
						ref_allow.setTextColor(Color.parseColor("#0187c5"));
						ref_allow.setOnClickListener(ReferenceTo.this);
					}else{
						ref_refuse.setTextColor(Color.parseColor("#0187c5"));
						ref_refuse.setOnClickListener(ReferenceTo.this);
					}
			    	
			    	popupWindow = new PopupWindow(re_oper, ViewGroup.LayoutParams.WRAP_CONTENT,  
			                ViewGroup.LayoutParams.WRAP_CONTENT);  
			    	popupWindow.setFocusable(true);  
			    	// Gives the popup a transparent background, which PopupWindow needs before
			    	// outside touches or back can dismiss it.
			    	popupWindow.setBackgroundDrawable(getDrawable());
			    	popupWindow.setOutsideTouchable(true);
			    	// re_oper has not been laid out yet, so getWidth() returns 0 and the x offset
			    	// is half the display width, e.g. 540 for a width of 1080.
			    	popupWindow.showAsDropDown(view, WindowConstant.displayWidth/2-re_oper.getWidth()/2, 0);
			    	popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			            @Override
			            public void onDismiss() {
			            }
			        });
				} catch (JSONException e) {
					e.printStackTrace();
					
				}
			}
		});
	}
	
	private Drawable getDrawable(){
		ShapeDrawable bgdrawable=new ShapeDrawable(new OvalShape());
		bgdrawable.getPaint().setColor(getResources().getColor(android.R.color.transparent));
		return bgdrawable;
	}
		
	@Override
	public void onClick(View v) {
		// Only the option enabled in the popup has this listener, so only one of these cases can
		// fire per tap.
		switch(v.getId()){
			case R.id.ref_allow:
				allowReference();
				break;
			case R.id.ref_refuse:
				refuseReference();
				break;
		}
	}
	
	//拒绝
	public void refuseReference(){
		Thread thread = new Thread(){
			public void run() {
				String url = "https://www.taskapp.example/userTask/refuseReference.action?taskId=" + taskId;
				try {
					Map<String,String> rawParams = new HashMap<String, String>();
					// The tapped entry's referenceId is sent as a form field; a numeric reply
					// above 0 is success, and it sets toState to 0 so the next tap offers allow.
					rawParams.put("referenceId", refOnLCObj.getInt("referenceId")+"");
					String result = HttpUtil.postRequest(url, rawParams, user.getSessionId());
					if(Integer.parseInt(result) > 0){
						refOnLCObj.put("toState", 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
				// The popup is dismissed whether or not the request succeeded.
				Message message = new Message();						
				message.what = DISMISS_POPUWINDOW;
				handler.sendMessage(message);																		
			}
		};
		thread.start();
	}
	
	//同意
	public void allowReference(){
		Thread thread = new Thread(){
			public void run() {
				String url = "https://www.taskapp.example/userTask/allowReference.action?taskId=" + taskId;
				try {
					Map<String, String> rawParams = new HashMap<String, String>();
					rawParams.put("referenceId", refOnLCObj.getInt("referenceId")+"");
					String result = HttpUtil.postRequest(url,rawParams, user.getSessionId());
					if(Integer.parseInt(result) > 0){
						// On success toState becomes 1, so the next tap on this row offers refuse.
						refOnLCObj.put("toState", 1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
				Message message = new Message();		
				message.what = DISMISS_POPUWINDOW;
				handler.sendMessage(message);																		
			}
		};
		thread.start();
	}
}
