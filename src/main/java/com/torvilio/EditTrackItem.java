/*
 * Lets the user edit an existing track item and send the changes to the server. The track JSON
 * comes from the launching intent, or a worker thread fetches it. A second worker thread loads the
 * user's groups for the visibility spinner. Worker threads never touch views: they post the
 * message codes below to the handler, which fills the form, builds the spinner or finishes with a
 * result. The spinner step waits until the progress bar is hidden, so the stored visibility value
 * is known before an entry is selected.
 */
package com.torvilio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.torvilio.common.ResultCode;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.TimeUtil;
import com.torvilio.util.DialogUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The activity is its own click and touch listener, so the buttons and both date fields route into
 * onClick and onTouch below.
 */
public class EditTrackItem extends AlertFragmentActivity implements
		View.OnClickListener,View.OnTouchListener {
	static final String LOG_TAG = "EditTrackItem";
	private ScrollView infoWrap;
	private ProgressBar progressBar;
	
	/**
	 * Message codes that the worker threads post and the handler switches on; each value is
	 * distinct.
	 */
	static final int LOADING_SUCCESS = 1;  
    static final int UP_TRACK_FAIL = 2; 
    static final int SET_USER_GROUP = 3; 
    static final int UP_TRACK_SUC = 4; 
    static final int LOADING_FAIL=5;
    
    private ProgressDialog proDialog;
    
    private int trackId;
    /**
     * LOADING_SUCCESS reads this object, so it must be assigned before that message is sent.
     */
    private JSONObject trackObj; 
    /**
     * 0 means self only, -1 means everyone, and any other value is a group id. These match the ids
     * given to the first and last spinner entries. upTrack falls back to this value when the
     * spinner has no selection.
     */
    private int visibleRight;
	/**
	 * Created lazily by getHandler and separate from the instance handler below.
	 */
	private static Handler mHandler;
	private DisplayImageOptions options;
	
	EditText track_content;
	EditText estimate_begin;
	EditText estimate_end;
	CheckBox ranking;
	Spinner track_item_state;
	Spinner visible_rights;
	Button do_cancle;
	Button do_add;
	/**
	 * Backs groupAdapter. Index 0 is the self-only entry (id 0), the last index is the everyone
	 * entry (id -1), and server groups sit between them.
	 */
	List<UserGroup> groupList = new ArrayList<UserGroup>();
	ArrayAdapter<UserGroup> groupAdapter;
	/**
	 * Raw group response. It stays null if the request or parse fails before assignment.
	 */
	JSONObject groupJson;
	
	/**
	 * Same shape as the text the date dialog writes, e.g. "...-01-05 07:05:00".
	 */
	SimpleDateFormat tDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 

	/**
	 * Built on the activity's thread, so handleMessage runs on the UI thread, where every view
	 * update in this class happens.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case LOADING_SUCCESS:  
                {
                	// A missing key throws JSONException, which skips the remaining fields, but
                	// the form is still revealed below.
                	try {
                        track_content.setText(trackObj.getString("content"));
                        estimate_begin.setText(trackObj.getString("timeBegin"));
                        estimate_end.setText(trackObj.getString("timeEnd"));
                        visibleRight=trackObj.getInt("visibleRight");
                        ((TextView)findViewById(R.id.track_item_type)).setText(trackObj.getString("trackType"));
                    	int trackItemState=trackObj.getInt("trackItemState");
                    	System.out.println("----trackItemState:"+trackItemState);
                    	// State 0 maps to position 0 and any other value maps to position 1;
                    	// upTrack maps the position back the same way.
                    	if(trackItemState==0){
                    		track_item_state.setSelection(0);
                    	}else{
                    		track_item_state.setSelection(1);
                    	}
                    	
                    	int rank=trackObj.getInt("rank");
                    	if(rank==0){
                    		ranking.setChecked(false);
                    	}else{
                    		ranking.setChecked(true);
                    	}
                    	
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
                	// Hiding the progress bar is also the signal that SET_USER_GROUP polls for.
                	infoWrap.setVisibility(View.VISIBLE);
                	progressBar.setVisibility(View.GONE);
                    break;
                }
                case UP_TRACK_FAIL:
                    if (proDialog != null) {
                        proDialog.dismiss();  
                    }
                    Toast.makeText(EditTrackItem.this, "修改焦点失败。", Toast.LENGTH_SHORT).show();
                    break;
	            case SET_USER_GROUP:{
	            	if(progressBar.getVisibility()==View.VISIBLE){// 焦点资料到达后再选中其可见范围
	            		// Re-posts every 50 ms. LOADING_FAIL hides the bar too, so polling ends
	            		// whether loading succeeds or fails.
	            		handler.sendEmptyMessageDelayed(SET_USER_GROUP, 50);
	            		break;
	            	}
	            	groupList.add(0,new UserGroup("自身可见",0));
	            	if(groupJson!=null){
		            	try{
			        		// Groups are read only when both state and size are positive. Keys run
			        		// "group0", "group1"… up to groups.length()-1. A missing key stops the
			        		// loop but keeps the groups already added.
			        		if(groupJson.getInt("state")>0){
			        			if(groupJson.getInt("size")>0){
			    					JSONObject groups = groupJson.getJSONObject("groups");
			    					for(int i=0;i<groups.length();i++){
			    						JSONObject group = groups.getJSONObject("group"+i);
			    						groupList.add(new UserGroup(group.getString("name"),group.getInt("id")));
			    					}
			    				}
			        		}
			    		
			        	}catch(JSONException e){
			        		e.printStackTrace();
			    		}
		            }
	            	// Appended last so that getCount()-1 always points at it.
	            	groupList.add(new UserGroup("所有人可见",-1));
	                groupAdapter = new ArrayAdapter<UserGroup>(EditTrackItem.this,android.R.layout.simple_list_item_1, groupList);
	                visible_rights.setAdapter(groupAdapter);
	                System.out.println("----visibleRight:"+visibleRight);
	                // 0 selects the first entry, -1 the last, and any other value the entry with
	                // that groupId. Without a match the spinner stays on its default first
	                // position. If several entries match, the last one wins because the loop does
	                // not stop.
	                if(visibleRight==0){
	                	visible_rights.setSelection(0);
	                }else if(visibleRight==-1){
	                	visible_rights.setSelection(visible_rights.getCount()-1);
	                }else{
	                	for(int i=0;i<groupList.size();i++){
	                		if(groupList.get(i).groupId==visibleRight){
	                			visible_rights.setSelection(i);
	                		}
	                	}
	                }
	            	break;
	            }
	            case UP_TRACK_SUC:
	            {
	            	if(proDialog!=null){
	            		proDialog.dismiss();  
	            	}
	            	// Reuses the launching intent as the result data, adding the id, the user id
	            	// and the edited text.
	            	Intent intent=getIntent();
	            	intent.putExtra("trackId", trackId);
	            	intent.putExtra("trackUserId", user.getUserId());
	            	intent.putExtra("trackContent", track_content.getText().toString());
	            	setResult(ResultCode.UP_TRACK_SUC,intent);
	            	EditTrackItem.this.finish();
	            	break;
	            }
	            case LOADING_FAIL:{
	            	((TextView)findViewById(R.id.load_error)).setVisibility(View.VISIBLE);
	            	progressBar.setVisibility(View.GONE);
	            	break;
	            	}
            }
        }
    };
    
    /**
     * Pairs a display name with an id. toString returns the name, so the ArrayAdapter row shows
     * it.
     */
    class UserGroup{
    	private String groupName;
    	private int groupId;
    	public UserGroup(String groupName,int groupId){
    		this.groupName=groupName;
    		this.groupId=groupId;
    	}
    	
    	public String toString(){
    		return groupName;
    	}
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "-----------onCreate");
		// The extras are read before super.onCreate. A blank or unparseable trackObjStr leaves
		// trackObj null, which triggers a server fetch.
		trackId=getIntent().getIntExtra("trackId", 0);
		String trackObjStr=getIntent().getStringExtra("trackObjStr");
		if(trackObjStr!=null&&!trackObjStr.trim().equals("")){
			try {
				this.trackObj = new JSONObject(trackObjStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_track_item);
		initView();
		// With no object the track is fetched off the UI thread. Otherwise LOADING_SUCCESS is
		// queued and handled after onCreate returns, when initView has bound the views. Group
		// loading starts in both cases.
		if(trackObj==null){
			new Thread() { 
		  		
	       		public void run() {  
	       			loadTrackInfo();
	       		}  
	       	}.start();
		}else{
			Message message = new Message();
    		message.what = LOADING_SUCCESS;
    		handler.sendMessage(message);
		}
		getUserGroup();
	}
	
	@Override
	public View onCreateView(View parent, String name, Context context,
			AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}
	
	/**
	 * Binds views and listeners. The begin field defaults to the current time, and LOADING_SUCCESS
	 * later overwrites it with timeBegin.
	 */
	private void initView() {
		infoWrap=(ScrollView) findViewById(R.id.info_wrap);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		track_content=(EditText) findViewById(R.id.track_content);
		estimate_begin=(EditText) findViewById(R.id.estimate_begin);
		estimate_end=(EditText) findViewById(R.id.estimate_end);
		visible_rights=(Spinner) findViewById(R.id.visible_rights);
		track_item_state=(Spinner) findViewById(R.id.track_item_state);
		ranking=(CheckBox) findViewById(R.id.ranking);
		do_cancle=(Button) findViewById(R.id.do_cancle);
		do_add=(Button) findViewById(R.id.do_add);
		Date curDate = TimeUtil.getDateTime();
		estimate_begin.setText(tDateFormat.format(curDate));

		do_add.setOnClickListener(this);
		do_cancle.setOnClickListener(this);
		((TextView)findViewById(R.id.add_group)).setOnClickListener(this);
		// The date fields open a picker dialog on touch instead of taking typed text.
		estimate_begin.setOnTouchListener(this);
		estimate_end.setOnTouchListener(this);
		do_add.setText("保存");
	}
	
	/**
	 * Returns the shared static handler, creating it on the first call; that Handler binds to the
	 * looper of the thread making that call.
	 */
	public static Handler getHandler() {
		if (mHandler == null) {
			mHandler = new Handler();
		}
		return mHandler;
	}

	/**
     * 获取用户组资料
     */
    public void getUserGroup(){
		// Runs on a worker thread. Success and any exception both post SET_USER_GROUP, so the
		// spinner always gets at least the two fixed entries.
		new Thread() {  
       		public void run() {  
       			String url="https://www.trackapp.example/mobileTask/getUserGroup.action";
       			try {
       				String result=HttpUtil.getRequest(url,user.getSessionId());
       				JSONTokener jsonParser = new JSONTokener(result);
       				groupJson = (JSONObject)jsonParser.nextValue();
       				Message message = new Message();
    				message.what = SET_USER_GROUP;
    				handler.sendMessage(message);
       			}catch(Exception e){
                    e.printStackTrace();
                    handler.sendEmptyMessage(SET_USER_GROUP);
                }
       		}  
		}.start();
    }
    
    /**
     * Returns true only when saving may go ahead; every rejection shows a toast. Content must be
     * non-blank. When an end time is given, both times are parsed and the end must be strictly
     * after the begin.
     */
    private boolean validate(){
    	boolean validateSuc=false;
    	String track_content_str=track_content.getText().toString().trim();
    	String estimate_begin_str=estimate_begin.getText().toString().trim();
    	String estimate_end_str=estimate_end.getText().toString().trim();
		
		if(track_content_str.equals("")){
    		Toast.makeText(this, "焦点内容不能为空！", Toast.LENGTH_SHORT).show();
    	}else{
    		if(!estimate_end_str.equals("")){
    			Date begin=TimeUtil.StringToDate(estimate_begin_str);
        		Date end=TimeUtil.StringToDate(estimate_end_str);
        		if(begin.getTime()>=end.getTime()){
        			Toast.makeText(this, "结束时间不能小于等于开始时间！", Toast.LENGTH_SHORT).show();
        		}else{
        			validateSuc=true;
        		}
    		}else if(estimate_end_str.equals("")){
    			// An empty end time is still accepted; this toast only informs the user.
    			Toast.makeText(this, estimate_begin_str+"开始，持续3天，每周无限循环。", Toast.LENGTH_SHORT).show();
        		validateSuc=true;
    		}else{
    			validateSuc=true;
    		}
    	}
    	return validateSuc;
    }
	
	
	/**
	 * Called from a worker thread. A non-negative state stores the whole response as trackObj and
	 * posts LOADING_SUCCESS, and the return keeps the failure message from also being sent. A
	 * negative state, network error, parse error or non-object reply all fall through to
	 * LOADING_FAIL.
	 */
	public void loadTrackInfo(){
		String url="https://www.trackapp.example/mobileFile/showUpUserTrack.action?trackItemId="+trackId;
		Log.v(LOG_TAG, "url:"+url);
		try {
			String dataListStr=HttpUtil.getRequest(url,user.getSessionId());
			JSONTokener jsonParser = new JSONTokener(dataListStr);
			JSONObject jsonObj = (JSONObject)jsonParser.nextValue();
			Log.v(LOG_TAG, "jsonObj:"+jsonObj);
			int state=jsonObj.getInt("state");
			if(state>=0){
				this.trackObj=jsonObj;
				Message message = new Message();
	    		message.what = LOADING_SUCCESS;
				handler.sendMessage(message);
				return;
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message message = new Message();//通知界面线程加载失败
		message.what = LOADING_FAIL;
		handler.sendMessage(message);
	}
	
	/**
     * 保存焦点修改
     */
    public void upTrack(){ 
    	// Reads the form and posts it on a worker thread. A reply state of exactly 1 posts
    	// UP_TRACK_SUC; any other state or exception posts UP_TRACK_FAIL, which dismisses the
    	// progress dialog opened in onClick.
    	new Thread() {  
       		
       		public void run() {
       			try{
       				String url="https://www.trackapp.example/file/upMTrackItem.action";
       				String estimate_begin_str=estimate_begin.getText().toString().trim();
                	String estimate_end_str=estimate_end.getText().toString().trim();
                	String track_content_str=track_content.getText().toString().trim();
                	
			   		Map<String,String> rawParams=new HashMap<String,String>();
			   		rawParams.put("trackItemId", trackId+"");
	           		rawParams.put("inputItemContent",track_content_str);
	           		int trackItemState=track_item_state.getSelectedItemPosition();
	           		if(trackItemState==0){
	           			rawParams.put("trackItemState", "0");
	           		}else{
	           			rawParams.put("trackItemState", "1");
	           		}
	           		// When the box is unchecked the key is left out, not sent as "0".
	           		if(ranking.isChecked()){
	           			rawParams.put("isJoinedToAggrAndRank", "1");
	           		}
	           		
	           		rawParams.put("taskStartTime", estimate_begin_str);
	           		rawParams.put("taskEndTime", estimate_end_str);
	           		
	           		System.out.println("-----------------getSelectedItemPosition:"+visible_rights.getSelectedItemPosition());
                	UserGroup selGroup=(UserGroup)visible_rights.getSelectedItem();
                	// Sends the selected entry's id (0, -1 or a group id). Before the adapter is
                	// set the spinner has no selected item, so the stored visibleRight is sent
                	// instead.
                	rawParams.put("visibleRight", (selGroup!=null?selGroup.groupId:visibleRight)+"");
	           		String result=HttpUtil.postRequest(url,rawParams,user.getSessionId());
	           		System.out.println("-------------result:"+result);
	           		JSONTokener jsonParser = new JSONTokener(result);
					JSONObject obj = (JSONObject)jsonParser.nextValue();
					if(obj.getInt("state")==1){
						Message message = new Message();
						message.what = UP_TRACK_SUC;
						handler.sendMessage(message);
					}else{
						Message message = new Message();
						message.what = UP_TRACK_FAIL;
						handler.sendMessage(message);
					}
	           	}catch(Exception e){
                    e.printStackTrace();
                    handler.sendEmptyMessage(UP_TRACK_FAIL);
                }
       		}  
       	}.start();
    }
    
   
    
    /**
     * Shows date and time pickers preset from the field's current text. Confirming writes
     * "yyyy-MM-dd HH:mm:00" back into the field, the same shape as tDateFormat.
     */
    private void showDateTimeSelector(MotionEvent event,final EditText et){
    	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 View view = View.inflate(this, R.layout.date_time_selector, null);
		 final DatePicker datePicker = ((DatePicker) view.findViewById(R.id.date_picker));
    	 final TimePicker timePicker = ((TimePicker) view.findViewById(R.id.time_picker));
         
         builder.setView(view);
         builder.setTitle("时间选择");
         //Keep the soft keyboard from showing
         int inType = et.getInputType();//Backup the input type
         et.setInputType(InputType.TYPE_NULL);//Disable standard keyboard
         et.onTouchEvent(event);//Call native handler
         et.setInputType(inType);//Restore input type
         // Moves the cursor to the end of the existing text.
         et.setSelection(et.getText().length());
		 
		 String etText=et.getText().toString();
		 DialogUtil.initDateTimePickers(datePicker, timePicker, etText);
         
		 builder.setPositiveButton("确  定",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					StringBuffer sb = new StringBuffer();
		            // DatePicker months are zero-based, so month index 0 is written as "01".
		            sb.append(String.format("%d-%02d-%02d",
		                datePicker.getYear(), 
		                datePicker.getMonth() + 1,
		                datePicker.getDayOfMonth()));
		            
		            
		            sb.append(" ");
		            int hour=timePicker.getCurrentHour();
		            // Hours and minutes are zero-padded by hand: hour 7 and minute 5 give "07:05",
		            // and seconds are always ":00".
		            if(hour<10){
		            	sb.append("0"+hour);
		            }else{
		            	sb.append(hour);
		            }
		            int minute=timePicker.getCurrentMinute();
		            if(minute<10){
		              sb.append(":").append("0"+minute);
		            }else{
		              sb.append(":").append(minute);
		            }
		            sb.append(":00");
		          
					et.setText(sb);
					et.requestFocus();
		        	dialog.cancel();
				}
			});

		Dialog dialog = builder.create();
		dialog.show();
	}
    
    /**
     * On ADD_GROUP_SUC the new group is inserted at index 1, just after the self-only entry, or at
     * 0 if the list is still empty. When the adapter exists it is reattached and position 1 is
     * selected. Otherwise the id is stored in visibleRight, so SET_USER_GROUP selects it once it
     * builds the list.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{  
    	Log.i(LOG_TAG, "------------------------onActivityResult-------------resultCode:"+resultCode);
    	if(resultCode==ResultCode.ADD_GROUP_SUC){
    		String newJsonObjStr=data.getStringExtra("newJsonObjStr");
    		if(newJsonObjStr!=null){
    			JSONTokener jsonParser = new JSONTokener(newJsonObjStr);
    			try {
					JSONObject obj = (JSONObject)jsonParser.nextValue();
					System.out.println("--------------obj:"+obj);
					System.out.println("--------------groupList.size():"+groupList.size());
                    groupList.add(Math.min(1,groupList.size()),new UserGroup(obj.getString("groupName"),obj.getInt("id")));
                    if(groupAdapter!=null){
                    visible_rights.setAdapter(groupAdapter);
                    
                    visible_rights.setSelection(1);
                    }else{
                    	visibleRight=obj.getInt("id");
                    }
				} catch (JSONException e) {
					e.printStackTrace();
				}
                
    		}
    	}
        super.onActivityResult(requestCode, resultCode, data);
	}

	/** Called when the activity is about to become visible. */
	@Override
	public void onStart() {
		Log.i(LOG_TAG, "------------------------onStart-------------");
		super.onStart();  
	}
	/** Called when the activity has become visible. */
	@Override
	public void onResume() {
		Log.i(LOG_TAG, "------------------------onResume-------------");
		super.onResume();
	}
	/** Called when another activity is taking focus. */
	@Override
	public void onPause() {
		Log.i(LOG_TAG, "------------------------onPause-------------");
		super.onPause();
	}
	/** Called when the activity is no longer visible. */
	@Override
	public void onStop() {
		Log.i(LOG_TAG, "------------------------onStop-------------");
		super.onStop();
	}
	
	/** Called just before the activity is destroyed. */
	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "------------------------onDestroy-------------");
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		// Cancel finishes without setting a result. Save runs validate, opens the progress dialog
		// and starts upTrack. The add-group link opens GroupUser with request code 1, and its
		// result arrives in onActivityResult.
		switch(v.getId()){
		case R.id.do_cancle:
			this.finish();
			break;
		case R.id.do_add:
			if(validate()){
	    		proDialog = ProgressDialog.show(EditTrackItem.this, "", "正在添加保存焦点…");  
	    		upTrack();
	    	}
			break;
		case R.id.add_group:
	    	Intent intent=new Intent(this,GroupUser.class);
	    	intent.putExtra("groupId", 0);
	    	intent.putExtra("type", 0);
	    	intent.putExtra("fromType", 1);
	        startActivityForResult(intent,1);
	        break;
		default:
			break;
		}
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId()){
		case R.id.estimate_begin:
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				showDateTimeSelector(event,estimate_begin);
			}
			break;
		case R.id.estimate_end:
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				showDateTimeSelector(event,estimate_end);
			}
			break;
		default:
			break;
		}
		return true;
	}
}
