/*
 * Creates a child track item under a parent whose id and content come in as intent extras.
 * onCreate wires the form and then calls getUserGroup. getUserGroup fetches the user's groups on a
 * worker thread and posts SET_USER_GROUP to handler, so the visibility spinner is filled on the
 * main thread. Pressing add runs validate, shows a progress dialog and starts addTrack. addTrack's
 * worker thread posts ADD_TRACK_SUC or ADD_TRACK_FAIL back to the same handler; success returns
 * ResultCode.ADD_TRACK_SUC to the caller and closes the screen. A group created in GroupUser comes
 * back through onActivityResult and is inserted into the shared groupList.
 */
package com.torvilio;

import android.annotation.SuppressLint;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.torvilio.common.ResultCode;
import com.torvilio.util.DialogUtil;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.TimeUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AddTrackItem extends AlertFragmentActivity implements View.OnClickListener,View.OnTouchListener{
	
	static final String LOG_TAG = "AddTrackItem";
	
	/**
	 * Message codes for handler; the worker threads post these to pass their outcome to the main
	 * thread.
	 */
	static final int ADD_TRACK_FAIL=1;
	
	static final int SET_USER_GROUP=2;
	
	static final int ADD_TRACK_SUC=3;
	
	/**
	 * Static, so it is shared by every instance; getHandler creates it on the first call.
	 */
	private static Handler mHandler; 
	
	private String fatherTrackItemContent;
	
	private DisplayImageOptions options; // DisplayImageOptions是用于设置图片显示的类
	/**
	 * Defaults to 0 when the launching intent has no fatherTrackItemId extra; addTrack sends it
	 * unchanged.
	 */
	private int fatherTrackItemId;
	EditText track_content;
	EditText estimate_begin;
	EditText estimate_end;
	Button do_add,do_cancle;
	Spinner visible_rights;
	Spinner track_item_types;
	CheckBox ranking;
	private ProgressDialog proDialog;
	/**
	 * Written by the getUserGroup worker thread and read by handler on SET_USER_GROUP; it stays
	 * null if the request or the parse fails.
	 */
	JSONObject  groupJson;
	ArrayAdapter<UserGroup> groupAdapter;
	/**
	 * Backing list of the visibility spinner: the private entry (id 0) first, server groups next,
	 * and the everyone entry (id -1) last.
	 */
	List<UserGroup> groupList=new ArrayList<UserGroup>();
	/**
	 * showDateTimeSelector writes the same yyyy-MM-dd HH:mm:ss layout, and validate parses both
	 * fields back through TimeUtil.StringToDate.
	 */
	SimpleDateFormat tDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG,"-----------onCreate");
		// Extras are read before super.onCreate; a missing content extra leaves
		// fatherTrackItemContent null.
		fatherTrackItemId=getIntent().getIntExtra("fatherTrackItemId", 0);
		fatherTrackItemContent=getIntent().getStringExtra("fatherTrackItemContent");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_track_item);
		initView();
		// Called after initView because the SET_USER_GROUP branch of handler sets the adapter on
		// visible_rights.
		getUserGroup();
	}
	
	@Override
	public View onCreateView(View parent, String name, Context context,
			AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}

	/**
	 * 初始化页面
	 */
	private void initView(){
		track_content=(EditText) findViewById(R.id.track_content);
		estimate_begin=(EditText) findViewById(R.id.estimate_begin);
		estimate_end=(EditText) findViewById(R.id.estimate_end);
		visible_rights=(Spinner) findViewById(R.id.visible_rights);
		track_item_types=(Spinner) findViewById(R.id.track_item_types);
		ranking=(CheckBox) findViewById(R.id.ranking);
		do_cancle=(Button) findViewById(R.id.do_cancle);
		do_add=(Button) findViewById(R.id.do_add);
		Date curDate=TimeUtil.getDateTime();
		// Prefills the start field with the current time, so it is not empty when the screen first
		// opens.
		estimate_begin.setText(tDateFormat.format(curDate));
		do_add.setOnClickListener(this);
		do_cancle.setOnClickListener(this);
		((TextView)findViewById(R.id.add_group)).setOnClickListener(this);
		// onTouch returns true for these fields, so the picker dialog takes the place of normal
		// typing.
		estimate_begin.setOnTouchListener(this);
		estimate_end.setOnTouchListener(this);
		
	}
	
	/**
	 * Creates the handler once, on the first call, bound to the looper of the calling thread, and
	 * returns that same instance afterwards.
	 */
	public static Handler getHandler()
	    {
	          if (mHandler == null)
	          {
	               mHandler = new Handler();
	          }
	          return mHandler;
	     }  
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Runs on the main thread, so every dialog, toast and spinner update coming from the
		// worker threads happens here.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ADD_TRACK_FAIL:
				if(proDialog!=null)proDialog.dismiss();
				Toast.makeText(AddTrackItem.this, "添加焦点失败。", Toast.LENGTH_SHORT)
				.show();
				break;
			case ADD_TRACK_SUC:
				if(proDialog!=null)proDialog.dismiss();
				// Hands the launching intent back unchanged, tagged with ResultCode.ADD_TRACK_SUC,
				// so the caller can react.
				Intent intent=getIntent();
				AddTrackItem.this.setResult(ResultCode.ADD_TRACK_SUC,intent);
				AddTrackItem.this.finish();
				break;
			case SET_USER_GROUP:
					// The private entry with id 0 is inserted first, before any server groups.
					groupList.add(0, new UserGroup("自身可见",0));
					
					if(groupJson!=null){
						try {
							// Groups are read only when both state and size are above 0. groups is
							// an object keyed group0, group1 and so on, so the loop reads keys by
							// index up to its key count; two keys give group0 and group1.
							if(groupJson.getInt("state")>0){
								if(groupJson.getInt("size")>0){
									JSONObject groups= groupJson.getJSONObject("groups");
									for(int i=0;i<groups.length();i++){
										JSONObject group=groups.getJSONObject("group"+i);
										groupList.add(new UserGroup(group.getString("name"),group.getInt("id")));
									}
								}
							}
						} catch (JSONException e) {
							// A malformed entry stops the loop, but groups added before it stay
							// and the list is still completed below.
							e.printStackTrace();
						}
					}
					
					// The everyone entry with id -1 always closes the list.
					groupList.add(new UserGroup("所有人可见",-1));
					// ArrayAdapter labels each row with UserGroup.toString, which is the group
					// name.
					groupAdapter=new ArrayAdapter<UserGroup>(AddTrackItem.this, android.R.layout.simple_list_item_1, groupList);
					visible_rights.setAdapter(groupAdapter);
				break;

			default:
				break;
			}
		};
	};
	
	public void getUserGroup(){
		  	// 创建连接
		new Thread() {
			
			public void run() {
				String url="https://www.app.example/mobileTask/getUserGroup.action";
				try {
					// Runs off the main thread with the session id of the logged-in user.
					String result=HttpUtil.getRequest(url, user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(result);
					groupJson = (JSONObject) jsonParser.nextValue();
					Message message = new Message();
		    		message.what=SET_USER_GROUP;
		    		handler.sendMessage(message);
					} catch (Exception e) {
						e.printStackTrace();
						// A failure still posts SET_USER_GROUP, so the spinner gets at least the
						// two fixed entries while groupJson stays null.
						handler.sendEmptyMessage(SET_USER_GROUP);
					}

			};
		}.start();
	}
	
	
	/**
	 * 校验焦点内容
	 * @return 内容有效时为true
	 */
	
	private boolean validate(){
		// Content must be non-blank. With an end time, the start must be strictly earlier. An
		// empty end time is accepted, and a toast describes the default schedule.
		boolean isValidate=false;
		String track_content_str=track_content.getText().toString().trim();
		String estimate_begin_str=estimate_begin.getText().toString().trim();
		 String estimate_end_str=estimate_end.getText().toString().trim();
		 if(track_content_str.equals("")){
			 Toast.makeText(this, "焦点内容不能为空！", Toast.LENGTH_SHORT).show();
		 }else{

			 if(!estimate_end_str.equals("")){
				 Date begin=TimeUtil.StringToDate(estimate_begin_str);
				 Date end=TimeUtil.StringToDate(estimate_end_str);
				 // Compares epoch milliseconds; a start and end at the same minute give equal
				 // values and are rejected.
				 if(begin.getTime()<end.getTime()){
					 isValidate=true;
				 }else{
					 Toast.makeText(this, "结束时间不能小于等于开始时间！", Toast.LENGTH_SHORT).show();
				 }
			 }else if(estimate_end_str.equals("")){
				 isValidate=true;
				 Toast.makeText(this, estimate_begin_str+"开始，持续3天，每周无限循环。", Toast.LENGTH_SHORT).show();
			 }
			 
		 }
		return isValidate;
	}
	
	/**
	 * 提交焦点内容
	 */
	public void addTrack(){

      	new Thread() {
				
				// Reads the form on the worker thread and posts the outcome code to handler; only
				// a response state of exactly 1 counts as success.
				public void run() {
							try {
								String url="https://www.app.example/file/addMTrackItemContent.action";
								 String estimate_begin_str=estimate_begin.getText().toString().trim();
								 String estimate_end_str=estimate_end.getText().toString().trim();
								 String track_content_str=track_content.getText().toString().trim();
								 Map<String, String> rawParams = new HashMap<String, String>();
								rawParams.put("trackItemContents", track_content_str);
								rawParams.put("fatherTrackItemId",fatherTrackItemId+"");
								 // The ranking key is added only when the box is checked;
								 // unchecked sends no key at all.
								 if(ranking.isChecked()){
									 rawParams.put("isJoinedToAggrAndRank","1");
								 }
								 rawParams.put("startTime",estimate_begin_str);
								 // endTime is sent even when it is empty.
								 rawParams.put("endTime",estimate_end_str);
								 System.out.println("-----------------getSelectedItemPosition:"+visible_rights.getSelectedItemPosition());
								 UserGroup selGroup=(UserGroup)visible_rights.getSelectedItem();
								 // Falls back to 0, the private group id, when nothing is
								 // selected.
								 rawParams.put("visibleRight",(selGroup!=null?selGroup.groupId:0)+"");
								 // Maps the selected type label to trackType code 0, 1, 2, 3 or 5;
								 // a label outside these five sends no trackType.
								 String trackItemType=track_item_types.getSelectedItem().toString();
								 if(trackItemType.equals("我的坚持")){
									 rawParams.put("trackType","0");
								 }else if(trackItemType.equals("时间的故事")){
									 rawParams.put("trackType","1");
								 }else if(trackItemType.equals("忆童年")){
									 rawParams.put("trackType","2");
								 }else if(trackItemType.equals("父母时代")){
									 rawParams.put("trackType","3");
								 }else if(trackItemType.equals("跟我来")){
									 rawParams.put("trackType","5");
								 }
								 String result=HttpUtil.postRequest(url, rawParams, user.getSessionId());
								 System.out.println("-------------result:"+result);
								JSONTokener jsonParser = new JSONTokener(result);
								JSONObject returnObj = (JSONObject) jsonParser.nextValue();
								// Any other state, or an exception from the request or the parse,
								// ends in ADD_TRACK_FAIL.
								if(returnObj.getInt("state")==1){
									Message message = new Message();
					        		message.what=ADD_TRACK_SUC;
					        		handler.sendMessage(message);
								}else{
									Message message = new Message();
					        		message.what=ADD_TRACK_FAIL;
					        		handler.sendMessage(message);
								}
							}catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(ADD_TRACK_FAIL);
							}
				
				};
			}.start();
	}
	
	/**
	 * 时间选择对话框
	 */
	private void showDateTimeSelector(MotionEvent event,final EditText et){
		// Opens a date and time picker seeded from the field's current text by
		// DialogUtil.initDateTimePickers; confirming writes the chosen moment back into et.
		AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(this);
		View dialogV=View.inflate(this, R.layout.date_time_selector, null);
		final DatePicker datePicker=(DatePicker)dialogV.findViewById(R.id.date_picker);
		final TimePicker timePicker=(TimePicker)dialogV.findViewById(R.id.time_picker);
		alertDialogBuilder.setView(dialogV);
		alertDialogBuilder.setTitle("时间选择");
		// Replays the touch with input type TYPE_NULL so it places the cursor without text input,
		// then restores the original type and moves the cursor to the end.
		int inType = et.getInputType();
		et.setInputType(InputType.TYPE_NULL);
		et.onTouchEvent(event);
		et.setInputType(inType);
		et.setSelection(et.getText().length());
		String etText=et.getText().toString();
		DialogUtil.initDateTimePickers(datePicker, timePicker, etText);
		alertDialogBuilder.setPositiveButton("确  定", new DialogInterface.OnClickListener(){  
	         @Override  
	         public void onClick(DialogInterface dialog, int which) {  
	        	 StringBuffer sb = new StringBuffer();  
	        	 // DatePicker months are zero-based, so 1 is added; month index 0 becomes 01.
	        	 sb.append(String.format("%d-%02d-%02d",  
	        			 datePicker.getYear(), datePicker.getMonth() + 1,  
	        			 datePicker.getDayOfMonth())).append(" ");
	        	 int hour=timePicker.getCurrentHour();
	        	 // Pads hour and minute to two digits and fixes seconds at :00; hour 7 and minute
	        	 // 5 give 07:05:00, which matches tDateFormat.
	        	 if(hour<10){
	        		 sb.append("0"+hour) ;
	        	 }else{
	        		 sb.append(hour) ;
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
		Dialog dialog=alertDialogBuilder.create();
		dialog.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG,"------------------------onActivityResult-------------resultCode:"+resultCode);
		// Only ADD_GROUP_SUC, sent back from GroupUser, is handled; the groupName and id in the
		// returned JSON become a new spinner entry.
		if(resultCode==ResultCode.ADD_GROUP_SUC){
			String newJsonObjStr=data.getStringExtra("newJsonObjStr");
			if(newJsonObjStr!=null){
				JSONTokener jsonParser = new JSONTokener(newJsonObjStr);
				try {
					JSONObject obj = (JSONObject) jsonParser.nextValue();
					System.out.println("--------------obj:"+obj);
					System.out.println("--------------groupList.size():"+groupList.size());
					// Inserts right after the private entry, at index 1. If the list is still
					// empty because groups have not loaded, Math.min gives index 0, and the
					// handler later puts the private entry in front of it.
					groupList.add(Math.min(1, groupList.size()), new UserGroup(obj.getString("groupName"), obj.getInt("id")));
					// The adapter exists only after SET_USER_GROUP has run; before that, the new
					// entry just waits in groupList.
					if(groupAdapter!=null){
						visible_rights.setAdapter(groupAdapter);
						// Selects the newly added group at position 1.
						visible_rights.setSelection(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		Log.i(LOG_TAG,"------------------------onStart-------------");
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ends analytics page tracking under LOG_TAG; this pairs with the start in onResume.
		MobclickAgent.onPageEnd(LOG_TAG); 
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(LOG_TAG); 
		MobclickAgent.onResume(this);
	}

	@Override
	public void onStop() {
		Log.i(LOG_TAG,"------------------------onStop-------------");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG,"------------------------onDestroy-------------");
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.do_add:
			// The progress dialog is shown only after validation passes, and handler dismisses it
			// on either outcome.
			if(validate()){
				proDialog = ProgressDialog.show(this,"", "正在添加焦点…");
				addTrack();
			}
			break;
		case R.id.do_cancle:
			finish();
			break;
		case R.id.add_group:
			// Request code 1; a newly created group returns through onActivityResult.
			intent = new Intent(this, GroupUser.class);
			intent.putExtra("groupId",0);
			intent.putExtra("type",0);
			intent.putExtra("fromType",1);
			startActivityForResult(intent, 1);
			
			break;
			
		default:
			break;
		}
		
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		 switch (v.getId()) {
		case R.id.estimate_begin:
			// Only ACTION_DOWN opens the dialog, so one tap shows one dialog.
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				showDateTimeSelector(event, estimate_begin);
			}
			break;
		case R.id.estimate_end:
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				showDateTimeSelector(event, estimate_end);
			}
			break;

		default:
			break;
		}
		// Returns true for every view and action, consuming the whole gesture.
		return true;
	}

	/**
	 * Spinner item. toString gives the label shown by ArrayAdapter, and groupId is what addTrack
	 * sends as visibleRight.
	 */
	class UserGroup{
		private String groupName;
		private int groupId;
		public UserGroup(String groupName, int groupId) {
			super();
			this.groupName = groupName;
			this.groupId = groupId;
		}
		@Override
		public String toString() {
			return groupName;
		}
		
		
	}


	

}
