/*
 * Second registration screen, where the new user can create a first tracked item from its content
 * text, a begin time, an optional end time, a visibility choice and a ranking opt-in. Both times
 * are filled in through a date and time picker dialog opened by touch. The create button validates
 * the fields, shows a progress dialog and posts them from a background thread. On success the
 * worker opens MainActivity itself and finishes; any other outcome sends ADD_TRACK_FAIL to the
 * handler, which closes the dialog and shows a toast. The skip button opens DirectionProcess
 * instead.
 */
package com.torvilio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;
import android.text.InputType;

import com.torvilio.application.MainApplication;
import com.torvilio.common.WindowConstant;
import com.torvilio.util.DialogUtil;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.TimeUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class RegistStep2 extends Activity implements View.OnClickListener, View.OnTouchListener {

	static final String LOG_TAG = "RegistStep2";
	static final int ADD_TRACK_FAIL = 1;
	private static Handler mHandler;
	private DisplayImageOptions options;
	private ProgressDialog proDialog;
	EditText track_content;
	Spinner visible_rights;
	CheckBox ranking;
	Button do_creak_track;
	Button skip_creak_track;
	EditText  estimate_begin;
	EditText  estimate_end;
	/**
	 * Same pattern the picker writes, e.g. "yyyy-MM-dd HH:mm:ss", so default and picked values
	 * share one text form for validate and the request.
	 */
	SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	
	/**
	 * Only the failure code arrives here; the success path in creatFirstTrack dismisses the dialog
	 * and navigates directly.
	 */
	private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case ADD_TRACK_FAIL:
            	if(proDialog != null){
					proDialog.dismiss();
				}
        		Toast.makeText(RegistStep2.this, "添加焦点失败。", Toast.LENGTH_SHORT).show();
            	break;
            }
              
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	if(WindowConstant.isPad){
    		setTheme(R.style.CustomActionBarThemeForPad);
    	}else{
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
		System.out.println("-----------------Login Activity");
        super.onCreate(savedInstanceState);
        MainApplication.getInstance().finishAllActivity();
        setContentView(R.layout.regist_step2);
        initView(); 
    }

	private void initView() {
		track_content = (EditText) findViewById(R.id.track_content);
		estimate_begin = (EditText) findViewById(R.id.estimate_begin);
		estimate_end = (EditText) findViewById(R.id.estimate_end);		
		visible_rights = (Spinner) findViewById(R.id.visible_rights);
		ranking = (CheckBox) findViewById(R.id.ranking);
		do_creak_track = (Button) findViewById(R.id.do_creak_track);
		skip_creak_track = (Button) findViewById(R.id.skip_creak_track);
		
		// The begin field defaults to the current time from TimeUtil, and the end field starts
		// empty.
		Date curDate = TimeUtil.getDateTime();
		estimate_begin.setText(tDateFormat.format(curDate));
		
		do_creak_track.setOnClickListener(this);
		skip_creak_track.setOnClickListener(this);
		
		// Touch listeners rather than click listeners, so a press on either time field opens the
		// picker.
		estimate_begin.setOnTouchListener(this);
		estimate_end.setOnTouchListener(this);
	}
		
	public static Handler getHandler()
	{
		if (mHandler == null)
			mHandler = new Handler();
		return mHandler;
	}
	
	/**
	 * Empty content fails first. When an end time is given, both strings are parsed and begin must
	 * be strictly earlier, so equal times are rejected. When end is empty, a toast describes the
	 * default schedule of three days repeating weekly, and validation passes.
	 */
	private boolean validate(){
		boolean rightFlag = false;
		String track_content_str = track_content.getText().toString().trim();
		String estimate_begin_str = estimate_begin.getText().toString().trim();
		String estimate_end_str = estimate_end.getText().toString().trim();
		if (track_content_str.equals("")) {
			Toast.makeText(this, "焦点内容不能为空！", Toast.LENGTH_SHORT).show();
		} else if (!estimate_end_str.equals("")) {
			Date begin = TimeUtil.StringToDate(estimate_begin_str);
			Date end = TimeUtil.StringToDate(estimate_end_str);
			if(begin.getTime() < end.getTime()){
				rightFlag = true;
			}else{
				Toast.makeText(this, "结束时间不能小于等于开始时间！", Toast.LENGTH_SHORT).show();
			}
		} else if (estimate_end_str.equals("")) {
			Toast.makeText(this, estimate_begin_str+"开始，持续3天，每周无限循环。", Toast.LENGTH_SHORT).show();
			rightFlag = true;
		} else {
			rightFlag = true;
		}
		return rightFlag;
	}
	
	public void creatFirstTrack() {
		new Thread() {
			public void run() {
				try {
					String url = "https://www.focusapp.example/file/addMTrackItemContent.action";
					String estimate_begin_str = estimate_begin.getText().toString().trim();
					String estimate_end_str = estimate_end.getText().toString().trim();
					String track_content_str = track_content.getText().toString().trim();
					Map<String, String> rawParams = new HashMap<String, String>();		
					rawParams.put("trackItemContents", track_content_str);
					// The ranking flag is sent only when checked; otherwise the parameter is left
					// out.
					if(ranking.isChecked()){
						rawParams.put("isJoinedToAggrAndRank", "1");
					}
					rawParams.put("startTime", estimate_begin_str);
					// endTime is sent even when empty, which is the case validate accepts with the
					// default schedule.
					rawParams.put("endTime", estimate_end_str);
					System.out.println("-----------------getSelectedItemPosition:" + visible_rights.getSelectedItemPosition());
					// The first spinner entry maps to visibleRight "0", and any other position
					// maps to "-1".
					if(visible_rights.getSelectedItemPosition() == 0){
						rawParams.put("visibleRight", "0");
					}else{
						rawParams.put("visibleRight", "-1");
					}
					String result = HttpUtil.postRequest(url, rawParams);
					System.out.println("-------------result:" + result);
										
					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject jsonObj = (JSONObject)  jsonParser.nextValue();
					int state = jsonObj.getInt("state");					
					// Success navigates straight from the worker thread and does not go through
					// the handler.
					if(state == 1){
						Intent intent = new Intent();
						intent.setClass(RegistStep2.this, MainActivity.class);
						startActivity(intent);
						if(proDialog != null){
							proDialog.dismiss();
						}
						finish();
					}else{
						Message message = new Message();
						message.what = ADD_TRACK_FAIL;
						handler.sendMessage(message);
					}				
				} catch (Exception e) {
					e.printStackTrace();
					// The same failure path as a non-1 state, so network and parse errors also end
					// in the failure toast.
					handler.sendEmptyMessage(ADD_TRACK_FAIL);
				}
			}			
		}.start();		
	}
	
	/**
	 * Builds a dialog with a date picker and a time picker that starts from the field's current
	 * text, and writes the chosen value back into the same field et when confirmed.
	 */
	private void showDateTimeSelector(MotionEvent event,final EditText et) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.date_time_selector, null);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);
		builder.setView(view);
		builder.setTitle("时间选择");
		
		// Pass the touch to the field without bringing up the soft keyboard
		int inType = et.getInputType();        
        et.setInputType(InputType.TYPE_NULL);
        et.onTouchEvent(event);
        et.setInputType(inType);
        // Keeps the cursor at the end of the existing text after the touch has been passed on.
        et.setSelection(et.getText().length());
        
		String etText = et.getText().toString();
		
		// Seeds both pickers from the field's current text so the dialog opens at the value
		// already shown.
		DialogUtil.initDateTimePickers(datePicker, timePicker, etText);
		
	    builder.setPositiveButton("确  定",new DialogInterface.OnClickListener() {		      
            public void onClick(DialogInterface dialog, int which) {  
                StringBuffer sb = new StringBuffer();  
                // DatePicker months are zero-based, hence +1; month 0 becomes "01".
                sb.append(String.format("%d-%02d-%02d",  datePicker.getYear(), datePicker.getMonth() + 1,datePicker.getDayOfMonth()));  
                sb.append(" ");  
                // Hour and minute are zero-padded by hand and seconds are always ":00"; picking
                // 9:05 gives "09:05:00", matching tDateFormat.
                int hour = timePicker.getCurrentHour();                
                if(hour < 10){                	
                	sb.append("0"+hour);
                }else{
                	sb.append(hour);
                }
                int minute = timePicker.getCurrentMinute();
                if(minute < 10){                	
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
	
	@Override
	protected void onPause() {
		super.onPause();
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
	public void onClick(View v) {
		switch (v.getId()) {		
		case R.id.do_creak_track:
			if(validate()){
				proDialog = ProgressDialog.show(this, "", "正在添加你的第一个焦点…");
				creatFirstTrack();
			}
			break;
		case R.id.skip_creak_track:
			Intent intent = new Intent(RegistStep2.this,DirectionProcess.class);
			// Opens DirectionProcess with request code 1 and keeps this activity open.
			startActivityForResult(intent,1);
		default:
			break;
		}	
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId()){
		case R.id.estimate_begin:
			if(event.getAction() == MotionEvent.ACTION_DOWN){			
				showDateTimeSelector(event,estimate_begin);	
			}
			break;
		case R.id.estimate_end:
			if(event.getAction() == MotionEvent.ACTION_DOWN){			
				showDateTimeSelector(event,estimate_end);	
			}
			break;
		}
		
		return true;
	}
}
