/*
 * Collects a nickname, email and a password typed twice, checks them on the UI thread, then
 * registers the account from a background thread with the password sent as an MD5 hash. The worker
 * reads the JSON reply's "state" code and reports the outcome by sending one of five message codes
 * to the handler, which runs on the main thread. The handler dismisses the progress dialog that
 * onClick opened, then either shows a toast or, on success, starts UpdateAlertService and opens
 * RegistStep2. On success the worker first stores auto-login preferences and a per-user
 * preferences file, and puts a User on the application object. The userId field is written by the
 * worker before the success message is sent, and the handler reads it afterwards.
 */
package com.torvilio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.torvilio.application.MainApplication;
import com.torvilio.common.WindowConstant;
import com.torvilio.entities.User;
import com.torvilio.service.UpdateAlertService;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.MD5Util;
import com.torvilio.util.PreferenceUtil;
import com.torvilio.util.VerifyString;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class RegistStep1 extends Activity implements View.OnClickListener{

	static final String LOG_TAG = "RegistStep1";
	/**
	 * Message codes passed from regist's worker thread to handler; state 1 with a positive userId
	 * gives REGIST_SUC, -1, -2 and -3 give the next three codes, and anything else gives
	 * REGIST_FAIL.
	 */
	static final int REGIST_SUC = 1;
	static final int REPEAT_NICK_NAME = 2;
	static final int REPEAT_USER_ACCOUNT = 3;
	static final int FORBID_NICK_NAME = 4;
	static final int REGIST_FAIL = 5;

	/**
	 * Created on first call to getHandler; the instance handler below is separate from it.
	 */
	private static Handler mHandler;
	private DisplayImageOptions options;
	private ProgressDialog proDialog;
	EditText userName;
	EditText email;
	EditText passWord1;
	EditText passWord2;
	Button do_sure;
	/**
	 * Holds the id from the server reply so that the success branch of handler can pass it to
	 * UpdateAlertService as the "userId" extra.
	 */
	private int userId;

	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that builds
	 * the activity, and its toasts and navigation run there rather than on the worker thread.
	 */
	private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
        	// Dismissing before the switch means every outcome, including codes with no case,
        	// closes the registration dialog.
        	if(proDialog !=null){		    	
        	    proDialog.dismiss();
			}
            switch (msg.what)
            {
            case REGIST_SUC:
            	Intent serverIntent = new Intent(RegistStep1.this,UpdateAlertService.class);
            	serverIntent.putExtra("userId", userId);
                startService(serverIntent);
            	Intent intent = new Intent(RegistStep1.this,RegistStep2.class);
            	startActivity(intent);
            	finish();
                break;
            case REPEAT_NICK_NAME:
            	Toast.makeText(RegistStep1.this, "用户名已被注册。", Toast.LENGTH_SHORT).show();
            	userName.requestFocus();
            	break;
            case REPEAT_USER_ACCOUNT:
            	Toast.makeText(RegistStep1.this, "邮箱已经使用过。", Toast.LENGTH_SHORT).show();
            	email.requestFocus();
            	break;
            case FORBID_NICK_NAME:
            	Toast.makeText(RegistStep1.this, "不能使用该昵称。", Toast.LENGTH_SHORT).show();
            	userName.requestFocus();
            	break;
            case REGIST_FAIL:
            	Toast.makeText(RegistStep1.this, "注册失败。", Toast.LENGTH_SHORT).show();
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
        setContentView(R.layout.regist_step1);
        initView(); 
    }

	private void initView() {
		userName = (EditText) findViewById(R.id.userName);
		email = (EditText) findViewById(R.id.email);
		passWord1 = (EditText) findViewById(R.id.passWord1);
		passWord2 = (EditText) findViewById(R.id.passWord2);
		do_sure = (Button) findViewById(R.id.do_sure);
		// Switches the field to an email keyboard layout while keeping it plain text.
		email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		do_sure.setOnClickListener(this);	    		
	}
	
	/**
	 * Creates the static handler on the first call, bound to the looper of the calling thread, and
	 * returns that same instance on every later call.
	 */
	public static Handler getHandler()
	{
		if (mHandler == null)
			mHandler = new Handler();
		return mHandler;
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure, which shows a toast and focuses
	 * the offending field; the method returns true only when every check passes. Values are
	 * trimmed first, so " 12345 " counts as 5 characters and fails the six-character minimum
	 * before the confirmation field is looked at.
	 */
	private boolean validate(){
		boolean rightFlag = false;
		String userNamestr = userName.getText().toString().trim();
		String emailstr = email.getText().toString().trim();
		String passWord1str = passWord1.getText().toString().trim();
		String passWord2str = passWord2.getText().toString().trim();
		if (userNamestr.equals("")) {
			Toast.makeText(this, "用户名不能为空！", Toast.LENGTH_SHORT).show();
			userName.requestFocus();
		} else if (emailstr.equals("")) {
			Toast.makeText(this, "邮箱不能为空！", Toast.LENGTH_SHORT).show();
			email.requestFocus();
		} else if (!VerifyString.isEmail(emailstr)) {
			Toast.makeText(this, "邮箱格式错误！", Toast.LENGTH_SHORT).show();
			email.requestFocus();
		} else if (passWord1str.equals("")) {
			Toast.makeText(this, "密码不能为空！", Toast.LENGTH_SHORT).show();
			passWord1.requestFocus();
		} else if (passWord1str.length() < 6) {
			Toast.makeText(this, "密码不能小于6位！", Toast.LENGTH_SHORT).show();
			passWord1.requestFocus();
		} else if (passWord2str.equals("")) {
			Toast.makeText(this, "确认密码不能为空！", Toast.LENGTH_SHORT).show();
			passWord2.requestFocus();
		} else if (!passWord2str.equals(passWord1str)) {
			Toast.makeText(this, "密码和确认密码不相同！", Toast.LENGTH_SHORT).show();
			passWord2.requestFocus();
		}else{
			rightFlag = true;
		}
		return rightFlag;
	}

	public void regist() {
		new Thread() {
			public void run() {
				try {
					String url = "https://www.focusapp.example/mobileUser/mobileRegist.action";
					String userNamestr = userName.getText().toString().trim();
					String emailstr = email.getText().toString().trim();
					// Only the MD5 of the trimmed password leaves the device; the same hash is
					// what is later stored locally and put into User.
					String passWord1str = MD5Util.MD5(passWord1.getText()
							.toString().trim());
					Map<String, String> rawParams = new HashMap<String, String>();
					rawParams.put("nickName", userNamestr);
					rawParams.put("userAccount", emailstr);
					rawParams.put("passWord", passWord1str);
					String result = HttpUtil.postRequest(url, rawParams);
										
					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
					// A reply that is not a JSON object, or lacks "state", throws here and lands
					// in the catch block as REGIST_FAIL.
					int state = jsonObj.getInt("state");
					System.out.println("------------state:" + state);
					if (state == 1) {
						int resultUserId = jsonObj.getInt("userId");
						// A state of 1 with a userId of zero or less is still treated as a failed
						// registration.
						if (resultUserId > 0) {
							String sessionId = jsonObj.getString("sessionId");
							userId = jsonObj.getInt("userId");
							int isBind = jsonObj.getInt("isBind");
							PreferenceUtil.putBoolean(RegistStep1.this, "USERS", "AUTO_LOGIN", true);
							PreferenceUtil.putInt(RegistStep1.this, "USERS", "LAST_LOGIN_USER_ID", resultUserId);
							PreferenceUtil.putInt(RegistStep1.this, "USERS", "LOGIN_TYPE", 0);
							
							// The new user goes first, followed by the other stored user ids
							String userIds = PreferenceUtil.getString(RegistStep1.this, "USERS", "LOGIN_USERS_ID");
							// Example: stored "7;12;;9" with new id 12 becomes "12;7;9", because
							// the new id and empty segments are skipped while the rest keep their
							// order.
							StringBuilder sb = new StringBuilder();
							sb.append(resultUserId);
							if(userIds != null){
								String[] ids = userIds.split(";");
								for (int i = 0; i < ids.length; i++) {
									if(!ids[i].equals(String.valueOf(resultUserId)) && ids[i] != null && !ids[i].equals("")){
										sb.append(";").append(ids[i]);
									}
								}
							}						
							PreferenceUtil.putString(RegistStep1.this, "USERS", "LOGIN_USERS_ID", sb.toString());
							// Each user gets a separate preferences file named from the id, e.g.
							// "userInfo_42".
							SharedPreferences sharedPreferences = PreferenceUtil.getSharePreferences(RegistStep1.this,"userInfo"+"_"+resultUserId);
							// Each value uses its own editor and commit, so every put is written
							// on its own.
							sharedPreferences.edit().putString("USER_ACCOUNT",emailstr).commit();
							sharedPreferences.edit().putString("USER_NAME",userNamestr).commit();
							sharedPreferences.edit().putString("PASS_WORD",passWord1str).commit();
							sharedPreferences.edit().putInt("USER_ID",resultUserId).commit();
							sharedPreferences.edit().putString("SESSION_ID",sessionId).commit();
							sharedPreferences.edit().putInt("ISBIND",isBind).commit();
							// Built from the userId field, which was just set to the same value as
							// resultUserId.
							User user = new User(userId,userNamestr,passWord1str,sessionId,isBind);
							MainApplication application = (MainApplication)getApplicationContext();
							application.setUser(user);
							
	                        Message message = new Message();  
	                        message.what = REGIST_SUC;  
	                        handler.sendMessage(message);
						}else {
							Message message = new Message();  
							message.what = REGIST_FAIL;  
							handler.sendMessage(message);
						}
					}
					else if(state == -1){
						Message message = new Message();
						message.what = REPEAT_NICK_NAME;
						handler.sendMessage(message);
					}else if(state == -2){
						Message message = new Message();
						message.what = REPEAT_USER_ACCOUNT;
						handler.sendMessage(message);
					}else if(state == -3){
						Message message = new Message();
						message.what = FORBID_NICK_NAME;
						handler.sendMessage(message);
					}else{
						Message message = new Message();  
                        message.what = REGIST_FAIL;  
                        handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = REGIST_FAIL;
					handler.sendMessage(message);
				}
			}
		}.start();
	}
	
	@Override
	public void onBackPressed() {
		// Back always goes to Login and closes this screen instead of returning to the previous
		// activity.
		Intent intent = new Intent(RegistStep1.this,Login.class);
    	startActivity(intent);
    	finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Ends the analytics page timing started in onResume under the same tag.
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
		case R.id.do_sure:
			if(validate()){
				// The dialog is shown before the thread starts, so the handler's dismiss call
				// always has it to close.
				proDialog = ProgressDialog.show(this, "", "注册中…");
			    regist();	
			}
			break;
		default:
			break;
		}	
	}
}
